/*
 * Asks the user, in a dialog, whether a scheduled task named in the Intent extras should record
 * now. Confirming broadcasts a start action to RecordBroadcastReceiver with the original extras,
 * then posts a completion notification when the "task_notify" preference allows it. Cancelling
 * always posts a cancellation notification. The activity finishes only when the dialog itself is
 * cancelled.
 */
package com.allenex.memoplus.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.service.RecordBroadcastReceiver;
import com.allenex.memoplus.ui.custom.CustomAlertDialog;

import java.util.Calendar;

public class RecordWarnActivity extends SuperActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras must be present and carry TASKNAME. The bundle is also forwarded unchanged to
        // the receiver on confirm.
        final Bundle b = this.getIntent().getExtras();
        final String taskName = b.getString("TASKNAME");
        CustomAlertDialog dialog = new CustomAlertDialog(RecordWarnActivity.this, "录音询问", "任务"
                + taskName + "将要执行录音操作，要进行录音请点击确认，否则点击取消");
        dialog.setOnClickedListener(new CustomAlertDialog.OnClickedListener() {
            @Override
            public void onConfirmClicked(Object obj) {
                // The Intent is explicit, naming both the receiver class and the start action
                // string.
                Intent intent = new Intent(RecordWarnActivity.this,
                        RecordBroadcastReceiver.class);
                intent.setAction("com.allenex.memoplus.service.Record_START_ACTION");
                intent.putExtras(b);
                sendBroadcast(intent);
                SharedPreferences sp = getSharedPreferences("memoplus",
                        MODE_PRIVATE);
                // When the preference has never been written, notifications default to on.
                boolean have_notice = sp.getBoolean("task_notify", true);
                if (have_notice) {
                    Calendar cmd_finish = Calendar.getInstance();
                    // The notification time is the moment confirm is clicked, formatted by
                    // AppUtils.getTime from epoch milliseconds.
                    AppUtils.sysNotification(
                            RecordWarnActivity.this,
                            null,
                            true,
                            false,
                            "任务 " + taskName + " 已完成",
                            "任务" + taskName + "，于"
                                    + AppUtils.getTime(cmd_finish.getTime().getTime())
                                    + "完成", 0);
                }
            }

            @Override
            public void onCancelClicked(Object obj) {
                // Unlike confirm, the cancel notification does not check the task_notify
                // preference.
                Calendar cmd_finish = Calendar.getInstance();
                AppUtils.sysNotification(
                        RecordWarnActivity.this,
                        null,
                        true,
                        false,
                        "任务 " + taskName + " 已被取消",
                        "任务" + taskName + "，于"
                                + AppUtils.getTime(cmd_finish.getTime().getTime())
                                + "被取消", 0);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // In this file finish is called only here, when the dialog reports a cancel.
                RecordWarnActivity.this.finish();
            }
        });
        dialog.show();
    }
}
