/*
 * Wraps the ad SDK's AdManager and one AmobeeAdPlaceholder view behind SLAdManager. newInstance
 * builds it only when the platform API level is above DONUT and conf_ad_enabled reads 2, and
 * otherwise returns null, so callers must null-check. The constructor sets the server URL, the ad
 * space for the screen id and the last known location, then registers the inner listener. SDK
 * callbacks reach the view through a Handler: an error posts a hide message that hides the view
 * and then drops it through finish. pause and resume toggle mPaused, which refresh checks before
 * requesting.
 */
package com.MeltaRa.ads;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.R;
import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.amobee.adsdk.AdManager;
import com.amobee.adsdk.AmobeeAdPlaceholder;
import com.amobee.adsdk.IAmobeeListener;

public class AmobeeAdManager implements SLAdManager {

	public static final int ADS_SCREEN_SCANNER = 0;
	public static final int ADS_SCREEN_HISTORY = 1;
	public static final int ADS_SCREEN_DISCOVER = 2;

	private AdManager am = null;

	private boolean mPaused = false;

	private SLAdListener mAdListener;
	private OnAdSuccessListener mAdSuccessListener;

	private AmobeeAdPlaceholder mAdView;

	/**
	 * Pixel width used only by the RelativeLayout overload of addAdView2Holder.
	 */
	private int mDisplayWidth;

