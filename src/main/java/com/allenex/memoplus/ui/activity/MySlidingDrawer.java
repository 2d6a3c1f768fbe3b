/*
 * SlidingDrawer that shifts itself sideways by one pixel per handler message each time it settles.
 * init registers the open and close listeners, starts a shift of POP_RIGHT_TOTAL_LENGTH pixels
 * toward negative x, and locks the drawer. Opening shifts it back toward positive x by
 * POP_LEFT_TOTAL_LENGTH pixels, and closing shifts it toward negative x again. isMoving, reported
 * by isPop, stays true while a shift runs, and performPop ignores requests made during one.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SlidingDrawer;

import com.allenex.memoplus.common.AppUtils;

public class MySlidingDrawer extends SlidingDrawer {
	private static final int POP_RIGHT = 0;
	private static final int POP_LEFT = 1;
	private static final int POP_SINGLE_LENGTH = 1;
	private int POP_LEFT_TOTAL_LENGTH = 5;
	private int POP_RIGHT_TOTAL_LENGTH = 40;
	private boolean isMoving = false;
	
	public MySlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isPop() {
		return isMoving;
	}
	
	/**
	 * l sets the shift on open, and r sets the shift on init and on close; call this before init.
	 */
	public void setPopLength(int l, int r) {
		POP_RIGHT_TOTAL_LENGTH = r;
		POP_LEFT_TOTAL_LENGTH = l;
	}
	
	public void init() {
		setOnDrawerOpenListener(onDrawerOpenListener);
		setOnDrawerCloseListener(onDrawerCloseListener);
		AppUtils.log(Log.VERBOSE, "TEST", "Pop right:" + POP_RIGHT_TOTAL_LENGTH);
		performPop(POP_RIGHT);
		this.lock();
	}
	
	private OnDrawerOpenListener onDrawerOpenListener = new OnDrawerOpenListener() {

		@Override
		public void onDrawerOpened() {
			performPop(POP_LEFT);
		}
		
	};
	
	private OnDrawerCloseListener onDrawerCloseListener = new OnDrawerCloseListener() {

		@Override
		public void onDrawerClosed() {
			performPop(POP_RIGHT);
		}
		
	};
	
	/**
	 * Starts a shift with arg1 at 0 unless one is already running, in which case the request is
	 * dropped.
	 */
	private void performPop(int type) {
		if (!isMoving) {
			isMoving = true;
			Message msg = new Message();
			msg.what = type;
			msg.arg1 = 0;
			handler.sendMessage(msg);
		}
	}
	
	// Shifts the drawer one pixel per message until the pop length is reached
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // arg1 counts the pixels moved so far. With a total of 3, messages carry 0, 1, 2 and 3
            // (or their negatives), and the one carrying 3 stops after three one-pixel shifts.
            int num = msg.arg1;
            if (POP_LEFT == msg.what) {
            	if (Math.abs(num) >= POP_LEFT_TOTAL_LENGTH) {
            		isMoving = false;
            		return;
            	}
            	num = num+POP_SINGLE_LENGTH;
		        offsetLeftAndRight(POP_SINGLE_LENGTH);
            } else {
            	if (Math.abs(num) >= POP_RIGHT_TOTAL_LENGTH) {
            		isMoving = false;
            		return;
            	}
            	num = num-POP_SINGLE_LENGTH;
		        offsetLeftAndRight(-POP_SINGLE_LENGTH);
            }
	        postInvalidate();
            Message message = new Message();
            message.what = msg.what;
            message.arg1 = num;
            // The next step is queued at once, so a shift runs as a chain of back-to-back messages
            // until the total is reached.
            sendMessage(message); 
        }
    };
}
