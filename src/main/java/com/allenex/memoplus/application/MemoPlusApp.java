/*
 * Bootstraps the app when its process starts: onCreate opens a log, reloads saved log data,
 * registers a battery receiver, starts the location, polling and push services, and copies saved
 * preferences into the shared Constants fields. It then seeds default items in the database and
 * builds the channel and emotion lists from bundled XML assets. The static field app holds the
 * running instance, so the static nested map listener can show toasts and clear m_bKeyRight.
 * onTerminate saves log data and unregisters the receiver that onCreate registered. initChannel
 * groups stored templates by channel id and attaches triggers and fires, which it creates by
 * reflection from string-array resources named in channel.xml.
 */
package com.allenex.memoplus.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mapapi.MKGeneralListener;
import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.ListEntity;
import com.allenex.memoplus.entity.TemplateEntity;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.entity.data.EmotionEntity;
import com.allenex.memoplus.entity.data.ItemEntity;
import com.allenex.memoplus.entity.data.LogDataEntity;
import com.allenex.memoplus.entity.data.LogEntity;
import com.allenex.memoplus.entity.data.PushAccountEntity;
import com.allenex.memoplus.error.MemoPlusError;
import com.allenex.memoplus.error.MemoPlusXMLParseException;
import com.allenex.memoplus.parser.xml.BaseParser;
import com.allenex.memoplus.parser.xml.ChannelXMLParser;
import com.allenex.memoplus.parser.xml.EmotionXMLParser;
import com.allenex.memoplus.parser.xml.ListParser;
import com.allenex.memoplus.service.AlarmBroadcastReceiver;
import com.allenex.memoplus.service.BatteryBroadCastReceiver;
import com.allenex.memoplus.service.EmotionManager;
import com.allenex.memoplus.service.LocationService;
import com.allenex.memoplus.service.PollingService;
import com.allenex.memoplus.service.PushService1;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoPlusApp extends Application {

    /**
     * Set in onCreate and read by MyGeneralListener to reach the application context, so it is
     * null until onCreate has run.
     */
    static MemoPlusApp app;
    private BatteryBroadCastReceiver batteryBroadCastReceiver;

    public static final String INTENT_ACTION_LOCATION_SELECTED = "com.allenex.memoplus.intent.action.LOCATION_SELECTED";
    public static final String INTENT_ACTION_CONNECTION_CHANGED = "com.allenex.memoplus.intent.action.CHANGE_CONNECTION";
    public static final String INTENT_ACTION_WAKE_UP = "com.allenex.memoplus.intent.action.WAKE_UP";
    public AtomicBoolean restartApplication = new AtomicBoolean(false);

    public String mStrKey = "YOUR_BAIDU_MAP_KEY";
    /**
     * Starts true; only MyGeneralListener sets it false, when the permission callback reports code
     * 300.
     */
    boolean m_bKeyRight = true;

    public String deviceID = null;

    public LogEntity logEntity = null;

    public void onCreate() {
        super.onCreate();
        try {
			// If the LogEntity constructor throws IOException, logEntity stays null and startup
			// carries on.
			logEntity = new LogEntity();
			logEntity.println("Log started!");
		} catch (IOException e) {
			e.printStackTrace();
		}
        

        // Assigned before the reload call on the next line, which is passed this instance through
        // the field.
        app = this;
        LogDataEntity.getInstance().reload(app);

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("android.intent.action.BATTERY_CHANGED");
        batteryBroadCastReceiver = new BatteryBroadCastReceiver();
        // The same receiver object is kept in a field because onTerminate must pass it to
        // unregisterReceiver.
        registerReceiver(batteryBroadCastReceiver, mFilter);

        LocationService locationService = LocationService.instance(getApplicationContext());
        locationService.setContext(getApplicationContext());
        locationService.startLocationService(getApplicationContext());

        PollingService.startPollingService(getApplicationContext());

        AppUtils.log(Log.INFO, "MemoPlus", "Application start!");

        Intent	intent = new Intent(this, AlarmBroadcastReceiver.class);
        intent.setAction("Memory");
        
        SharedPreferences settings = getSharedPreferences("memoplus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The TEMPLATE flag becomes true on the first launch; the editor is committed on every
        // launch either way.
        if (!settings.getBoolean("TEMPLATE", false)) {
            editor.putBoolean("TEMPLATE", true);

        }
        editor.commit();
        
        Constants.IMEI = AppUtils.getIMEI(this);
        Constants.Exit = false;
        // limit_id is stored as a string and parsed here; when the key is missing the default "0"
        // makes LIMITID start at 0.
        String strLimitID = settings.getString("limit_id", "0");
        Constants.LIMITID.set(Integer.parseInt(strLimitID));
        Constants.USERNAME = settings.getString("user_name", "");

        // ANDROID_ID is written to device_id on every launch, overwriting any earlier value.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceID = androidId;
        editor.putString("device_id", deviceID);
        editor.commit();

        // The push account is restored from saved state and handed to PushService1 as a
        // Serializable under the key rabbit_info.
        Bundle bundle = new Bundle();
        PushAccountEntity account = new PushAccountEntity();
        account.restore(this);
        bundle.putSerializable("rabbit_info", account);
        PushService1.actionStart(getApplicationContext(), bundle);

        // Items are seeded first, then channels are built, then emotions are loaded.
        initItem();
        initChannel();
        initEmotion();
    }

    @Override
    public void onTerminate() {
    	LogDataEntity.getInstance().save(app);
        unregisterReceiver(batteryBroadCastReceiver);
    	
        super.onTerminate();
    }

    /**
     * Parses emotion.xml with a ListParser wrapping EmotionXMLParser and casts each parsed element
     * to EmotionEntity. The EmotionManager is init()ed before the entries are added to it.
     */
    private void initEmotion() {
        InputStream is = null;
        AssetManager am = getAssets();
        try {
            is = am.open("emotion.xml");
        } catch (IOException e) {
            e.printStackTrace();
        }
        ListEntity<?> list = null;
        try {
            list = (ListEntity<?>) new ListParser(new EmotionXMLParser()).parse(BaseParser
                    .createXmlPullParser(is));
        } catch (MemoPlusError e) {
            e.printStackTrace();
        } catch (MemoPlusXMLParseException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
        }
        ArrayList<EmotionEntity> emotionEntities = new ArrayList<EmotionEntity>();
        for (Object emotionEntity : list) {
            emotionEntities.add((EmotionEntity) emotionEntity);
        }
        EmotionManager emotionManager = EmotionManager
                .getEmotionManager(MemoPlusApp.this);
        emotionManager.init();
        emotionManager.addEmotionEntity(emotionEntities);
    }

    /**
     * Accepts null. A close failure is only printed, so it cannot escape the finally blocks that
     * call this method.
     */
    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Seeds the item table only when item id 1 is absent. Each name in R.array.item_name gets an
     * id equal to its position plus one, number 3, availability mask 0x07 and price 100. For
     * example, four names give ids 1 to 4.
     */
    private void initItem() {
        MemoPlusDBHelper dbHelper = new MemoPlusDBHelper(this);
        ItemEntity itemEntity = dbHelper.queryItem(1);
        if (itemEntity == null) {
            String[] name = getResources().getStringArray(R.array.item_name);
            for (int i = 0; i < name.length; i++) {
                ItemEntity item = new ItemEntity();
                item.setName(name[i]);
                item.setId(i + 1);
                item.setNumber(3);
                item.setAvailable(0X07);
                item.setPrice(100);
                dbHelper.insertItem(item);
            }
        }
    }

    private void initChannel() {

        // The list is cleared first so that a repeated call rebuilds it instead of appending
        // duplicate channels.
        Constants.channelList.clear();

        InputStream is = null;
        AssetManager am = getAssets();
        try {
            is = am.open("channel.xml");
        } catch (IOException e) {
            e.printStackTrace();
        }
        ListEntity<?> list = null;
        try {
            list = (ListEntity<?>) new ListParser(new ChannelXMLParser()).parse(BaseParser
                    .createXmlPullParser(is));
        } catch (MemoPlusError e) {
            e.printStackTrace();
        } catch (MemoPlusXMLParseException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
        }

        ArrayList<TemplateEntity> list1 = new ArrayList<TemplateEntity>();
        list1 = new MemoPlusDBHelper(this).queryAllTemplate();
        // Groups templates by tcId. For example, templates a, b and c with tcIds 2, 2 and 5 give
        // {2: [a, b], 5: [c]}.
        HashMap<Integer, ArrayList<TemplateEntity>> templateHashMap = new HashMap<Integer, ArrayList<TemplateEntity>>();
        for (int i = 0, j = list1.size(); i < j; i++) {
            TemplateEntity templateEntity = list1.get(i);
            if (templateHashMap.get(templateEntity.tcId) == null) {
                ArrayList<TemplateEntity> temp = new ArrayList<TemplateEntity>();
                temp.add(templateEntity);
                templateHashMap.put(templateEntity.tcId, temp);
            } else {
                templateHashMap.get(templateEntity.tcId).add(templateEntity);
            }
        }

        SharedPreferences settings = getSharedPreferences("memoplus", Context.MODE_PRIVATE);
        for (Object channelObject : list) {
            ChannelEntity channelEntity = (ChannelEntity) channelObject;
            int id = channelEntity.id;

            // A saved status under channel_status_int_<id> overrides the XML default. For example,
            // channel 3 reads channel_status_int_3, and if that key is absent it keeps
            // channelEntity.status.
            int status = settings.getInt("channel_status_int_" + id, channelEntity.status);
            AppUtils.log(Log.VERBOSE, "MemoPlus", "Init channel status: id:" + id + "/ status:" + status + "/default status:" + channelEntity.status);
            channelEntity.setStatus(status);

            String[] triggerClassNameArray = null,
                    fireClassNameArray = null;
            // An empty array name means the channel gets no triggers, or no fires, from resources.
            if (channelEntity.triggerClassArrayName.length() != 0) {
                triggerClassNameArray = AppUtils.getStringArrayByName(this,
                        channelEntity.triggerClassArrayName);
            }
            if (channelEntity.fireClassArrayName.length() != 0) {
                fireClassNameArray = AppUtils.getStringArrayByName(this,
                        channelEntity.fireClassArrayName);
            }

            try {
                if (triggerClassNameArray != null) {
                    for (int i = 0; i < triggerClassNameArray.length; i++) {
                        Entity nextTrigger = (Entity) Class.forName(
                                triggerClassNameArray[i]).newInstance();
                        // Each instance is initialized with its index in the resource array, so
                        // the i-th class name gets i.
                        nextTrigger.init(this, i);
                        channelEntity.addTrigger(nextTrigger);
                    }
                }
                if (fireClassNameArray != null) {
                    for (int i = 0; i < fireClassNameArray.length; i++) {
                        Entity nextFire = (Entity) Class.forName(
                                fireClassNameArray[i]).newInstance();
                        nextFire.init(this, i);
                        channelEntity.addFire(nextFire);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A channel with no stored templates keeps whatever templateList it already had.
            if (templateHashMap.get(id) != null) {
                channelEntity.templateList = templateHashMap.get(id);
            }
            Constants.channelList.add(channelEntity);
        }
    }

    /**
     * Receives the map SDK's general callbacks and shows messages through the static app instance,
     * so it relies on onCreate having run first.
     */
    public static class MyGeneralListener implements MKGeneralListener {

        @Override
        public void onGetNetworkState(int iError) {
            // Every network-state callback shows the same toast; the error code is not examined.
            Toast.makeText(MemoPlusApp.app.getApplicationContext(), "您的网络出错啦！",
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onGetPermissionState(int iError) {
            // Only permission code 300 is treated as a bad key. It shows a toast and records the
            // failure in m_bKeyRight.
            if (iError == 300) {
                //授权Key错误：
                Toast.makeText(MemoPlusApp.app.getApplicationContext(), 
                		"请在BMapApiDemoApp.java文件输入正确的授权Key！", Toast.LENGTH_LONG).show();
                MemoPlusApp.app.m_bKeyRight = false;
            }
        }
    }
}