	private AmobeeAdManager(Activity context, boolean isFullWidth, int screenId) {

		mAdView = new AmobeeAdPlaceholder(context);

		Display display = ((WindowManager) (context
				.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();

		if (isFullWidth) {
			mDisplayWidth = display.getWidth();
		} else {
			// The shorter side keeps the banner width the same in both orientations, e.g. 480x800
			// and 800x480 both give 480.
			mDisplayWidth = Math.min(display.getWidth(), display.getHeight());
		}

		am = AdManager.getInstance(context);
		am.setServerURL(context.getResources().getString(R.string.conf_amobee_url));

		// Any other id, ADS_SCREEN_DISCOVER included, falls through to the scan ad space.
		if (screenId == ADS_SCREEN_SCANNER) {
			am.parameters().setAdSpace(context.getResources().getString(R.string.conf_amobee_adspace_scan));
		} else if (screenId == ADS_SCREEN_HISTORY) {
			am.parameters().setAdSpace(context.getResources().getString(R.string.conf_amobee_adspace_home));
		} else {
			am.parameters().setAdSpace(context.getResources().getString(R.string.conf_amobee_adspace_scan));
		}

		// Set Demograpics
		Location loc = SLLocationManager.getInstance(context)
				.getCurrentLocation();
		// With no fix yet, the location parameter is simply left unset.
		if (loc != null) {
			am.parameters().setLocation(loc);
		}

		mAdListener = new SLAdListener();
		am.setAmobeeListener(mAdListener);//set the Listener

		mAdSuccessListener = null;

	}

	public static SLAdManager newInstance(Activity context, boolean isFullWidth, int screenId) {
		AmobeeAdManager adMgr = null;

		// Returns 0 when the SDK string cannot be parsed, which fails the check below.
		int sdkInt = AndroidVersionHelper.getAndroidVesion();

		if (context != null &&  sdkInt > Build.VERSION_CODES.DONUT) {	// level 5 -> Android Version 2.0

			String adEnabled = context.getResources().getString(R.string.conf_ad_enabled);
			
			// A non-numeric conf_ad_enabled throws NumberFormatException here, outside the try
			// below.
			Integer adInt = Integer.valueOf(adEnabled);

			if(adInt == 2) {	// is using Amobee
				// Any exception from the constructor is swallowed and leaves adMgr null.
				try {
					adMgr = new AmobeeAdManager(context, isFullWidth, screenId);
					
				} catch (Exception e) {
				}
			}
		}

		// Null when context is null, the platform is too old, another ad setting is chosen or
		// construction failed.
		return adMgr;
	}
	
	@Override
	public void setAdSuccessListener(OnAdSuccessListener adListener) {
		mAdSuccessListener = adListener;
	}

	@Override
	public void addAdView2Holder(ViewGroup adHolder) {
		if (mAdView != null) {
			ViewGroup.LayoutParams adParams 
					= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Fills the parent's width and ignores mDisplayWidth.
			adHolder.addView(mAdView, adParams);
		}
	}

	@Override
	public void addAdView2Holder(RelativeLayout adHolder, int alignment, Activity context) {
		if (mAdView != null) {
			RelativeLayout.LayoutParams adParams 
					= new RelativeLayout.LayoutParams(mDisplayWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

			// Only these three rules are accepted; any other value, e.g. ALIGN_PARENT_TOP, becomes
			// CENTER_HORIZONTAL.
			if (alignment == RelativeLayout.ALIGN_PARENT_RIGHT
					|| alignment == RelativeLayout.ALIGN_PARENT_LEFT
					|| alignment == RelativeLayout.CENTER_HORIZONTAL) {
				adParams.addRule(alignment);
			} else {
				adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}

			adHolder.addView(mAdView, adParams);
		}
	}

	// Call back For Refresh AD
	private class SLAdListener implements IAmobeeListener {

		/**
		 * Called by pause so that a queued refresh cannot fire while paused.
		 */
		public void removePendingMsg() {
			mHandler.removeMessages(MSG_REFRESH_AD);
		}

		/**
		 * Created with no Looper argument, so it binds to the looper of the thread that built the
		 * manager and handles messages there.
		 */
		private class SLAdHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case MSG_REFRESH_AD:
					refresh();
					break;

				// Hides first, then nulls mAdView; after that refresh and both addAdView2Holder
				// overloads do nothing.
				case MSG_HIDE_AD:
					hideAdview();
					finish();
					break;

				default:
					break;
				}
			}
		}

		private static final int MSG_REFRESH_AD = 101;
		private static final int MSG_HIDE_AD = 102;

		private SLAdHandler mHandler;

		public SLAdListener() {
			mHandler = new SLAdHandler();
		}

		public void amobeeOnAdFailed(AmobeeAdPlaceholder placeholder) {

		}

		/**
		 * The listener is read at callback time, so setAdSuccessListener may be called after
		 * construction.
		 */
		public void amobeeOnAdRecieved(AmobeeAdPlaceholder placeholder) {
			if (mAdSuccessListener != null) {
				mAdSuccessListener.onAdSuccess();
			}
		}

		public void amobeeOnError() {
			// Posted rather than handled inline so that hiding and finishing run on the handler's
			// thread.
			mHandler.sendEmptyMessage(MSG_HIDE_AD);
		}

		public void amobeeOnLeavingApplication() {

		}

		public void amobeeOnOverlay() {


		}

		public void amobeeOnOverlayDismissed() {

		}
	}

	// Refresh Method, re-fetch for a new one
	public void refresh() {
		// Also returns after finish, since mAdView is then null.
		if (mPaused || am == null || mAdView == null) {
			return;
		}

		// The interval is given in seconds: 20000 / 1000 = 20.
		am.setRefreshInterval(AD_REFESH_INTERVAL / 1000);
		am.getAd(mAdView);
	}

	public void pause() {
		mAdListener.removePendingMsg();
		// pause hands the SDK a zero interval; resume sets it back to 20 through refresh.
		am.setRefreshInterval(0);
		mPaused = true;
	}

	public void resume() {
		// The flag must be cleared first, or refresh would return at once.
		mPaused = false;
		refresh();
	}

	public void finish() {
		// Only the reference is dropped; the view stays in its holder.
		mAdView = null;
	}

	public void hideAdview() {
		if (mAdView != null) {
			mAdView.setVisibility(View.GONE);
		}
	}

}
