/*
 * Sends analytics events to FlurryAgent, gated by one enabled flag that the constructor sets from
 * a resource switch and the API level and that disable() can clear. Callers open a session with
 * startSession, log through logPageView, logEvent or the typed helpers, and close with endSession;
 * none of these reaches FlurryAgent while the flag is false. Each logging path starts from
 * generateBasicParam, which supplies a fresh map holding the app id when SDKManager has an
 * instance, then adds the event's own parameters before calling FlurryAgent.logEvent. The typed
 * helpers fix the event and parameter names so callers pass only values.
 */
package com.MeltaRa.manager;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.util.Log;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.sharing.ShareData;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SLFlurryManager {

	/**
	 * Stays empty unless the constructor found analytics enabled; disable() empties it again.
	 */
	private String mFlurryKey = "";
	/**
	 * Every call into FlurryAgent in this class sits behind a check of this flag.
	 */
	private boolean mFlurryEnabled = false;

	// Parameter name and values
	private final static String PARA_APP_ID = "app_id";

	// Event names
	public final static String EVENT_TARGET_SELECT = "scanner_target_selected";
	/**
	 * These strings are the event names FlurryAgent records, so editing one sends later events
	 * under a new name; the private ones are reachable only through the typed helpers below.
	 */
	final private static String EVENT_BARCODE_SCANNED = "barcode_scanned";
	final private static String EVENT_LIKESCAN = "scan_liked";
	public final static String EVENT_GALLERY_DECODE_START = "start_gallery_decode";
	public final static String EVENT_GALLERY_DECODE_ABORTED = "abort_gallery_decode";
	public final static String EVENT_GALLERY_DECODE_FAIL = "fail_gallery_decode";
	public final static String EVENT_GALLERY_DECODE_ERROR = "error_gallery_decode";
	public final static String EVENT_SOUND_SETTING_CHANGED = "sound_setting_changed";
	public final static String EVENT_POST_RECOMMENDS_SETTING_CHANGED = "fb_recommends_setting_changed";
	public final static String EVENT_BROWSER_PROMPT_SHOWN = "web_prompt_shown";
	public final static String EVENT_BROWSER_PROMPT_CANCELED = "web_prompt_canceled";
	public final static String EVENT_BROWSER_PROMPT_SETTING_CHANGED = "web_prompt_setting_changed";
	public final static String EVENT_SCANNER_AD_LOAD = "ad_loaded_in_scanner";
	/**
	 * Prefix joined to the page name in logPageView, e.g. PAGE_SCANNER gives page_view_scanner.
	 */
	final private static String EVENT_PAGE_VIEW = "page_view_";
	final private static String EVENT_SCANS_ACHIEVEMENT = "unique_scans_achieved";
	public final static String EVENT_ERROR_SERVERCONNECTION = "connection_error";
	final private static String EVENT_SHARESCAN = "scan_shared";
	public final static String EVENT_WEBVIEW_ERROR_RECOVERED = "webview_error_recovered";
	public final static String EVENT_HISTORY_OPENED_WITH_PENDING = "history_opened_with_pendingscan";
	public final static String EVENT_START_SCREEN_CHANGED = "start_screen_changed";
	public final static String EVENT_PLAY_SERVICES_FAIL = "play_services_fail";
	public final static String EVENT_GCM_REGISTRATION = "event_gcm_registration";
	public final static String EVENT_APPRATE_COMPLETED = "apprate_completed";
	public final static String EVENT_APPRATE_SKIPPED = "apprate_skipped";
	
	// Epson event names
	public final static String EVENT_EPSON_PRINT_PRESSED = "epson_print_pressed";
	public final static String EVENT_EPSON_PRINT_ERROR = "epson_print_error";
	public final static String EVENT_QRCARD_PRINT_PRESSED = "qrcard_print_pressed";
	public final static String EVENT_QRCARD_EDIT_SAVED = "qrcard_edit_saved";
	public final static String EVENT_QRCARD_EDIT_QUIT = "qrcard_edit_quit";
	public final static String EVENT_QRCARD_CMPPAGE_LAUNCHED = "qrcard_cmppage_launched";
	final private static String EVENT_QRCARD_IMAGE_SAVED = "qrcard_image_saved";
	public final static String EVENT_SURVEY_SUBMITTED = "profile_survey_submitted";
	public final static String EVENT_SURVEY_SKIPPED = "profile_survey_skipped";
	public final static String EVENT_INTRO_FB_LOGIN_TOUCHED = "intro_fb_login_touched";
	public final static String EVENT_INTRO_FB_LOGIN_COMPLETE = "intro_fb_login_complete";
	public final static String EVENT_WHATS_NEW_FB_LOGIN_TOUCHED = "whats_new_fb_login_touched";
	public final static String EVENT_WHATS_NEW_FB_LOGIN_COMPLETE = "whats_new_fb_login_complete";

	// EVENT NAMES (IXVEBEX)
	public final static String EVENT_IXVEBEX_SESSION_CREATED = "event_ixvebex_session_created";
	public final static String EVENT_IXVEBEX_FAILURES = "event_ixvebex_failures";
	public final static String EVENT_IXVEBEX_USER_CREATION_SUCCESS = "event_ixvebex_user_creation_success";
	public final static String EVENT_IXVEBEX_USER_CLICKED_VIEW_INBOX = "event_ixvebex_user_clicked_view_inbox";
	public final static String EVENT_IXVEBEX_MY_OFFERS_CLICKED = "event_ixvebex_my_offers_clicked";
	public final static String EVENT_IXVEBEX_MY_INTERESTS_SETTINGS_CLICKED = "event_ixvebex_my_interests_settings_clicked";
	public final static String EVENT_IXVEBEX_NOTIFICATION_SETTINGS_CLICKED = "event_ixvebex_notification_settings_clicked";
	public final static String EVENT_IXVEBEX_NOTIFICATION_INBOX_RECEIVED = "event_ixvebex_notification_inbox_received";
	public final static String EVENT_IXVEBEX_NOTIFICATION_DEALS_RECEIVED = "event_ixvebex_notification_deals_received";
	public final static String EVENT_IXVEBEX_NOTIFICATION_INBOX_CLICKED = "event_ixvebex_notification_inbox_clicked";
	public final static String EVENT_IXVEBEX_NOTIFICATION_DEALS_CLICKED = "event_ixvebex_notification_deals_clicked";
	public final static String EVENT_MENU_CODE_EXECUTION = "menu_code_item_executed";

	// Parameter names
	public final static String PARA_ERROR_SCREENNAME = "screen_name";
	public final static String PARA_ERROR_TYPE = "type";
	public final static String PARA_SCANSOURCE_SCAN = "scan";
	public final static String PARA_SCANSOURCE_TEXT = "textentry";
	public final static String PARA_SCANSOURCE_PENDING = "pending";
	public final static String PARA_SCANSOURCE_HISTORY = "history";
	public final static String PARA_SCANSOURCE_LIVEFEED = "livefeed";
	public final static String PARA_SCANSOURCE_IMAGE = "image";
	final private static String PARA_SCAN_SOURCE = "source";
	final private static String PARA_QRCARD_IMAGESAVE_SUCCESS = "save_successful";

	// Parameter Values and names
	public final static String PARA_EPSON_PRINT_ERROR = "epson_print_error_code";
	public final static String PARA_EPSON_PRINT_MESSAGE = "epson_print_error_msg";

	// Error reporting
	public final static String PARA_VALUE_ERROR_TYPE_SERVER = "server";
	public final static String PARA_VALUE_ERROR_TYPE_NETWORK = "network";
	public final static String PARA_GALLERY_DECODE_ERROR = "error_message";

	public final static String PARA_SELECTED_TARGET = "selected_target";

	// Play Services Fail
	public final static String PARA_PLAY_SERVICES_FAIL_ERROR_NUMBER = "play_services_fail_error_number";
	public final static String PARAM_GCM_REGISTRATION_SUCCESS = "param_gcm_registration_success";
	public final static String PARAM_GCM_REGISTRATION_FAILURE = "param_gcm_registration_failed";
	public final static String PARAM_GCM_REGISTRATION_FAILURE_RETRY = "param_gcm_registration_failed_retry";

	
	// ixvebex event params
	public final static String PARAM_IXVEBEX_SESSION_CREATED = "param_ixvebex_session_created";
	public final static String PARAM_IXVEBEX_SESSION_CREATION_FAILURE = "param_ixvebex_session_creation_failed";
	public final static String PARAM_IXVEBEX_OPEN_INBOX_FAILURE = "param_ixvebex_open_inbox_failed";
	public final static String PARAM_IXVEBEX_OPEN_MY_OFFERS_FAILURE = "param_ixvebex_open_my_offers_failed";
	public final static String PARAM_IXVEBEX_OPEN_MY_INTERESTS_FAILURE = "param_ixvebex_open_my_interests_failed";
	public final static String PARAM_IXVEBEX_OPEN_MY_NOTIFICATIONS_FAILURE = "param_ixvebex_open_my_notifications_failed";

	public final static String PARAM_IXVEBEX_NOTIFICATION_OPEN_INBOX_FAILURE = "param_ixvebex_notification_open_inbox_failed";
	public final static String PARAM_IXVEBEX_NOTIFICATION_OPEN_MY_OFFERS_FAILURE = "param_ixvebex_notification_open_my_offers_failed";

	public final static String PARAM_IXVEBEX_USER_CREATION_SUCCESS = "param_ixvebex_user_creation_success";
	public final static String PARAM_IXVEBEX_USER_CLICKED_VIEW_INBOX = "param_ixvebex_user_clicked_view_inbox";

	public final static String PARAM_IXVEBEX_MY_OFFERS_CLICKED = "param_ixvebex_my_offers_clicked";
	public final static String PARAM_IXVEBEX_MY_INTERESTS_SETTINGS_CLICKED = "param_ixvebex_my_interests_settings_clicked";
	public final static String PARAM_IXVEBEX_NOTIFICATION_SETTINGS_CLICKED = "param_ixvebex_notification_settings_clicked";

	
	// Parameter Values
	private final static String PARA_NEW_SETTING = "new_setting";
	public final static String PARA_START_SCREEN_NAME = "start_screen_name";
	/**
	 * Values written under new_setting by logSettingChangeEvent.
	 */
	private final static String PARA_VALUE_ON = "ON";
	private final static String PARA_VALUE_OFF = "OFF";

	// Page names
	public final static String PAGE_SCANNER = "scanner";
	public final static String PAGE_LIVEFEED = "live_feed";
	public final static String PAGE_WHATSNEW = "whats_new";
	public final static String PAGE_HELP = "help";
	public final static String PAGE_ABOUT = "about";
	public final static String PAGE_INTRODUCTION = "intro";
	public final static String PAGE_MENU_CODE = "menu_code";
	public final static String PAGE_QRCARD_INTRO = "qrcard_intro";
	public final static String PAGE_CREATE_QRCARD = "create_qrcard";
	public final static String PAGE_EDIT_QRCARD = "edit_qrcard";
	public final static String PAGE_EPSONLABEL = "epsonactivity";
	public final static String PAGE_COUPONWALLET = "couponwallet";
	public final static String PAGE_DISPLAY_QRCARD = "display_qrcard";
	public final static String PAGE_MORE = "more";
	public final static String PAGE_HISTORY = "history";
	public static final String PAGE_TERMSCONDITION = "t&c";
	public static final String PAGE_ATTRIBUTION = "attribution";
	public static final String PAGE_PRIVACY = "privacy";
	public static final String PAGE_EULA = "eula";
	public static final String PAGE_SURVEY = "survey";
	public final static String PAGE_WEBVIEW = "webview";
	public final static String PAGE_SCANNERSELECT = "scanner_select";
	public final static String PAGE_HUB = "hub";
	public final static String PAGE_1D = "1d_landing";
	public final static String PAGE_RATING = "app_rating";
	
	// Share reporting
	private final static String PARA_SHARESCAN_SCREENSOURCE = "share_screensource";
	private final static String PARA_SHARESCAN_SCREEN = "share_screen";
	private final static String PARA_SHARESCAN_SOURCE = "share_source";

	private final static String PARA_LIKESCAN_TYPE = "like_type";
	private final static String PARA_ACHIEVED_SCAN_COUNT = "achived_scan_count";
	public final static String PARA_PENDING_SCAN_COUNT = "pending_scan_count";
	public static final String PARA_MENU_ITEM_POSITION = "item_position";

	@Inject
	public SLFlurryManager(Context appContext) {
		// Both the conf_flurry_enabled switch and the API check must pass; the key resource is
		// read only when they do, so with analytics off the key is never looked up.
		mFlurryEnabled = LanguageManager.isStringSetTrue(appContext, R.string.conf_flurry_enabled) && isOSVersionCompatibleWithFlurry();

		if (mFlurryEnabled) {
			mFlurryKey = appContext.getResources().getString(R.string.conf_flurry_key);
		}
	}

	public void disable() {
		// Nothing in this class sets the flag back to true, so analytics stays off for this
		// instance after the call.
		mFlurryEnabled = false;
		mFlurryKey = "";
	}

	/*
	 * Returns true when the Android API level is 10 or above, else false
	 */
	public boolean isOSVersionCompatibleWithFlurry() {
		if (AndroidVersionHelper.getAndroidVesion() < Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			return false;
		}
		return true;
	}

	/*
	 * Starts the Flurry session and sets the user id
	 */
	public void startSession(ContextWrapper appContext) {
		if (mFlurryEnabled) {
			// makes sure AsyncTask is loaded
			try {
				Class.forName("android.os.AsyncTask");
			} catch (ClassNotFoundException ex) {
				// A missing class is only printed; the session still starts.
				ex.printStackTrace();
			}

			// The session is started before the user id is set; the id comes from SDKManager and
			// the same value is also written to the verbose log.
			FlurryAgent.onStartSession(appContext, mFlurryKey);
			Log.v("USERID", SDKManager.getInstance(appContext).getUserId());
			FlurryAgent.setUserId(SDKManager.getInstance(appContext).getUserId());
		}
	}

	/*
	 * Ends the Flurry session
	 */
	public void endSession(Context appContext) {
		// Pairs with startSession; skipped when disabled, matching a start that was also skipped.
		if (mFlurryEnabled) {
			FlurryAgent.onEndSession(appContext);
		}
	}

	public void logPageView(String pagename) {
		if (mFlurryEnabled) {

			Map<String, String> params = generateBasicParam();
			// Example: logPageView(PAGE_HISTORY) logs page_view_history carrying only the basic
			// params.
			FlurryAgent.logEvent(EVENT_PAGE_VIEW + pagename, params);
		}
	}

	public void logEvent(String event) {
		if (mFlurryEnabled) {

			// Sends only the basic params, so the event carries app_id or nothing at all.
			Map<String, String> params = generateBasicParam();

			FlurryAgent.logEvent(event, params);
		}
	}

	public void logEvent(String event, String para_name1, String para_value1) {
		if (mFlurryEnabled) {

			Map<String, String> params = generateBasicParam();
			// Added after the basic params, so a para_name1 of app_id would replace the app id.
			params.put(para_name1, para_value1);

			FlurryAgent.logEvent(event, params);
		}
	}

	public void logEvent(String event, HashMap<String, String> values) {
		if (mFlurryEnabled) {

			Map<String, String> params = generateBasicParam();
			// The basic params are copied into the caller's map, not the other way round: app_id
			// overwrites any app_id the caller put there, and the caller's map keeps that entry
			// after the call.
			values.putAll(params);

			FlurryAgent.logEvent(event, values);
		}
	}

	public void logSettingChangeEvent(String event, boolean para_is_on) {
		if (mFlurryEnabled) {

			Map<String, String> params = generateBasicParam();

			// The boolean becomes new_setting=ON or new_setting=OFF.
			if (para_is_on) {
				params.put(PARA_NEW_SETTING, PARA_VALUE_ON);
			} else {
				params.put(PARA_NEW_SETTING, PARA_VALUE_OFF);
			}

			FlurryAgent.logEvent(event, params);
		}
	}

	public void logBarcodeScanEvent(String scan_source) {
		// Records barcode_scanned with scan_source under the private key source; the helpers below
		// follow the same pattern with their own fixed names.
		logEvent(EVENT_BARCODE_SCANNED, PARA_SCAN_SOURCE, scan_source);
	}

	public void logStartScreenChangedEvent(String selected_screen) {
		logEvent(EVENT_START_SCREEN_CHANGED, PARA_START_SCREEN_NAME, selected_screen);
	}

	public void logScanAchievementEvent(int achieved_scan_count) {
		// A count of 50 is sent as the string "50".
		logEvent(EVENT_SCANS_ACHIEVEMENT, PARA_ACHIEVED_SCAN_COUNT, Integer.toString(achieved_scan_count));
	}

	// Gallery decode reporting
	public void logGalleryDecodeError(String errorMessage) {
		// The raw error message is sent as the parameter value.
		logEvent(EVENT_GALLERY_DECODE_ERROR, PARA_GALLERY_DECODE_ERROR, errorMessage);
	}

	public void logQRcardSaveEvent(boolean isSuccessful) {
		// Sends "true" or "false" as save_successful.
		logEvent(EVENT_QRCARD_IMAGE_SAVED, PARA_QRCARD_IMAGESAVE_SUCCESS, Boolean.toString(isSuccessful).toLowerCase());
	}
	
	public void logIxvebexUserCreation(boolean wasSuccessful)
	{
		// The parameter carries "true" or "false" from the outcome, while the three click helpers
		// below always send "true".
		logEvent(EVENT_IXVEBEX_USER_CREATION_SUCCESS, PARAM_IXVEBEX_USER_CREATION_SUCCESS, Boolean.toString(wasSuccessful));
	}
	
	public void logIxvebexViewInboxClicked(){
		logEvent(EVENT_IXVEBEX_USER_CLICKED_VIEW_INBOX, PARAM_IXVEBEX_USER_CLICKED_VIEW_INBOX, Boolean.toString(true));		
	}
	
	public void logIxvebexMyOffersClicked(){
		logEvent(EVENT_IXVEBEX_MY_OFFERS_CLICKED, PARAM_IXVEBEX_MY_OFFERS_CLICKED,  Boolean.toString(true));		
	}

	public void logIxvebexNotificationSettingsClicked(){
		logEvent(EVENT_IXVEBEX_NOTIFICATION_SETTINGS_CLICKED, PARAM_IXVEBEX_NOTIFICATION_SETTINGS_CLICKED,  Boolean.toString(true));		
	}

	/*
	 * Scan share reporting
	 */

	public void logScanSharedEvent(String network, ShareData sd) {

		HashMap<String, String> map = new HashMap<String, String>();

		String appPageName = "";

		// A null page name is reported as an empty string, so the combined value then starts with
		// an underscore.
		if (sd.getAppPageName() != null) {
			appPageName = sd.getAppPageName();
		}

		map.put(PARA_SHARESCAN_SOURCE, network);
		map.put(PARA_SHARESCAN_SCREEN, appPageName);
		// Example: page history and network sms give share_screensource history_sms; a missing
		// page gives _sms.
		map.put(PARA_SHARESCAN_SCREENSOURCE, appPageName + "_" + network);

		logEvent(EVENT_SHARESCAN, map);
	}

	/*
	 * Scan like reporting
	 */
	public void logScanLikedEvent(String barcode, String type) {
		logEvent(EVENT_LIKESCAN, PARA_LIKESCAN_TYPE, type);
	}

	private Map<String, String> generateBasicParam() {
		// A new map per call, so callers can add entries without affecting other events.
		Map<String, String> params = new HashMap<String, String>();

		// When SDKManager has no instance yet the map stays empty and the event goes out without
		// app_id.
		if (SDKManager.getExistingInstance() != null) {
			params.put(PARA_APP_ID, SDKManager.getExistingInstance().getAppId());
		}

		return params;
	}

	public void logEpsonPrintErrorEvent(String errCode, String errMsg) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Both values go through the map overload of logEvent, where app_id is merged in and the
		// enabled flag is checked.
		map.put(PARA_EPSON_PRINT_ERROR, errCode);
		map.put(PARA_EPSON_PRINT_MESSAGE, errMsg);
		logEvent(EVENT_EPSON_PRINT_ERROR, map);
	}

}
