/*
 * Maps a short string tag to a new trigger or fire entity and calls init on it with the context
 * and an integer type chosen for that tag. Both methods are static and hold no state, so each call
 * returns a fresh object. An unknown tag returns null without creating or initialising anything,
 * so callers must check for null.
 */
package com.allenex.memoplus.service;

import android.content.Context;
import android.util.Log;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.base.Entity;
import com.allenex.memoplus.entity.fire.EmailOtherFireEntity;
import com.allenex.memoplus.entity.fire.EmailSelfFireEntity;
import com.allenex.memoplus.entity.fire.NetEaseWeiboFireEntity;
import com.allenex.memoplus.entity.fire.NotificationAutherFireEntity;
import com.allenex.memoplus.entity.fire.NotificationSelfFireEntity;
import com.allenex.memoplus.entity.fire.PhoneAppCloseFireEntity;
import com.allenex.memoplus.entity.fire.PhoneAppLaunchFireEntity;
import com.allenex.memoplus.entity.fire.PhoneFileDeleteFireEntity;
import com.allenex.memoplus.entity.fire.PhoneModeFireEntity;
import com.allenex.memoplus.entity.fire.PhonePowerFireEntity;
import com.allenex.memoplus.entity.fire.PhoneRecordFireEntity;
import com.allenex.memoplus.entity.fire.RenrenStatusFireEntity;
import com.allenex.memoplus.entity.fire.SinaWeiboFireEntity;
import com.allenex.memoplus.entity.fire.SmsFireEntity;
import com.allenex.memoplus.entity.fire.TencentWeiboFireEntity;
import com.allenex.memoplus.entity.trigger.AnimationTriggerEntity;
import com.allenex.memoplus.entity.trigger.CMPhoneCalledTriggerEntity;
import com.allenex.memoplus.entity.trigger.CMSmsTriggerEntity;
import com.allenex.memoplus.entity.trigger.LocationEnterTriggerEntity;
import com.allenex.memoplus.entity.trigger.LocationExitTriggerEntity;
import com.allenex.memoplus.entity.trigger.NBAMatchTriggerEntity;
import com.allenex.memoplus.entity.trigger.NBANewsTriggerEntity;
import com.allenex.memoplus.entity.trigger.NBAResultTriggerEntity;
import com.allenex.memoplus.entity.trigger.PhoneBatteryModeTriggerEntity;
import com.allenex.memoplus.entity.trigger.PhoneBatteryTriggerEntity;
import com.allenex.memoplus.entity.trigger.ShoppingTriggerEntity;
import com.allenex.memoplus.entity.trigger.ShowTriggerEntity;
import com.allenex.memoplus.entity.trigger.SmsTriggerEntity;
import com.allenex.memoplus.entity.trigger.TimeCircleTriggerEntity;
import com.allenex.memoplus.entity.trigger.TimeFixTriggerEntity;
import com.allenex.memoplus.entity.trigger.TvSeriesTriggerEntity;
import com.allenex.memoplus.entity.trigger.WeatherCircleTriggerEntity;
import com.allenex.memoplus.entity.trigger.WeatherConditionTriggerEntity;
import com.allenex.memoplus.entity.trigger.WeatherPM08TriggerEntity;
import com.allenex.memoplus.entity.trigger.WeatherPM09TriggerEntity;
import com.allenex.memoplus.entity.trigger.WeatherTempChangeTriggerEntity;

public class EntityFactory {

