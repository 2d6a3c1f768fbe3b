/*
 * Draws a month grid as LinearLayout rows of seven cells, each showing the Gregorian day and a
 * Chinese-calendar label, with at most one selected day. setCalendar must run first. It walks the
 * given calendar through the month, fills map from day offset to label, and sets firstWeekDay,
 * length, width and currentChoosed before calling fillViews. fillViews lays out leading blanks,
 * day cells and trailing blanks, asking getView for each one. Each day cell gets its grid position
 * as view id, so a click can find and restyle the previously selected cell. The selection is kept
 * in currentChoosed and read back by getCurrentDate.
 */
package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.ChineseCalendar;

import java.util.Calendar;
import java.util.HashMap;

public class CalendarGridView extends LinearLayout {
    /**
     * Number of blank cells before day 1, with weeks starting on Monday: 0 for Monday up to 6 for
     * Sunday.
     */
    private int firstWeekDay;

    /**
     * Label for each zero-based day offset. Later puts in setCalendar replace earlier labels for
     * the same day.
     */
    private HashMap<Integer, String> map = new HashMap<Integer, String>();

    /**
     * Number of day cells to draw, taken from the map's size.
     */
    private int length;

    /**
     * Selected day as a zero-based offset, or -1 for none.
     */
    private int currentChoosed = -1;

    /**
     * Side of each cell in pixels, also used as the row height.
     */
    private int width;

    public CalendarGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarGridView(Context context) {
        super(context);
    }

    public void setCalendar(ChineseCalendar calendar, int currentDate,
                            int gridwidth) {
        // Moves the caller's calendar, which stays changed after this call.
        calendar.set(Calendar.DATE, 1);
        firstWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and this maps Monday to 0 and
        // Sunday to 6. For example, a month starting on Wednesday (4) gives 2 leading blanks.
        firstWeekDay = firstWeekDay == 1 ? 6 : firstWeekDay - 2;
        // currentDate is one-based, so day 15 becomes offset 14, and 0 gives -1, meaning no
        // selection.
        currentChoosed = currentDate - 1;
        width = gridwidth;
        int days = ChineseCalendar.daysInGregorianMonth(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH));
        map.clear();
        // 802-805 are ChineseCalendar field ids
        for (int i = 0; i < days; i++) {
            calendar.set(Calendar.DATE, i + 1);
            // Each day gets one label: the 802 text when field 803 equals 1, otherwise the 803
            // text.
            if (calendar.get(803) == 1) {
                map.put(i, calendar.getChinese(802));
            } else {
                map.put(i,
                        calendar.getChinese(803));
            }

        }

