package com.MeltaRa.ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public interface SLAdManager {

	/**
	 * Time between ad refreshes, in milliseconds.
	 */
	public static final int AD_REFESH_INTERVAL = 20000;

	public interface OnAdSuccessListener {
		
		/**
		 * Called on each successful ad load, not only the first one.
		 */
		public void onAdSuccess(); // Will get called when one ad request success

	}
	
	/**
	 * Pass null to stop the notifications.
	 */
	public void setAdSuccessListener(OnAdSuccessListener adListener);

	public void addAdView2Holder(ViewGroup adHolder);

	public void addAdView2Holder(RelativeLayout adHolder, int alignment,
			Activity context);

	// Refresh Method, re-fetch for a new one
	public void refresh();

	public void pause();

	public void resume();

	/**
	 * Drops the ad view; later add, hide and refresh calls then do nothing.
	 */
	public void finish();

	public void hideAdview();

}
