/*
 * Shows a dialog with year and month wheels, and reports the chosen or cancelled result through
 * DialogCloseListener. The wheels are built in onCreate, and a delayed handler message then
 * scrolls them to the initial year and month kept in the fields. Year index 0 is 1900 and month
 * index 0 is January, so each conversion adds or subtracts those offsets.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.allenex.memoplus.R;

import java.util.Date;

public class DateChooseDialog extends BaseDialog {

    private WheelView yearWheelView, monthWheelView;
    private int year, month;
    private DialogCloseListener listener;
    /**
     * Handles message 100 by scrolling with animation to year - 1900 and month - 1; for 2024-03
     * that is indices 124 and 2.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    yearWheelView.setCurrentItem(year - 1900, true);
                    monthWheelView.setCurrentItem(month - 1, true);
                    break;
            }
        }
    };

    public DateChooseDialog(Context context) {
        super(context);
        // Date.getYear counts from 1900 and getMonth from 0, so both are converted to a calendar
        // year and a 1-based month.
        Date current = new Date(System.currentTimeMillis());
        this.year = current.getYear() + 1900;
        this.month = current.getMonth() + 1;
    }

    public DateChooseDialog(Context context, int year, int month) {
        super(context);
        // Only this constructor sets the window animation style.
        this.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        this.year = year;
        this.month = month;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_choose_dialog);

        yearWheelView = (WheelView) findViewById(R.id.date_choose_dialog_year_wheelview);
        // 1900 to 2100 gives 201 year items; the month wheel uses "%02d", so it shows 01 to 12.
        yearWheelView.setAdapter(new NumericWheelAdapter(1900, 2100));
        yearWheelView.setLabel("年");
        monthWheelView = (WheelView) findViewById(R.id.date_choose_dialog_month_wheelview);
        monthWheelView.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
        monthWheelView.setLabel("月");
        findViewById(R.id.date_choose_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Confirm passes year and month through the varargs; cancel passes none, so
                    // listeners must check confirmed before reading date.
                    listener.onDialogClosed(true, yearWheelView.getCurrentItem() + 1900, monthWheelView.getCurrentItem() + 1);
                }
                DateChooseDialog.this.cancel();
            }
        });

        findViewById(R.id.date_choose_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDialogClosed(false);
                }
                DateChooseDialog.this.cancel();
            }
        });
        // scroll the wheels to the initial date once the dialog is shown
        myHandler.sendEmptyMessageDelayed(100, 250);
    }

    public DateChooseDialog setDialogCloseListener(DialogCloseListener listener) {
        this.listener = listener;
        return this;
    }

    public static interface DialogCloseListener {
        /**
         * On confirm date holds {year, month} with month 1 to 12; on cancel it is empty.
         */
        public void onDialogClosed(boolean confirmed, int... date);
    }

    /**
     * Numeric Wheel adapter.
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

        /**
         * Maps index to minValue + index, so index 2 on the month wheel gives "03"; indices
         * outside the range return null.
         */
        @Override
        public String getItem(int index) {
            if (index >= 0 && index < getItemsCount()) {
                int value = minValue + index;
                return format != null ? String.format(format, value) : Integer.toString(value);
            }
            return null;
        }

        @Override
        public int getItemsCount() {
            // Both bounds are inclusive, so 1 to 12 counts 12 items.
            return maxValue - minValue + 1;
        }

        @Override
        public int getMaximumLength() {
            // Length of the widest magnitude, plus one for a minus sign; -5 to 10 gives 2 + 1 = 3,
            // and 1900 to 2100 gives 4.
            int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
            int maxLen = Integer.toString(max).length();
            if (minValue < 0) {
                maxLen++;
            }
            return maxLen;
        }
    }
}