        // After the loop the calendar sits on the month's last day. The values of fields 805 and
        // 804 read there are used as one-based days, so their labels are stored at that offset and
        // override the day's earlier label.
        map.put(calendar
                        .get(805) - 1,
                calendar.getChinese(805));
        map.put(calendar.get(804) - 1,
                calendar.getChinese(804));
        // Festivals for this month are keyed by one-based day and override earlier labels. A month
        // with no entry leaves the labels unchanged.
        HashMap<Integer, String> festivals = ChineseCalendar.CHINESE_FESTIVALS.get(calendar.get(Calendar.MONTH));
        if (festivals != null && festivals.size() > 0) {
            for (Integer integer : festivals.keySet()) {
                map.put(integer - 1, festivals.get(integer));
            }
        }
        length = map.size();
        fillViews();
    }

    private void fillViews() {
        // Rebuilding from scratch drops all previous cells along with their click listeners.
        removeAllViews();

        int col = 0;
        int columnCount = 7;
        LinearLayout ll = null;
        View v = null;
        // Lays out cells 0 to firstWeekDay+length-1, seven per row, starting a new row whenever
        // col wraps to 0. For example, firstWeekDay 2 and length 31 give 33 cells: four full rows
        // and five cells in the fifth.
        for (int i = 0, j = firstWeekDay + length; i < j; i++) {
            if (col == 0) {
                ll = new LinearLayout(getContext());
                ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                        width));
                ll.setGravity(Gravity.CENTER);
                addView(ll);
            }
            ll.addView(getView(i, v));
            col++;
            if (col == columnCount) {
                col = 0;
            }
        }
        // Pads the last row to seven cells. The positions passed lie past the day range, so
        // getView returns blank cells. With 33 cells, col is 5 and two blanks are added.
        if (col > 0 && col < columnCount) {
            // 补齐
            for (int i = 0, j = columnCount - col; i < j; i++) {
                ll.addView(getView(firstWeekDay + length + i, v));
            }
        }
    }

    public int getCurrentDate() {
        return currentChoosed;
    }

    /**
     * convertView is ignored, and each call inflates a new cell.
     */
    public View getView(int position, View convertView) {
        View val = null;
        if (position >= firstWeekDay
                && position < firstWeekDay + length) {

            val = LayoutInflater.from(getContext()).inflate(R.layout.calendar_gridview_item, null);

            // The selected day gets the selected background and white text.
            if (currentChoosed + firstWeekDay == position) {
                val.findViewById(R.id.calendar_gridiew_item_bg)
                        .setBackgroundResource(R.drawable.date_bg_selected_anim);
                ((TextView) val.findViewById(R.id.calendar_item_date))
                        .setTextColor(getContext().getResources().getColor(R.drawable.white));
                ((TextView) val.findViewById(R.id.calendar_item_cdate))
                        .setTextColor(getContext().getResources().getColor(R.drawable.white));

            } else {
                // Positions where (position+2)%7 or (position+1)%7 is 0 are columns 5 and 6, which
                // are Saturday and Sunday with the Monday start, and they get the weekend
                // background.
                if ((position + 2) % 7 == 0 || (position + 1) % 7 == 0) {
                    val.findViewById(R.id.calendar_gridiew_item_bg)
                            .setBackgroundResource(R.drawable.date_bg_s_anim);
                } else {
                    val.findViewById(R.id.calendar_gridiew_item_bg)
                            .setBackgroundResource(R.drawable.date_bg_anim);
                }
            }

            val.setLayoutParams(new LayoutParams(width,
                    width));
            // The id equals the grid position, which the click handler uses to find the previously
            // selected cell with findViewById.
            val.setId(position);

            if (position < firstWeekDay) {
                val.findViewById(R.id.calendar_item_date).setVisibility(
                        View.GONE);
                val.findViewById(R.id.calendar_item_cdate).setVisibility(
                        View.GONE);
                val.setBackgroundDrawable(null);
                val.setClickable(false);
            } else {
                ((TextView) val.findViewById(R.id.calendar_item_date))
                        .setText(""
                                + ((position + 1) - firstWeekDay));
                ((TextView) val.findViewById(R.id.calendar_item_cdate))
                        .setText(map.get(position - firstWeekDay));
                // A click restores the old selection's normal style first. It then clears the
                // selection if the same day was clicked again, or otherwise marks this cell and
                // stores its offset.
                val.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (currentChoosed > -1) {
                            View vv = CalendarGridView.this
                                    .findViewById(currentChoosed
                                            + firstWeekDay);

                            // Same weekend test as when the cell was built, applied to the old
                            // selection's grid position.
                            if ((currentChoosed + firstWeekDay + 2) % 7 == 0 || (currentChoosed + firstWeekDay + 1) % 7 == 0) {
                                vv.findViewById(R.id.calendar_gridiew_item_bg)
                                        .setBackgroundResource(R.drawable.date_bg_s_anim);
                            } else {
                                vv.findViewById(R.id.calendar_gridiew_item_bg)
                                        .setBackgroundResource(R.drawable.date_bg_anim);
                            }

                            ((TextView) vv.findViewById(R.id.calendar_item_date))
                                    .setTextColor(getContext().getResources().getColor(R.color.btn_text));
                            ((TextView) vv.findViewById(R.id.calendar_item_cdate))
                                    .setTextColor(getContext().getResources().getColor(R.color.btn_text));
                        }

                        if (currentChoosed == position - firstWeekDay) {
                            currentChoosed = -1;
                        } else {
                            v.findViewById(R.id.calendar_gridiew_item_bg)
                                    .setBackgroundResource(R.drawable.date_bg_selected_anim);

                            currentChoosed = position - firstWeekDay;

                            ((TextView) v.findViewById(R.id.calendar_item_date))
                                    .setTextColor(getContext().getResources().getColor(R.drawable.white));

                            ((TextView) v.findViewById(R.id.calendar_item_cdate))
                                    .setTextColor(getContext().getResources().getColor(R.drawable.white));
                        }

                    }
                });
            }
        } else {
            // Cells outside the day range are blank: no text, no background and not clickable.
            val = LayoutInflater.from(getContext()).inflate(R.layout.calendar_gridview_item, null);
            val.findViewById(R.id.calendar_item_date).setVisibility(
                    View.GONE);

            val.findViewById(R.id.calendar_item_cdate).setVisibility(
                    View.GONE);

            val.findViewById(R.id.calendar_gridiew_item_bg)
                    .setBackgroundDrawable(null);
            val.setClickable(false);

            val.setLayoutParams(new LayoutParams(width,
                    width));

        }
        return val;
    }

}
