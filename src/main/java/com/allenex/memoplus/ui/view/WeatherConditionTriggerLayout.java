/*
 * Builds the settings panel for a weather-condition trigger, which collects a country, then either
 * a city or a postcode, and one of five weather types chosen with radio buttons. initLayout must
 * run first: it wires every widget and fills it from the inherited triggerEntity parameters,
 * falling back to the "memoplus" shared preferences. The country spinner's listener chooses, per
 * country, whether the city button or the postcode field is shown. check then reads the fields
 * initLayout set, validates them, writes the last choices back to preferences and passes a
 * parameter map to triggerEntity.prepare.
 */
package com.allenex.memoplus.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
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

public class WeatherConditionTriggerLayout extends TriggerLayout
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

    private RadioGroup weatherSp;
    /**
     * Display names of the weather types; index 0 to 4 maps to radio buttons weather_1 to
     * weather_5.
     */
    private String[] weather;
    private ArrayList<String> weatherList;
    private ArrayAdapter<String> weatherAdapter;

    private LocationSearchDialog locationSearchDialog;

    public WeatherConditionTriggerLayout(Context context)
    {
        super(context);
        this.context = context;
    }

    public WeatherConditionTriggerLayout(Context context, AttributeSet attr)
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

        weather = getResources().getStringArray(R.array.weather_condition_cn);
        weatherList = new ArrayList<String>();
        for (int i = 0; i < weather.length; i++)
        {
            weatherList.add(weather[i]);
        }

        weatherSp = (RadioGroup) findViewById(R.id.conditon_RadioGroup);
        if (null != triggerEntity.getParams("CONDITION"))
        {
            // The saved CONDITION is the display string written by check, so its list index picks
            // the button; an index of -1 or above 4 leaves no button checked.
            switch (weatherList.indexOf(triggerEntity.getParams("CONDITION")))
            {
            case 0:
                ((RadioButton) weatherSp.findViewById(R.id.weather_1)).setChecked(true);
                break;
            case 1:
                ((RadioButton) weatherSp.findViewById(R.id.weather_2)).setChecked(true);
                break;
            case 2:
                ((RadioButton) weatherSp.findViewById(R.id.weather_3)).setChecked(true);
                break;
            case 3:
                ((RadioButton) weatherSp.findViewById(R.id.weather_4)).setChecked(true);
                break;
            case 4:
                ((RadioButton) weatherSp.findViewById(R.id.weather_5)).setChecked(true);
                break;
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
            // The country is stored in the map and in preferences before the other fields are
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

            // Turns the checked button id into a weather index 0 to 4; when no button is checked
            // the id matches none of them, tag stays Integer.MAX_VALUE and check fails.
            int i = weatherSp.getCheckedRadioButtonId();
            int tag = Integer.MAX_VALUE;
            if (i == R.id.weather_1)
            {
                tag = 0;
            }
            else if (i == R.id.weather_2)
            {
                tag = 1;
            }
            else if (i == R.id.weather_3)
            {
                tag = 2;
            }
            else if (i == R.id.weather_4)
            {
                tag = 3;
            }
            else if (i == R.id.weather_5)
            {
                tag = 4;
            }

            if (tag == Integer.MAX_VALUE)
            {
                FrameUtil.ShowNotification(context, "请选择天气类型");
                return false;
            }

            // Stores the display string, e.g. tag 2 gives weather[2], which initLayout later finds
            // again with indexOf.
            value.put("CONDITION", weather[tag]);

            triggerEntity.prepare(value);
            return true;
        }
    }
}
