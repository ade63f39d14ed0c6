package com.ixvebex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the offers SDK's entry point. Users and sessions are made on the device itself
 * and always succeed; the unread count comes from the stand-in's own store, which tests set; the
 * open* calls show the SDK's pages under https://m-sb.example/ in its WebActivity. Answers reach
 * the listeners on the main looper, as a network answer would.
 */
public class Ixvebex {
	private static final String PAGES_URL = "https://m-sb.example/";

	private static Ixvebex sInstance;
	/** Unread messages in the stand-in's inbox. */
	private static int sStandInMessagesCount;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mBorderColor = Color.BLUE;
	private boolean mInboxOpened;

	private Ixvebex() {
	}

	public static synchronized Ixvebex getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Ixvebex();
		}
		return sInstance;
	}

	public static void setStandInMessagesCount(int count) {
		sStandInMessagesCount = count;
	}

	/**
	 * Colour of the frame around the SDK's pages.
	 */
	public void setBorderColor(int argb) {
		mBorderColor = argb;
	}

	/**
	 * The stand-in's pages have no toolbar, so there are no sections to switch.
	 */
	public void setSections(boolean profile, boolean preferences, boolean deals, boolean inbox) {
	}

	public void createUser(Context context, String externalAppUserId, String affiliateAppId,
			String gcmRegId, OnResponseListener listener) {
		succeed(listener);
	}

	public void createSession(Context context, String externalAppUserId, String affiliateAppId,
			String gcmRegId, OnResponseListener listener) {
		succeed(listener);
	}

	public void getMessagesCount(Context context, final OnResponseMessagesCountListener listener) {
		final int count = sStandInMessagesCount;
		mHandler.post(new Runnable() {
			public void run() {
				listener.onSuccess(count);
			}
		});
	}

	/**
	 * Called when one of the SDK's pages closes: once the inbox was seen, its messages are read.
	 */
	public void updateMessagesCount(Context context) {
		if (mInboxOpened) {
			mInboxOpened = false;
			sStandInMessagesCount = 0;
		}
	}

	public void openProfile(Context context) {
		open(context, "profile", "Profile");
	}

	public void openMyPreferences(Context context) {
		open(context, "preferences", "My Interests");
	}

	public void openDeals(Context context) {
		open(context, "deals", "Deals");
	}

	public void openNotificationSettings(Context context) {
		open(context, "notifications", "Notifications");
	}

	public void openInbox(Context context) {
		mInboxOpened = true;
		open(context, "inbox", "Inbox");
	}

	private void open(Context context, String page, String title) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("com.ixvebex.sdk.url", PAGES_URL + page);
		intent.putExtra("com.ixvebex.sdk.color", mBorderColor);
		intent.putExtra("com.ixvebex.sdk.title", title);
		// Only an activity can start another in its own task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private void succeed(final OnResponseListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onSuccess();
			}
		});
	}
}
