/*
 * Holds one phone ringer profile (mode, ring and notification sound URIs, volume levels and
 * vibration) and applies it to the device through AudioManager and RingtoneManager when the task
 * fires. prepare fills the fields from an editor's parameter map, restore resets them to defaults,
 * and buildFormattedContent and decodeFormattedContent move them to and from JSON. execute reads
 * only the fields, so one of those paths must have run first. Mode 0 means vibrate and 1 means
 * silent. Any other value uses the stored volumes, vibration flag and sounds.
 */
package com.allenex.memoplus.entity.fire;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.base.FireEntity;
import com.allenex.memoplus.service.ActionService;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电话模式燃发
 */
public class PhoneModeFireEntity extends FireEntity {

    private static final long serialVersionUID = 1L;
    // 来电铃声uri,控制铃声大小、铃声三种状态(铃声、无铃声、不更改铃声 只要设置uri就行了)
    private String callSoundUri;
    // 砖花信息铃声uri，控制铃声大小、铃声三种状态（铃声、无铃声、不更改铃声只要设置uri就行了）
    private String notifySoundUri;
    // 手机振动开关
    public boolean isViberate;
    // 来电铃声大小
    private int callSoundLevel;
    // 提示铃声大小
    private int notifySoundLevel;
    // 来电铃声大小最大值
    private int callSoundLevelMax;
    // 提示铃声大小最大值
    private int notifySoundLevelMax;
    // 手机模式
    private int mode;
    // 来电铃声名称
    private String callSoundName;
    // 提示铃声名称
    private String notifySoundName;

    public PhoneModeFireEntity() {

    }

    /**
     * 设置来电铃声uri
     * @param callSoundUri
     */
    public void setCallSoundUri(String callSoundUri) {
        this.callSoundUri = callSoundUri;
    }

    /**
     * 设置来电铃声大小
     * @param soundLevel 大小值
     * @param maxLevel   最大值
     */
    public void setCallSoundLevel(int soundLevel, int maxLevel) {
        this.callSoundLevel = soundLevel;
        this.callSoundLevelMax = maxLevel;
    }

    /**
     * 设置砖花铃声
     * @param soundName
     */
    public void setNotifySoundUri(String soundName) {
        this.notifySoundUri = soundName;
    }

    /**
     * 设置提示铃声大小
     * @param level
     * @param maxLevel
     */
    public void setNotifySoundLevel(int level, int maxLevel) {
        this.notifySoundLevel = level;
        this.notifySoundLevelMax = maxLevel;
    }

    /**
     * 设置是否震动
     */
    public void setViberate(boolean isViberate) {
        this.isViberate = isViberate;
    }

