/*
 * Stand-in for the Umeng analytics SDK (com.mobclick.android.UmengUpdateListener), which has no
 * Maven artifact. returnCode 0 means an update is available, 1 none.
 */
package com.mobclick.android;

public interface UmengUpdateListener {
	void onUpdateReturned(int returnCode);
}