	/**
	 * The tag must be non-null because tag.equals is called on it. Branches are tested in order
	 * and the first match wins. type stays 0 unless a branch sets it.
	 */
	public static Entity createTriggerEntity(Context context, String tag) {
		AppUtils.log(Log.VERBOSE, "EntityFactory", "Create trigger entity:" + tag);
		int type = 0;
		Entity entity = null;
		if (tag.equals("TCO01")) {
			entity = new AnimationTriggerEntity();
		} else if (tag.equals("TLB01")) {
			entity = new LocationExitTriggerEntity();
		} else if (tag.equals("TLB02")) {
			type = 1;
			entity = new LocationEnterTriggerEntity();
		} else if (tag.equals("TCM01") || tag.equals("TPH01")) {
			entity = new CMPhoneCalledTriggerEntity();
		} else if (tag.equals("TCM03") || tag.equals("TSM01")) {
			type = 1;
			entity = new CMSmsTriggerEntity();
		} else if (tag.equals("TPH02")) {
			entity = new PhoneBatteryTriggerEntity();
		} else if (tag.equals("TPH03")) {
			type = 1;
			entity = new PhoneBatteryModeTriggerEntity();
		} else if (tag.equals("TTG01")) {
			entity = new ShoppingTriggerEntity();
		} else if (tag.equals("TEN01")) {
			entity = new ShowTriggerEntity();
		} else if (tag.equals("TSM01")) {
			entity = new SmsTriggerEntity();
		} else if (tag.equals("TDT01")) {
			entity = new TimeFixTriggerEntity();
		} else if (tag.equals("TDT02")) {
			type = 1;
			entity = new TimeCircleTriggerEntity();
		} else if (tag.equals("TWT02")) {
			// The weather triggers take types 0 to 4 in turn: TWT02 0, TWT05 1, TWT06 2, TWT08 3,
			// TWT09 4.
			entity = new WeatherCircleTriggerEntity();
		} else if (tag.equals("TWT05")) {
			type = 1;
			entity = new WeatherTempChangeTriggerEntity();
		} else if (tag.equals("TWT06")) {
			type = 2;
			entity = new WeatherConditionTriggerEntity();
		} else if (tag.equals("TWT08")) {
			type = 3;
			entity = new WeatherPM08TriggerEntity();
		} else if (tag.equals("TWT09")) {
			type = 4;
			entity = new WeatherPM09TriggerEntity();
		} else if (tag.equals("TAV01")) {
			entity = new TvSeriesTriggerEntity();
		} else if (tag.equals("TNBA01")) {
			// The NBA triggers take types 0, 1 and 2 for TNBA01, TNBA02 and TNBA03.
			type = 0;
			entity = new NBAMatchTriggerEntity();
		} else if (tag.equals("TNBA02")) {
			type = 1;
			entity = new NBAResultTriggerEntity();
		}  else if (tag.equals("TNBA03")) {
			type = 2;
			entity = new NBANewsTriggerEntity();
		} else {
			// Returns before init, so an unknown tag never reaches entity.init with a null entity.
			return null;
		}
		// Runs only after a branch has set both entity and type.
		entity.init(context, type);
		return entity;
	}

	/**
	 * Uses the same scheme as createTriggerEntity. The tag must be non-null, type defaults to 0,
	 * and an unknown tag returns null.
	 */
	public static Entity createFireEntity(Context context, String tag) {
		int type = 0;
		Entity entity = null;
		if (tag.equals("FEM01")) {
			entity = new EmailSelfFireEntity();
		} else if (tag.equals("FEM02")) {
			type = 1;
			entity = new EmailOtherFireEntity();
		} else if (tag.equals("FNT01")) {	
			entity = new NotificationSelfFireEntity();
		} else if (tag.equals("FNT02")) {
			type = 1;
			entity = new NotificationAutherFireEntity();
		} else if (tag.equals("FPH01")) {
			entity = new PhoneModeFireEntity();
		} else if (tag.equals("FPH02")) {
			type = 1;
			entity = new PhonePowerFireEntity();
		} else if (tag.equals("FPH03")) {
			// The FPH types do not follow tag order: FPH01 0, FPH02 1, FPH03 3, FPH04 5, FPH05 2,
			// FPH06 4.
			type = 3;
			entity = new PhoneRecordFireEntity();
		} else if (tag.equals("FPH04")) {
			type = 5;
			entity = new PhoneFileDeleteFireEntity();
		} else if (tag.equals("FPH05")) {
			type = 2;
			entity = new PhoneAppLaunchFireEntity();
		} else if (tag.equals("FPH06")) {
			type = 4;
			entity = new PhoneAppCloseFireEntity();
		} else if (tag.equals("FRR01")) {
			// The status, SMS and weibo fire entities all keep type 0.
			entity = new RenrenStatusFireEntity();
		} else if (tag.equals("FSM01")) {
			entity = new SmsFireEntity();
		} else if (tag.equals("FSN01")) {
			entity = new SinaWeiboFireEntity();
		} else if (tag.equals("FQQ01")) {
			entity = new TencentWeiboFireEntity();
		} else if (tag.equals("FWY01")) {
			entity = new NetEaseWeiboFireEntity();
		} else {
			return null;
		}
		// Runs only after a branch has set both entity and type.
		entity.init(context, type);
		return entity;
	}
}
