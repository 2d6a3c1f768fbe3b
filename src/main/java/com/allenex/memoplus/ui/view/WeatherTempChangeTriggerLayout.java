/*
 * Builds the form for a temperature-change trigger. The user picks a country, then a city or a
 * postcode depending on that country's mode, then a change amount and an up or down direction.
 * initLayout fills each value from triggerEntity params first and from the "memoplus"
 * SharedPreferences second. The country spinner listener switches between the city button and the
 * postcode field and loads that country's city arrays. check() validates the amount, its 5–20
 * range, the country, and then the postcode or city, in that order; it saves the last choices to
 * preferences and passes the map to triggerEntity.prepare.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.ui.custom.HideHintOnFocusChangeListener;
import com.allenex.memoplus.ui.custom.LocationSearchDialog;
import com.allenex.memoplus.ui.custom.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 温度变化触发器
 */
public class WeatherTempChangeTriggerLayout extends TriggerLayout {

    private Context context;
    /**
     * Holds the last country, city and postcode that check() saved, which initLayout uses as
     * defaults when triggerEntity has none.
     */
    private SharedPreferences preferences;

    private EditText postCodeEdt;

    private Spinner countrySp;
    private ArrayAdapter<String> countryAdapter;
    private ArrayList<String> countryList;

    private Button cityBtn;
    /**
     * The city and cityEn arrays are parallel and are replaced on each selection of a city-mode
     * country. They stay null until such a country is chosen, which is what the city button tests.
     */
    private String[] city;
    private String[] cityEn;
    private String[] country;
    private String[] countryEn;
    // Integer.MAX_VALUE 表示尚未选择城市
    private int selectedCityId = Integer.MAX_VALUE;
    /**
     * The last city-mode country position; it starts at 0, so picking country 0 first skips the
     * city reset, which leaves selectedCityId at its initial unset value.
     */
    private int selectedCountryId;

    private EditText tempChangeEdt;
    private RadioGroup tempChangeRadioGroup;

    private LocationSearchDialog locationSearchDialog;

    public WeatherTempChangeTriggerLayout(Context context) {
        super(context);
        this.context = context;
    }

    public WeatherTempChangeTriggerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void initLayout() {

        preferences = context.getSharedPreferences("memoplus",
                Context.MODE_PRIVATE);

        postCodeEdt = (EditText) findViewById(R.id.postCodeEdt);
        postCodeEdt.setTag(postCodeEdt.getHint());
        postCodeEdt.setOnFocusChangeListener(new HideHintOnFocusChangeListener());

        // 处理触发器参数
        if (null != triggerEntity.getParams("POSTCODE")) {
            postCodeEdt.setText((String) triggerEntity.getParams("POSTCODE"));
        }

        countrySp = (Spinner) findViewById(R.id.countrySp);

        country = getResources().getStringArray(R.array.weather_country_cn);
        countryEn = getResources().getStringArray(R.array.weather_country_en);

        cityBtn = (Button) findViewById(R.id.cityBtn);

        countryList = new ArrayList<String>();
        for (int i = 0; i < country.length; i++) {
            countryList.add(country[i]);
        }

        countryAdapter = new ArrayAdapter<String>(context,
                R.layout.spinner_city, countryList);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySp.setContents(countryList);
        // Placeholder text shown until a country is selected.
        countrySp.setText("选择一个国家");
        countrySp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int position) {

                // weather_country_mode is parallel to the country list and holds numeric strings
                // that Integer.valueOf parses.
                String countryMode = getResources().getStringArray(
                        R.array.weather_country_mode)[position];

                // 模式为0，表示是设置为国家城市，为1表示表示设置为邮编
                if (Integer.valueOf(countryMode) == 0) {

                    // The city is cleared only when the country actually changes. Picking the same
                    // country again keeps its chosen city.
                    if (selectedCountryId != position) {

                        selectedCountryId = position;
                        selectedCityId = Integer.MAX_VALUE;
                        cityBtn.setTextColor(getResources().getColor(
                                R.color.btn_text));
                        cityBtn.setBackgroundResource(R.drawable.spinner_bg_anim);
                        cityBtn.setText("请选择您的城市");

                    }

                    postCodeEdt.setVisibility(View.GONE);
                    cityBtn.setVisibility(View.VISIBLE);

                    String cityArray = getResources().getStringArray(
                            R.array.weather_country_city_cn)[position];

                    String cityArrayEn = getResources().getStringArray(
                            R.array.weather_country_city_en)[position];

                    // The two entries just read are names of further string arrays, which AppUtils
                    // resolves into the display and English city lists.
                    city = AppUtils.getStringArrayByName(context, cityArray);
                    cityEn = AppUtils.getStringArrayByName(context,
                            cityArrayEn);

                    // The default city is taken from the trigger's CITY first and then from the
                    // saved DEFAULTCITY, and it is matched against English names. If nothing
                    // matches, selectedCityId keeps its current value.
                    String defaultCity = (String) triggerEntity
                            .getParams("CITY");
                    if (null == defaultCity) {
                        defaultCity = preferences.getString("DEFAULTCITY",
                                null);
                    }

                    if (null != defaultCity) {
                        for (int i = 0; i < cityEn.length; i++) {
                            if (cityEn[i].equals(defaultCity)) {
                                cityBtn.setText(city[i]);
                                cityBtn.setTextColor(getResources().getColor(
                                        R.drawable.white));
                                cityBtn.setBackgroundResource(R.drawable.spinner_selected_bg_anim);
                                selectedCityId = i;
                                break;
                            }
                        }
                    }

                } else {

                    // Postcode mode uses the same fallback order: the trigger's POSTCODE first,
                    // then the saved DEFAULTPOSTCODE.
                    String defaultPostcode = (String) triggerEntity
                            .getParams("POSTCODE");

                    if (null == defaultPostcode) {
                        defaultPostcode = preferences.getString(
                                "DEFAULTPOSTCODE", null);

                    }

                    if (null != defaultPostcode) {
                        postCodeEdt.setText(defaultPostcode);
                    }

                    cityBtn.setVisibility(View.GONE);
                    postCodeEdt.setVisibility(View.VISIBLE);
                }

            }
        });

        cityBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog receives the display names, and the position it returns indexes both
                // city and cityEn, since the two are parallel.
                if (city != null && city.length >= 1) {
                    locationSearchDialog = new LocationSearchDialog(context,
                            Arrays.asList(city));
                    locationSearchDialog
                            .setCallBackListener(new LocationSearchDialog.CallBackListener() {

                                @Override
                                public void callBack(int position) {
                                    cityBtn.setText(city[position]);
                                    cityBtn.setTextColor(getResources()
                                            .getColor(R.drawable.white));
                                    cityBtn.setBackgroundResource(R.drawable.spinner_selected_bg_anim);
                                    selectedCityId = position;
                                }
                            });
                    locationSearchDialog.show();
                } else {
                    FrameUtil.ShowNotification(context, "请先选择国家");
                }
            }
        });

        // The saved key is spelled "DEFUALTCOUNTRY", the same spelling check() writes, so the two
        // must be changed together.
        String defaultCountry = (String) triggerEntity.getParams("COUNTRY");
        if (null == defaultCountry) {
            defaultCountry = preferences.getString("DEFUALTCOUNTRY", null);
        }

        if (null != defaultCountry) {
            // The matching uses English names, because check() stores countryEn values and not the
            // display names.
            for (int i = 0; i < countryEn.length; i++) {
                if (countryEn[i].equals(defaultCountry)) {
                    countrySp.setSelection(i);
                    break;
                }
            }

        }

        tempChangeRadioGroup = (RadioGroup) findViewById(R.id.tempChangeRadioGroup);
        // Only FLAG 0 checks the down button; otherwise the group keeps the state set by its
        // layout.
        if (null != triggerEntity.getParams("FLAG")) {
            if ((Integer) triggerEntity.getParams("FLAG") == 0) {
                tempChangeRadioGroup.check(R.id.radioTempChangeDown);
            }
        }
        tempChangeEdt = (EditText) findViewById(R.id.tempChangeEdt);
        // A missing or 0 TEMP falls back to "5", the lowest value check() accepts.
        if (null != triggerEntity.getParams("TEMP")
                && ((Integer) triggerEntity.getParams("TEMP")) != 0) {
            tempChangeEdt
                    .setText(String.valueOf(triggerEntity.getParams("TEMP")));
        } else
            tempChangeEdt.setText("5");
    }

    @Override
    public boolean check() {

        boolean allClear = true;

        if (tempChangeEdt.getText().length() == 0) {
            FrameUtil.ShowNotification(context, "请输入温度变化!");
            allClear = false;
        } else {
            int tempChange = Integer.valueOf(tempChangeEdt.getText()
                    .toString());

            // The range is inclusive: 5 and 20 pass, while 4 and 21 are rejected.
            if (tempChange < 5 || tempChange > 20) {
                FrameUtil.ShowNotification(context, "温度变化必须在5-20度之间!");
                allClear = false;
            } else {

                // A negative position means no country has been selected yet.
                if (countrySp.getSelectedItemPosition() < 0) {
                    FrameUtil.ShowNotification(context, "请选择国家");
                    allClear = false;

                } else {

                    Map<String, Object> value = new HashMap<String, Object>();
                    // The English name is what initLayout matches on restore, and the display name
                    // is kept only for description.
                    value.put("COUNTRY",
                            countryEn[countrySp.getSelectedItemPosition()]);
                    value.put("DESC_COUNTRY",
                            country[countrySp.getSelectedItemPosition()]);

                    // 将最后一次选择的国家保持在本地
                    preferences.edit()
                            .putString("DEFUALTCOUNTRY",
                                    countryEn[countrySp
                                            .getSelectedItemPosition()])
                            .commit();

                    // A visible postcode field means the selected country is in postcode mode.
                    // Returning false here skips prepare, but the country has already been saved
                    // to preferences.
                    if (postCodeEdt.getVisibility() == View.VISIBLE) {
                        if (postCodeEdt.getText().length() == 0) {
                            FrameUtil.ShowNotification(context, "请输入邮编!");
                            return false;
                        }
                        // 将最后一次选择的邮编保持在本地
                        preferences
                                .edit()
                                .putString("DEFAULTPOSTCODE",
                                        postCodeEdt.getText().toString())
                                .commit();
                        value.put("POSTCODE", postCodeEdt.getText().toString());

                        // In postcode mode CITY is empty, and in city mode POSTCODE is empty, so
                        // only one of them carries the location.
                        value.put("CITY", "");
                    } else {
                        // Integer.MAX_VALUE means no city is picked, either because none was
                        // chosen or because the country change reset it.
                        if (Integer.MAX_VALUE == selectedCityId) {
                            FrameUtil.ShowNotification(context, "请选择城市!");
                            return false;
                        } else {
                            // 将最后一次选择的城市保持在本地
                            preferences.edit()
                                    .putString("DEFAULTCITY",
                                            cityEn[selectedCityId]).commit();

                            value.put("CITY", cityEn[selectedCityId]);

                            value.put("DESC_CITY", city[selectedCityId]);
                            value.put("POSTCODE", "");
                        }
                    }
                    // The amount is parsed again from the same text that already passed the 5–20
                    // check.
                    value.put("TEMP",
                            Integer.valueOf(tempChangeEdt.getText().toString()));
                    // FLAG is 1 only when the up button is checked; the down button or no
                    // selection gives 0.
                    if (R.id.radioTempChangeUp == tempChangeRadioGroup
                            .getCheckedRadioButtonId()) {
                        value.put("FLAG", 1);
                    } else {
                        value.put("FLAG", 0);
                    }

                    triggerEntity.prepare(value);

                    allClear = true;
                }
            }
        }
        return allClear;
    }

}
