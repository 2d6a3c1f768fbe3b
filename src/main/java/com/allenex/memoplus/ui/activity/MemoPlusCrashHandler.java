/*
 * Turns an uncaught throwable into its printed stack trace, starts the bug-report screen with it
 * from the stored activity, and then kills the app's own process.
 */
package com.allenex.memoplus.ui.activity;

import android.app.Activity;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Shows BugReportActivity with the stack trace of an uncaught exception, then ends the process.
 */
public class MemoPlusCrashHandler implements Thread.UncaughtExceptionHandler {
	private Activity activity;

	public MemoPlusCrashHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter stackTrace = new StringWriter();
		// Printing into a StringWriter captures the whole trace, including any causes, as one
		// string that fits in an intent extra.
		ex.printStackTrace(new PrintWriter(stackTrace));
		Intent intent = new Intent(activity, BugReportActivity.class);
		intent.putExtra(BugReportActivity.STACKTRACE, stackTrace.toString());
		activity.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
