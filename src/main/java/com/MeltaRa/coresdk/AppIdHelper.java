package com.MeltaRa.coresdk;

/**
 * This is the app id helper for getting app id.
 */
public class AppIdHelper {

	/** Application ID */
	private static final String appid = "YOUR_APP_ID";

	/**
	 * Get Application ID
	 * @return the application id
	 */
	public static String getAppID() {
		// Returns a fixed constant; the value is never read from configuration.
		return appid;
	}
}
