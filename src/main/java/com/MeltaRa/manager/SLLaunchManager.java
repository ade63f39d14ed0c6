/*
 * Chooses and opens the app's first screen: the scanner activity when the stored start-on-scanner
 * preference is on, otherwise the hub, with the resource switch as the preference's default.
 */
package com.MeltaRa.manager;

import android.app.Activity;
import android.content.Intent;

import com.MeltaRa.Hub;
import com.MeltaRa.R;
import com.MeltaRa.MeltaRa;
import com.MeltaRa.language.LanguageManager;

public class SLLaunchManager {

	public static void launchFirstPage(Activity activity) {
		boolean sosDefault = LanguageManager.isStringSetTrue(activity, R.string.conf_start_on_scanner_screen);
		SLPreferenceManager prefs = SLPreferenceManager.getInstance(activity);
		boolean startOnScanner = prefs.getStartOnScannerIsOn(sosDefault);

		Intent i = new Intent();

		if (startOnScanner) {
			i.putExtra("source", "Scanbuy");
			i.setClass(activity, MeltaRa.class);
		} else {
			i.setClass(activity, Hub.class);
		}

		activity.startActivity(i);

		// Finishing the launching activity removes it from the back stack.
		activity.finish();
	}
}
