/*
 * A date picker view with day, month and year text fields, each with its own plus and minus
 * button. A touch on a button starts a MyThread that waits 200 ms and then keeps posting change
 * messages every 50 ms until the press ends. A release within 200 ms posts a single message from
 * the listener instead. The handler applies each message through changeCurrent, which wraps the
 * field around its range and clamps the day to the length of the month, then rewrites all three
 * fields from the current values.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class DateView extends RelativeLayout {

    private int monthMin = 1, monthMax = 12;
    private int yearMin = 1970, yearMax = 9999;
    /**
     * dayMax is the length of the month held in monthCurrent and yearCurrent; updateDayMax
     * recomputes it each time one of them changes.
     */
    private int dayMin = 1, dayMax;

    private int dayCurrent, monthCurrent, yearCurrent;

    private Button dayAddBtn, dayMinusBtn;
    private Button monthAddBtn, monthMinusBtn;
    private Button yearAddBtn, yearMinusBtn;
    private EditText dayEdt, monthEdt, yearEdt;

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dateview, this, true);

        setGravity(Gravity.CENTER_HORIZONTAL);

        dayEdt = (EditText) findViewById(R.id.dayEdt);
        monthEdt = (EditText) findViewById(R.id.monthEdt);
        yearEdt = (EditText) findViewById(R.id.yearEdt);

        // Tag identifies the field: 0 = day, 1 = month, 2 = year
        dayAddBtn = (Button) findViewById(R.id.dayAddBtn);
        dayAddBtn.setTag(0);
        dayAddBtn.setOnTouchListener(addOnTouchListener);

        dayMinusBtn = (Button) findViewById(R.id.dayMinusBtn);
        dayMinusBtn.setTag(0);
        dayMinusBtn.setOnTouchListener(minusOnTouchListener);

        monthAddBtn = (Button) findViewById(R.id.monthAddBtn);
        monthAddBtn.setTag(1);
        monthAddBtn.setOnTouchListener(addOnTouchListener);

        monthMinusBtn = (Button) findViewById(R.id.monthMinusBtn);
        monthMinusBtn.setTag(1);
        monthMinusBtn.setOnTouchListener(minusOnTouchListener);

        yearAddBtn = (Button) findViewById(R.id.yearAddBtn);
        yearAddBtn.setTag(2);
        yearAddBtn.setOnTouchListener(addOnTouchListener);

        yearMinusBtn = (Button) findViewById(R.id.yearMinusBtn);
        yearMinusBtn.setTag(2);
        yearMinusBtn.setOnTouchListener(minusOnTouchListener);

        // Shows today's date until a caller sets something else.
        initDate();
    }

    public int getDay() {
        return dayCurrent;
    }

    public int getMonth() {
        return monthCurrent;
    }

    public int getYear() {
        return yearCurrent;
    }
    /**
     * The day is stored and shown as given, with no check against dayMin or dayMax.
     */
    public void setDay(int day) {
        dayCurrent = day;
        dayEdt.setText(String.valueOf(day));
    }

    public void setMonth(int month) {
        monthCurrent = month;
        updateDayMax();
        // Clamps the day when the new month is shorter, so 31 becomes 30 when the month is set to
        // 4.
        if (dayCurrent > dayMax) {
            setDay(dayMax);
        }
        monthEdt.setText(String.valueOf(month));
    }

    public void setYear(int year) {
        yearCurrent = year;
        updateDayMax();
        if (dayCurrent > dayMax) {
            setDay(dayMax);
        }
        yearEdt.setText(String.valueOf(year));
    }

    /**
     * Calendar.MONTH counts from zero, so one is added to get the 1 to 12 range used by monthMin
     * and monthMax.
     */
    private void initDate() {
        Calendar c = Calendar.getInstance();
        dayCurrent = c.get(Calendar.DAY_OF_MONTH);
        monthCurrent = c.get(Calendar.MONTH) + 1;
        yearCurrent = c.get(Calendar.YEAR);
        dayMax = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        updateView();
    }

    private void updateView() {
        dayEdt.setText(String.valueOf(dayCurrent));
        monthEdt.setText(String.valueOf(monthCurrent));
        yearEdt.setText(String.valueOf(yearCurrent));
    }

    private void updateDayMax() {
        Calendar c = Calendar.getInstance();
        // Day 1 exists in every month, so the calendar lands in the intended month before
        // getActualMaximum reads its length.
        c.set(yearCurrent, monthCurrent - 1, 1);
        dayMax = c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * id uses the same codes as the button tags. A value past either end wraps to the other end:
     * with dayMax 30, day 31 becomes 1 and day 0 becomes 30.
     */
    private void changeCurrent(int id, int newValue) {
        if (id == 0) {
            if (newValue > dayMax) {
                dayCurrent = dayMin;
            } else if (newValue < dayMin) {
                dayCurrent = dayMax;
            } else {
                dayCurrent = newValue;
            }
        } else if (1 == id) {
            if (newValue > monthMax) {
                monthCurrent = monthMin;
            } else if (newValue < monthMin) {
                monthCurrent = monthMax;
            } else {
                monthCurrent = newValue;
            }
            // A month change can shorten the month, so the day is clamped. For example, 31 January
            // plus one month gives February, and in a 28-day February the day becomes 28.
            updateDayMax();
            if (dayCurrent > dayMax) {
                dayCurrent = dayMax;
            } else if (dayCurrent < dayMin) {
                dayCurrent = dayMin;
            }
        } else if (2 == id) {
            // The year wraps the same way, so 9999 plus one becomes 1970.
            if (newValue > yearMax) {
                yearCurrent = yearMin;
            } else if (newValue < yearMin) {
                yearCurrent = yearMax;
            } else {
                yearCurrent = newValue;
            }
            // Only the February length depends on the year, so 29 February 2024 moved to 2025
            // becomes 28.
            updateDayMax();
            if (dayCurrent > dayMax) {
                dayCurrent = dayMax;
            }
        }
    }

    /**
     * Set on each ACTION_DOWN. The listener and the running MyThread both measure the 200 ms hold
     * from it.
     */
    private long starttime;
    /**
     * Each press gets a new flag. A MyThread keeps the flag that existed when it was built, so
     * clearing the flag stops only that press's thread.
     */
    private AtomicBoolean canRun = new AtomicBoolean(false);

    // Message codes: 100 + field for decrement
    private OnTouchListener minusOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    starttime = System.currentTimeMillis();
                    // Stops any thread from an earlier press before the new flag is made, so two
                    // threads never repeat at once.
                    canRun.set(false);
                    canRun = new AtomicBoolean(true);
                    // The thread must be built after the new flag is assigned, because its running
                    // field copies canRun at construction.
                    new MyThread((Integer) v.getTag() + 100).start();
                    v.setBackgroundResource(R.drawable.trigger_btn_minus_click);
                    break;
                case MotionEvent.ACTION_UP:
                    long endtime = System.currentTimeMillis();
                    canRun.set(false);
                    v.setBackgroundResource(R.drawable.trigger_btn_minus);
                    // A quick tap sends one decrement here. Its thread sees the cleared flag
                    // during the wait and exits without sending, so the tap counts once.
                    if ((endtime - starttime) < 200) {
                        handler.sendEmptyMessage((Integer) v.getTag() + 100);
                        // For a quick tap the event is reported as not consumed, while every other
                        // case returns true.
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    canRun.set(false);
                    v.setBackgroundResource(R.drawable.trigger_btn_minus);
                    break;
            }
            return true;
        }
    };

    // Message codes: 200 + field for increment
    private OnTouchListener addOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Does the same steps as the minus listener, except starttime is set after the
                // flag swap, which the thread still reads before its wait ends.
                case MotionEvent.ACTION_DOWN:
                    canRun.set(false);
                    canRun = new AtomicBoolean(true);
                    starttime = System.currentTimeMillis();
                    new MyThread((Integer) v.getTag() + 200).start();
                    v.setBackgroundResource(R.drawable.trigger_btn_add_click);
                    break;
                case MotionEvent.ACTION_UP:
                    long endtime = System.currentTimeMillis();
                    canRun.set(false);
                    v.setBackgroundResource(R.drawable.trigger_btn_add);
                    // As with minus, a tap shorter than 200 ms sends exactly one increment.
                    if ((endtime - starttime) < 200) {
                        handler.sendEmptyMessage((Integer) v.getTag() + 200);
                        return false;
                    }

                    break;
                case MotionEvent.ACTION_CANCEL:
                    canRun.set(false);
                    v.setBackgroundResource(R.drawable.trigger_btn_add);
                    break;
            }
            return true;
        }
    };

    /**
     * Built with the default constructor, so it uses the looper of the thread that creates the
     * view. Messages sent from MyThread therefore run changeCurrent and update the fields on that
     * thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The code is 100 plus the field tag to decrement, or 200 plus the tag to
                // increment. For example, 201 adds one to the month.
                case 100:
                    changeCurrent(0, dayCurrent - 1);
                    updateView();
                    break;
                case 101:
                    changeCurrent(1, monthCurrent - 1);
                    updateView();
                    break;
                case 102:
                    changeCurrent(2, yearCurrent - 1);
                    updateView();
                    break;
                case 200:
                    changeCurrent(0, dayCurrent + 1);
                    updateView();
                    break;
                case 201:
                    changeCurrent(1, monthCurrent + 1);
                    updateView();
                    break;
                case 202:
                    changeCurrent(2, yearCurrent + 1);
                    updateView();
                    break;
            }
        }
    };

    // After a 200 ms hold, repeats the given message every 50 ms until the button is released
    class MyThread extends Thread implements Runnable {
        private int type;
        /**
         * Copied from canRun when the thread is constructed, not read later, so a later press
         * swapping canRun does not keep this thread alive.
         */
        private final AtomicBoolean running = canRun;

        public MyThread(int type) {
            this.type = type;
        }

        @Override
        public void run() {
            long endtime = System.currentTimeMillis();
            // Checks the flag about every 50 ms, so a release during the first 200 ms ends the
            // thread before it sends anything.
            while ((endtime - starttime) < 200) {
                if (!running.get()) {
                    return;
                }
                endtime = System.currentTimeMillis();
                AppUtils.sleep(50L);
            }

            // Auto-repeat ends within about one 50 ms sleep after the listener clears the flag on
            // release or cancel.
            while (running.get()) {
                handler.sendEmptyMessage(type);
                AppUtils.sleep(50L);
            }
        }
    }
}
