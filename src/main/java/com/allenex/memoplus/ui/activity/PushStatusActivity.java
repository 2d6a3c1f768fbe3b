/*
 * Shows the current connection state of PushService1 as coloured text. The state is read once on
 * create, again on each refresh click, and every 10 seconds through a self-reposting Runnable that
 * onDestroy removes. The reset button restarts the service using the push account settings
 * restored from storage.
 */
package com.allenex.memoplus.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.data.PushAccountEntity;
import com.allenex.memoplus.service.PushService1;

public class PushStatusActivity extends TopBottomActivity {

    private TextView statusTv;
    private Button resetBtn, refreshBtn;
    /**
     * Polling task that reposts itself on statusTv. It is kept in a field so onDestroy can remove
     * the same instance.
     */
    private Runnable statusPoller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_status_layout);
        initFixedView(0, "推送服务状态", "", null, null, null);
        resetBtn = (Button) findViewById(R.id.resetBtn);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PushAccountEntity pushEntity = new PushAccountEntity();
                // restore fills the entity from stored data. It is then passed to the service
                // under the "rabbit_info" key.
                pushEntity.restore(PushStatusActivity.this);
                Bundle b = new Bundle();
                b.putSerializable("rabbit_info", pushEntity);
                // The service is stopped before it is started, so a reset always begins a fresh
                // start with the restored account.
                PushService1.actionStop(getApplicationContext());
                PushService1.actionStart(getApplicationContext(), b);
            }
        });
        refreshBtn = (Button) findViewById(R.id.refreshBtn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initStatus();
            }
        });
        statusTv = (TextView) findViewById(R.id.statusTv);
        initStatus();
        statusPoller = new Runnable() {
            @Override
            public void run() {
                initStatus();
                // Reposting from inside run keeps the 10-second loop going on the view's message
                // queue until removeCallbacks stops it.
                statusTv.postDelayed(this, 10000);
            }
        };
        statusTv.postDelayed(statusPoller, 10000);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (statusTv != null && statusPoller != null) {
            // Removing the callback ends the polling loop; without it, the Runnable would keep
            // firing after the activity is destroyed.
            statusTv.removeCallbacks(statusPoller);
        }
        super.onDestroy();
    }

    @Override
    void back() {
        finish();
    }

    @Override
    void next() {

    }

    /**
     * Maps each known PushService1 status to a label and colour. A status value not listed here
     * leaves the previous text and colour as they are.
     */
    private void initStatus() {

        // Status codes reported by PushService1
        switch (PushService1.getStatus()) {
            case PushService1.STATUS_IDLE:
                setStatus("已断开连接", Color.RED);
                break;
            case PushService1.STATUS_CONNECTING:
                setStatus("正在连接", getResources().getColor(R.color.alert_text));
                break;
            case PushService1.STATUS_CONNECTED:
                setStatus("已连接", getResources().getColor(R.color.text));
                break;
            case PushService1.STATUS_DISCONNECTING:
                setStatus("正在断开连接", getResources().getColor(R.color.alert_text));
                break;
            case PushService1.STATUS_PENDING:
                setStatus("等待重新连接", getResources().getColor(R.color.edit_text));
                break;
        }
    }

    private void setStatus(String info, int color) {
        statusTv.setText(info);
        statusTv.setTextColor(color);
    }

}
