/*
 * Exercises the rows of the More screen, building a fresh More in each test after
 * AppTestSupport.reset. The QR card row opens QRCardIntro the first time and DisplayCode
 * afterwards. The coupon row opens WebViewActivity with an address built by
 * SDKManager.getCouponWalletUrl, and the rewards row raises PortalButton's open count. Once logged
 * in, the login row shows the post-recommends toggle, which flips a preference and logs a
 * FlurryAgent event, and logout hides it again.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.view.SettingItemView;
import com.flurry.android.FlurryAgent;
import com.obvefen.api.PortalButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The More screen's rows: QR card, coupon wallet, rewards portal and the Facebook rows. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	@Test
	public void qrCardRowShowsTheIntroOnceThenTheCard() {
		More more = Robolectric.buildActivity(More.class).setup().get();
		View row = more.findViewById(R.id.setting_qr_card);
		assertEquals(View.VISIBLE, row.getVisibility());

		row.performClick();
		Intent intro = shadowOf(more).getNextStartedActivity();
		assertEquals(QRCardIntro.class.getName(), intro.getComponent().getClassName());
		QRCardIntro introScreen = Robolectric.buildActivity(QRCardIntro.class, intro).setup().get();
		// Once the intro's button has been pressed, the same row in More skips the intro, as the
		// second click below shows.
		introScreen.findViewById(R.id.qrcard_intro_button).performClick();
		assertEquals(DisplayCode.class.getName(), shadowOf(introScreen).getNextStartedActivity().getComponent().getClassName());
		// The intro finishes itself as it starts DisplayCode, so going back does not return to it.
		assertTrue(introScreen.isFinishing());

		row.performClick();
		assertEquals(DisplayCode.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void couponWalletOpensItsPageWithTheUsersParameters() throws Exception {
		More more = Robolectric.buildActivity(More.class).setup().get();
		more.findViewById(R.id.setting_coupons).performClick();
		Intent intent = shadowOf(more).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		Uri url = intent.getData();
		// The path must be exactly /wallet and userid must equal SDKManager's user id; the other
		// four parameters only need to be non-empty.
		assertEquals("/wallet", url.getPath());
		SDKManager sdk = SDKManager.getInstance(more);
		assertEquals(sdk.getUserId(), url.getQueryParameter("userid"));
		for (String key : new String[] { "licenseid", "sdkid", "appid", "language" }) {
			assertTrue(key, url.getQueryParameter(key).length() > 0);
		}
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		// The web screen must load the Intent's data unchanged, compared as strings.
		assertEquals(url.toString(), shadowOf((WebView) page.findViewById(R.id.webview_content)).getLastLoadedUrl());

		// A wallet address that already has a query gets the parameters after an '&'.
		Field base = SDKManager.class.getDeclaredField("mSBCouponWalletURLBase");
		base.setAccessible(true);
		base.set(sdk, "http://app.sby.es.codeservice.example/wallet?src=app");
		// The built address must keep src=app from the base and add userid after it, so both
		// parameters parse out of one query string.
		Uri withQuery = Uri.parse(sdk.getCouponWalletUrl(SLLocationManager.getInstance(more)));
		assertEquals("app", withQuery.getQueryParameter("src"));
		assertEquals(sdk.getUserId(), withQuery.getQueryParameter("userid"));
	}

	@Test
	public void rewardsRowOpensThePortal() {
		More more = Robolectric.buildActivity(More.class).setup().get();
		// Comparing with the static count read just before the click keeps the check independent
		// of opens by other tests.
		int opened = PortalButton.getOpenCount();
		more.findViewById(R.id.rewards_portal_button).performClick();
		assertEquals(opened + 1, PortalButton.getOpenCount());
	}

	@Test
	public void facebookLoginShowsThePostRecommendsToggleUntilLogout() throws Exception {
		More more = Robolectric.buildActivity(More.class).setup().get();
		View login = more.findViewById(R.id.facebook_login);
		View setting = more.findViewById(R.id.fb_post_like_setting);
		assertEquals(View.GONE, setting.getVisibility());

		login.performClick();
		// Login completes later than the click, so the test waits until the login row hides before
		// checking the toast, the logout row and the toggle.
		AppTestSupport.waitFor(() -> login.getVisibility() == View.GONE);
		assertEquals(more.getString(R.string.txt_fb_login_successful), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, more.findViewById(R.id.facebook_logout).getVisibility());
		assertEquals(View.VISIBLE, setting.getVisibility());

		SettingItemView item = (SettingItemView) setting;
		// The preference is read before the click, so the check holds whichever way it starts.
		boolean on = SLPreferenceManager.getInstance(more).getPostRecommendsIsOn();
		item.getToggleButton().performClick();
		assertEquals(!on, SLPreferenceManager.getInstance(more).getPostRecommendsIsOn());
		// sEvents is read directly on FlurryAgent; contains only checks that the event name was
		// logged, not how many times.
		assertTrue(FlurryAgent.sEvents.contains("fb_recommends_setting_changed"));

		more.findViewById(R.id.facebook_logout).performClick();
		AppTestSupport.waitFor(() -> login.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, setting.getVisibility());
	}
}
