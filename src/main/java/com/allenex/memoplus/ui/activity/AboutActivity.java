/*
 * Shows the installed version name and lets the user check for updates. The check button opens a
 * progress dialog and asks MobclickAgent for an update; its listener posts a notification and
 * resets the UPDATE_VERSION_TIMES preference to 0. A second path runs through versionCheckHandler:
 * a message with arg1 0 carrying a VersionEntity opens NewVersionNotifyDialog, and confirming it
 * starts DownloadThread. That thread streams the package to storage off the UI thread. It reports
 * progress, completion or failure to versionDownloadHandler, which updates the progress dialog,
 * then launches the package installer or shows a toast, and finishes the activity.
 */
package com.allenex.memoplus.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.entity.VersionEntity;
import com.allenex.memoplus.ui.custom.NewVersionNotifyDialog;
import com.allenex.memoplus.ui.custom.VersionDownloadDialog;
import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengUpdateListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AboutActivity extends TopBottomActivity{
	/**
	 * Filled from the package manager in onCreate; stays 0 and null if the package lookup throws.
	 */
	private int versionCode;
	private String versionName;

	private TextView versionTv;
	private Button checkBtn;
	/**
	 * Directory and file name of the downloaded package, set by the DownloadThread constructor and
	 * read by versionDownloadHandler when it builds the install intent, so they must be set before
	 * message 1000 arrives.
	 */
	private String savePath;
	private String filename;
	private Dialog myDialog;
	/**
	 * Progress widgets found in the download dialog's layout; they exist only after
	 * startDownloadNewVersion has set that dialog's content view.
	 */
	private ProgressBar progressBar;
	private TextView progressTextView;
	private Handler versionCheckHandler = new Handler(){
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			cancelProgressDialog();
			// arg1 is the result code; only 0 leads to the new-version dialog, with msg.obj
			// expected to hold a VersionEntity.
			int retCode = msg.arg1;
			switch (retCode) {
			case 0:
				versionCheckProc(msg);
				break;
			default:
				break;
			}

			FrameUtil
					.ShowNotification(AboutActivity.this, "当前版本为最新版本"+versionName+", 无需更新");
		}
	};
	private Handler versionDownloadHandler = new Handler(){
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// what selects the download event: 1000 means finished, 1001 is progress with arg1 as
			// a percent and a "progress" text in the data bundle, and 1002 is failure with the
			// error text in obj.
			int retCode = msg.what;
			switch (retCode) {
			case 1000:
				 
			     Intent intent = new Intent(Intent.ACTION_VIEW);  
			     // When the file was written to internal app storage (a path under /data), chmod
			     // 644 makes it readable by the installer, which runs outside this app's process.
			     if(savePath.startsWith("/data"))  
		     	 {  
		         	try {  
		     	   		String command = "chmod 644 "  
		     		        + savePath+"/"+filename;  
		     	   		Runtime runtime = Runtime.getRuntime();  
		     	   		runtime.exec(command);  
		     	  	} catch (IOException e) {  
		     	   		e.printStackTrace();  
		     	  	}   
		     	 }  
			     intent.setDataAndType(Uri.fromFile(new File(savePath+"/"+filename)), "application/vnd.android.package-archive");  
			     startActivity(intent);  
			     finish();
			     break;
			case 1001:
				// Only moves the bar forward, so a lower or zero percent never rewinds it.
				if(msg.arg1 > progressBar.getProgress())
					progressBar.setProgress(msg.arg1);
				progressTextView.setText(msg.getData().getString("progress"));  
				break;
			case 1002:
				Toast.makeText(AboutActivity.this, "下载失败！\n"+msg.obj.toString(), Toast.LENGTH_LONG).show();
				finish();
				break;
			default:
				break;
			}
		};
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// get current version info
		PackageManager pManager = getPackageManager();
		try {
			PackageInfo packageInfo = pManager.getPackageInfo(
					getPackageName(), 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
		} catch (NameNotFoundException e) {
		}

		// set version name info
		versionTv = (TextView) findViewById(R.id.versionTv);
		versionTv.setText("当前版本 " + versionName);

		checkBtn = (Button) findViewById(R.id.checkBtn);
		checkBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showProgressDialog("正在检查更新");
				final SharedPreferences prefs = getSharedPreferences("memoplus", MODE_PRIVATE);
				com.mobclick.android.MobclickAgent.update(AboutActivity.this);
				MobclickAgent.updateAutoPopup = false;
				MobclickAgent.mUpdateOnlyWifi = false;
				com.mobclick.android.MobclickAgent.setUpdateListener(new UmengUpdateListener() {
					
					@Override
					public void onUpdateReturned(int returnCode) {
						cancelProgressDialog();
						switch (returnCode) {  
						case 0:  
							// 有更新  
							FrameUtil
							.ShowNotification(AboutActivity.this, "发现新版本");
							AppUtils.updateVersionNotification(AboutActivity.this);
							prefs.edit().putInt("UPDATE_VERSION_TIMES", 0).commit();
							break;  
						case 1:  
							// 无更新  
							FrameUtil
							.ShowNotification(AboutActivity.this, "已是最新版本");
							prefs.edit().putInt("UPDATE_VERSION_TIMES", 0).commit();
							break; 
						}
					}
				});
			}
				
			});
	}
	
	private void versionCheckProc(Message msg) {

		final VersionEntity versionEntity = (VersionEntity) msg.obj;

		NewVersionNotifyDialog nvNotifyDialog = new NewVersionNotifyDialog(
				AboutActivity.this, versionEntity.getDesc());
		nvNotifyDialog
				.setOnClickedListener(new NewVersionNotifyDialog.OnClickedListener() {

					@Override
					public void onConfirmClicked(Object obj) {
						startDownloadNewVersion(versionEntity);
					}

					@Override
					public void onCancelClicked(Object obj) {
						return;
					}
				});
		nvNotifyDialog.show();
	}
	
	/**
	 * Shows the dialog before setting its content view so the progress widgets can be found, then
	 * starts the download on its own thread; the cancel listener is empty, so cancelling the
	 * dialog does not stop the thread.
	 */
	private void startDownloadNewVersion(VersionEntity versionEntity) {
		myDialog = new VersionDownloadDialog(this);
		myDialog.show();         
		myDialog.setContentView(R.layout.progress_dialog);  
		progressBar=(ProgressBar)myDialog.findViewById(R.id.progress_id);
		progressTextView = (TextView)myDialog.findViewById(R.id.progress_text_id);
		myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		DownloadThread dt = new DownloadThread(versionEntity);
		dt.start();

	}
	
	class DownloadThread extends Thread{

		private String url;
		private String path;
		private boolean useSDCard;
		/**
		 * Chooses external storage when it is mounted, otherwise the app's files directory, and
		 * writes savePath and filename into the enclosing activity for the install step.
		 */
		public DownloadThread(VersionEntity versionEntity){
			url = versionEntity.getUrl();
			
			String sdCardStatus = Environment.getExternalStorageState();
		     if (!sdCardStatus.equals(Environment.MEDIA_MOUNTED)) {
		    	 savePath = getFilesDir().getPath();
		    	 useSDCard = false;
		     }else{
		    	 savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		    	 useSDCard = true;
		     }
			filename = "memoplus.apk";
			path=savePath+"/" + filename;
		}
		@Override
		public void run() {
			URL u;
			HttpURLConnection http = null;
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			// A 1 MB read buffer; each read that returns data produces one progress message.
			byte[] buff = new byte[1024*1024];
			long totalLength;
			long readLength = 0;
			int numRead;
			try {
				u = new URL(url);
				http = (HttpURLConnection) u.openConnection();
				// getContentLength gives -1 when the length is unknown; the percent then stays 0
				// and the text shows only the bytes read.
				totalLength = http.getContentLength();
				bis = new BufferedInputStream(http.getInputStream());
				if(useSDCard){
					fos = new FileOutputStream(path);
				}else{
					// Internal storage goes through openFileOutput in world-readable mode, which
					// places the file in getFilesDir under filename, matching the savePath used
					// for install.
					fos = openFileOutput(filename, MODE_WORLD_READABLE); 
				}
				
				// Stops at end of stream (-1) or on a zero-length read.
				while((numRead = bis.read(buff, 0, buff.length))!=-1&&numRead!=0){
					fos.write(buff, 0, numRead);   
					readLength+=numRead;
					Message msg = new Message();   
					msg.what = 1001;   
					// The percent is readLength*100/totalLength computed in long before the cast;
					// for example 524288 of 2097152 bytes gives 25, and the text reads "512/2048
					// KB.".
					msg.arg1 = totalLength > 0 ? (int) (readLength * 100/totalLength) : 0;                                     
					msg.getData().putString("progress",totalLength > 0 ? readLength/1024+"/"+totalLength/1024+" KB." : readLength/1024+" KB.");   
					versionDownloadHandler.sendMessage(msg);   
				}
				// Sent only when the loop ends without an exception; the streams are closed in
				// finally after this message is queued.
				versionDownloadHandler.sendEmptyMessage(1000);
			} catch (IOException e) {
				e.printStackTrace();
				Message msg = new Message();   
				msg.what = 1002;       
				msg.obj = e.getMessage();
				versionDownloadHandler.sendMessage(msg);   
			}finally{
				try {
					if(bis!=null){
						bis.close();
					}
					if(fos != null){
						fos.close();
					}
					if(http != null){
						http.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = new Message();   
					msg.what = 1002;       
					msg.obj = e.getMessage();
					versionDownloadHandler.sendMessage(msg);   
				}
				
			}
		}
		
	}

	@Override
	void back() {
		finish();
		
	}

	@Override
	void next() {
		
	}
	
}
