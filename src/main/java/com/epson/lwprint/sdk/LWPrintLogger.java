package com.epson.lwprint.sdk;

import android.util.Log;

/**
 * The SDK's log output. Every SDK class logs through here rather than through Log directly, so
 * the SDK's messages share one place and one set of levels.
 */
public class LWPrintLogger {

	/**
	 * Only static helpers; no instance is ever made.
	 */
	private LWPrintLogger() {}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	/**
	 * Passes the throwable on so its stack trace is logged with the message.
	 */
	public static void w(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
