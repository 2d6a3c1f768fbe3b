package com.allenex.memoplus.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class FrameUtil {

	/**
	 * 用于显示提示框加载进度窗口
	 */
	public static ProgressDialog progressDialog = null;

	/**
	 * 显示提示框
	 * @param context
	 * @param title 标题
	 * @param message 信息
	 */
	public static void ShowProgressNotification(Context context, String title, String message){
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(context, title, message,true,false);
        // Overrides the non-cancelable flag passed to show(), so back can dismiss it.
        progressDialog.setCancelable(true);
	}

	/**
	 * 关闭提示信息窗口
	 */
	public static void CloseProgressNotification(){
		// The field is cleared so it no longer refers to the dismissed dialog.
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * 显示Toast提示信息
	 * @param message
	 */
	public static void ShowNotification(Context context, String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示自定义错误提示信息框
	 * @param context
	 * @param view
	 */
	public static void ShowAlertDialog(Context context, View view){
	}

}
