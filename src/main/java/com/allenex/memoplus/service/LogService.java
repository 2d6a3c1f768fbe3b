/*
 * Declares an Android service that does no work and returns null from onBind.
 */
package com.allenex.memoplus.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Log服务
 */
public class LogService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
