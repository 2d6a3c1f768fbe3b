/*
 * Shows a title-less dialog with two wheels for picking a duration: minutes 0 to 999 and seconds 0
 * to 59, each padded to two digits. The initial minute and second passed to the constructor are
 * applied by a Handler message 250 ms after onCreate, which scrolls the wheels with animation.
 * Confirm passes true plus the selected minute and second to the close listener, cancel passes
 * false with no values, and both then cancel the dialog.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.allenex.memoplus.R;

public class DurationChooseDialog extends BaseDialog {

    private int minute;
    private int second;
    private DialogCloseListener listener;

    private WheelView minuteWheelView;
    private WheelView secondWheelView;

    /**
     * Handles only what 100, which onCreate posts. Because both adapters start at 0, the stored
     * minute and second double as wheel indices.
     */
    Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    minuteWheelView.setCurrentItem(minute, true);
                    secondWheelView.setCurrentItem(second, true);
                    break;
                default:
                    break;
            }
        }

    };


    /**
     * minute and second are only stored here; they reach the wheels when the delayed message fires
     * after onCreate.
     */
    public DurationChooseDialog(Context context, int minute, int second) {
        super(context);
        this.minute = minute;
        this.second = second;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.duration_choose_dialog);
        minuteWheelView = (WheelView) findViewById(R.id.time_choose_dialog_minute_wheelview);
        minuteWheelView.setAdapter(new NumericWheelAdapter(0, 999, "%02d"));
        minuteWheelView.setLabel("分");

        secondWheelView = (WheelView) findViewById(R.id.time_choose_dialog_second_wheelview);
        secondWheelView.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        secondWheelView.setLabel("秒");

        findViewById(R.id.time_choose_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // getCurrentItem returns an index, which equals the value here since both
                    // ranges start at 0.
                    listener.onDialogClosed(true, minuteWheelView.getCurrentItem(), secondWheelView.getCurrentItem());
                }
                cancel();
            }
        });
        findViewById(R.id.time_choose_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDialogClosed(false);
                }
                cancel();
            }
        });
        // 延迟设置滚轮的初始位置
        myHandler.sendEmptyMessageDelayed(100, 250);
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public DurationChooseDialog setDialogCloseListener(DialogCloseListener listener) {
        this.listener = listener;
        return this;
    }

    public interface DialogCloseListener {
        /**
         * params is empty when operateStatus is false and holds minute then second when it is
         * true.
         */
        void onDialogClosed(boolean operateStatus, int... params);
    }

    /**
     * Maps wheel indices to consecutive integers from minValue to maxValue inclusive.
     */
    class NumericWheelAdapter implements WheelView.WheelAdapter {
        /**
         * The default max value
         */
        public static final int DEFAULT_MAX_VALUE = 9;

        /**
         * The default min value
         */
        private static final int DEFAULT_MIN_VALUE = 0;

        // Values
        private int minValue;
        private int maxValue;

        // format
        private String format;

        /**
         * Default constructor
         */
        public NumericWheelAdapter() {
            this(DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
        }

        /**
         * Constructor
         *
         * @param minValue the wheel min value
         * @param maxValue the wheel max value
         */
        public NumericWheelAdapter(int minValue, int maxValue) {
            this(minValue, maxValue, null);
        }

        /**
         * Constructor
         *
         * @param minValue the wheel min value
         * @param maxValue the wheel max value
         * @param format   the format string
         */
        public NumericWheelAdapter(int minValue, int maxValue, String format) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.format = format;
        }

        @Override
        public String getItem(int index) {
            // Out-of-range indices yield null; index 5 on a 0 to 59 adapter formatted with %02d
            // gives 05.
            if (index >= 0 && index < getItemsCount()) {
                int value = minValue + index;
                return format != null ? String.format(format, value) : Integer.toString(value);
            }
            return null;
        }

        @Override
        public int getItemsCount() {
            // Both ends count, so 0 to 59 gives 60 items.
            return maxValue - minValue + 1;
        }

        @Override
        public int getMaximumLength() {
            // Length of the longest label: the larger magnitude's digit count, plus one for a
            // minus sign when minValue is negative. So -5 to 3 gives 2 and 0 to 999 gives 3; the
            // format string is not taken into account.
            int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
            int maxLen = Integer.toString(max).length();
            if (minValue < 0) {
                maxLen++;
            }
            return maxLen;
        }
    }
}
