/*
 * Builds the form for a PM2.5 report trigger, where a tab row picks a report interval and a double
 * slider sets the start and end hours, shown in two text switchers. initLayout reads FREQUENCY,
 * MINRANGE and MAXRANGE from triggerEntity, so that entity must already be set when it runs; it
 * also wires the listeners. The slider listener keeps startTime and endTime in step with what the
 * user sees. check() turns the tab position and those two fields into a map with a list of report
 * times and passes it to triggerEntity.prepare. Tab position 4 is a fixed-times mode that hides
 * the hour range.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.ui.custom.DoubleSlideView;
import com.allenex.memoplus.ui.custom.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements ViewFactory so both text switchers can call makeView to build the text views they
 * switch between.
 */
public class WeatherPM08TriggerLayout extends TriggerLayout implements
        ViewSwitcher.ViewFactory {
    private Context context;
    private Button pmCitySpinner;
    private TabLayout pmTypeSipnner;
    private ArrayAdapter<String> pmAdapter;
    private ArrayList<String> pmList;
    private TextSwitcher startSwitcher;
    private TextSwitcher endSwitcher;
    private View pmRangeLayout;
    private View pmMNEDescView;
    private DoubleSlideView slideView;
    /**
     * Report interval in hours, set in check() as tab position plus one; the value 5 selects the
     * three fixed report times instead of an interval.
     */
    private int frequency;
    /**
     * The defaults match the initial switcher text "08:00" and "22:00"; stored params or slider
     * moves overwrite them.
     */
    private int startTime = 8;
    private int endTime = 22;
    /**
     * Message 100 initializes the slider. It is posted with a delay from the tab listener, so
     * initView runs on a later pass of this thread's message loop, after the range layout has been
     * made visible.
     */
    private Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 100:
                slideView.initView();
                break;

            default:
                break;
            }
        }

    };

    public WeatherPM08TriggerLayout(Context context) {
        super(context);
        this.context = context;
    }

    public WeatherPM08TriggerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void initLayout() {

        pmCitySpinner = (Button) findViewById(R.id.spinner_city);
        pmCitySpinner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FrameUtil.ShowNotification(context,
                        "目前仅支持北京地区的PM2.5检测！");
            }
        });

        pmTypeSipnner = (TabLayout) findViewById(R.id.spinner_type);

        String[] pmTitle = getResources().getStringArray(R.array.pm_list_title);
        pmList = new ArrayList<String>();
        for (String s : pmTitle) {
            pmList.add(s);
        }

        pmAdapter = new ArrayAdapter<String>(context,
                R.layout.spinner_city, pmList);
        pmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        pmTypeSipnner.fillViews(pmList);
        pmRangeLayout = findViewById(R.id.weather_pm_range_layout);
        pmMNEDescView = findViewById(R.id.weather_pm_mne_desc);

        // Starts on tab 4, the fixed-times mode, and shows its description; a stored FREQUENCY
        // below can replace this selection.
        pmTypeSipnner.setSelection(4);
        pmMNEDescView.setVisibility(View.VISIBLE);

        pmTypeSipnner
                .setOnItemSelectedListener(new TabLayout.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(int position) {
                        // In tab 4 the report times in check() do not use the slider, so the range
                        // layout is hidden.
                        if (position == 4) {
                            pmRangeLayout.setVisibility(View.GONE);
                            pmMNEDescView.setVisibility(View.VISIBLE);
                        } else {
                            pmRangeLayout.setVisibility(View.VISIBLE);
                            pmMNEDescView.setVisibility(View.GONE);
                            // The slider is initialized once, the first time a ranged tab is
                            // chosen; hasInited stops later selections from posting again.
                            if (!slideView.hasInited()) {
                                myHandler.sendEmptyMessageDelayed(100, 500);
                            }
                        }
                    }

                });

        // FREQUENCY is stored 1-based and Integer.MAX_VALUE means unset, so a stored 2 selects tab
        // 1.
        if (triggerEntity.getParams("FREQUENCY") != null
                && Integer.MAX_VALUE != (Integer) triggerEntity
                        .getParams("FREQUENCY")) {
            pmTypeSipnner
                    .setSelection((Integer) triggerEntity.getParams("FREQUENCY") - 1);
        }

        startSwitcher = (TextSwitcher) findViewById(R.id.start_report);
        endSwitcher = (TextSwitcher) findViewById(R.id.end_report);

        startSwitcher.setFactory(this);
        startSwitcher.setText("08:00");
        endSwitcher.setFactory(this);
        endSwitcher.setText("22:00");

        // 对时间参数进行初始化
        if (triggerEntity.getParams("MINRANGE") != null
                && Integer.MAX_VALUE != (Integer) triggerEntity
                        .getParams("MINRANGE")
                && triggerEntity.getParams("MAXRANGE") != null
                && Integer.MAX_VALUE != (Integer) triggerEntity
                        .getParams("MAXRANGE")) {

            // The stored hours are applied only when both are present, and they are shown
            // zero-padded: 9 becomes "09:00".
            startTime = (Integer) triggerEntity.getParams("MINRANGE");
            endTime = (Integer) triggerEntity.getParams("MAXRANGE");
            startSwitcher.setText(new StringBuilder(String.format("%02d",
                    startTime)).append(":00").toString());
            endSwitcher.setText(new StringBuilder(String.format("%02d", endTime))
                    .append(":00").toString());

        }

        slideView = (DoubleSlideView) findViewById(R.id.double_slide);
        // Each slider callback updates the label and also the field that check() reads, so the
        // saved range always matches the displayed one.
        slideView
                .setOnDoubleSlideChangedListener(new DoubleSlideView.OnDoubleSlideChangedListener() {

                    @Override
                    public void onMinSlideChangedListener(int min) {
                        startSwitcher.setText(new StringBuilder(String.format(
                                "%02d", min)).append(":00").toString());

                        startTime = min;
                    }

                    @Override
                    public void onMaxSlideChangedListener(int max) {
                        endSwitcher.setText(new StringBuilder(String.format(
                                "%02d", max)).append(":00").toString());

                        endTime = max;
                    }
                });

    }

    @Override
    public boolean check() {

        boolean allClear = true;

        // Converts the tab position to an interval, so position 1 means every 2 hours; frequency
        // is below 1 only when the position is negative.
        frequency = pmTypeSipnner.getSelectedItemPosition() + 1;
        if (frequency < 1) {
            FrameUtil.ShowNotification(context, "请选择播报方式！");
            allClear = false;
        } else {
            Map<String, Object> value = new HashMap<String, Object>();
            // The city is always "beijing", which matches the notice shown by the city button.
            value.put("CITY", "beijing");

            value.put("FREQUENCY", frequency);

            // 处理时间相关
            value.put("MINRANGE", startTime);
            value.put("MAXRANGE", endTime);

            ArrayList<String> list = new ArrayList<String>();
            // Frequency 5 gives the fixed times 8:00, 12:00 and 18:00. Any other value steps from
            // startTime up to endTime inclusive: with 8, 22 and 3, the times are 8, 11, 14, 17 and
            // 20.
            if (frequency == 5) {
                list.add(AppUtils.getFormatDateTime(8, 0));
                list.add(AppUtils.getFormatDateTime(12, 0));
                list.add(AppUtils.getFormatDateTime(18, 0));
            } else {
                for (int i = startTime; i <= endTime; i += frequency) {
                    list.add(AppUtils.getFormatDateTime(i, 0));

                }
            }
            value.put("START_TIME", list);

            triggerEntity.prepare(value);

        }

        return allClear;

    }

    @Override
    public View makeView() {
        TextView t = new TextView(context);
        t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        t.setTextColor(getResources().getColor(R.color.text));
        return t;
    }

}
