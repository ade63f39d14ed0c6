package com.MeltaRa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.MeltaRa.manager.SLLaunchManager;
import com.MeltaRa.manager.SLPreferenceManager;

/**
 * The app's start: the licence for a user who has not agreed to it, the first page for everyone
 * else.
 */
public class Launcher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SLPreferenceManager.getInstance(this).isEulaAgreed()) {
			SLLaunchManager.launchFirstPage(this);
		} else {
			startActivity(new Intent(this, Eula.class).putExtra(Eula.KEY_LAUNCH_MODE, true));
			// Finished so that Back from the licence leaves the app rather than returning to this
			// screen with no content.
			finish();
		}
	}
}
