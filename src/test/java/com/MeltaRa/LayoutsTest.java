/*
 * Inflates layouts from the application context, with no activity, and checks that each view id
 * the screens use is present and is an instance of the expected type. The shared helper
 * assertViews takes the layout and a flat varargs list that alternates id and class. It returns
 * the inflated root so a test can make further checks on it, such as the survey's radio buttons or
 * the setting rows' toggle and portal buttons. A final resource check keeps the scanner target
 * icons, names and labels the same length.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.MeltaRa.view.SLLimitedEditText;
import com.MeltaRa.view.SLTextView;
import com.MeltaRa.view.SLTitleBarView;
import com.MeltaRa.view.SettingItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens' layouts inflate with the views their classes look up, of the types they cast to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	/** Inflates the layout and checks each (id, type) pair. */
	static View assertViews(int layout, Object... idsAndTypes) {
		// The pairs must alternate an Integer id and a Class, and the count must be even: an odd
		// count throws ArrayIndexOutOfBoundsException at the last id, and a swapped pair throws
		// ClassCastException instead of failing an assertion.
		Context context = RuntimeEnvironment.getApplication();
		// With a null parent the root's XML layout params are not applied, which the id lookups
		// below do not need.
		View root = LayoutInflater.from(context).inflate(layout, null);
		for (int i = 0; i < idsAndTypes.length; i += 2) {
			View view = root.findViewById((Integer) idsAndTypes[i]);
			Class<?> type = (Class<?>) idsAndTypes[i + 1];
			// isInstance is false for null, so an id missing from the layout fails here too; the
			// message names the resource entry, e.g. "eulatext is a TextView", so the failure says
			// which view broke.
			assertTrue(context.getResources().getResourceEntryName((Integer) idsAndTypes[i]) + " is a " + type.getSimpleName(),
					type.isInstance(view));
		}
		return root;
	}

	@Test
	public void licenceAndIntroductionLayouts() {
		assertViews(R.layout.eula, R.id.eulabtnagree, Button.class, R.id.eulabtndisagr, Button.class,
				R.id.eulabtnconfirm, Button.class, R.id.eula_confirm_button_layout, LinearLayout.class,
				R.id.eula_agree_button_layout, LinearLayout.class, R.id.eulatext, TextView.class);
		// With no pairs the loop never runs, so this only checks that the transit layout inflates
		// without throwing.
		assertViews(R.layout.transit);
		// View.class proves only that the id exists, since any found view is a View.
		assertViews(R.layout.introduction_appfeatures, R.id.intro_appfeatures_btnnext, View.class,
				R.id.intro_1_titlebar_close_button, View.class);
		assertViews(R.layout.introduction_rewards, R.id.intro_rewards_btnnext, View.class,
				R.id.intro_2_titlebar_close_button, View.class);
		assertViews(R.layout.introduction_getsocial, R.id.intro_getsocial_btnnext, View.class,
				R.id.intro_3_titlebar_close_button, View.class, R.id.intro_3_heading, TextView.class,
				R.id.intro_3_titlecaption, TextView.class, R.id.facebook_login_btn, ImageView.class,
				R.id.facebook_login_text, TextView.class, R.id.facebook_login, RelativeLayout.class,
				R.id.no_thanks_button, RelativeLayout.class);
	}

	@Test
	public void helpAndSurveyLayouts() {
		assertViews(R.layout.help_faq, R.id.helpfaqnotscan1, WebView.class, R.id.helpfaqnotscan2, WebView.class,
				R.id.helpfaqcontent, WebView.class, R.id.helpfaqcontent2, WebView.class);
		assertViews(R.layout.help_features, R.id.helpfeaturescontent, WebView.class);
		assertViews(R.layout.help_troubles, R.id.helptrbsl, WebView.class, R.id.helptrbs2, WebView.class,
				R.id.helptrbs3, WebView.class);
		// These radio ids are kept out of the pairs because they are checked against RadioButton
		// after the call, on the returned root.
		Object[] survey = { R.id.genderfemale, R.id.gendermale, R.id.surveyage1, R.id.surveyage2, R.id.surveyage3,
				R.id.surveyage4, R.id.surveyage5, R.id.surveyage6 };
		View root = assertViews(R.layout.survey, R.id.surveybtnskip, Button.class, R.id.surveybtnsubmit, Button.class,
				R.id.surveythanks, TextView.class, R.id.surveygender, TextView.class, R.id.surveyage, TextView.class,
				R.id.surveyinfosecure, TextView.class);
		for (Object id : survey) {
			// instanceof is false for null, so a missing radio id fails as well.
			assertTrue(root.findViewById((Integer) id) instanceof RadioButton);
		}
	}

	@Test
	public void settingAndMoreLayouts() {
		View setting = assertViews(R.layout.setting, R.id.setting_ixvebex_my_interests, SettingItemView.class,
				R.id.setting_ixvebex_notification_settings, SettingItemView.class, R.id.select_scanner, SettingItemView.class,
				R.id.profile_survey, SettingItemView.class, R.id.facebook_login, RelativeLayout.class,
				R.id.facebook_logout, RelativeLayout.class, R.id.setting_about, View.class, R.id.setting_help, View.class);
		// These four rows are only cast, not passed as pairs, so a row of another type throws
		// ClassCastException instead of failing the assertion; each must expose a non-null toggle
		// button.
		for (int toggle : new int[] { R.id.fb_post_like_setting, R.id.audio_setting, R.id.set_start_screen, R.id.set_brower_prompt }) {
			assertNotNull(((SettingItemView) setting.findViewById(toggle)).getToggleButton());
		}
		View more = assertViews(R.layout.more, R.id.setting_qr_card, SettingItemView.class, R.id.setting_coupons,
				SettingItemView.class, R.id.facebook_login, RelativeLayout.class, R.id.facebook_logout, RelativeLayout.class);
		// More reuses the post-like row id with a toggle, while its rewards row must carry a
		// portal button instead.
		assertNotNull(((SettingItemView) more.findViewById(R.id.fb_post_like_setting)).getToggleButton());
		assertNotNull(((SettingItemView) more.findViewById(R.id.rewards_portal_button)).getPortalButton());
	}

	@Test
	public void browserAndShareLayouts() {
		assertViews(R.layout.webview_activity, R.id.webview_activity_bar, ProgressBar.class,
				R.id.webview_activity_bar_ics, ProgressBar.class, R.id.webview_content, WebView.class,
				R.id.icon_back, ImageView.class, R.id.icon_forward, ImageView.class, R.id.icon_like, ImageView.class,
				R.id.icon_refresh, View.class, R.id.icon_browser, View.class, R.id.icon_share, View.class,
				R.id.topbar_like_sep, View.class, R.id.topbar_share_sep, View.class, R.id.webview_bottombar, View.class,
				R.id.webview_title_text, TextView.class, R.id.txt_like_count, TextView.class);
		assertViews(R.layout.checkbox, R.id.checkbox, CheckBox.class);
		// The share options are checked against SLTextView itself, so a plain TextView in the
		// layout would fail.
		assertViews(R.layout.share_dialog, R.id.share_header, SLTextView.class, R.id.share_meltara, SLTextView.class,
				R.id.share_twitter, SLTextView.class, R.id.share_facebook, SLTextView.class);
		// The history layout must use the platform list and empty ids alongside the app's title
		// bar and ad container.
		assertViews(R.layout.history, android.R.id.list, ListView.class, android.R.id.empty, TextView.class,
				R.id.titlebar_view, SLTitleBarView.class, R.id.history_adViewLayout, RelativeLayout.class);
	}

	@Test
	public void qrCardAndScannerTargetLayouts() {
		assertViews(R.layout.qrcard_intro, R.id.titlecaption, SLTextView.class, R.id.titletext, SLTextView.class,
				R.id.qrcard_intro_title1, SLTextView.class, R.id.qrcard_intro_title2, SLTextView.class,
				R.id.qrcard_intro_content1, SLTextView.class, R.id.qrcard_intro_content2, SLTextView.class,
				R.id.qrcard_intro_button, View.class);
		// The label field must be an SLLimitedEditText, while the copies field may be any
		// EditText.
		assertViews(R.layout.qrcard_print_epson, R.id.epson_print_button, TextView.class,
				R.id.qr_card_label_edit_text, SLLimitedEditText.class, R.id.qr_card_copies_text, EditText.class,
				R.id.print_label_qrcode, ImageView.class, R.id.titletext, TextView.class,
				R.id.printer_select, LinearLayout.class, R.id.printer_select_spinner, Spinner.class);
		assertViews(R.layout.scanner_select, R.id.scanner_select, GridView.class);

		Resources res = RuntimeEnvironment.getApplication().getResources();
		// The icon array is read as a TypedArray and its length sets the count that the name and
		// label string arrays must match; with 12 icons and 11 names, for example, the next
		// assertion fails.
		int targets = res.obtainTypedArray(R.array.mThumbIds).length();
		assertEquals(targets, res.getStringArray(R.array.mThumbNames).length);
		assertEquals(targets, res.getStringArray(R.array.mThumbLabels).length);
	}
}
