package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent: nothing is sent anywhere; what it was told is kept in
 * static fields that tests read (and reset).
 */
public final class FlurryAgent {
	/** The api key of the session running, null when none is. */
	public static String sApiKey;
	public static boolean sSessionActive;
	public static String sUserId;
	/** Names of the logged events, oldest first. */
	public static final List<String> sEvents = new ArrayList<String>();
	/** Parameters of each logged event, in the order of sEvents. */
	public static final List<Map<String, String>> sEventParams = new ArrayList<Map<String, String>>();

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sApiKey = apiKey;
		sSessionActive = true;
	}

	public static synchronized void onEndSession(Context context) {
		sSessionActive = false;
	}

	public static synchronized void setUserId(String userId) {
		sUserId = userId;
	}

	/**
	 * Keeps a copy: the caller may change its map after logging.
	 */
	public static synchronized void logEvent(String event, Map<String, String> params) {
		sEvents.add(event);
		sEventParams.add(new HashMap<String, String>(params));
	}
}
