/*
 * Runs the MMAdView banner behind the same SLAdManager contract, built by newInstance only when
 * conf_ad_enabled reads 1 and the API level is above DONUT. The constructor picks the widest of
 * three dp placement sizes whose width fits the screen. The refresh loop is driven here:
 * requestCompleted schedules a refresh message after AD_REFESH_INTERVAL, the handler calls
 * refresh, which calls getAd, and the next success schedules the next one. A failed request hides
 * the view and nulls it, which ends the loop; pause removes the pending message and sets mPaused,
 * and resume requests again at once.
 */
package com.MeltaRa.ads;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

public class MMAdManager implements SLAdManager {

	/**
	 * Placement size in dp, passed to setWidth and setHeight and turned into pixels in
	 * addAdView2Holder.
	 */
	int placementWidth;
	int placementHeight;

	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;

	private boolean mPaused = false;

	private SLAdListener mAdListener;
	private OnAdSuccessListener mAdSuccessListener;

	private MMAdView mAdView;

	private int mDisplayWidth;

	private MMAdManager(Activity context, boolean isFullWidth) {

		String MMAPID = context.getResources().getString(R.string.conf_milenialmedia_appid);

		mAdView = new MMAdView(context);
		
		mAdView.setApid(MMAPID);
		mAdView.setId(MMSDK.getDefaultAdId());	

		// The 320x50 default holds unless a wider size fits; widths are tried widest first.
		placementWidth = BANNER_AD_WIDTH;
		placementHeight = BANNER_AD_HEIGHT;

		// E.g. at density 2.0 with widthPixels 1080, 728dp is 1456px and does not fit, but 480dp
		// is 960px and does, giving 480x60.
		if ( canFit(IAB_LEADERBOARD_WIDTH, context) ) {
			placementWidth = IAB_LEADERBOARD_WIDTH;
			placementHeight = IAB_LEADERBOARD_HEIGHT;
		} else if ( canFit(MED_BANNER_WIDTH, context) ) {
			placementWidth = MED_BANNER_WIDTH;
			placementHeight = MED_BANNER_HEIGHT;
		}

		mAdView.setWidth(placementWidth);
		mAdView.setHeight(placementHeight);

		mAdListener = new SLAdListener();
		mAdView.setListener(mAdListener);//set the Listener

		mAdSuccessListener = null;

	}


	/**
	 * Converts adWidth from dp to pixels with the current metrics and compares it with the current
	 * screen width, so orientation matters; an exact match counts as fitting.
	 */
	protected boolean canFit(int adWidth, Activity context) {

		int adWidthPx = (int) (TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, adWidth,
				context.getResources().getDisplayMetrics()));

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int w =  metrics.widthPixels;

		return w >= adWidthPx;
	}


	public static SLAdManager newInstance(Activity context, boolean isFullWidth) {

		MMAdManager adMgr = null;

		int sdkInt = AndroidVersionHelper.getAndroidVesion();

		// The same API-level gate as the other manager; an unparsable SDK string yields 0 and
		// fails it.
		if (context != null &&  sdkInt > Build.VERSION_CODES.DONUT) {	// level 5 -> Android Version 2.0

			String adEnabled = context.getResources().getString(R.string.conf_ad_enabled);

			// A non-numeric conf_ad_enabled throws NumberFormatException here, outside the try.
			Integer adInt = Integer.valueOf(adEnabled);

			if(adInt == 1) {	// is using Millennial Media
				try {
					// Any exception from the constructor is swallowed, and null is returned.
					adMgr = new MMAdManager(context, isFullWidth);

				} catch (Exception e) {
				}
			}
		}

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
			adHolder.addView(mAdView, adParams);
		}
	}

	@Override
	public void addAdView2Holder(RelativeLayout adHolder, int alignment, Activity context) {
		if (mAdView != null) {

			// E.g. 320dp at density 1.5 becomes 480px; the cast truncates any fraction.
			int layoutWidth = (int) (TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, placementWidth,
					context.getResources().getDisplayMetrics()));
			int layoutHeight = (int) (TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, placementHeight,
					context.getResources().getDisplayMetrics()));

			RelativeLayout.LayoutParams adParams 
					= new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);

			// Other alignment values fall back to CENTER_HORIZONTAL.
			if (alignment == RelativeLayout.ALIGN_PARENT_RIGHT
					|| alignment == RelativeLayout.ALIGN_PARENT_LEFT
					|| alignment == RelativeLayout.CENTER_HORIZONTAL) {
				adParams.addRule(alignment);
			} else {
				adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}

			adParams.addRule(RelativeLayout.ALIGN_BOTTOM);

			adHolder.addView(mAdView, adParams);
		}
	}

	// Call back For Refresh AD
	private class SLAdListener implements RequestListener {

		public void removePendingMsg() {
			mHandler.removeMessages(MSG_REFRESH_AD);
		}

		private class SLAdHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_REFRESH_AD:
					refresh();
					break;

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

		/**
		 * Created in the constructor with no Looper, so messages run on the thread that built the
		 * manager.
		 */
		private SLAdHandler mHandler;

		public SLAdListener() {
			mHandler = new SLAdHandler();
		}

		/**
		 * A failure hides and nulls the view through the handler, so no further refresh is
		 * scheduled or carried out.
		 */
		@Override

		public void requestFailed(MMAd mmAd, MMException exception) {
			//request failed
			mHandler.sendEmptyMessage(MSG_HIDE_AD);
		}

		/**
		 * Each success queues exactly one refresh 20000 ms later; the loop runs until pause
		 * removes it or a request fails.
		 */
		@Override

		public void requestCompleted(MMAd mmAd) {
			//request completed
			mHandler.sendEmptyMessageDelayed(MSG_REFRESH_AD, AD_REFESH_INTERVAL);				
			if (mAdSuccessListener != null) {
				mAdSuccessListener.onAdSuccess();
			}
		}

		@Override

		public void MMAdOverlayLaunched(MMAd mmAd) {
			//overlay added to the window
		}

		@Override

		public void MMAdOverlayClosed(MMAd mmAd) {
			//overlay closed and removed from view
		}

		@Override
		public void MMAdRequestIsCaching(MMAd mmAd) {
			//ads are being cached in the background
		}


		@Override
		public void onSingleTap(MMAd mmAd) {
			//ad has been tapped
		}

	}

	// Refresh Method, re-fetch for a new one
	public void refresh() {
		// Also covers a finished manager, whose mAdView is null.
		if (mPaused || mAdView == null) {
			return;
		}

		// The outcome returns through requestCompleted or requestFailed.
		mAdView.getAd();
	}

	public void pause() {
		// Removing the pending message and setting mPaused together stop both queued and direct
		// refreshes.
		mAdListener.removePendingMsg();
		mPaused = true;
	}

	public void resume() {
		// Cleared before refresh, or refresh would return at once.
		mPaused = false;
		refresh();
	}

	public void finish() {
		// After this, refresh, hideAdview and both addAdView2Holder overloads do nothing.
		mAdView = null;
	}

	public void hideAdview() {
		if (mAdView != null) {
			mAdView.setVisibility(View.GONE);
		}
	}

}
