/*
 * Wraps one private preferences file with typed getters and setters for app flags, counters, the
 * QR card, the printer choice, the push registration id and social sign-in state. A lazily created
 * singleton holds the file, and every setter writes its key or keys and commits at once, so a
 * value is on disk before the setter returns. Getters supply their own default when a key is
 * missing; some defaults are fixed and some are given by the caller.
 */
package com.MeltaRa.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings and counters, in one preferences file of their own so that they never
 * meet the legacy keys of the default preferences.
 */
public class SLPreferenceManager {

	/**
	 * Name of the preferences file; changing it starts every user from the defaults, since the old
	 * file is no longer read.
	 */
	private static final String PREFS_NAME = "sl_preferences";

	private static final String KEY_AUDIO = "audio_on";
	private static final String KEY_START_ON_SCANNER = "start_on_scanner";
	private static final String KEY_BROWSER_PROMPT = "browser_prompt";
	private static final String KEY_POST_RECOMMENDS = "post_recommends";
	private static final String KEY_FACEBOOK_LOGIN_ONCE = "facebook_login_once";
	private static final String KEY_SCANNER_TARGET = "scanner_target";
	private static final String KEY_APP_LAUNCH_COUNT = "app_launch_count";
	private static final String KEY_SURVEY_JUST_LAUNCHED = "survey_just_launched";
	private static final String KEY_SURVEY_LAUNCH_LIMIT = "survey_launch_limit";
	private static final String KEY_FACEBOOK_PROFILE_SENT = "facebook_profile_sent";
	private static final String KEY_TWITTER_PROFILE_SENT = "twitter_profile_sent";
	private static final String KEY_SCAN_ONCE = "scan_once";
	private static final String KEY_APP_SCAN_COUNT = "app_scan_count";
	private static final String KEY_APP_RATE_COUNT = "app_rate_count";
	private static final String KEY_10_SCAN_REWARDED = "ten_scan_rewarded";
	private static final String KEY_FACEBOOK_LIKE_PROMPT = "facebook_like_prompt";
	private static final String KEY_WEBVIEW_ERROR_REDIRECT = "webview_error_browser_redirect";
	private static final String KEY_QRCARD_INTRO_SHOWN = "qrcard_intro_shown";
	private static final String KEY_QRCARD_DATA = "qrcard_data";
	private static final String KEY_EULA_AGREED = "eula_agreed";
	private static final String KEY_EPSON_INTRO_SHOWN = "epson_print_intro_shown";
	private static final String KEY_EPSON_LAST_PRINTER = "epson_last_printer";
	private static final String KEY_GCM_REG_ID = "gcm_reg_id";
	private static final String KEY_IXVEBEX_USER_CREATED = "ixvebex_user_created";
	private static final String KEY_TWITTER_TOKEN = "twitter_token";
	private static final String KEY_TWITTER_SECRET = "twitter_secret";
	private static final String KEY_TWITTER_BRAND_FOLLOWED = "twitter_brand_followed";

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static SLPreferenceManager mInstance;
	private SharedPreferences mPreferences;

