package com.MeltaRa.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.obvefen.core.Core;

import javax.inject.Inject;
import javax.inject.Singleton;

import roboguice.RoboGuice;

/**
 * The app's side of the rewards SDK: one session per visible screen, and a reward moment for each
 * achievement (scans, likes, rating, sign-in, interests). Every call does nothing while rewards are
 * off (conf_kiip_enabled).
 */
@Singleton
public class ObveFenManager {

	public static final String MOMENT_1D_SCAN = "scan_1d";
	public static final String MOMENT_2D_SCAN = "scan_2d";
	public static final String MOMENT_LIKE = "like";
	public static final String MOMENT_RATE = "rate";
	public static final String MOMENT_PICK_INTERESTS = "pick_interests";
	public static final String MOMENT_FACEBOOK_SIGNIN = "facebook_signin";

	private boolean mEnabled;
	/** The resumed screen, over which a reward is shown. */
	private Activity mResumedActivity;

	@Inject
	public ObveFenManager(Context context) {
		mEnabled = SLBuildConfigManager.getInstance(context).isKiipEnabled();
	}

	/**
	 * The Guice singleton, so that injected fields and static callers share one session. Taken from
	 * the application's injector, since callers may pass a context that is no RoboGuice screen.
	 */
	public static ObveFenManager getInstance(Context context) {
		return RoboGuice.getBaseApplicationInjector((Application) context.getApplicationContext()).getInstance(ObveFenManager.class);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	/** Sets the SDK up with the application context; later calls do nothing more. */
	public void init(Context context) {
		if (mEnabled) {
			Core.getInstance().init(context.getApplicationContext());
		}
	}

	public void onActivityStart(Activity activity) {
		if (mEnabled) {
			Core.getInstance().startSession(activity);
		}
	}

	public void onResume(Activity activity) {
		mResumedActivity = activity;
	}

	public void onPause(Activity activity) {
		if (mResumedActivity == activity) {
			mResumedActivity = null;
		}
	}

	public void onStop(Activity activity) {
		if (mEnabled) {
			Core.getInstance().endSession(activity);
		}
	}

	public void register1dScan() {
		saveMoment(MOMENT_1D_SCAN);
	}

	public void register2dScan() {
		saveMoment(MOMENT_2D_SCAN);
	}

	public void registerLike() {
		saveMoment(MOMENT_LIKE);
	}

	public void registerRate() {
		saveMoment(MOMENT_RATE);
	}

	public void registerPickInterests() {
		saveMoment(MOMENT_PICK_INTERESTS);
	}

	public void registerFacebookSignin() {
		saveMoment(MOMENT_FACEBOOK_SIGNIN);
	}

	private void saveMoment(String moment) {
		if (mEnabled) {
			Core.getInstance().saveMoment(mResumedActivity, moment);
		}
	}
}
