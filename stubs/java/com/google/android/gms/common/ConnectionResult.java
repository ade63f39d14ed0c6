package com.google.android.gms.common;

/**
 * Stand-in for the Google Play services connection result codes: only SUCCESS.
 */
public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