	/**
	 * Uses the application context, so the singleton holds no reference to whichever screen first
	 * asked for it.
	 */
	private SLPreferenceManager(Context context) {
		mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so that two threads asking at once still share one instance; any context passed
	 * after the first call is ignored.
	 */
	public static synchronized SLPreferenceManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SLPreferenceManager(context);
		}
		return mInstance;
	}

	private void putBoolean(String key, boolean value) {
		// commit() writes synchronously and returns after the disk write, so callers on the main
		// thread wait for it; each call opens its own editor.
		mPreferences.edit().putBoolean(key, value).commit();
	}

	private void putInt(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	private void putString(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}

	/** The scan beep; on unless the user turned it off. */
	public boolean getAudioIsOn() {
		return mPreferences.getBoolean(KEY_AUDIO, true);
	}

	public void setAudioIsOn(boolean isOn) {
		putBoolean(KEY_AUDIO, isOn);
	}

	/**
	 * The caller chooses the default, so a missing key follows whatever default the caller passes
	 * in.
	 */
	public boolean getStartOnScannerIsOn(boolean defaultValue) {
		return mPreferences.getBoolean(KEY_START_ON_SCANNER, defaultValue);
	}

	public void setStartOnScannerIsOn(boolean isOn) {
		putBoolean(KEY_START_ON_SCANNER, isOn);
	}

	/**
	 * As with the start-on-scanner flag, the default comes from the caller.
	 */
	public boolean getBrowserPromptIsOn(boolean defaultValue) {
		return mPreferences.getBoolean(KEY_BROWSER_PROMPT, defaultValue);
	}

	public void setBrowserPromptIsOn(boolean isOn) {
		putBoolean(KEY_BROWSER_PROMPT, isOn);
	}

	public boolean getPostRecommendsIsOn() {
		return mPreferences.getBoolean(KEY_POST_RECOMMENDS, false);
	}

	public void setPostRecommendsIsOn(boolean isOn) {
		putBoolean(KEY_POST_RECOMMENDS, isOn);
	}

	public boolean didFacebookLoginOnce() {
		return mPreferences.getBoolean(KEY_FACEBOOK_LOGIN_ONCE, false);
	}

	public void setDidFacebookLoginOnce(boolean didLogin) {
		putBoolean(KEY_FACEBOOK_LOGIN_ONCE, didLogin);
	}

	/** Null until a target is chosen, which means the configured default. */
	public String getScannerTargetName() {
		return mPreferences.getString(KEY_SCANNER_TARGET, null);
	}

	public void setScannerTargetName(String name) {
		putString(KEY_SCANNER_TARGET, name);
	}

	/** -1 marks that the profile was sent and no survey is offered any more. */
	public int getAppLaunchCount(int defaultValue) {
		// The caller's default applies only before the first write; once -1 is stored it is
		// returned whatever default is passed.
		return mPreferences.getInt(KEY_APP_LAUNCH_COUNT, defaultValue);
	}

	/**
	 * Stores the whole count; incrementing is the caller's job, done as a read and then a write.
	 */
	public void setAppLaunchCount(int count) {
		putInt(KEY_APP_LAUNCH_COUNT, count);
	}

	public boolean getSurveyJustLaunched() {
		return mPreferences.getBoolean(KEY_SURVEY_JUST_LAUNCHED, false);
	}

	public void setSurveyJustLaunched(boolean launched) {
		putBoolean(KEY_SURVEY_JUST_LAUNCHED, launched);
	}

	/**
	 * A caller-supplied default stands in until the first setSurveyLaunchLimit call stores a
	 * value.
	 */
	public int getSurveyLaunchLimit(int defaultValue) {
		return mPreferences.getInt(KEY_SURVEY_LAUNCH_LIMIT, defaultValue);
	}

	public void setSurveyLaunchLimit(int limit) {
		putInt(KEY_SURVEY_LAUNCH_LIMIT, limit);
	}

	public boolean getFaceBookProfileSent() {
		return mPreferences.getBoolean(KEY_FACEBOOK_PROFILE_SENT, false);
	}

	/**
	 * Takes no argument: this flag can only be turned on here, never cleared.
	 */
	public void setFaceBookProfileSent() {
		putBoolean(KEY_FACEBOOK_PROFILE_SENT, true);
	}

	public boolean getTwitterProfileSent() {
		return mPreferences.getBoolean(KEY_TWITTER_PROFILE_SENT, false);
	}

	public void setTwitterProfileSent() {
		putBoolean(KEY_TWITTER_PROFILE_SENT, true);
	}

	public boolean isScanOnce() {
		return mPreferences.getBoolean(KEY_SCAN_ONCE, false);
	}

	public void setScanOnce(boolean scanned) {
		putBoolean(KEY_SCAN_ONCE, scanned);
	}

	/** -1 marks that the user rated the app. */
	public int getAppScanCount(int defaultValue) {
		// As with the launch count, the caller's default covers only a missing key, and a stored
		// -1 survives any default passed in.
		return mPreferences.getInt(KEY_APP_SCAN_COUNT, defaultValue);
	}

	public void setAppScanCount(int count) {
		putInt(KEY_APP_SCAN_COUNT, count);
	}

	public int getAppRateCount(int defaultValue) {
		// Uses a caller-supplied default like the other counters; setAppRateCount writes the value
		// back whole, and nothing here increments it.
		return mPreferences.getInt(KEY_APP_RATE_COUNT, defaultValue);
	}

	public void setAppRateCount(int count) {
		putInt(KEY_APP_RATE_COUNT, count);
	}

	public boolean get10ScanRewarded() {
		return mPreferences.getBoolean(KEY_10_SCAN_REWARDED, false);
	}

	public boolean isFacebookLikePrompt() {
		return mPreferences.getBoolean(KEY_FACEBOOK_LIKE_PROMPT, false);
	}

	public void setFacebookLikePrompt(boolean prompted) {
		putBoolean(KEY_FACEBOOK_LIKE_PROMPT, prompted);
	}

	/** True once the user chose to skip the dialog and always open the browser. */
	public boolean getWebviewErrorBrowserRedirectDialogIsOn() {
		return mPreferences.getBoolean(KEY_WEBVIEW_ERROR_REDIRECT, false);
	}

	public void setWebviewErrorBrowserRedirectDialogIsOn(boolean isOn) {
		putBoolean(KEY_WEBVIEW_ERROR_REDIRECT, isOn);
	}

	public boolean isQRcardIntroShown() {
		return mPreferences.getBoolean(KEY_QRCARD_INTRO_SHOWN, false);
	}

	public void setQRcardIntroShown() {
		putBoolean(KEY_QRCARD_INTRO_SHOWN, true);
	}

	/** The user's own contact card as a MECARD string, "" until one is made. */
	public String getQRCardData() {
		// The QR card screen reads this back and parses it into form fields; a missing key yields
		// the empty string, never null.
		return mPreferences.getString(KEY_QRCARD_DATA, "");
	}

	public void setQRCardData(String card) {
		// Stores the string as given; the QR card screen calls this only with a non-empty
		// formatted card.
		putString(KEY_QRCARD_DATA, card);
	}

	/** Read at start: a user who has not agreed sees the licence first. */
	public boolean isEulaAgreed() {
		return mPreferences.getBoolean(KEY_EULA_AGREED, false);
	}

	public void setEulaAgreed() {
		// Agreement can only be set, not withdrawn, through this class.
		putBoolean(KEY_EULA_AGREED, true);
	}

	public boolean getEpsonPrintIntroShown() {
		return mPreferences.getBoolean(KEY_EPSON_INTRO_SHOWN, false);
	}

	public void setEpsonPrintIntroShown() {
		putBoolean(KEY_EPSON_INTRO_SHOWN, true);
	}

	public String getEpsonLastSelectedPrinter() {
		// Null until a printer has been saved.
		return mPreferences.getString(KEY_EPSON_LAST_PRINTER, null);
	}

	public void setEpsonLastSelectedPrinter(String printer) {
		putString(KEY_EPSON_LAST_PRINTER, printer);
	}

	public String getGCMRegId() {
		// Null until a registration id is stored.
		return mPreferences.getString(KEY_GCM_REG_ID, null);
	}

	public void setGCMRegId(String regId) {
		putString(KEY_GCM_REG_ID, regId);
	}

	public boolean getIxvebexUserHasBeenCreated() {
		// False until the setter stores true; unlike the one-way flags here, this one can be set
		// back to false.
		return mPreferences.getBoolean(KEY_IXVEBEX_USER_CREATED, false);
	}

	public void setIxvebexUserHasBeenCreated(boolean created) {
		putBoolean(KEY_IXVEBEX_USER_CREATED, created);
	}

	/** Null until the user signed in to Twitter. */
	public String getTwitterToken() {
		return mPreferences.getString(KEY_TWITTER_TOKEN, null);
	}

	public String getTwitterSecret() {
		return mPreferences.getString(KEY_TWITTER_SECRET, null);
	}

	public void setTwitterToken(String token) {
		putString(KEY_TWITTER_TOKEN, token);
	}

	public void setTwitterSecret(String secret) {
		putString(KEY_TWITTER_SECRET, secret);
	}

	/** Makes the next share sign in again. */
	public void removeTwitterCredentials() {
		// Both keys go in one editor and one commit, so the token and the secret are removed
		// together.
		mPreferences.edit().remove(KEY_TWITTER_TOKEN).remove(KEY_TWITTER_SECRET).commit();
	}

	public boolean isTwitterBrandFollowed() {
		return mPreferences.getBoolean(KEY_TWITTER_BRAND_FOLLOWED, false);
	}

	/**
	 * Stored as given; false clears the followed state.
	 */
	public void setTwitterBrandFollowed(boolean followed) {
		putBoolean(KEY_TWITTER_BRAND_FOLLOWED, followed);
	}
}
