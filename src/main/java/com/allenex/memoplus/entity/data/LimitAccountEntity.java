/*
 * Keeps account details in public fields and offers helpers that save one setting each. Every
 * helper opens a new editor on the given SharedPreferences and passes one key and value to
 * Preferences.putSetting; none of them reads or updates the fields.
 */
package com.allenex.memoplus.entity.data;

import android.content.SharedPreferences;

import com.allenex.memoplus.common.Preferences;

public class LimitAccountEntity {
	public String limitID, password, age, userName;
	public int gender, money, unlockSlot, totalSlot, exeCount;
	public boolean skipGuide, firstLogin, autoLogin;
	public String taskEditTime;

	/**
	 * Nothing here calls commit or apply on the editor, so whether the value is saved depends on
	 * Preferences.putSetting.
	 */
	public void saveLimitID(String value, SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		Preferences.putSetting(editor, "limit_id",
				value);
	}

	public void savePassword(String value, SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		Preferences.putSetting(editor, "password",
				value);
	}

	public void saveAge(String value, SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		Preferences.putSetting(editor, "age", value);
	}

	/**
	 * Gender is passed as an int while the other helpers pass Strings, so the stored type for
	 * "gender" differs from theirs.
	 */
	public void saveGender(int value, SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		Preferences.putSetting(editor, "gender", value);
	}
}
