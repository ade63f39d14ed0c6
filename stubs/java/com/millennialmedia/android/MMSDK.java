package com.millennialmedia.android;

/**
 * Stand-in for the Millennial Media SDK settings: only the view id its ad views take.
 */
public final class MMSDK {
	private static final int DEFAULT_AD_ID = 0x4d4d0001;

	private MMSDK() {
	}

	public static int getDefaultAdId() {
		return DEFAULT_AD_ID;
	}
}
