/*
 * Builds the form for a PM2.5 threshold trigger. A spinner picks a pollution level and shows that
 * level's range and health text as the selection changes, and a radio pair chooses the low or high
 * direction. initLayout restores LEVEL (1-based) and DIR from triggerEntity. check() packs the
 * level, the direction, six fixed report times and the level's texts into a map for
 * triggerEntity.prepare. Every resource array is indexed by the same spinner position, so the
 * range, health, range_ex and level1 arrays must keep the length and order of pm_level_list.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.ui.custom.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WeatherPM09TriggerLayout extends TriggerLayout {

    private Context context;
    private RadioGroup pmRadioGroup;
    private Spinner pm09Spinner;
    private TextView pmRangeTextView;
    private TextView pmHealthTextView;

    private ArrayAdapter<String> pm09Adapter;
    private ArrayList<String> pm09List;

    public WeatherPM09TriggerLayout(Context context) {
        super(context);
        this.context = context;
    }

    public WeatherPM09TriggerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void initLayout() {
        pmRadioGroup = (RadioGroup) findViewById(R.id.weather_pm_radio);

        pmRangeTextView = (TextView) findViewById(R.id.weather_pm_09_range);
        pmHealthTextView = (TextView) findViewById(R.id.weather_pm_09_health);

        final String[] ranges = getResources().getStringArray(
                R.array.pm_range_list);
        final String[] healths = getResources().getStringArray(
                R.array.pm_health_list);

        // The labels start at entry 2 and change only when the selection listener set below fires.
        pmRangeTextView.setText(context.getString(R.string.pm_range, ranges[2]));
        pmHealthTextView.setText(context.getString(R.string.pm_health,
                healths[2]));

        pm09Spinner = (Spinner) findViewById(R.id.weather_pm_09_level);

        String[] title = getResources().getStringArray(R.array.pm_level_list);
        pm09List = new ArrayList<String>();
        for (String s : title) {
            pm09List.add(s);
        }

        pm09Adapter = new ArrayAdapter<String>(context,
                R.layout.spinner_city, pm09List);
        pm09Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pm09Spinner.setContents(pm09List);

        // LEVEL and DIR are cast without a null check, so triggerEntity must already hold both;
        // LEVEL is 1-based, so a stored 3 selects position 2.
        pm09Spinner.setSelection((Integer) triggerEntity.getParams("LEVEL") - 1);

        // A DIR of 0 checks the low button, and any other value checks the high one.
        if (0 == (Integer) triggerEntity.getParams("DIR")) {
            ((RadioButton) findViewById(R.id.weather_pm_09_low)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.weather_pm_09_high)).setChecked(true);
        }

        pm09Spinner
                .setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(int position) {
                        // The ranges and healths arrays are indexed by the spinner position, so
                        // they must have at least as many entries as the spinner.
                        pmRangeTextView.setText(context.getString(
                                R.string.pm_range, ranges[position]));
                        pmHealthTextView.setText(context.getString(
                                R.string.pm_health, healths[position]));
                    }
                });

        findViewById(R.id.pm_09_city).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FrameUtil.ShowNotification(context,
                        "目前仅支持北京地区的PM2.5检测！");
            }
        });
    }

    @Override
    public boolean check() {

        Map<String, Object> value = new HashMap<String, Object>();

        ArrayList<String> list = new ArrayList<String>();
        // The six report times run from 8:00 to 18:00, every two hours, and are the same for every
        // level.
        list.add(AppUtils.getFormatDateTime(8, 0));
        list.add(AppUtils.getFormatDateTime(10, 0));
        list.add(AppUtils.getFormatDateTime(12, 0));
        list.add(AppUtils.getFormatDateTime(14, 0));
        list.add(AppUtils.getFormatDateTime(16, 0));
        list.add(AppUtils.getFormatDateTime(18, 0));

        value.put("START_TIME", list);

        // DIR is 0 only when the low button is checked; if the high button or no button is
        // checked, it is 1.
        value.put("DIR", pmRadioGroup.getCheckedRadioButtonId() == R.id.weather_pm_09_low ? 0
                : 1);
        int pos = pm09Spinner.getSelectedItemPosition();
        // The level is stored 1-based again, so position 2 is saved as LEVEL 3 and restored to
        // position 2 by initLayout.
        value.put("LEVEL", pos + 1);
        value.put("CITY", "beijing");
        value.put("PM_CON", "60");
        // These three texts are taken from different resource arrays at the same position, so a
        // selected level carries its own range, level name and health advice.
        value.put("PM_PI", getResources().getStringArray(R.array.pm_range_ex_list)[pos]);
        value.put("PM_LV_CN", getResources().getStringArray(R.array.pm_level1_list)[pos]);
        value.put("SUG_CN", getResources().getStringArray(R.array.pm_health_list)[pos]);

        triggerEntity.prepare(value);

        return true;
    }

}
