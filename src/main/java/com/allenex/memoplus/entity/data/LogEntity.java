package com.allenex.memoplus.entity.data;

import com.allenex.memoplus.common.AppUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * File logger appending to memoplus.log in java.io.tmpdir (the app's cache directory on a device).
 * It is built before MemoPlusApp.app is set, so it needs no context.
 */
public class LogEntity {
	private PrintWriter writer;

	public LogEntity() throws IOException {
		writer = new PrintWriter(new FileWriter(new File(System.getProperty("java.io.tmpdir"),
				"memoplus.log"), true), true);
	}

	public void println(String msg) {
		writer.println(AppUtils.getTime(System.currentTimeMillis()) + " " + msg);
	}
}
