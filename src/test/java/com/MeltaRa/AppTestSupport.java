/*
 * Resets shared static state between Robolectric tests and runs the main looper for work done on
 * other threads. reset sets each listed static field to null or false by reflection, clears the
 * posts, feed items, events and moments recorded by the sharing, analytics and other libraries'
 * classes, then starts the servers and empties ResolverServer and TwitterServer. Every test's
 * @Before calls reset before any activity is built. waitFor is used wherever a result arrives off
 * the main thread.
 */
package com.MeltaRa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.actions.SLActionExecutor;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.lists.LiveFeedDBManager;
import com.MeltaRa.lists.ScanListDBManager;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.network.NetworkClient;
import com.MeltaRa.sharing.ShareManager;
import com.MeltaRa.sharing.facebook.FBService;
import com.MeltaRa.sharing.twitter.TwitterService;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;
import com.ixvebex.sdk.Ixvebex;
import com.millennialmedia.android.MMAdView;
import com.obvefen.core.Core;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.ResolverServer;
import standin.StandInServers;
import standin.TwitterServer;

/**
 * Every test runs in one Robolectric sandbox, where the app's singletons outlive the application
 * that Robolectric makes anew for each test. reset() gives a test a fresh app: those singletons and
 * the stand-ins' stores cleared, the stand-in servers running and emptied.
 */
public final class AppTestSupport {

	/**
	 * Pairs of class and static field name. Each field is set to null, or to false when it is a
	 * primitive boolean; a misspelt name makes reset throw for every test.
	 */
	private static final Object[][] SINGLETONS = {
			{ SLPreferenceManager.class, "mInstance" }, { SDKManager.class, "mInstance" },
			{ LanguageManager.class, "mInstance" }, { SLBuildConfigManager.class, "mInstance" },
			{ ScanListDBManager.class, "mInstance" }, { LiveFeedDBManager.class, "mInstance" },
			{ SLActionExecutor.class, "mInstance" }, { SLActionExecutor.class, "mContext" },
			{ SLActionExecutor.class, "mListener" }, { SLActionExecutor.class, "mShowBrowserPrompt" },
			{ SLLocationManager.class, "mLocationManager" }, { SLLocationManager.class, "mContext" },
			{ SLLocationManager.class, "mAndroidLocationManager" },
			{ ShareManager.class, "mInstance" }, { ShareManager.class, "mFbService" }, { ShareManager.class, "mTwService" },
			{ TwitterService.class, "mTwServiceInstance" }, { FBService.class, "fbServiceInstance" },
			{ Ixvebex.class, "sInstance" },
			{ NetworkClient.class, "mProgressDialog" }, { NetworkClient.class, "mNetworkErrorDialog" },
			{ NetworkClient.class, "mContentRetrievalFailureDialog" }, { NetworkClient.class, "mSLServerFailureDialog" }, { MMAdView.class, "sFailRequests" } };

	private AppTestSupport() {
	}

	public static void reset() {
		for (Object[] singleton : SINGLETONS) {
			try {
				Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
				field.setAccessible(true);
				// A primitive boolean can't take null, so false is set there instead; every other
				// field here is set to null.
				field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
			} catch (ReflectiveOperationException e) {
				// A missing field fails the test at once rather than leaving an earlier test's
				// state in place.
				throw new AssertionError(e);
			}
		}
		Session.setActiveSession(null);
		Request.getPosts().clear();
		WebDialog.getFeedPosts().clear();
		FlurryAgent.sEvents.clear();
		FlurryAgent.sEventParams.clear();
		Core.getInstance().getMoments().clear();
		Ixvebex.setStandInMessagesCount(0);
		// start() is called on every reset; the clears after it empty whatever an earlier test
		// left in the servers.
		StandInServers.start();
		ResolverServer.clear();
		TwitterServer.clear();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 30-second deadline: past it the test fails with "timed out" instead of hanging.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Each round idles the main looper so callbacks posted from worker threads run, then
			// sleeps 20 ms to let those threads move on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle after the condition holds runs tasks posted at that moment; with a
		// condition true at once this is the only idle.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
