/*
 * Tests sharing from a WebViewActivity page that setUp opens for one barcode. TwitterServer and
 * ResolverServer record tweets, follows, profile posts and requests, and the Facebook classes
 * WebDialog and Request record feed and graph posts. share is the common entry point: it clears
 * old dialogs, taps the share icon, waits for ShareDialog and taps one row. Much of the work
 * finishes after the click returns, so tests wait on a visible result with AppTestSupport.waitFor
 * instead of asserting straight away. Tokens and profile-sent flags, read through mPrefs, decide
 * how later shares behave.
 */
package com.MeltaRa.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.MeltaRa.AppTestSupport;
import com.MeltaRa.R;
import com.MeltaRa.WebViewActivity;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.sharing.twitter.TwitterView;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ResolverServer;
import standin.TwitterServer;

/**
 * Sharing a page from the browser screen's share icon by e-mail, Twitter (against the stand-in
 * server) and Facebook (through the SDK stand-in), the Facebook like, and the profile post.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** The page's link once the stand-in resolver has shortened it. */
	private static final String SHORT_LINK = "http://app.sby.es.codeservice.example/resolver/s/1";

	/**
	 * The page that setUp opens and most tests share from.
	 */
	private WebViewActivity mPage;
	/**
	 * Read for the stored Twitter token and secret, the profile-sent flags and the post-recommends
	 * switch.
	 */
	private SLPreferenceManager mPrefs;

	@Before
	public void setUp() {
		AppTestSupport.reset();
		mPage = openPage("4006381333931");
		mPrefs = SLPreferenceManager.getInstance(mPage);
	}

	@Test
	public void emailSendsTheTextAndTheLink() throws Exception {
		share(R.id.share_meltara);
		// The started intent carries the send intent under EXTRA_INTENT, the layout of a chooser
		// intent, so the send intent is taken out of it.
		Intent send = shadowOf(mPage).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Check out my scan", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body uses the shortened link, not the page's share URL.
		assertEquals("I found this with MeltaRa: " + SHORT_LINK, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void twitterSignsInOnceTweetsFollowsAndPostsTheUsersProfile() throws Exception {
		// The sign-in's network calls run off the UI thread, whose StrictMode policy stays as set.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
		StrictMode.setThreadPolicy(policy);
		TwitterView view = signInToTwitter();
		// Comparing the policies' text checks that the main thread still has the network-detecting
		// policy after sign-in.
		assertEquals(policy.toString(), StrictMode.getThreadPolicy().toString());
		// Reset to LAX so the rest of the test runs without network detection.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		String tweet = "Check out what I scanned: " + SHORT_LINK + " via @MeltaRa";
		assertEquals(tweet, ((EditText) view.findViewById(R.id.shareEditText)).getText().toString());
		// Follow-brand starts checked, which is why the tweet is followed by a follow request.
		assertTrue(((CheckBox) view.findViewById(R.id.chk_followbrand)).isChecked());
		tweet(view);
		assertEquals(tweet, TwitterServer.tweets().get(0).text);
		// The follow arrives after the tweet, so it is waited for separately.
		AppTestSupport.waitFor(() -> !TwitterServer.follows().isEmpty());
		assertEquals("MeltaRa", TwitterServer.follows().get(0));

		// The profile post sent after Twitter sign-in carries communityid 2 and the stored token
		// and secret; the Facebook test expects 1.
		Map<String, String> profile = ResolverServer.profiles().get(0);
		assertEquals("2", profile.get("communityid"));
		assertEquals(mPrefs.getTwitterToken(), profile.get("communityToken"));
		assertEquals(mPrefs.getTwitterSecret(), profile.get("communitySecret"));
		// The sent flag is set only after the profile post completes, so the test waits for it.
		AppTestSupport.waitFor(() -> mPrefs.getTwitterProfileSent());

		// Signed in: the next share goes straight to the tweet screen.
		share(R.id.share_twitter);
		// Once signed in, the next started screen is TwitterView itself rather than the browser
		// sign-in.
		Intent next = shadowOf(mPage).getNextStartedActivity();
		assertEquals(TwitterView.class.getName(), next.getComponent().getClassName());
		tweet(Robolectric.buildActivity(TwitterView.class, next).setup().get());
		assertEquals(2, TwitterServer.tweets().size());
	}

	@Test
	public void aRevokedTokenIsForgottenAndTheNextShareSignsInAgainWithoutASecondProfile() throws Exception {
		TwitterView view = signInToTwitter();
		AppTestSupport.waitFor(() -> mPrefs.getTwitterProfileSent());
		// With every token revoked, the next tweet fails, and the app then clears the stored token
		// and secret.
		TwitterServer.revokeAll();
		view.findViewById(R.id.tweetBtn).performClick();
		AppTestSupport.waitFor(() -> mPrefs.getTwitterToken() == null);
		assertNull(mPrefs.getTwitterSecret());

		// After signing in again and tweeting, the server holds one tweet in total and still only
		// one profile post.
		tweet(signInToTwitter());
		assertEquals(1, TwitterServer.tweets().size());
		assertEquals(1, ResolverServer.profiles().size());
	}

	@Test
	public void facebookLogsInPostsTheFeedAndTheProfileWithTheSessionToken() throws Exception {
		share(R.id.share_facebook);
		// The feed post is recorded once login completes.
		AppTestSupport.waitFor(() -> !WebDialog.getFeedPosts().isEmpty());
		Bundle feed = WebDialog.getFeedPosts().get(0);
		assertEquals(SHORT_LINK, feed.getString("link"));
		assertEquals("Check out what I scanned: " + SHORT_LINK, feed.getString("description"));
		assertEquals("Posted on Facebook", ShadowToast.getTextOfLatestToast());

		AppTestSupport.waitFor(() -> mPrefs.getFaceBookProfileSent());
		Map<String, String> profile = ResolverServer.profiles().get(0);
		assertEquals("1", profile.get("communityid"));
		// The profile post uses communityid 1 and the active session's access token.
		assertEquals(Session.getActiveSession().getAccessToken(), profile.get("communityToken"));
	}

	@Test
	public void theNextLoginAsksForTheProfileAgainAndResendsOneTheResolverRefused() throws Exception {
		// With ResolverServer down, the profile request made after login is refused, so the sent
		// flag stays false.
		ResolverServer.setDown(true);
		share(R.id.share_facebook);
		AppTestSupport.waitFor(() -> !WebDialog.getFeedPosts().isEmpty() && profileRequests() == 1);
		// Logging out and sharing again forces a fresh login, which sends a second userprofile
		// request.
		mPage.facebookLogout();
		share(R.id.share_facebook);
		AppTestSupport.waitFor(() -> WebDialog.getFeedPosts().size() == 2 && profileRequests() == 2);
		assertFalse(mPrefs.getFaceBookProfileSent());
		// The new session still holds the three profile permissions.
		assertTrue(Session.getActiveSession().getPermissions().containsAll(Arrays.asList("user_about_me", "user_birthday", "email")));
	}

	@Test
	public void likesArePostedToFacebookOnlyWhenPostRecommendsIsOn() throws Exception {
		mPage.facebookLogin();
		AppTestSupport.waitFor(() -> mPage.isFacebookUserLoggedIn());
		like(mPage);
		// Logged in but with post-recommends off, a like only updates the count and records no
		// graph post.
		assertTrue(Request.getPosts().isEmpty());

		mPrefs.setPostRecommendsIsOn(true);
		// The liked case uses a new page for another barcode, opened after the preference is
		// turned on.
		like(openPage("5901234123457"));
		AppTestSupport.waitFor(() -> !Request.getPosts().isEmpty());
		// The like goes to me/og.likes, with the shortened link as its object.
		assertEquals("me/og.likes", Request.getPosts().get(0).getString("graph_path"));
		assertEquals(SHORT_LINK, Request.getPosts().get(0).getString("object"));
	}

	private WebViewActivity openPage(String barcode) {
		// The intent carries a share URL, inline content and a barcode. Sharing turns the URL into
		// SHORT_LINK through ResolverServer.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra(WebViewActivity.KEY_PAGE_SHAREURL, "http://example.com/page")
				.putExtra(WebViewActivity.KEY_PAGE_CONTENT, "<p>page</p>").putExtra(WebViewActivity.KEY_BARCODE_VALUE, barcode);
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	/** Taps the share icon and, once the link is shortened, a row of the share dialog. */
	private void share(int row) throws Exception {
		// Reset so the wait below can only match a dialog raised by this tap, not one left from an
		// earlier share.
		ShadowDialog.reset();
		mPage.findViewById(R.id.icon_share).performClick();
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
		ShadowDialog.getLatestDialog().findViewById(row).performClick();
		AppTestSupport.waitFor(() -> true);
	}

	/** Shares to Twitter, lets the browser load the stand-in sign-in page and opens its callback. */
	private TwitterView signInToTwitter() throws Exception {
		share(R.id.share_twitter);
		// The browser intent is started only after the sign-in request is prepared, so the test
		// waits for it before taking it.
		AppTestSupport.waitFor(() -> shadowOf(mPage).peekNextStartedActivity() != null);
		Intent browser = shadowOf(mPage).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are turned off so that the 302 response and its Location header can be read
		// instead of followed.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Uri callback = Uri.parse(page.getHeaderField("Location"));
		assertEquals("meltara://twitter-callback", callback.getScheme() + "://" + callback.getHost());
		// Opening TwitterView with the callback URI as a view intent completes sign-in.
		TwitterView view = Robolectric.buildActivity(TwitterView.class, new Intent(Intent.ACTION_VIEW, callback)).setup().get();
		AppTestSupport.waitFor(() -> view.findViewById(R.id.tweetBtn).isEnabled());
		// The stored token must begin with the prefix that TwitterServer issues.
		assertTrue(mPrefs.getTwitterToken().startsWith("4242-"));
		return view;
	}

	private void tweet(Activity view) throws Exception {
		// The count is taken before the click, so the wait matches one new tweet however many came
		// before.
		int before = TwitterServer.tweets().size();
		view.findViewById(R.id.tweetBtn).performClick();
		// Waits for both a new tweet and the screen finishing, so callers can read the latest
		// tweet straight away.
		AppTestSupport.waitFor(() -> TwitterServer.tweets().size() > before && view.isFinishing());
	}

	private void like(WebViewActivity page) throws Exception {
		page.findViewById(R.id.icon_like).performClick();
		// The like counts as done once the count text reads 1.
		AppTestSupport.waitFor(() -> "1".equals(((TextView) page.findViewById(R.id.txt_like_count)).getText().toString()));
	}

	private static long profileRequests() {
		// Counts the requests in ResolverServer's log whose text contains action=userprofile.
		return ResolverServer.requests().stream().filter(q -> q.contains("action=userprofile")).count();
	}
}
