package com.millennialmedia.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Millennial Media banner view: a plain placeholder banner with the word "Ad";
 * no network. getAd() reports a loaded ad to the listener on the main looper, or a failed
 * request while tests set sFailRequests.
 */
public class MMAdView extends TextView implements MMAd {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private RequestListener mListener;
	/** Set by tests to have requests fail, as when no ad is served. */
	public static boolean sFailRequests;

	public MMAdView(Activity activity) {
		super(activity);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xdd, 0xdd, 0xdd));
		setTextColor(Color.rgb(0x33, 0x33, 0x33));
	}

	/**
	 * The stand-in serves the same placeholder to every placement.
	 */
	public void setApid(String apid) {
	}

	/**
	 * The SDK takes the banner size in dp, unlike TextView's pixels.
	 */
	@Override
	public void setWidth(int dp) {
		super.setWidth(toPixels(dp));
	}

	@Override
	public void setHeight(int dp) {
		super.setHeight(toPixels(dp));
	}

	public void setListener(RequestListener listener) {
		mListener = listener;
	}

	public void getAd() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mListener != null && sFailRequests) {
					mListener.requestFailed(MMAdView.this, new MMException());
				} else if (mListener != null) {
					mListener.requestCompleted(MMAdView.this);
				}
			}
		});
	}

	private int toPixels(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
}
