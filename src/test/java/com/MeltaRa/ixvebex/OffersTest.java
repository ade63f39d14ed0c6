/*
 * Tests the offers SDK as Hub and Setting use it. The Hub's title-bar badge shows the unread count
 * the SDK reports, and clears after the inbox page has run and the Hub resumes. The user is
 * created once, and a resume renews the session only after enough time has passed. Setting opens
 * the interests page only once a resume has initialised its IxvebexManager. A link that no app can
 * open leaves the SDK page open. Time is advanced with the main looper's clock.
 */
package com.MeltaRa.ixvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.MeltaRa.AppTestSupport;
import com.MeltaRa.Hub;
import com.MeltaRa.R;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.setting.Setting;
import com.MeltaRa.view.SLHubTitleBarView;
import com.flurry.android.FlurryAgent;
import com.ixvebex.sdk.Ixvebex;
import com.ixvebex.sdk.WebActivity;
import com.obvefen.core.Core;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The offers session the screens start, the Hub's unread badge and the SDK's pages. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	@Test
	public void hubBadgeShowsUnreadCountUntilInboxIsRead() throws Exception {
		// Set before the Hub is built, so its first count fetch sees 3.
		Ixvebex.setStandInMessagesCount(3);
		ActivityController<Hub> controller = Robolectric.buildActivity(Hub.class).setup();
		Hub hub = controller.get();
		SLHubTitleBarView titleBar = (SLHubTitleBarView) hub.findViewById(R.id.hub_titlebar);
		AppTestSupport.waitFor(() -> "3".equals(titleBar.getBadgeText()));
		ViewGroup badgeFrame = (ViewGroup) hub.findViewById(R.id.hub_messages_button).getParent();
		// The badge is the last child of the frame that holds the messages button.
		assertEquals(View.VISIBLE, badgeFrame.getChildAt(badgeFrame.getChildCount() - 1).getVisibility());

		hub.findViewById(R.id.hub_messages_button).performClick();
		Intent inbox = shadowOf(hub).getNextStartedActivity();
		assertEquals("https://m-sb.example/inbox", inbox.getStringExtra("com.ixvebex.sdk.url"));
		// The inbox page runs from setup through destroy before the Hub resumes, after which the
		// badge reads 0 and is hidden.
		Robolectric.buildActivity(WebActivity.class, inbox).setup().pause().stop().destroy();
		controller.pause().resume();
		AppTestSupport.waitFor(() -> "0".equals(titleBar.getBadgeText()));
		assertEquals(View.GONE, badgeFrame.getChildAt(badgeFrame.getChildCount() - 1).getVisibility());
	}

	@Test
	public void userIsMadeOnceAndAStaleSessionRenewed() throws Exception {
		ActivityController<Hub> controller = Robolectric.buildActivity(Hub.class).setup();
		IxvebexManager offers = controller.get().getIxvebexManager();
		AppTestSupport.waitFor(() -> offers.isInitialized());
		// The offers manager is registered with the GCM id stored in the preferences.
		assertEquals(SLPreferenceManager.getInstance(controller.get()).getGCMRegId(), offers.getGcmRegId());

		// Fifty-nine minutes and a resume create no new session. Two more minutes, 61 in all,
		// followed by a resume, do.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(FlurryAgent.sEvents.contains("event_ixvebex_session_created"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		controller.pause().resume();
		AppTestSupport.waitFor(() -> FlurryAgent.sEvents.contains("event_ixvebex_session_created"));
		// User creation succeeds once across both resumes.
		assertEquals(1, Collections.frequency(FlurryAgent.sEvents, "event_ixvebex_user_creation_success"));
	}

	@Test
	public void settingsOpenInterestsOnceOffersAreReady() throws Exception {
		// Only a resumed screen starts the offers session.
		ActivityController<Setting> controller = Robolectric.buildActivity(Setting.class).create();
		Setting setting = controller.get();
		setting.findViewById(R.id.setting_ixvebex_my_interests).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Core.getInstance().getMoments().isEmpty());

		// Starting and resuming the screen sets up the offers session; the test waits until the
		// manager reports it is ready.
		controller.start().resume();
		AppTestSupport.waitFor(() -> setting.getIxvebexManager().isInitialized());
		setting.findViewById(R.id.setting_ixvebex_my_interests).performClick();
		assertEquals("https://m-sb.example/preferences",
				shadowOf(setting).getNextStartedActivity().getStringExtra("com.ixvebex.sdk.url"));
		// The interests click records one pick_interests moment with the core SDK.
		assertEquals(Collections.singletonList("pick_interests"), Core.getInstance().getMoments());
	}

	@Test
	public void pageLinkThatNoAppOpensKeepsThePage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
		intent.putExtra("com.ixvebex.sdk.url", "https://m-sb.example/deals");
		WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		// The WebView is the first child of the first child of web_layout.
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.web_layout)).getChildAt(0)).getChildAt(0);
		// With unresolved intents now failing, the mailto link has no app to take it; the client
		// still reports it as handled, and the page stays open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:deals@example.org"));
		assertFalse(page.isFinishing());
	}
}
