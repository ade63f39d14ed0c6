/*
 * Wraps an Activity and, as soon as it is constructed, puts a Fly into the activity's content
 * view. Later hide, unlock, message, button and visibility calls are passed on to that Fly, and
 * each does nothing while no Fly exists.
 */
package com.ixvebex.sdk;

import android.app.Activity;

public class AttachedActivity {
	private Activity mActivity;
	private Fly mFly;
	
	public AttachedActivity(Activity activity) {
		mActivity = activity;
		showFly();
	}
	
	public void showFly() {
		if (mFly == null) {
			// The Fly is created on the UI thread, so mFly stays null until this runnable runs,
			// and calls made before then are ignored.
			mActivity.runOnUiThread(new Runnable() {

				public void run() {
					mFly = new Fly(mActivity);
					mFly.showInView(mActivity.findViewById(android.R.id.content));					
				}
			});
		}
	}
	
	public void hideFly() {
		if (mFly != null) {
			mFly.hide();
			mFly = null;
		}
	}
	
	public void unlockFly() {
		if (mFly != null) {
			mFly.unlock();
		}
	}
	
	public void showMessages(int count, boolean canViewDeals) {
		if (mFly != null) {
			mFly.showMessages(count, canViewDeals);
		}
	}
	
	public void replaceButton(int background) {
		if (mFly != null) {
			mFly.replaceButton(background);
		}
	}
	
	public void setFlyVisibility(int visibility) {
		if (mFly != null) {
			mFly.setVisibility(visibility);
		}
	}
}
