/*
 * Shows a channel's authorization state, stored in the "memoplus" SharedPreferences, and lets the
 * user authorize, switch or remove the bound account. The key active_<id> holds the account name,
 * where an empty string means not authorized, and init() switches between the two layouts on that
 * value. Both authorizing and switching start OAuthActivity for a result; onActivityResult saves
 * the returned ACCOUNT together with status 2. Deletion calls the delauth endpoint and posts a
 * code to oauthHandler, which on success clears both keys and sets status 0.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.http.OAuthDeleteUploader;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthShowActivity extends TopBottomActivity
{

	private ChannelEntity channel;

	/**
	 * Mirrors active_<channel id>; "" means no account is bound.
	 */
	private String activedAccount;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauthshow);

		Bundle b = getIntent().getExtras();
		int channel_id = b.getInt("CHANNEL");

		channel = AppUtils.getChannelEntity(channel_id);
		String title = channel.name + "授权管理";
		initFixedView(0, title, null, null, null, null);
		View icon = findViewById(R.id.iconImg);
		icon.setBackgroundResource(channel.getImgIconId(this));

		SharedPreferences settings = getSharedPreferences("memoplus",
				MODE_PRIVATE);
		activedAccount = settings.getString("active_" + channel.id, "");

		init();
	}

	private void init()
	{
		// The empty account shows only the authorize layout; otherwise the account name and the
		// change and delete buttons are shown.
		if (activedAccount.equals(""))
		{
			findViewById(R.id.oauth_active_layout).setVisibility(View.GONE);
			findViewById(R.id.oauth_bottom_buttons).setVisibility(View.GONE);
			findViewById(R.id.oauth_deactive_layout).setVisibility(
					View.VISIBLE);
			// 初始化授权按钮
			findViewById(R.id.oauth_active).setOnClickListener(
					new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(
									OAuthShowActivity.this,
									OAuthActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("CHANNEL", channel.id);
							bundle.putString("RESULTACTIVITY",
									OAuthShowActivity.class.getName());
							intent.putExtras(bundle);
							// Request code 0; onActivityResult ignores the code and acts only on
							// resultCode.
							startActivityForResult(intent, 0);
						}
					});
		}
		else
		{
			findViewById(R.id.oauth_active_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.oauth_bottom_buttons).setVisibility(
					View.VISIBLE);
			findViewById(R.id.oauth_deactive_layout).setVisibility(View.GONE);
			// 初始化授权帐号和相关按钮
			((TextView) findViewById(R.id.oauth_account))
					.setText(activedAccount);
			// Same flow as authorizing: a returned account overwrites the stored one.
			findViewById(R.id.oauth_change_account).setOnClickListener(
					new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(
									OAuthShowActivity.this,
									OAuthActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("CHANNEL", channel.id);
							bundle.putString("RESULTACTIVITY",
									OAuthShowActivity.class.getName());
							intent.putExtras(bundle);
							startActivityForResult(intent, 0);
						}
					});
			findViewById(R.id.oauth_delete_account).setOnClickListener(
					new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							showProgressDialog("操作进行中...");
							// The result of the request is turned into message codes and handled
							// in oauthHandler, so the UI work happens on the thread that created
							// the handler.
							OAuthDeleteUploader deL = new OAuthDeleteUploader(
									getResources().getString(R.string.ip)
											+ "/memo_v3_common_oauth/delauth?plat_type="
											+ channel.id)
							{
								@Override
								public void processMsg(String ret)
								{
									// A null or empty reply is treated as failure (100).
									if (ret == null || ret.equals(""))
									{
										oauthHandler.sendEmptyMessage(100);
										return;
									}
									try
									{
										JSONObject jo = new JSONObject(ret);
										int no = jo.getInt("no");
										// 306 is the only code that counts as successful removal.
										if (no == 306)
										{
											oauthHandler.sendEmptyMessage(101);
										}
										else
										{
											oauthHandler.sendEmptyMessage(100);
										}
									}
									catch (JSONException e)
									{
										jsonExeptoin(13);
										oauthHandler.sendEmptyMessage(100);
										e.printStackTrace();
									}
								}
							};

							deL.upload(OAuthShowActivity.this);
						}
					});
		}
	}

	@Override
	void back()
	{
		finish();
		return;
	}

	@Override
	void next()
	{

	}

	/**
	 * Message 100 reports failure and 101 clears the stored authorization; any other code is
	 * ignored.
	 */
	Handler oauthHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 100:
					// The dialog and toast are touched only while isInterrupt() returns false.
					if (!isInterrupt())
					{
						cancelProgressDialog();
						Toast.makeText(OAuthShowActivity.this, "操作失败",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 101:
					cancelProgressDialog();
					// 清除授权结果
					SharedPreferences settings = getSharedPreferences(
							"memoplus", MODE_PRIVATE);
					// The status is reset to 0 and the account to "", the opposite of what
					// onActivityResult saves.
					settings.edit().putInt("channel_status_int_" + channel.id,
							0).commit();
					settings.edit()
							.putString("active_" + channel.id, "").commit();
					// Reread so the field matches the cleared value before init() redraws.
					activedAccount = settings.getString("active_" + channel.id,
							"");
					channel.setStatus(0);
					// The preferences and the channel status are updated even when isInterrupt()
					// is true; only the redraw and toast are skipped.
					if (!isInterrupt())
					{
						init();
						Toast.makeText(OAuthShowActivity.this, "操作成功",
								Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}
		}

	};

	@Override
	public void onResume() {
		// Reread on every resume so the view matches storage; onActivityResult runs before
		// onResume, so a newly saved account is already present.
		SharedPreferences settings = getSharedPreferences(
				"memoplus", MODE_PRIVATE);
		activedAccount = settings.getString("active_" + channel.id,
				"");
		init();
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// OAuthActivity finishes without data on failure, so nothing changes here.
		if (data == null)
		{
			return;
		}

		switch (resultCode)
		{
			case RESULT_OK:
				Bundle bundle = data.getExtras();
				activedAccount = bundle.getString("ACCOUNT");
				init();
				// 保存授权结果
				SharedPreferences settings = getSharedPreferences(
						"memoplus", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("active_" + channel.id, activedAccount);
				// Status 2 marks the channel as authorized; deletion sets it back to 0.
				editor.putInt("channel_status_int_" + channel.id, 2);
				editor.commit();
				channel.setStatus(2);
		}
	}

}
