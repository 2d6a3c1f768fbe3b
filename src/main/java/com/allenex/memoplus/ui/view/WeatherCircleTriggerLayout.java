/*
 * Builds the settings panel for a timed weather trigger, which collects a country, then either a
 * city or a postcode, and a time of day. initLayout must run first: it wires every widget and
 * fills it from the inherited triggerEntity parameters, falling back to the "memoplus" shared
 * preferences. The country spinner's listener chooses, per country, whether the city button or the
 * postcode field is shown. check then reads the fields initLayout set, validates them, writes the
 * last choices back to preferences and passes a parameter map to triggerEntity.prepare.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.ui.custom.HideHintOnFocusChangeListener;
import com.allenex.memoplus.ui.custom.LocationSearchDialog;
import com.allenex.memoplus.ui.custom.Spinner;
import com.allenex.memoplus.ui.custom.TimeChooseDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class WeatherCircleTriggerLayout extends TriggerLayout
{
    private Context context;

    private SharedPreferences preferences;
    /**
     * Index of the last city-mode country picked; compared with each new spinner position so the
     * chosen city is cleared only when the country actually changes.
     */
    private int selectedCountryId;
    // Integer.MAX_VALUE means no city has been chosen yet
    private int selectedCityId = Integer.MAX_VALUE;

    private EditText postCodeEdt;

    /**
     * Display list built from country; country and countryEn are parallel arrays indexed by the
     * same spinner position.
     */
    private ArrayList<String> countryList;
    private String[] country;
    private String[] countryEn;
    private ArrayAdapter<String> countryAdapter;

    private Spinner countrySp;

    /**
     * Parallel display and English city names for the current country; both stay null until a
     * city-mode country is selected, which the cityBtn click handler checks.
     */
    private String city[];
    private String cityEn[];
    private Button cityBtn;

    /**
     * Time of day for the trigger, written into the map by check.
     */
    private int hour;
    private int minute;
    private Button timePicker;

    private LocationSearchDialog locationSearchDialog;

    public WeatherCircleTriggerLayout(Context context)
    {
        super(context);
        this.context = context;
    }

    public WeatherCircleTriggerLayout(Context context, AttributeSet attr)
    {
        super(context, attr);
        this.context = context;
    }

    @Override
    public void initLayout()
    {
        // The same "memoplus" preferences file holds the last country, city and postcode, so a new
        // trigger starts from the previous entries.
        preferences = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
        postCodeEdt = (EditText) findViewById(R.id.postCodeEdt);
        // The hint is copied into the tag before the hint-hiding focus listener is attached.
        postCodeEdt.setTag(postCodeEdt.getHint());
        postCodeEdt.setOnFocusChangeListener(new HideHintOnFocusChangeListener());
        if (null != triggerEntity.getParams("POSTCODE"))
        {
            postCodeEdt.setText((String) triggerEntity.getParams("POSTCODE"));
        }

        // Defaults to the current time; saved HOUR and MINUTE replace it only when both are
        // present and neither is Integer.MAX_VALUE, the unset marker. With HOUR=7 and
        // MINUTE=Integer.MAX_VALUE, both keep the current time.
        hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        minute = Calendar.getInstance().get(Calendar.MINUTE);
        if (null != triggerEntity.getParams("HOUR")
            && Integer.MAX_VALUE != (Integer) triggerEntity.getParams("HOUR")
            && null != triggerEntity.getParams("MINUTE")
            && Integer.MAX_VALUE != (Integer) triggerEntity.getParams("MINUTE"))
        {
            hour = (Integer) triggerEntity.getParams("HOUR");
            minute = (Integer) triggerEntity.getParams("MINUTE");
        }
        timePicker = (Button) findViewById(R.id.timePicker);
        // Zero-padded label, e.g. hour 7 and minute 5 give "07时05分".
        timePicker
                .setText(new StringBuilder().append(String.format("%02d", hour)).append("时").append(String.format("%02d", minute))
                        .append("分"));
        timePicker.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog opens on the current values; on confirm params[0] is the hour and
                // params[1] the minute, and a cancel leaves both fields and the label unchanged.
                new TimeChooseDialog(context, hour, minute).setDialogCloseListener(new TimeChooseDialog.DialogCloseListener()
                {
                    @Override
                    public void onDialogClosed(boolean confirm, int... params)
                    {
                        if (confirm)
                        {
                            hour = params[0];
                            minute = params[1];
                            timePicker.setText(new StringBuilder().append(String.format("%02d", hour)).append("时")
                                    .append(String.format("%02d", minute)).append("分"));
                        }
                    }
                }).show();
            }
        });
        countrySp = (Spinner) findViewById(R.id.countrySp);
        country = getResources().getStringArray(R.array.weather_country_cn);
        countryEn = getResources().getStringArray(R.array.weather_country_en);
        cityBtn = (Button) findViewById(R.id.cityBtn);

        countryList = new ArrayList<String>();
        for (int i = 0; i < country.length; i++)
        {
            countryList.add(country[i]);
        }
        countryAdapter = new ArrayAdapter<String>(context, R.layout.spinner_city, countryList);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySp.setContents(countryList);
        countrySp.setText("选择一个国家");
        countrySp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(int position)
            {
                // weather_country_mode is indexed by the same position as the country arrays; "0"
                // selects city mode, any other value selects postcode mode.
                String countryMode = getResources().getStringArray(R.array.weather_country_mode)[position];
                if (Integer.valueOf(countryMode) == 0)
                {
                    // Picking the same country again keeps the current city; picking another
                    // clears selectedCityId so check demands a new choice.
                    if (selectedCountryId != position)
                    {
                        selectedCountryId = position;
                        selectedCityId = Integer.MAX_VALUE;
                        cityBtn.setTextColor(getResources().getColor(R.color.btn_text));
                        cityBtn.setBackgroundResource(R.drawable.spinner_bg_anim);
                        cityBtn.setText("请选择您的城市");
                    }

                    postCodeEdt.setVisibility(View.GONE);
                    cityBtn.setVisibility(View.VISIBLE);

                    // Each country names its own city string-array resources, resolved at runtime
                    // by AppUtils.getStringArrayByName.
                    String cn = getResources().getStringArray(R.array.weather_country_city_cn)[position];
                    String en = getResources().getStringArray(R.array.weather_country_city_en)[position];
                    city = AppUtils.getStringArrayByName(context, cn);
                    cityEn = AppUtils.getStringArrayByName(context, en);
                    // The trigger's saved CITY wins over the DEFAULTCITY preference; it is matched
                    // against the English names, and the match at index i shows city[i]. With no
                    // match, selectedCityId keeps its value from before.
                    String defaultCity = (String) triggerEntity.getParams("CITY");
                    if (null == defaultCity)
                    {
                        defaultCity = preferences.getString("DEFAULTCITY", null);
                    }
                    if (null != defaultCity)
                    {
                        for (int i = 0; i < cityEn.length; i++)
                        {
                            if (cityEn[i].equals(defaultCity))
                            {
                                cityBtn.setText(city[i]);
                                cityBtn.setTextColor(getResources().getColor(R.drawable.white));
                                cityBtn.setBackgroundResource(R.drawable.spinner_selected_bg_anim);
                                selectedCityId = i;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // Postcode mode prefills from the trigger's POSTCODE, else from
                    // DEFAULTPOSTCODE; with neither, the field keeps its current text.
                    String defaultPostcode = (String) triggerEntity.getParams("POSTCODE");
                    if (null == defaultPostcode)
                    {
                        defaultPostcode = preferences.getString("DEFAULTPOSTCODE", null);
                    }
                    if (null != defaultPostcode)
                    {
                        postCodeEdt.setText(defaultPostcode);
                    }

                    cityBtn.setVisibility(View.GONE);
                    postCodeEdt.setVisibility(View.VISIBLE);
                }
            }
        });

        cityBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null == city || city.length < 1)
                {
                    FrameUtil.ShowNotification(context, "请先选择国家");
                    return;
                }

                // The dialog reports an index into this list, which is valid for both city and
                // cityEn because they are parallel.
                locationSearchDialog = new LocationSearchDialog(context, Arrays.asList(city));
                locationSearchDialog.setCallBackListener(new LocationSearchDialog.CallBackListener()
                {
                    @Override
                    public void callBack(int cityId)
                    {
                        cityBtn.setText(city[cityId]);
                        cityBtn.setTextColor(getResources().getColor(R.drawable.white));
                        cityBtn.setBackgroundResource(R.drawable.spinner_selected_bg_anim);
                        selectedCityId = cityId;
                    }
                });
                locationSearchDialog.show();
            }
        });

        // Restores the country last used: the trigger's COUNTRY first, else the DEFUALTCOUNTRY
        // preference, located by its English name in countryEn.
        String defaultCountry = (String) triggerEntity.getParams("COUNTRY");
        if (null == defaultCountry)
        {
            defaultCountry = preferences.getString("DEFUALTCOUNTRY", null);
        }
        if (null != defaultCountry)
        {
            for (int i = 0; i < countryEn.length; i++)
            {
                if (countryEn[i].equals(defaultCountry))
                {
                    countrySp.setSelection(i);
                    break;
                }
            }
        }
    }

    @Override
    public boolean check()
    {
        Map<String, Object> value = new HashMap<String, Object>();

        // A negative position means no country has been chosen yet.
        if (countrySp.getSelectedItemPosition() < 0)
        {
            FrameUtil.ShowNotification(context, "请选择国家");
            return false;
        }
        else
        {
            // The country is stored in the map and in preferences before the city or postcode is
            // validated, so it is saved even if check then returns false.
            value.put("COUNTRY", countryEn[countrySp.getSelectedItemPosition()]);
            value.put("DESC_COUNTRY", country[countrySp.getSelectedItemPosition()]);
            preferences.edit().putString("DEFUALTCOUNTRY", countryEn[countrySp.getSelectedItemPosition()]).commit();
            // The visible widget decides the mode; the unused one is stored as an empty string, so
            // CITY and POSTCODE are both always present in the map.
            if (postCodeEdt.getVisibility() == View.VISIBLE)
            {
                if (postCodeEdt.getText().length() == 0)
                {
                    FrameUtil.ShowNotification(context, "请输入邮编!");
                    return false;
                }

                preferences.edit().putString("DEFAULTPOSTCODE", postCodeEdt.getText().toString()).commit();

                value.put("POSTCODE", postCodeEdt.getText().toString());
                value.put("CITY", "");
            }
            else
            {
                // Integer.MAX_VALUE means no city was chosen after the last country change.
                if (Integer.MAX_VALUE == selectedCityId)
                {
                    FrameUtil.ShowNotification(context, "请选择城市!");
                    return false;
                }

                // The English city name is stored, since initLayout matches DEFAULTCITY against
                // cityEn.
                preferences.edit().putString("DEFAULTCITY", cityEn[selectedCityId]).commit();

                value.put("CITY", cityEn[selectedCityId]);
                value.put("DESC_CITY", city[selectedCityId]);
                value.put("POSTCODE", "");
            }

            // Always the values last set by initLayout or a confirmed time dialog.
            value.put("HOUR", hour);
            value.put("MINUTE", minute);

            triggerEntity.prepare(value);
            return true;
        }
    }
}
