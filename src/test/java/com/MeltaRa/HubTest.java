/*
 * Drives the Hub screen under Robolectric by clicking or touching each entry and checking the next
 * started activity with StartTest.next, which hands back that activity's Intent. One test walks My
 * scans, More, the settings and the iris, where a held press starts Transit and Transit in turn
 * starts the MeltaRa scanner. The other builds the Hub from an Intent carrying a push action and
 * waits for the inbox web screen. AppTestSupport.reset runs before each test so both start alike.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.MeltaRa.device.GcmIntentService;
import com.MeltaRa.setting.Setting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The Hub opens My scans, More, the settings, the scanner through its iris, and a push message's inbox. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	@Test
	public void entriesOpenTheirScreens() {
		Hub hub = Robolectric.buildActivity(Hub.class).setup().get();

		hub.findViewById(R.id.hub_myscans).performClick();
		Intent history = StartTest.next(hub, History.class);
		assertEquals(History.HIST_UPDATE_TRUE, history.getStringExtra(History.HIST_UPDATE));
		hub.findViewById(R.id.hub_more).performClick();
		StartTest.next(hub, More.class);
		hub.findViewById(R.id.hub_settings_button).performClick();
		// Only the presence of the browser_prompt_config extra on the settings Intent is checked,
		// not its value.
		assertTrue(StartTest.next(hub, Setting.class).hasExtra("browser_prompt_config"));

		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, with no ACTION_UP, so the iris sees a press that stays down;
		// the main looper is then advanced 700 ms of clock time so any action the touch posted
		// with a delay can run.
		hub.findViewById(R.id.hub_iris).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		// The Intent the Hub started is used to build a real Transit, and 50 ms more of looper
		// time lets Transit start the scanner screen.
		Transit transit = Robolectric.buildActivity(Transit.class, StartTest.next(hub, Transit.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		StartTest.next(transit, MeltaRa.class);
	}

	@Test
	public void pushActionOpensTheInboxOnceTheOffersSessionExists() throws Exception {
		Intent push = new Intent(RuntimeEnvironment.getApplication(), Hub.class)
				.putExtra(GcmIntentService.IXVEBEX_PUSH_ACTION, GcmIntentService.INBOX_NOTIFICATION_MESSAGE);
		final Hub hub = Robolectric.buildActivity(Hub.class, push).setup().get();

		// The inbox start can come after setup returns, so the test waits until a start is queued
		// before taking it.
		AppTestSupport.waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
		Intent inbox = StartTest.next(hub, com.ixvebex.sdk.WebActivity.class);
		// The url extra only has to contain inbox; the rest of the address is not checked.
		assertTrue(inbox.getStringExtra("com.ixvebex.sdk.url").contains("inbox"));
	}
}
