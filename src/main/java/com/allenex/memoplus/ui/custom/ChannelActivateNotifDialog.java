/*
 * Shows an icon and a title built from the given channel name, and reports through
 * OnDialogClosedListener whether the user confirmed or cancelled. Each button cancels the dialog
 * and then calls the listener, passing true for confirm and false for cancel.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.allenex.memoplus.R;

/**
 * 当进入某一频道时显示该频道功能的提示
 * <p/>
 */
public class ChannelActivateNotifDialog extends BaseDialog {

    private String title;

    private int drawableId;

    /**
     * Must be non-null, since both buttons call it directly.
     */
    private OnDialogClosedListener closedListener;

    public ChannelActivateNotifDialog(Context context, OnDialogClosedListener listener, String title, int drawableId) {
        super(context);
        this.title = title;
        this.drawableId = drawableId;
        this.closedListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title bar is removed before setContentView. The icon resource and channel name are
        // applied only after the layout exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.channel_activate_notif_dialog);

        ((ImageView) findViewById(R.id.channel_activate_icon)).setBackgroundResource(drawableId);
        ((TextView) findViewById(R.id.channel_activate_title)).setText("激活" + title + "频道");
        findViewById(R.id.channel_activate_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
                closedListener.onDialogClosedListener(true);
            }
        });
        findViewById(R.id.channel_activate_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
                closedListener.onDialogClosedListener(false);
            }
        });
    }

    public interface OnDialogClosedListener {
        public void onDialogClosedListener(boolean isOK);
    }
}
