package com.amobee.adsdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Amobee ad manager: no server is called; getAd reports the placeholder as a
 * loaded ad to the listener on the main looper.
 */
public class AdManager {
	private static AdManager sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Parameters mParameters = new Parameters();
	private IAmobeeListener mListener;

	/**
	 * Request settings; the stand-in serves the same placeholder whatever they are.
	 */
	public static class Parameters {
		public void setAdSpace(String adSpace) {
		}

		public void setLocation(Location location) {
		}
	}

	private AdManager() {
	}

	public static synchronized AdManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AdManager();
		}
		return sInstance;
	}

	/**
	 * There is no ad server; the URL is ignored.
	 */
	public void setServerURL(String url) {
	}

	public Parameters parameters() {
		return mParameters;
	}

	public void setAmobeeListener(IAmobeeListener listener) {
		mListener = listener;
	}

	/**
	 * The stand-in loads an ad only when asked, so there is no refresh to time.
	 */
	public void setRefreshInterval(int seconds) {
	}

	public void getAd(final AmobeeAdPlaceholder placeholder) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.amobeeOnAdRecieved(placeholder);
				}
			}
		});
	}
}
