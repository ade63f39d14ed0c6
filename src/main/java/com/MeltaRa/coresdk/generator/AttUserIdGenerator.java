/*
 * Supplies a user ID taken from the "parameters_uuid" entry of the default shared preferences, or
 * a random ID from UserIdGeneratorHelper when that entry is empty. init must run before
 * getNewUserId, which returns null until then. When a stored ID is found, init also copies the
 * first-launch, sound and web-confirmation flags from the same preferences into
 * SLPreferenceManager.
 */
package com.MeltaRa.coresdk.generator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.MeltaRa.coresdk.IUserIdGenerator;
import com.MeltaRa.coresdk.UserIdGeneratorHelper;
import com.MeltaRa.manager.SLPreferenceManager;

// AT&T devices use the stored UUID as the MeltaRa user ID; when none is stored a random ID is generated.
public class AttUserIdGenerator implements IUserIdGenerator{
	private SharedPreferences mPreferences;
	private String mUserId;
	
	public String getNewUserId() {
		return mUserId;
	}

	public void init(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mUserId = getAttUserId();
		// If UUID is not found
		if (null == mUserId || mUserId.equalsIgnoreCase("")) {
			mUserId =UserIdGeneratorHelper.getRandomSLUserId();
		}else{
			SLPreferenceManager slPreferenceManager = SLPreferenceManager.getInstance(context);
			// A stored first-launch flag of false means an earlier launch happened, so the EULA is
			// marked agreed; a missing flag defaults to true and leaves it untouched.
			if (!mPreferences.getBoolean("parameters_firstlaunch", true)) {
				slPreferenceManager.setEulaAgreed();
			}
			boolean sound = mPreferences.getBoolean("parameters_sound", true);
			slPreferenceManager.setAudioIsOn(sound);
			boolean webConfirmation = mPreferences.getBoolean("parameters_web_confirmation", false);
			slPreferenceManager.setBrowserPromptIsOn(webConfirmation);
		}
	}
	
	private String getAttUserId() {
		// A missing key yields the empty string, which init treats like null.
		return mPreferences.getString("parameters_uuid","");
	}
}
