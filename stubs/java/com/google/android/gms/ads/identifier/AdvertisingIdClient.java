package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the Google Play services advertising id: one locally made id per process, with
 * ad tracking not limited.
 */
public final class AdvertisingIdClient {
	private static final String ID = UUID.randomUUID().toString();

	public static final class Info {
		private final String mId;
		private final boolean mLimitAdTracking;

		Info(String id, boolean limitAdTracking) {
			mId = id;
			mLimitAdTracking = limitAdTracking;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTracking;
		}
	}

	private AdvertisingIdClient() {
	}

	public static Info getAdvertisingIdInfo(Context context) {
		// Works on any thread and declares no exceptions; Play services throws
		// IllegalStateException when called on the main thread.
		return new Info(ID, false);
	}
}
