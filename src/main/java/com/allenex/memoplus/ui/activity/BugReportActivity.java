/*
 * Shows a bug-report dialog and, on "submit", sends the log text it was started with to the server
 * through LogUploader. The log arrives as the STACKTRACE intent extra. The submit handler
 * refreshes shared values in Constants, then starts the upload with the URL built from string
 * resources and the app's version name. processMsg turns the server reply into message code 0 or 1
 * for the handler, which shows the toast. Both buttons set Constants.Exit before closing.
 */
package com.allenex.memoplus.ui.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.http.LogUploader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 错误报告对话框
 */
public class BugReportActivity extends SuperActivity
{
    /**
     * Intent extra key for the log text. Its value is passed unchanged, possibly null, to
     * LogUploader.
     */
    static final String STACKTRACE = "memoplus.log";

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so these
     * toasts run there whichever thread calls processMsg. Code 0 shows success and closes the
     * screen, 1 shows failure, and any other code is ignored.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0 :
                    Toast.makeText(BugReportActivity.this, "提交BUG反馈成功", Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case 1 :
                    Toast.makeText(BugReportActivity.this, "提交BUG反馈失败", Toast.LENGTH_LONG).show();
                    break;
                default :
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bug_report_view);

        final String stackTrace = getIntent().getStringExtra(STACKTRACE);

        TextView reportText = (TextView) findViewById(R.id.report_text);
        // Lets the fixed-height text scroll. Click and long-click are turned off so touches only
        // scroll it.
        reportText.setMovementMethod(ScrollingMovementMethod.getInstance());
        reportText.setClickable(false);
        reportText.setLongClickable(false);
        reportText.append("请点击'提交'反馈BUG, 我们将尽快修复\r\n\r\n非常感谢您的支持!");

        findViewById(R.id.send_report).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Constants.Exit = true;
                // Stays null when the package lookup fails, and then an empty version name is
                // sent.
                PackageInfo pi = null;
                try
                {
                    pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
                // Reloads the IMEI, limit id and token into Constants from the device and the
                // "memoplus" preferences, so those shared values are current when the upload is
                // built.
                Constants.IMEI = AppUtils.getIMEI(BugReportActivity.this);
                // limit_id is stored as a string. A missing key gives "0" and so 0, while a
                // non-numeric value makes Integer.valueOf throw NumberFormatException.
                Constants.LIMITID.set(Integer.valueOf(getSharedPreferences("memoplus", MODE_PRIVATE).getString("limit_id", "0")));
                Constants.TOKEN = getSharedPreferences("memoplus", MODE_PRIVATE).getString("token", "");
                new LogUploader(getResources().getString(R.string.ip)
                    + getResources().getString(R.string.putlog), stackTrace, pi == null ? "" : pi.versionName)
                {

                    @Override
                    public void processMsg(String result)
                    {
                        // A null or empty reply counts as failure (message 1).
                        if (result != null && !result.equals(""))
                        {
                            try
                            {
                                JSONObject jo = new JSONObject(result);
                                // The reply must be a JSON object with an integer "no". For
                                // example, {"no":0} sends 0, {"no":3} sends 1, and a reply without
                                // "no" throws JSONException and also ends as 1.
                                int code = jo.getInt("no");
                                if (code == 0)
                                {

                                    BugReportActivity.this.handler.sendEmptyMessage(0);
                                }
                                else
                                {
                                    BugReportActivity.this.handler.sendEmptyMessage(1);
                                }
                            }
                            catch (JSONException e)
                            {
                                jsonExeptoin(9);
                                e.printStackTrace();
                                BugReportActivity.this.handler.sendEmptyMessage(1);
                            }
                        }
                        else
                        {
                            BugReportActivity.this.handler.sendEmptyMessage(1);
                        }
                    }

                }.upload(BugReportActivity.this);

                // Runs as soon as upload() returns, without waiting for processMsg. The handler's
                // toasts still use this activity as their context.
                finish();
            }
        });

        findViewById(R.id.cancel_report).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes without uploading, but still sets the same shared flag as submit.
                Constants.Exit = true;
                finish();
            }
        });
    }

}
