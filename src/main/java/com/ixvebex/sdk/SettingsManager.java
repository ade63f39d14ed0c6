/*
 * Holds one public, static, non-final string named as a shared-preferences key.
 */
package com.ixvebex.sdk;

public class SettingsManager {
	
	public static String SHARED_PREFERENCES_KEY = "com.ixvebex.sdk";
}
