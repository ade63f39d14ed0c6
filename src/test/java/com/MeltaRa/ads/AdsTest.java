/*
 * Checks the ad banner on the scanner and My Scans screens, counting loads through the analytics
 * stub's ad_loaded_in_scanner events. The main looper's clock is stepped to drive the refresh
 * timer. One scanner banner is followed through a timed refresh, a reload on resume, and a failed
 * request that hides it. A separate activity overrides conf_ad_enabled to 2, so the MMAdManager
 * factory returns null and AmobeeAdManager is exercised directly, including its error path.
 */
package com.MeltaRa.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.MeltaRa.AppTestSupport;
import com.MeltaRa.History;
import com.MeltaRa.Hub;
import com.MeltaRa.MeltaRa;
import com.MeltaRa.R;
import com.amobee.adsdk.AmobeeAdPlaceholder;
import com.amobee.adsdk.IAmobeeListener;
import com.flurry.android.FlurryAgent;
import com.millennialmedia.android.MMAdView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The scanner's ad banner from the configured provider, and the other provider on its own. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	private static int adLoads() {
		// Counting, rather than checking for presence, shows up a refresh that logs a load more
		// than once.
		return Collections.frequency(FlurryAgent.sEvents, "ad_loaded_in_scanner");
	}

	@Test
	public void scannerShowsBannerRefreshedWithTheScreen() {
		ActivityController<MeltaRa> controller = Robolectric.buildActivity(MeltaRa.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The banner is the first child of the holder with id 102 in the scanner's layout.
		View banner = ((ViewGroup) controller.get().findViewById(102)).getChildAt(0);
		assertTrue(banner instanceof MMAdView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(FlurryAgent.sEvents.contains("page_view_scanner"));
		assertEquals(1, adLoads());

		// The timed refresh loads again, logged only once per resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SLAdManager.AD_REFESH_INTERVAL / 1000));
		assertEquals(1, adLoads());
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// The resume after a pause logs the second load.
		assertEquals(2, adLoads());

		// No request while paused; the one on resume fails and hides the banner.
		controller.pause();
		// From now on the ad view stub fails every request.
		MMAdView.sFailRequests = true;
		// Twenty-five seconds of paused time bring no request, so the banner stays visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertEquals(View.VISIBLE, banner.getVisibility());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, banner.getVisibility());
		// The failed request on resume is not counted as a load.
		assertEquals(2, adLoads());
	}

	@Test
	public void myScansShowsBanner() {
		Hub hub = Robolectric.buildActivity(Hub.class).setup().get();
		hub.findViewById(R.id.hub_myscans).performClick();
		// History is built from the intent the My Scans button started, as the real navigation
		// would.
		History history = Robolectric.buildActivity(History.class, shadowOf(hub).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View banner = ((ViewGroup) history.findViewById(R.id.history_adViewLayout)).getChildAt(0);
		assertTrue(banner instanceof MMAdView);
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	/** A screen whose configuration picks the second provider (conf_ad_enabled = 2). */
	public static class SecondProviderScreen extends Activity {
		/**
		 * Created once and reused, so every resource lookup in this activity sees the overridden
		 * string.
		 */
		private Resources mResources;

		@Override
		public Resources getResources() {
			if (mResources == null) {
				Resources base = super.getResources();
				// Built on the base Resources' assets, metrics and configuration, so every other
				// resource reads as usual.
				mResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.conf_ad_enabled ? "2" : super.getString(id);
					}
				};
			}
			return mResources;
		}
	}

	@Test
	public void secondProviderLoadsItsPlaceholder() throws Exception {
		Activity screen = Robolectric.buildActivity(SecondProviderScreen.class).setup().get();
		// With provider 2 configured, the MMAdManager factory declines and returns null.
		assertNull(MMAdManager.newInstance(screen, false));
		SLAdManager ads = AmobeeAdManager.newInstance(screen, false, AmobeeAdManager.ADS_SCREEN_HISTORY);
		RelativeLayout holder = new RelativeLayout(screen);
		ads.addAdView2Holder(holder, RelativeLayout.CENTER_HORIZONTAL, screen);
		// A one-element array lets the lambda below set the flag.
		boolean[] loaded = { false };
		ads.setAdSuccessListener(() -> loaded[0] = true);
		ads.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(loaded[0]);
		assertTrue(holder.getChildAt(0) instanceof AmobeeAdPlaceholder);

		// After an SDK error drops the view, resuming asks for no ad.
		Field listener = AmobeeAdManager.class.getDeclaredField("mAdListener");
		listener.setAccessible(true);
		((IAmobeeListener) listener.get(ads)).amobeeOnError();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, holder.getChildAt(0).getVisibility());
		// Reset, so the check below sees only loads requested after the error.
		loaded[0] = false;
		ads.pause();
		ads.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loaded[0]);
	}
}
