/*
 * Builds About through resume and checks the analytics stub's static fields. A session is active
 * and tagged with the SDK's user id, and the page_view_about event carries the SDK's app id.
 * Pausing and stopping the screen ends the session.
 */
package com.MeltaRa.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.MeltaRa.About;
import com.MeltaRa.AppTestSupport;
import com.MeltaRa.coresdk.SDKManager;
import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A screen's page view reaches the analytics stand-in inside a session the screen starts and ends. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	@Test
	public void screenLogsPageViewInItsOwnSession() {
		ActivityController<About> about = Robolectric.buildActivity(About.class).setup();
		SDKManager sdk = SDKManager.getInstance(about.get());
		assertTrue(FlurryAgent.sSessionActive);
		assertEquals(sdk.getUserId(), FlurryAgent.sUserId);
		// The event's index is used to find its parameters, as sEventParams is read at the same
		// position as sEvents.
		int pageView = FlurryAgent.sEvents.indexOf("page_view_about");
		assertEquals(sdk.getAppId(), FlurryAgent.sEventParams.get(pageView).get("app_id"));
		// The session is checked once the screen has been both paused and stopped.
		about.pause().stop();
		assertFalse(FlurryAgent.sSessionActive);
	}
}
