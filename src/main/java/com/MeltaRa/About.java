/*
 * Shows the app's name and installed version name, logs each visit as the about page, and opens
 * the licence screen in read-only mode from the licence item.
 */
package com.MeltaRa;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.MeltaRa.manager.SLFlurryManager;

import javax.inject.Inject;

/**
 * The app's name and version, and the licence to read again.
 */
public class About extends MainFlowActivity {
	@Inject private SLFlurryManager mFlurryManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// Stays empty if the package lookup fails, so the label then reads only the version word
		// and a trailing space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.about_name)).setText(getStringResource(R.string.app_name, "MeltaRa"));
		((TextView) findViewById(R.id.about_version)).setText(getStringResource(R.string.txt_version, "Version") + " " + version);
		findViewById(R.id.about_license).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read-only: a single OK, no consent is asked again.
				startActivity(new Intent(About.this, Eula.class).putExtra(Eula.KEY_LAUNCH_MODE, false));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Logged on every resume, not once per create, so returning from the licence screen counts
		// as another view.
		mFlurryManager.logPageView(SLFlurryManager.PAGE_ABOUT);
	}
}
