/*
 * Lets the user browse folders on external storage, tick entries, and return the ticked paths to
 * the caller. The first listing is built on a worker thread and handed to myHandler, which sorts
 * the names, builds the adapter and closes the progress dialog. Deeper and parent levels are
 * listed synchronously on the UI thread by browseDir. On each successful listing list and map are
 * replaced: list holds entry names in display order and map resolves each name to its entity. A
 * floating letter overlay added through WindowManager follows scrolling, and it is removed at most
 * once, on confirm, back key or destroy.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.FileBrowserEntity;
import com.allenex.memoplus.ui.adapter.FileBrowserAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class FolderBrowserActivity extends SuperActivity implements
		AbsListView.OnScrollListener {

	/**
	 * Any listed entry whose absolute path equals this string starts out checked.
	 */
	public String checkedFilePath = "";
	private FileBrowserAdapter adapter;
	public ListView listView;
	public TextView checkedTextView;
	private ArrayList<String> list;
	private HashMap<String, FileBrowserEntity> map;
	private FileBrowserEntity currentEntity;
	private String sdPath;
	private Button conformButton;
	/**
	 * index is the current depth below the starting folder.
	 */
	private int index = 0;
	/**
	 * precent[d] is the list position tapped at depth d, so going back can scroll to the folder
	 * just left; the array grows by doubling once depth reaches its length.
	 */
	private int[] precent = new int[10];
	private ImageView backImageView;

	private TextView mDialogText;
	private boolean mShowing;
	private char mPrevLetter;
	/**
	 * Posted 3000 ms after each scroll event to hide the letter overlay.
	 */
	private RemoveWindow mRemoveWindow = new RemoveWindow();
	/**
	 * False while list and map are being rebuilt, so onScroll does not read a half-filled list.
	 */
	private boolean mReady;
	/**
	 * WindowManager.removeView throws if the view is not attached, so every removal checks and
	 * clears this flag.
	 */
	private boolean isDialogTextAdded = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.file_browser);

		mDialogText = (TextView) getLayoutInflater().inflate(
				R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		
		checkedTextView = (TextView) findViewById(R.id.file_browser_file_name);
		
		// Not focusable and not touchable, so the overlay only displays and all input reaches the
		// list underneath.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.addView(mDialogText, lp);
		isDialogTextAdded = true;

		listView = (ListView) findViewById(R.id.file_browser_list);
		sdPath = AppUtils.getSDPath();
		// Without storage the activity finishes and the rest of setup is skipped, leaving the list
		// and buttons unwired.
		if (sdPath == null) {
			showToast("没有找到SD卡，请确定SD卡是否插好！");
			finish();
		} else {
			currentEntity = new FileBrowserEntity(new File(sdPath));
			browseDirFirst(currentEntity);
			listView.setSelection(0);
			listView.setOnScrollListener(this);

			backImageView = (ImageView) findViewById(R.id.file_browser_back);
			conformButton = (Button) findViewById(R.id.conform_fire_browser);

			conformButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (isDialogTextAdded) {
						WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
						wm.removeView(mDialogText);
						isDialogTextAdded = false;
					}
					ArrayList<String> l = new ArrayList<String>();
					FileBrowserEntity entity;
					// Only entries of the folder on screen are examined, because list and map hold
					// just the current level.
					for (int i = 0, j = list.size(); i < j; i++) {
						entity = map.get(list.get(i));
						if (entity.isChecked()) {
							l.add(entity.getDirPath());
						}
					}
					Intent intent = new Intent();
					intent.putStringArrayListExtra("FILES", l);
					setResult(100, intent);
					FolderBrowserActivity.this.finish();
				}
			});

			backImageView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// getParentFile returns null at the filesystem root, in which case the tap
					// does nothing. Example: after tapping position 5 at the start folder,
					// precent[0] is 5 and index is 1; back hides the button, lists the parent and
					// selects position 5, leaving index 0.
					File file = new File(currentEntity.getDirPath()).getParentFile();
					if (file != null) {
						if (index == 1) {
							backImageView.setVisibility(View.INVISIBLE);
						}
						FileBrowserEntity entity = new FileBrowserEntity(file);
						FolderBrowserActivity.this.browseDir(entity);
						listView.setSelection(precent[--index]);
					}
				}
			});
		}
	}

	/**
	 * Runs the listing off the UI thread and hands it to myHandler as message 100; sorting, the
	 * adapter and mReady are set there.
	 */
	private void browseDirFirst(final FileBrowserEntity entity) {
		showProgressDialog("正在加载目录中，请稍候...");
		new Thread(new Runnable() {

			public void run() {
				mReady = false;
				File file = new File(entity.getDirPath());
				File[] childFiles = file.listFiles();
				currentEntity = entity;
				list = new ArrayList<String>();
				map = new HashMap<String, FileBrowserEntity>();
				FileBrowserEntity fEntity;
				// A null listing leaves list and map empty, but the message is still sent so the
				// progress dialog is closed.
				if (childFiles != null) {
					for (File f : childFiles) {
						fEntity = new FileBrowserEntity(f);
						if (checkedFilePath.equals(f.getAbsolutePath())) {
							fEntity.setChecked(true);
						}
						list.add(fEntity.getDirName());
						map.put(fEntity.getDirName(), fEntity);
					}
				}
				Message msg = new Message();
				msg.what = 100;
				msg.obj = entity;
				myHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Lists a folder on the UI thread. If listFiles returns null, list, map and the adapter keep
	 * their previous contents.
	 */
	private void browseDir(FileBrowserEntity entity) {
		mReady = false;
		File file = new File(entity.getDirPath());
		File[] childFiles = file.listFiles();
		currentEntity = entity;
		if (childFiles != null) {
			list = new ArrayList<String>();
			map = new HashMap<String, FileBrowserEntity>();
			FileBrowserEntity fEntity;
			for (File f : childFiles) {
				fEntity = new FileBrowserEntity(f);
				if (checkedFilePath.equals(f.getAbsolutePath())) {
					fEntity.setChecked(true);
				}
				list.add(fEntity.getDirName());
				map.put(fEntity.getDirName(), fEntity);
			}
			// Shows the path with the storage root prefix replaced by a short label.
			checkedTextView.setText(entity.getDirPath().replace(sdPath, "SD卡"));
			Collections.sort(list);
			// Names are sorted before the adapter is built so positions in list match the rows
			// shown.
			adapter = new FileBrowserAdapter(this, map, list,
					new FileBrowserAdapter.OnItemClickedListener() {

						public void onitemClicked(int position) {
							FileBrowserEntity entity = map.get(list
									.get(position));
							// Format 0 marks a folder; the child is listed first, then the tapped
							// position is stored for the back button.
							if (entity.getFormat() == 0)// 如果点击的是文件夹
							{
								if (index == 0) {
									backImageView.setVisibility(View.VISIBLE);
								}
								FolderBrowserActivity.this.browseDir(map
										.get(list.get(position)));
								// Example: with the initial 10 slots, a tap at depth 10 copies the
								// array to 20 slots before storing.
								if (index == precent.length) precent = Arrays.copyOf(precent, index * 2);
								precent[index++] = position;
							} else {
								String type = null;
								// Formats 1, 2 and 3 open with a viewer for audio, video or image;
								// any other format is ignored.
								switch (entity.getFormat()) {
								case 1:
									type = "audio/*";
									break;
								case 2:
									type = "video/*";
									break;
								case 3:
									type = "image/*";
									break;
								default:
									break;
								}
								if (type != null) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									Uri uri = Uri.parse("file://"
											+ entity.getDirPath());
									intent.setDataAndType(uri, type);
									startActivity(intent);
								}
							}
						}
					});
			listView.setAdapter(adapter);
			// The adapter receives myHandler, and any message with what 0 on it refreshes the
			// list.
			adapter.checkIfCanWrite(myHandler);
			mReady = true;
		} else {
			mReady = true;
		}
	}

	Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {
			// what 0 only redraws rows; what 100 carries a finished first listing from
			// browseDirFirst.
			if (msg.what == 0) {
				FolderBrowserActivity.this.adapter.notifyDataSetChanged();
			} else if (msg.what == 100) {
				// A message 100 without an entity is ignored and leaves the progress dialog open.
				if (msg.obj != null) {
					final FileBrowserEntity entity = (FileBrowserEntity) msg.obj;
					checkedTextView.setText(entity.getDirPath().replace(sdPath, "SD卡"));
					Collections.sort(list);
					adapter = new FileBrowserAdapter(FolderBrowserActivity.this,
							map, list, new FileBrowserAdapter.OnItemClickedListener() {

								public void onitemClicked(int position) {
									FileBrowserEntity entity = map
											.get(list.get(position));
									if (entity.getFormat() == 0)// 如果点击的是文件夹
									{
										if (index == 0) {
											backImageView
													.setVisibility(View.VISIBLE);
										}
										FolderBrowserActivity.this
												.browseDir(map
														.get(list.get(position)));
										if (index == precent.length) precent = Arrays.copyOf(precent, index * 2);
										precent[index++] = position;
									} else {
										String type = null;
										switch (entity.getFormat()) {
										case 1:
											type = "audio/*";
											break;
										case 2:
											type = "video/*";
											break;
										case 3:
											type = "image/*";
											break;
										default:
											break;
										}
										if (type != null) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											Uri uri = Uri.parse("file://"
													+ entity.getDirPath());
											intent.setDataAndType(uri, type);
											startActivity(intent);
										}
									}
								}
							});
					listView.setAdapter(adapter);
					adapter.checkIfCanWrite(FolderBrowserActivity.this.myHandler);
					mReady = true;
					cancelProgressDialog();
				}
			}
		};
	};

	/**
	 * Hides the overlay but keeps it attached to the window so later scrolls can show it again.
	 */
	private void removeWindow() {
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	private final class RemoveWindow implements Runnable {
		public void run() {
			removeWindow();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The overlay is detached before the default back handling finishes the activity.
		case KeyEvent.KEYCODE_BACK:
			if (isDialogTextAdded) {
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(mDialogText);
				isDialogTextAdded = false;
			}
			break;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onDestroy() {
		if (isDialogTextAdded) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(mDialogText);
			isDialogTextAdded = false;
		}
		super.onDestroy();
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mReady && (list != null && list.size() > 0)) {
			// Uses the first character of the topmost visible name; the overlay is only made
			// visible when that letter differs from the previous one.
			char firstLetter = list.get(firstVisibleItem).charAt(0);
			if (!mShowing && firstLetter != mPrevLetter) {
				mShowing = true;
				mDialogText.setVisibility(View.VISIBLE);
			}
			mDialogText.setText(((Character) firstLetter).toString());
			// Removing the pending hide first restarts the 3000 ms countdown on every scroll
			// event.
			myHandler.removeCallbacks(mRemoveWindow);
			myHandler.postDelayed(mRemoveWindow, 3000);
			mPrevLetter = firstLetter;
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
}
