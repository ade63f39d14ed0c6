/*
 * Sends a GCM receive broadcast for the app's package and checks that it starts GcmIntentService.
 * The service turns an inbox message into exactly one notification carrying the message text.
 * Opening the notification's intent starts the Hub, which opens the SDK's WebActivity on the inbox
 * URL. A deals push delivered to the running Hub through newIntent then opens the deals URL. A
 * deleted-messages intent, run through the same service before the real one, adds no notification.
 */
package com.MeltaRa.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.MeltaRa.AppTestSupport;
import com.MeltaRa.Hub;
import com.ixvebex.sdk.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push message becomes a notification whose tap opens the Hub, which opens the offers page. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	private static String nextPage(Hub hub) throws Exception {
		// The Hub starts the page asynchronously. The test polls with peek, which leaves the
		// intent in place for the get that follows.
		AppTestSupport.waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
		Intent page = shadowOf(hub).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		return page.getStringExtra("com.ixvebex.sdk.url");
	}

	@Test
	public void inboxMessageOpensInboxFromHub() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The category is the app's package, which is how GCM receive broadcasts are addressed.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.MeltaRa")
				.putExtra("action", "inbox").putExtra("message", "A new offer"));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records the service start instead of running it, so the service is built by
		// hand below.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

		// A deleted-messages notice, handled first on the service's one worker, shows nothing.
		Intent deleted = new Intent(started).putExtra("message_type", "deleted_messages").putExtra("message", "gone");
		// Both commands go to one service instance: the deleted-messages intent with start id 1,
		// then the original push with start id 2.
		Robolectric.buildService(GcmIntentService.class, deleted).create().startCommand(0, 1)
				.withIntent(started).startCommand(0, 2);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification appears asynchronously, so the test waits for the first one before
		// counting.
		AppTestSupport.waitFor(() -> notifications.size() > 0);
		// Exactly one notification is shown, so the deleted-messages intent added none.
		assertEquals(1, notifications.size());
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("A new offer", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The saved intent of the PendingIntent is what opening the notification launches;
		// building the Hub from it replays that.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		ActivityController<Hub> controller = Robolectric.buildActivity(Hub.class, tap).setup();
		assertEquals("https://m-sb.example/inbox", nextPage(controller.get()));

		// A deals message reaching the open Hub opens the offers.
		controller.newIntent(new Intent(app, Hub.class).putExtra(GcmIntentService.IXVEBEX_PUSH_ACTION, "deals"));
		assertEquals("https://m-sb.example/deals", nextPage(controller.get()));
	}
}
