/*
 * Exercises WebViewActivity as it is started for a scanned 2D code, with the page URL as data and
 * extras for the display state, barcode value and share URL. The tests drive the like button and
 * count against the ResolverServer, and the share dialog's short link with its fallback to the
 * long one. They also cover pause and resume reaching the WebView, handing the page to an external
 * browser, and the back key's result and survey offer. Finally they drive the WebViewClient
 * callbacks for in-page links, other schemes and unsupported ones. Each test builds fresh
 * activities through start() or open(), and resolver state such as a like carries over between
 * activities within one test.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.sharing.ShareDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.ResolverServer;

/** The in-app browser, started with the extras SLActionExecutor gives a scanned web code. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	/**
	 * The page the activity loads; the loaded URL, the browser intent and the dialog's hand-over
	 * are all compared against it.
	 */
	private static final String PAGE = "http://app.sby.es.codeservice.example/resolver/page?barcode=x";
	/**
	 * The scanned code's value. The share URL embeds it URI-encoded, and the resolver counts likes
	 * per code.
	 */
	private static final String CODE = "http://example.org/a";

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	/** As SLActionExecutor.showUrlInWebView starts it for a 2D code. */
	private static ActivityController<WebViewActivity> start() {
		ContextWrapper app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, WebViewActivity.class).setData(Uri.parse(PAGE))
				.putExtra(WebViewActivity.KEY_PAGE_DISPLAYSTATE, WebViewActivity.WEBVIEW_DISPLAY_STATE_2D)
				.putExtra(WebViewActivity.KEY_BARCODE_VALUE, CODE)
				.putExtra(WebViewActivity.KEY_PAGE_SHAREURL, SDKManager.getInstance(app).getContentShareUrl(CODE, "qr"));
		// setup() runs through resume, so the page request has already been made when the
		// controller is returned.
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
	}

	private static WebViewActivity open() {
		return start().get();
	}

	private static boolean liked(WebViewActivity a) {
		// The like state is read from the resource the icon's drawable was created from, since
		// being liked changes only the image.
		return shadowOf(((ImageView) a.findViewById(R.id.icon_like)).getDrawable()).getCreatedFromResId() == R.drawable.bar_icon_like_liked;
	}

	@Test
	public void likeAddsOneAndASecondBrowserShowsTheCount() throws Exception {
		final WebViewActivity first = open();
		final View like = first.findViewById(R.id.icon_like);
		// The test waits for the like button to become enabled before using it; for a code with no
		// likes, the count text is empty at that point.
		AppTestSupport.waitFor(() -> like.isEnabled());
		assertEquals("", ((TextView) first.findViewById(R.id.txt_like_count)).getText().toString());

		like.performClick();
		// The icon turns to the liked drawable once the resolver accepts the like, and the count
		// then reads 1.
		AppTestSupport.waitFor(() -> liked(first));
		assertEquals("1", ((TextView) first.findViewById(R.id.txt_like_count)).getText().toString());

		// The same user again: the resolver refuses a second like, the icon comes back unliked.
		final WebViewActivity second = open();
		final View like2 = second.findViewById(R.id.icon_like);
		AppTestSupport.waitFor(() -> like2.isEnabled());
		// The second activity fetches the count from the resolver, so it shows the first
		// activity's like.
		assertEquals("1", ((TextView) second.findViewById(R.id.txt_like_count)).getText().toString());
		like2.performClick();
		// The button is disabled as soon as it is clicked and enabled again when the resolver's
		// refusal arrives.
		assertFalse(like2.isEnabled());
		AppTestSupport.waitFor(() -> like2.isEnabled());
		assertFalse(liked(second));
		assertEquals("1", ((TextView) second.findViewById(R.id.txt_like_count)).getText().toString());
	}

	/** Shares by e-mail from the share dialog; returns the mail's text. */
	private static String sharedText(WebViewActivity a) throws Exception {
		// Clears the recorded dialogs, so the wait below can only be met by the share dialog that
		// this click opens.
		ShadowDialog.reset();
		a.findViewById(R.id.icon_share).performClick();
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.share_meltara).performClick();
		// The mail option starts a chooser, and the mail intent itself travels as the chooser's
		// EXTRA_INTENT.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareOffersTheShortLinkOrTheLongOneWhenShorteningFails() throws Exception {
		String text = sharedText(open());
		// The shared text holds the resolver's short link instead of the long share URL.
		assertTrue(text, text.contains("http://app.sby.es.codeservice.example/resolver/s/1"));
		// The last resolver request carries the share URL encoded twice. The barcode is encoded
		// inside the share URL, and that whole URL is encoded again as the url parameter.
		assertTrue(ResolverServer.requests().get(ResolverServer.requests().size() - 1)
				.endsWith("&action=shorten&url=" + Uri.encode("http://app.sby.es.codeservice.example/share?barcode=" + Uri.encode(CODE) + "&btype=qr")));

		// With the resolver down, shortening fails and the shared text falls back to the long
		// share URL.
		ResolverServer.setDown(true);
		text = sharedText(open());
		assertTrue(text, text.contains("/share?barcode=" + Uri.encode(CODE) + "&btype=qr"));
	}

	/** Leaving the browser pauses its page; coming back resumes it. */
	@Test
	public void comingBackResumesThePage() {
		ActivityController<WebViewActivity> screen = start();
		WebView web = (WebView) screen.get().findViewById(R.id.webview_content);
		// Pausing and resuming the controller must reach the WebView's own onPause and onResume.
		screen.pause().resume();
		assertTrue(shadowOf(web).wasOnPauseCalled() && shadowOf(web).wasOnResumeCalled());
	}

	@Test
	public void openInBrowserHandsThePageOverAndCloses() {
		WebViewActivity a = open();
		a.findViewById(R.id.icon_browser).performClick();

		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser gets the page URL itself, not the share URL.
		assertEquals(PAGE, browser.getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void backGivesOkAndOffersTheSurveyOnTheSecondPage() {
		WebViewActivity first = open();
		// onKeyDown returns true, showing the back key was consumed, and the activity finishes
		// with RESULT_OK.
		assertTrue(first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(WebViewActivity.RESULT_OK, shadowOf(first).getResultCode());
		assertTrue(first.isFinishing());
		// Closing the first browser opens no survey.
		assertNull(shadowOf(first).getNextStartedActivity());

		WebViewActivity second = open();
		// Back on the second browser of the test starts the Survey for result, so its answer
		// returns to this activity under WEB_VIEW_REQUEST.
		second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowActivity.IntentForResult survey = shadowOf(second).getNextStartedActivityForResult();
		assertEquals(Survey.class.getName(), survey.intent.getComponent().getClassName());
		assertEquals(WebViewActivity.WEB_VIEW_REQUEST, survey.requestCode);
	}

	@Test
	public void pageCallbacksDriveTitleButtonsLinksAndErrors() {
		WebViewActivity a = open();
		WebView web = (WebView) a.findViewById(R.id.webview_content);
		// The client the activity installed; the test calls its callbacks directly, as the WebView
		// would.
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		// The page is requested with an extra sl_webview header set to true.
		assertEquals("true", shadowOf(web).getLastAdditionalHttpHeaders().get("sl_webview"));

		// A link on the page stays in the browser; the back button follows the history.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://app.sby.es.codeservice.example/resolver/search?q=1"));
		// Two history entries make back available and forward not, and onPageFinished mirrors that
		// in the arrow icons.
		shadowOf(web).pushEntryToHistory(PAGE);
		shadowOf(web).pushEntryToHistory("http://app.sby.es.codeservice.example/resolver/search?q=1");
		client.onPageStarted(web, "http://app.sby.es.codeservice.example/resolver/search?q=1", null);
		client.onPageFinished(web, "http://app.sby.es.codeservice.example/resolver/search?q=1");
		assertEquals("http://app.sby.es.codeservice.example/resolver/search?q=1",
				((TextView) a.findViewById(R.id.webview_title_text)).getText().toString());
		assertTrue(a.findViewById(R.id.icon_back).isEnabled());
		assertFalse(a.findViewById(R.id.icon_forward).isEnabled());

		// Another scheme goes out as an intent.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234"));
		assertEquals("tel:5551234", shadowOf(a).getNextStartedActivity().getDataString());

		// One no app takes: the "open in another app" dialog, whose OK hands the page to the browser.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		client.onReceivedError(web, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported", "nosuchscheme:x");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Switched off again, so the browser intent from the dialog's OK button can be started.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The hand-over after the click runs from the main looper, so the looper is idled before
		// the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PAGE, shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(a.isFinishing());
	}
}
