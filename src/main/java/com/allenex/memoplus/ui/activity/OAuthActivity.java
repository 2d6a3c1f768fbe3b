/*
 * Loads the server's authorization page for one channel in a WebView, signs the request with an
 * MD5 of device values and a timestamp, and reads the result page back through a JavaScript
 * bridge. The WebViewClient resets the shared volatile flag oauthResultPageLoaded on every page
 * start and sets it only when the result URL finishes loading. It then injects a script that
 * passes the page markup to JavaScriptInterface.getHTML. getHTML parses a three-digit "no" code
 * and the embedded JSON, and on 300 or 302 returns the account to the caller through setResult
 * before finishing. The launching Intent must carry the CHANNEL and RESULTACTIVITY extras.
 */
package com.allenex.memoplus.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.mobclick.android.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthActivity extends Activity
{
	class JavaScriptInterface
	{
		// 接收HTML回传的处理方法
		public void getHTML(String html)
		{
			// HTML that arrives before the result page has finished loading is dropped, because
			// onPageStarted clears this flag for every new page.
			if (!oauthResultPageLoaded)
			{
				return;
			}
			AppUtils.log(Log.VERBOSE, "HTTP", "HTML result:" + html);
			// Only a page containing this marker text is parsed; any other HTML does nothing and
			// leaves the activity open.
			if (html.contains("正在授权"))
			{
				// 获取授权返回结果
				Pattern pattern = Pattern.compile("\"no\":[0-9]{3}");
				Matcher matcher = pattern.matcher(html);
				boolean f = matcher.find();
				AppUtils.log(Log.VERBOSE, "TEST", "Result:" + f);
				if (f)
				{
					String no = matcher.group(0);
					int ret;
					try
					{
						// Splitting "\"no\":302" on the colon gives ["\"no\"", "302"], so ret
						// becomes 302.
						ret = Integer.valueOf(no.split(":")[1]);
					}
					catch (Exception e)
					{
						FrameUtil.ShowNotification(OAuthActivity.this,
								"授权失败，请稍后重试!");
						finish();
						return;
					}
					// Only 300 and 302 count as success; any other code shows the failure notice
					// and closes.
					if (300 == ret || 302 == ret)
					{
						try
						{
							// Takes the text from the first "{" to the last "}" inclusive, so the
							// page must embed one JSON object with a "data" member.
							JSONObject jo = new JSONObject(html.substring(
									html.indexOf("{"),
									html.lastIndexOf("}") + 1));
							jo = jo.getJSONObject("data");
							String uid = jo.getString("uid");
							String un = jo.getString("un");
							String account;
							// A uid that is empty or "0" means no account was bound, so this is a
							// failure; otherwise the name un is preferred. For example, uid "123"
							// with un "" gives account "123".
							if (uid == null || uid.equals("")
									|| uid.equals("0"))
							{
								FrameUtil.ShowNotification(OAuthActivity.this,
										"授权失败，请稍后重试!");
								finish();
								return;
							}
							else if (un != null && !un.equals("")
									&& !un.equals("0"))
							{
								account = un;
							}
							else
							{
								account = uid;
							}
							// 返回结果
							try
							{
								AppUtils.log(Log.VERBOSE, "MemoPlus", "OAuth finished:"+RESULTACTIVITY);
								// RESULTACTIVITY is the fully qualified class name sent by the
								// caller; the Intent carries only the ACCOUNT extra back to the
								// caller's onActivityResult.
								Intent intent = new Intent(OAuthActivity.this,
										Class.forName(RESULTACTIVITY));
								Bundle bundle = new Bundle();
								bundle.putString("ACCOUNT", account);
								intent.putExtras(bundle);
								// setResult must come before finish so the caller receives
								// RESULT_OK together with the data.
								setResult(Activity.RESULT_OK, intent);
							}
							catch (ClassNotFoundException e)
							{
								e.printStackTrace();
							}
							finish();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							finish();
							FrameUtil.ShowNotification(OAuthActivity.this,
									"授权失败，请稍后重试!");
							finish();
						}
					}
					else
					{
						FrameUtil.ShowNotification(OAuthActivity.this,
								"授权失败，请稍后重试!");
						finish();
						return;
					}
				}
				else
				{
					FrameUtil.ShowNotification(OAuthActivity.this,
							"授权失败，请稍后重试!");
					finish();
					return;
				}
			}
		}
	}

	class OneBoxWebChromeClient extends WebChromeClient
	{

		OneBoxWebChromeClient(OnProgressChangedCallBack cb)
		{

		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result)
		{
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{

		}

	}

	class OneBoxWebViewClient extends WebViewClient
	{

		private OnPageStateListener onPageStateListener;

		public OneBoxWebViewClient(OnPageStateListener onPageStateListener)
		{
			this.onPageStateListener = onPageStateListener;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Every navigation stays in this WebView, so redirects still reach onPageFinished,
			// where the result URL is detected.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			AppUtils.log(Log.VERBOSE, "HTTP", "Web view result:" + url);
			// The result page is recognized by a URL prefix built from R.string.ip, the same base
			// as the request URL.
			if (url.startsWith(getResources().getString(R.string.ip)
					+ "/memo_v3_common_oauth"))
			{
				// 进行读取页面返回值的javascript调用
				oauthResultPageLoaded = true;
				AppUtils.log(Log.VERBOSE, "HTTP", "Load javascript!");
				// Wraps the html element's innerHTML and calls getHTML under the name "Methods",
				// which loading() registers.
				view.loadUrl("javascript:window.Methods.getHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
			else if(url.startsWith(getResources().getString(R.string.ip)
					+ "/memo_v3_common/error"))
			{
				// The server's error page ends the flow with a toast, and no result is set.
				Toast.makeText(OAuthActivity.this, "加载授权页面出错，请稍候重试", Toast.LENGTH_LONG).show();
				finish();
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			oauthResultPageLoaded = false;
			onPageStateListener.onPageStarted(url);
			super.onPageStarted(view, url, favicon);
		}

	}

	public interface OnPageStateListener
	{

		void onPageFinished(String url);

		void onPageStarted(String url);
	}

	public interface OnProgressChangedCallBack
	{
		void onChanged(int val);
	}

	private ChannelEntity channel;
	/**
	 * Fully qualified class name of the activity that receives the result, taken from the extras.
	 */
	private String RESULTACTIVITY;

	/**
	 * Written by the WebView callbacks and read in getHTML, which the bridge calls on a different
	 * thread; volatile keeps the two in sync.
	 */
	private volatile boolean oauthResultPageLoaded = false;

	private WebView oauthWebView;

	private OneBoxWebViewClient webViewClient;

	private OneBoxWebChromeClient webChromeClient;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth);

		Bundle b = getIntent().getExtras();
		// Expects an int CHANNEL extra, resolved to a ChannelEntity whose id becomes plat_type in
		// the URL.
		int channel_id = b.getInt("CHANNEL");
		RESULTACTIVITY = b.getString("RESULTACTIVITY");
		AppUtils.log(Log.VERBOSE, "MemoPlus", "RESULTACTIVITY:"+RESULTACTIVITY);

		channel = AppUtils.getChannelEntity(channel_id);

		oauthWebView = (WebView) findViewById(R.id.oauth_web);
		oauthWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webViewClient = new OneBoxWebViewClient(new OnPageStateListener()
		{
			@Override
			public void onPageFinished(String url)
			{
			}

			@Override
			public void onPageStarted(String url)
			{
			}

		});

		webChromeClient = new OneBoxWebChromeClient(
				new OnProgressChangedCallBack()
				{

					@Override
					public void onChanged(int val)
					{
					}
				});

		oauthWebView.setWebChromeClient(webChromeClient);
		oauthWebView.setWebViewClient(webViewClient);

		loading();
	}

	private void loading()
	{
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// All cookies are cleared before each load, so each authorization starts without an
		// earlier web session.
		cookieManager.removeAllCookie();

		String ts = System.currentTimeMillis() + "";
		// son is the MD5 of IMEI, TOKEN, LIMITID, the millisecond timestamp, "1" and a fixed salt,
		// joined in that order; the same ts is sent as timestamp.
		String son = Constants.IMEI + Constants.TOKEN + Constants.LIMITID
				+ ts + "1" + "SIGN_SALT_PLACEHOLDER";
		son = AppUtils.md5(son.getBytes());
		String url = getResources().getString(R.string.ip)
				+ getResources().getString(R.string.memo_common_oauth)
				+ "?plat_type=" + channel.id + "&limit_id=" + Constants.LIMITID
				+ "&imei=" + Constants.IMEI + "&token=" + Constants.TOKEN
				+ "&timestamp=" + ts + "&son=" + son + "&client=1";
		// Only the part before '?' is logged, so the token and signature stay out of the log.
		AppUtils.log(Log.VERBOSE, "HTTP", "Auth url:" + url.substring(0, url.indexOf("?")));

		// The bridge is registered and JavaScript is enabled before loadUrl, so the script
		// injected in onPageFinished can reach getHTML.
		oauthWebView.addJavascriptInterface(new JavaScriptInterface(),
				"Methods");
		// 启用javascript支持
		oauthWebView.getSettings().setJavaScriptEnabled(true);
		oauthWebView.getSettings().setSupportZoom(true);
		oauthWebView.getSettings().setBuiltInZoomControls(true);

		oauthWebView.loadUrl(url);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

}
