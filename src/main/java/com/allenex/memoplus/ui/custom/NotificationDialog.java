/*
 * Displays one NotificationEntity in a dialog. A non-empty url shows it as a web page; otherwise
 * it appears as a text notification with an optional image, audio clip and shortcut buttons.
 * onCreate sets the title, picks one of the two layouts and registers a cancel listener that stops
 * and releases any MediaPlayer still held in mp. In the text layout, the audio button starts and
 * stops playback through that same mp field. The completion listener and the cancel listener also
 * clear mp, so each shown path that ends playback leaves mp null for the next tap.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.NotificationEntity;
import com.allenex.memoplus.ui.activity.LoadingActivity;
import com.allenex.memoplus.ui.activity.TaskManagerActivity;

import java.io.IOException;
import java.io.InputStream;

public class NotificationDialog extends BaseDialog {
	private NotificationEntity entity;
	private Button closeBtn;
	private Button startAppBtn;
	private Button taskManageBtn;
	private TextView contentTv;
	private TextView contentTitleTv;
	private WebView webView;
	private ImageView imgView;
	private ProgressBar progressBar;
	
	private MediaPlayer mp;
	private Button audioButton;
	private TextView audioTextView;

	public NotificationDialog(Context context, NotificationEntity entity) {
		super(context);
		this.entity = entity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification);

		closeBtn = (Button) findViewById(R.id.closeBtn);
		contentTitleTv = (TextView) findViewById(R.id.contentTitleTv);
		closeBtn.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				cancel();
			}

		});
		// The creator name is appended to the title only when received_type is 1 and a creator is
		// set. The combined text is rendered as HTML.
		if (entity.title != null) {
			contentTitleTv
					.setText(Html
							.fromHtml(entity.title
									+ (entity.received_type == 1 && entity.creater != null ? entity.creater
											: "")));
		}

		// A null or empty url selects the text layout. Any other value hides that layout and loads
		// the page in the web view instead.
		if (entity.url != null
				&& !entity.url.equals("")) {
			showWebViewNotification(entity.url);
		} else {
			showNomalNotification();
		}
		
		// Cancelling the dialog, whether by the close button, a shortcut button or the back key,
		// releases the player so the clip does not keep playing after the dialog is gone.
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mp != null) {
					try {
						mp.stop();
						mp.release();
						mp = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		});
	}
	
	private void showNomalNotification() {
		startAppBtn = (Button) findViewById(R.id.startAppBtn);
		startAppBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), LoadingActivity.class);
				getContext().startActivity(intent);
				cancel();
			}
		});
		taskManageBtn = (Button) findViewById(R.id.taskManageBtn);
		taskManageBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(),
						TaskManagerActivity.class);
				getContext().startActivity(intent);
				cancel();
			}
		});
		contentTv = (TextView) findViewById(R.id.contentTv);

		// Entities with type 1 get no task manager shortcut.
		if (1 == entity.type) {
			taskManageBtn.setVisibility(View.GONE);
		}
		if (entity.content != null) {
			contentTv.setText(Html.fromHtml(entity.content));
		}
		imgView = (ImageView) findViewById(R.id.notify_img);
		if (entity.img != null
				&& !entity.img.equals("")) {
			// The image string is read as a Uri through the content resolver, then decoded and
			// scaled with AppUtils.imageScale. The stream is closed in finally even when decoding
			// throws, and any failure hides the image view rather than leaving an empty frame.
			try {
				Uri uri = Uri.parse(entity.img);
				InputStream in = getContext().getContentResolver()
						.openInputStream(uri);
				Bitmap b;
				try {
					b = AppUtils.imageScale(BitmapFactory.decodeStream(in), 320);
				} finally {
					if (in != null) {
						in.close();
					}
				}
				imgView.setBackgroundColor(Color.TRANSPARENT);
				imgView.setImageBitmap(b);
			} catch (Exception e) {
				e.printStackTrace();
				imgView.setVisibility(View.GONE);
			}

		} else {
			imgView.setVisibility(View.GONE);
		}
		
		if (entity.audio != null
				&& !entity.audio.equals("")) {
			try {
				final Uri uri = Uri.parse(entity.audio);
				audioTextView = (TextView) findViewById(R.id.audio_name);
				audioButton = (Button) findViewById(R.id.play_audio);
				audioTextView.setText(entity.audioname);
				audioButton.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						try {
							// A tap while playing stops and releases the player. Otherwise a new
							// MediaPlayer is built for the clip, so each start uses a fresh
							// player.
							if (mp != null && mp.isPlaying()) {
								mp.stop();
								mp.release();
								mp = null;
								audioButton.setText("播放");
							} else {
								mp = new MediaPlayer();
								mp.reset();
								boolean started = false;
								try {
									mp.setDataSource(getContext(), uri);
									int volume = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
									mp.setVolume(volume, volume);
			                		// When the clip ends by itself, the player is released and the
			                		// label reset, leaving mp null so the next tap starts playback
			                		// again.
			                		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										
										@Override
										public void onCompletion(MediaPlayer arg0) {
											mp.stop();
											mp.release();
											mp = null;
											audioButton.setText("播放");
										}
									});
			                		mp.prepare();
									mp.start();
									started = true;
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (SecurityException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// If any setup step threw, the half-built player is released and
								// mp cleared. The label then stays unchanged, and the next tap
								// retries from scratch.
								if (started) {
									audioButton.setText("停止");
								} else {
									mp.release();
									mp = null;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				});
			} catch (Exception e) {	
			}
		} else {
			// Without an audio clip, the whole audio row is hidden.
			findViewById(R.id.audio_layout).setVisibility(View.GONE);
		}
	}

	private void showWebViewNotification(String url) {
		findViewById(R.id.notify_layout).setVisibility(View.GONE);
		findViewById(R.id.webview_layout).setVisibility(View.VISIBLE);
		webView = (WebView) findViewById(R.id.notify_webview);
		WindowManager manager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		// The web view is sized to the full display width and height, in pixels.
		webView.setLayoutParams(new LinearLayout.LayoutParams(manager
				.getDefaultDisplay().getWidth(), manager.getDefaultDisplay()
				.getHeight()));
		progressBar = (ProgressBar) findViewById(R.id.webview_progress);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The bar follows the load progress and is hidden once it reaches 100.
				if (progress != 100) {
					progressBar.setProgress(progress);
				} else {
					progressBar.setVisibility(View.GONE);
				}
			}

		});
		webView.loadUrl(url);
	}
}
