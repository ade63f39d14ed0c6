/*
 * Drives the scanner activity with resolved codes and checks what each one starts. A test builds a
 * MeltaRa activity, then resolve fetches the reply of the ResolverServer for a code through the
 * URL the SDK builds and parses it as the scanner does. run passes that result to
 * onDecodeResultReturn and returns the Intent started, or null when a dialog or toast was shown
 * instead. run uses mScanner, so startScanner must come first, and setUp resets the app and adds a
 * back camera before any activity is made.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.MeltaRa.BarcodeScanner.DecodeResponseParser;
import com.MeltaRa.BarcodeScanner.DecodeResult;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.manager.SLPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What the resolver answers for a code runs as SLActionExecutor writes it, from the scanner. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

	/**
	 * Kept so a test can pause and resume the same scanner, as browserPromptFollowsTheSetting does
	 * after changing a setting.
	 */
	private ActivityController<MeltaRa> mController;
	private MeltaRa mScanner;

	@Before
	public void setUp() {
		AppTestSupport.reset();
		// Done in setUp so the camera exists before any test builds the scanner.
		ScannerTest.addBackCamera();
	}

	private void startScanner() {
		// setup() runs create, start and resume, so the scanner is in the foreground before
		// results are fed to it.
		mController = Robolectric.buildActivity(MeltaRa.class).setup();
		mScanner = mController.get();
	}

	/** The stand-in resolver's reply for the code, parsed as the scanner parses it. */
	private DecodeResult resolve(String code, String btype) throws Exception {
		// The last two arguments are null here; HistoryTest passes a source such as "scan" or
		// "pending" as the fourth.
		String url = SDKManager.getInstance(new ContextWrapper(mScanner)).getBarcodeResolverUrl(code, btype, null, null);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			DecodeResult result = DecodeResponseParser.getInstance(false).parseDecodeResult(in);
			// Set from the caller's btype after parsing, so the result carries the barcode type
			// the lookup was made with.
			result.setBarcodeType(btype);
			return result;
		}
	}

	/** Runs the result as the scanner runs a lookup's reply and returns the screen it starts. */
	private Intent run(DecodeResult result) throws Exception {
		// Any work this posts to the main looper has not run yet when the call returns.
		mScanner.onDecodeResultReturn(result);
		// The condition holds at once, so the loop is skipped and only the final idle runs, once:
		// enough for work posted to the main looper, not for work on other threads.
		AppTestSupport.waitFor(() -> true);
		// getNextStartedActivity takes the intent off the queue, so each run sees only what its
		// own result started.
		return shadowOf(mScanner).getNextStartedActivity();
	}

	@Test
	public void eachActionTypeRunsAsWritten() throws Exception {
		startScanner();
		// A tel: code opens a view intent on the same tel: URI.
		Intent tel = run(resolve("tel:+15551234567", "ZQR_CODE"));
		assertEquals(Intent.ACTION_VIEW, tel.getAction());
		assertEquals("tel:+15551234567", tel.getDataString());

		// The MECARD's TEL and EMAIL fields land in the insert intent's "phone" and "email"
		// extras.
		Intent contact = run(resolve("MECARD:N:Lee,Ann;TEL:+15550001;EMAIL:ann@example.com;;", "ZQR_CODE"));
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		assertEquals("+15550001", contact.getStringExtra("phone"));
		assertEquals("ann@example.com", contact.getStringExtra("email"));

		// SMSTO splits at its colons: number 12345 goes to "address", text WIN to "sms_body",
		// under the SMS MIME type.
		Intent sms = run(resolve("SMSTO:12345:WIN", "ZQR_CODE"));
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("12345", sms.getStringExtra("address"));
		assertEquals("WIN", sms.getStringExtra("sms_body"));

		Intent mms = run(resolve("MMSTO:12345:Pic", "ZQR_CODE"));
		assertEquals("vnd.android-dir/mms-sms", mms.getType());
		assertEquals("12345", mms.getStringExtra("address"));

		// The mail is wrapped in a chooser; the send intent inside it carries the recipient array
		// and the subject.
		Intent email = run(resolve("MATMSG:TO:info@example.com;SUB:Hello;BODY:Hi there;;", "ZQR_CODE"));
		assertEquals(Intent.ACTION_CHOOSER, email.getAction());
		Intent send = email.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hello", send.getStringExtra(Intent.EXTRA_SUBJECT));

		// With the browser prompt off after reset, a web code opens the app's own WebViewActivity
		// on the URL.
		Intent web = run(resolve("http://example.com/page", "ZQR_CODE"));
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://example.com/page", web.getDataString());

		Intent event = run(resolve("BEGIN:VEVENT\nSUMMARY:Launch party\nDTSTART:20300305T143000Z\nDTEND:20300305T160000Z\nEND:VEVENT",
				"ZQR_CODE"));
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		// 2030-03-05 14:30 and 16:00 UTC, to the minute.
		assertEquals(1898951400000L / 60000, event.getLongExtra("beginTime", 0) / 60000);
		assertEquals((1898951400000L + 5400000L) / 60000, event.getLongExtra("endTime", 0) / 60000);

		// Plain text starts nothing; it is shown in a dialog's message view instead.
		assertNull(run(resolve("Thanks for scanning!", "ZQR_CODE")));
		TextView note = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
		assertTrue(note.getText().toString().contains("Thanks for scanning!"));

		// Built by hand, not through resolve, so no code is looked up: an info reply whose text
		// property becomes a toast.
		DecodeResult info = DecodeResponseParser.getInstance(false).parseDecodeResult(new ByteArrayInputStream(
				"<response><system type=\"info\"><property name=\"text\">Code not registered</property></system></response>"
						.getBytes(StandardCharsets.UTF_8)));
		assertNull(run(info));
		assertEquals("Code not registered", ShadowToast.getTextOfLatestToast());

		// A phone without a dialer: the action falls back to its page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent fallback = run(resolve("tel:+15551234567", "ZQR_CODE"));
		assertEquals(WebViewActivity.class.getName(), fallback.getComponent().getClassName());
		assertTrue(fallback.getDataString().startsWith("http://app.sby.es.codeservice.example/"));
	}

	@Test
	public void productCodeListsItsActionsOnTheMenuAndATapRunsOne() throws Exception {
		startScanner();
		// This EAN-13 reply carries two actions, so the scanner opens the Menu list rather than
		// running one.
		DecodeResult product = resolve("4006381333931", "ZEAN_13");
		Intent menuIntent = run(product);
		assertEquals(Menu.class.getName(), menuIntent.getComponent().getClassName());

		// The Menu is built from the intent the scanner started, so it shows the same result's
		// title and actions.
		Menu menu = Robolectric.buildActivity(Menu.class, menuIntent).setup().get();
		ListView list = menu.getListView();
		assertEquals(product.getCodeTitle(), ((TextView) menu.findViewById(R.id.menu_code_title)).getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(product.getActionData().get(1).getTitle(), list.getAdapter().getItem(1));

		// The tap on row 1 runs the second action, whose screen starts later, so waitFor polls
		// until the menu has started something.
		shadowOf(list).performItemClick(1);
		AppTestSupport.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent page = shadowOf(menu).getNextStartedActivity();
		assertEquals(((com.MeltaRa.BarcodeScanner.CodeActions.WebActionData) product.getActionData().get(1)).getURL(),
				page.getDataString());
	}

	@Test
	public void browserPromptFollowsTheSetting() throws Exception {
		// Set before startScanner, so the scanner starts with the prompt on.
		SLPreferenceManager.getInstance(RuntimeEnvironment.getApplication()).setBrowserPromptIsOn(true);
		startScanner();
		// With the prompt on, the web action starts nothing yet; a dialog asks first.
		assertNull(run(resolve("http://example.com/page", "ZQR_CODE")));
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("Launch website?", ((TextView) prompt.findViewById(R.id.dialog_title)).getText().toString());
		// Declining closes the dialog and no screen is started.
		prompt.findViewById(R.id.dialog_negative).performClick();
		AppTestSupport.waitFor(() -> !prompt.isShowing());
		assertNull(shadowOf(mScanner).getNextStartedActivity());

		assertNull(run(resolve("http://example.com/page", "ZQR_CODE")));
		// Accepting the second prompt opens WebViewActivity.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		AppTestSupport.waitFor(() -> shadowOf(mScanner).peekNextStartedActivity() != null);
		assertEquals(WebViewActivity.class.getName(), shadowOf(mScanner).getNextStartedActivity().getComponent().getClassName());

		// Turned off in the settings: the scanner hands it on when it comes back.
		SLPreferenceManager.getInstance(mScanner).setBrowserPromptIsOn(false);
		// Pausing and resuming the same scanner makes it read the changed setting; the web code
		// then opens without a dialog.
		mController.pause().resume();
		assertEquals(WebViewActivity.class.getName(), run(resolve("http://example.com/page", "ZQR_CODE")).getComponent().getClassName());
	}
}
