package com.MeltaRa.manager;

import android.os.StrictMode;

/**
 * Turns on StrictMode for debug builds (conf_strictmode_enabled), logging every violation.
 */
public class SLStrictModeHelper {

	/** Null where StrictMode does not exist (below API 9). */
	public static SLStrictModeHelper newInstance() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
			return null;
		}
		return new SLStrictModeHelper();
	}

	/**
	 * Both policies detect every check and only log, so a violation never stops the app; debug
	 * builds are meant to see them in the log.
	 */
	public void enableStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
	}
}