    @Override
    public JSONObject buildFormattedContent() {
        // Adds this profile's keys on top of the parent's JSON. With org.json, putting a null URI
        // removes the key, which decodeFormattedContent reads back as "leave the field unchanged".
        // The sound names are not written.
        JSONObject result = super.buildFormattedContent();
        try {
            result.put("mode", mode);
            result.put("call_sound", callSoundUri);
            result.put("call_sound_level", callSoundLevel);
            result.put("call_sound_level_max", callSoundLevelMax);
            result.put("notify_sound", notifySoundUri);
            result.put("notify_sound_level", notifySoundLevel);
            result.put("notify_sound_level_max", notifySoundLevelMax);
            // Vibration is stored as 1 or 0 rather than a boolean, matching the getInt check in
            // decodeFormattedContent.
            if (isViberate) {
                result.put("viberate", 1);
            } else {
                result.put("viberate", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String buildSummary() {
        StringBuilder summery = new StringBuilder();
        summery.append("调整手机状态, ");
        // Values outside 0 to 3 fall through the switch, leaving only the prefix. Example: mode 3,
        // vibration off, no call name, callSoundLevel 5 gives "...进入自定义模式。振动：
        // 关闭；来电铃音：默认铃声；来电铃音音量：5；..." followed by the notification part.
        switch (mode) {
            case 0:
                summery.append("进入振动模式。振动：开启；来电铃音：无来电铃音音量：最小；提示铃音：无；提示铃音音量：最小");
                break;
            case 1:
                summery.append("进入静音模式。振动：关闭；来电铃音：无；来电铃音音量：最小；提示铃音：无；提示铃音音量：最小");
                break;
            case 2:
                summery.append("进入户外模式。振动：开启；");
                // A null name means no name was passed through prepare, so the default-ringtone
                // wording is shown.
                if (callSoundName == null) {
                    summery.append("来电铃音：默认铃声；");
                } else {
                    summery.append("来电铃音：" + callSoundName + "；");
                }
                summery.append("来电铃音音量：最大；");
                if (notifySoundName == null) {
                    summery.append("提示铃音：默认铃声；");
                } else {
                    summery.append("提示铃音：" + notifySoundName + "；");
                }
                summery.append("提示铃音音量：最大；");
                break;
            case 3:
                summery.append("进入自定义模式。振动： ");
                if (isViberate) {
                    summery.append("开启；");
                } else {
                    summery.append("关闭；");
                }
                if (callSoundName == null) {
                    summery.append("来电铃音：默认铃声；");
                } else {
                    summery.append("来电铃音：" + callSoundName + "；");
                }
                summery.append("来电铃音音量：" + callSoundLevel + "；");
                if (notifySoundName == null) {
                    summery.append("提示铃音：默认铃声；");
                } else {
                    summery.append("提示铃音：" + notifySoundName + "；");
                }
                summery.append("提示铃音音量：" + notifySoundLevel + "；");
                break;
        }
        return summery.toString();
    }

    @Override
    public void execute(Context context, Bundle extras, Handler handler) {
        // The parent's execute runs first. This method then always finishes by sending
        // MESSAGE_FIRE_SUCCESS to the handler, whichever branch ran.
        super.execute(context, extras, handler);
        AudioManager mAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate set the ringer mode and force both vibrate settings. They touch
        // neither volumes nor ringtones, so earlier values survive into the next normal-mode fire.
        if (1 == mode) { // 静音
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
                    AudioManager.VIBRATE_SETTING_OFF);
            mAudioManager.setVibrateSetting(
                    AudioManager.VIBRATE_TYPE_NOTIFICATION,
                    AudioManager.VIBRATE_SETTING_OFF);
        } else if (0 == mode) { // 振动
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
                    AudioManager.VIBRATE_SETTING_ON);
            mAudioManager.setVibrateSetting(
                    AudioManager.VIBRATE_TYPE_NOTIFICATION,
                    AudioManager.VIBRATE_SETTING_ON);
        } else {
            AppUtils.log(Log.VERBOSE, "TEST", "" + callSoundLevel + "/"
                    + notifySoundLevel);
            // The ringer goes back to normal before volumes are set. Otherwise a phone left silent
            // or vibrating would keep ignoring the new levels. Example: callSoundLevel 7 sets
            // STREAM_RING to 7 unscaled.
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            mAudioManager.setStreamVolume(AudioManager.STREAM_RING,
                    callSoundLevel, AudioManager.MODE_NORMAL);
            mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                    notifySoundLevel, AudioManager.MODE_NORMAL);

            if (isViberate) {
                mAudioManager.setVibrateSetting(
                        AudioManager.VIBRATE_TYPE_RINGER,
                        AudioManager.VIBRATE_SETTING_ON);
                mAudioManager.setVibrateSetting(
                        AudioManager.VIBRATE_TYPE_NOTIFICATION,
                        AudioManager.VIBRATE_SETTING_ON);
            } else {
                mAudioManager.setVibrateSetting(
                        AudioManager.VIBRATE_TYPE_RINGER,
                        AudioManager.VIBRATE_SETTING_OFF);
                mAudioManager.setVibrateSetting(
                        AudioManager.VIBRATE_TYPE_NOTIFICATION,
                        AudioManager.VIBRATE_SETTING_OFF);
            }
            // 来电铃声
            if ("NO_SOUND".equals(callSoundUri)) {
                RingtoneManager.setActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_RINGTONE, null);
            } else if (callSoundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_RINGTONE, Uri.parse(callSoundUri));
            }
            // 提示铃声
            if ("NO_SOUND".equals(notifySoundUri)) {
                RingtoneManager.setActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_NOTIFICATION, null);
            } else if (notifySoundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_NOTIFICATION,
                        Uri.parse(notifySoundUri));
            }
        }
        // 是否通知
        SharedPreferences pref = context.getSharedPreferences("memoplus",
                Context.MODE_PRIVATE);
        String taskName = extras.getString("TASKNAME");
        // The "task_notify" preference defaults to true, so the completion notification shows
        // unless it was turned off. It uses the current time from Calendar in both title and body
        // text.
        if (pref.getBoolean("task_notify", true)) {
            Calendar calendar = Calendar.getInstance();
            AppUtils.sysNotification(context, null, true, false, "任务" + taskName
                    + "已完成",
                    "任务" + taskName + "，于"
                            + AppUtils.getTime(calendar.getTime().getTime())
                            + "完成", 0);
        }
        handler.sendEmptyMessage(ActionService.MESSAGE_FIRE_SUCCESS);
    }

    @Override
    public void init(Context context, int id) {
        Resources resources = context.getResources();
        // id indexes three string arrays, so it must be within their length or indexing throws.
        // The tag read from the array is not used, because a fixed tag is assigned below.
        String name = resources.getStringArray(R.array.fire_phone_name)[id];
        String description = resources
                .getStringArray(R.array.fire_phone_description)[id];
        String tag = resources.getStringArray(R.array.fire_phone_tag)[id];
        this.id = id;
        this.tag = "FPH01";
        this.name = name;
        this.entityType = Entity.CLIENT;
        this.description = description;
        this.channelId = 7;
        layoutId = R.layout.phone_fire;
        showTitle = "情景模式";
    }

    @Override
    public void prepare(Map<String, Object> params) {
        // Only keys present in the map change state, so prepare merges onto whatever restore or a
        // decode left.
        if (params.containsKey("CALL")) {
            setCallSoundUri((String) params.get("CALL"));
        }
        // CALL_LEVEL_MAX must come with CALL_LEVEL. A missing max returns null, and unboxing it
        // into the int parameter throws NullPointerException. The same holds for NOTIFY_LEVEL.
        if (params.containsKey("CALL_LEVEL")) {
            setCallSoundLevel((Integer) params.get("CALL_LEVEL"),
                    (Integer) params.get("CALL_LEVEL_MAX"));
        }
        if (params.containsKey("NOTIFY")) {
            setNotifySoundUri((String) params.get("NOTIFY"));
        }
        if (params.containsKey("NOTIFY_LEVEL")) {
            setNotifySoundLevel((Integer) params.get("NOTIFY_LEVEL"),
                    (Integer) params.get("NOTIFY_LEVEL_MAX"));
        }
        if (params.containsKey("VIBER")) {
            setViberate((Boolean) params.get("VIBER"));
        }
        // Values must be Integer, Boolean or String as cast here. Any other type throws
        // ClassCastException.
        if (params.containsKey("MODE")) {
            mode = (Integer) params.get("MODE");
        }
        if (params.containsKey("CALL_NAME")) {
            callSoundName = (String) params.get("CALL_NAME");
        }
        if (params.containsKey("NOTIFY_NAME")) {
            notifySoundName = (String) params.get("NOTIFY_NAME");
        }
    }

    @Override
    public void restore() {
        // Default profile: no sounds chosen, zero levels, mode 0 (vibrate) and vibration on.
        callSoundUri = null;
        notifySoundUri = null;
        callSoundLevel = 0;
        notifySoundLevel = 0;
        callSoundLevelMax = 0;
        notifySoundLevelMax = 0;
        mode = 0;
        callSoundName = null;
        notifySoundName = null;
        isViberate = true;
    }

    @Override
    public JSONObject decodeFormattedContent(JSONObject formattedObject) {
        // Fields whose key is missing or null keep their current values. The sound names and level
        // maxima are not read back, so they keep what prepare or restore set.
        try {
            if (!formattedObject.isNull("call_sound")) {
                callSoundUri = formattedObject.getString("call_sound");
            }
            if (!formattedObject.isNull("notify_sound")) {
                notifySoundUri = formattedObject.getString("notify_sound");
            }
            if (formattedObject.has("call_sound_level")) {
                callSoundLevel = formattedObject.getInt("call_sound_level");
            }
            if (formattedObject.has("notify_sound_level")) {
                notifySoundLevel = formattedObject.getInt("notify_sound_level");
            }
            // getInt throws JSONException when "viberate" is absent. The catch then ends decoding
            // before mode is read, leaving mode unchanged.
            if (formattedObject.getInt("viberate") == 0) {
                isViberate = false;
            } else {
                isViberate = true;
            }
            if (!formattedObject.isNull("mode")) {
                mode = formattedObject.getInt("mode");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The decoded state lives only in this object's fields, and the return value is always
        // null.
        return null;
    }

    @Override
    public Object getParams(String key) {
        // Keys differ from those accepted by prepare ("CALL_SOUND" versus "CALL"). Int and boolean
        // fields come back boxed, and an unknown key gives null.
        if (key.equals("CALL_SOUND")) {
            return callSoundUri;
        } else if (key.equals("NOTIFY_SOUND")) {
            return notifySoundUri;
        } else if (key.equals("CALL_SOUND_LEVEL")) {
            return callSoundLevel;
        } else if (key.equals("NOTIFY_SOUND_LEVEL")) {
            return notifySoundLevel;
        } else if (key.equals("MODE")) {
            return mode;
        } else if (key.equals("VIBERATE")) {
            return isViberate;
        }
        return null;
    }

}
