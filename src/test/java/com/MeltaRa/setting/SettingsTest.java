/*
 * Exercises the settings screen as the hub opens it, then checks each choice by its effect
 * elsewhere: a private field of the scanner view, the launcher's first screen, preferences and the
 * screens the rows start. The helpers next, openFromHub, toggle and scannerView are static and
 * visible outside the class. next both removes the next started intent and asserts its target
 * class, so each call uses up one intent. Saved choices are read back only after the settings
 * controller has been paused or destroyed, because the screen stores them on leaving.
 */
package com.MeltaRa.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.MeltaRa.About;
import com.MeltaRa.AppTestSupport;
import com.MeltaRa.BarcodeScanner.MeltaRaDecoderView;
import com.MeltaRa.Eula;
import com.MeltaRa.Hub;
import com.MeltaRa.Launcher;
import com.MeltaRa.MeltaRa;
import com.MeltaRa.R;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.view.SettingItemView;
import com.MeltaRa.view.dialog.SLAlertDialog;
import com.ixvebex.sdk.WebActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings page: each row, what it saves on leaving, and the scanner and start reading it back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	/** The next screen the activity started, checked to be of the expected class. */
	public static Intent next(Activity activity, Class<?> expected) {
		// getNextStartedActivity removes the intent it returns, so a second call sees the intent
		// started after it. It returns null when nothing was started, and the next line then
		// throws.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Settings as the hub's title bar opens them. */
	public static ActivityController<Setting> openFromHub() {
		Hub hub = Robolectric.buildActivity(Hub.class).setup().get();
		hub.findViewById(R.id.hub_settings_button).performClick();
		// Building Setting from the intent the hub started keeps the hub's extras, which is what
		// shows the browser prompt row.
		return Robolectric.buildActivity(Setting.class, next(hub, Setting.class)).setup();
	}

	static boolean toggle(Activity activity, int row) {
		// Reads the toggle's state without clicking it.
		return ((SettingItemView) activity.findViewById(row)).getToggleButton().isChecked();
	}

	/** The scanner's own view, as MeltaRa sets it as its content. */
	static MeltaRaDecoderView scannerView() {
		MeltaRa scanner = Robolectric.buildActivity(MeltaRa.class).setup().get();
		// Casts the first child of the content frame. The cast fails if MeltaRa sets a different
		// content view.
		return (MeltaRaDecoderView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void togglesAreSavedOnLeavingAndReadBack() throws Exception {
		ActivityController<Setting> controller = openFromHub();
		Setting setting = controller.get();
		assertEquals(View.VISIBLE, setting.findViewById(R.id.set_brower_prompt).getVisibility());
		// The child with id 1001 inside each row is clicked, which flips the audio, start-screen
		// and browser-prompt toggles, as the read-back below shows.
		setting.findViewById(R.id.audio_setting).findViewById(1001).performClick();
		setting.findViewById(R.id.set_start_screen).findViewById(1001).performClick();
		setting.findViewById(R.id.set_brower_prompt).findViewById(1001).performClick();
		// The values are checked only after the full teardown, once the screen has left.
		controller.pause().stop().destroy();

		// The scanner plays no beep and the next start opens on the scanner.
		Field audio = MeltaRaDecoderView.class.getDeclaredField("mAudioOn");
		audio.setAccessible(true);
		assertFalse(audio.getBoolean(scannerView()));
		// With the EULA agreed, the launcher's next screen is asserted to be MeltaRa, which
		// reflects the start-screen toggle.
		SLPreferenceManager.getInstance(setting).setEulaAgreed();
		next(Robolectric.buildActivity(Launcher.class).setup().get(), MeltaRa.class);

		setting = openFromHub().get();
		// A second screen opened from the hub shows each toggle flipped from its first state:
		// audio off, the other two on.
		assertFalse(toggle(setting, R.id.audio_setting));
		assertTrue(toggle(setting, R.id.set_start_screen));
		assertTrue(toggle(setting, R.id.set_brower_prompt));

		// Opened without the hub's flag, the prompt row is hidden and its value kept.
		controller = Robolectric.buildActivity(Setting.class).setup();
		assertEquals(View.GONE, controller.get().findViewById(R.id.set_brower_prompt).getVisibility());
		// The screen is only paused here. The prompt value saved by the first session must still
		// read true.
		controller.pause();
		assertTrue(SLPreferenceManager.getInstance(setting).getBrowserPromptIsOn(false));
	}

	@Test
	public void scannerTargetIsPickedAndShownOnTheScanner() {
		ActivityController<Setting> controller = openFromHub();
		Setting setting = controller.get();
		setting.findViewById(R.id.select_scanner).performClick();
		Intent request = next(setting, ScannerSelect.class);
		ScannerSelect select = Robolectric.buildActivity(ScannerSelect.class, request).setup().get();
		GridView grid = (GridView) select.findViewById(R.id.scanner_select);
		// The grid offers three targets. Clicking position 1 makes the selector return target_box
		// and finish.
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);

		assertTrue(select.isFinishing());
		assertEquals("target_box", shadowOf(select).getResultIntent().getStringExtra(ScannerSelect.KEY_SCANNER_TARGET_NAME));
		// Activities built separately get no result from Robolectric, so the test hands
		// ScannerSelect's result to Setting itself.
		shadowOf(setting).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		controller.pause().stop().destroy();

		// After teardown the chosen name is in preferences, and the scanner view's second child is
		// drawn from R.drawable.target_box.
		assertEquals("target_box", SLPreferenceManager.getInstance(setting).getScannerTargetName());
		ImageView target = (ImageView) scannerView().getChildAt(1);
		assertEquals(R.drawable.target_box, shadowOf(target.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void offersRowsOpenTheSdkPagesOrTheErrorDialog() throws Exception {
		// Until the offers session has answered, the rows explain instead of opening.
		Setting setting = Robolectric.buildActivity(Setting.class).create().start().resume().get();
		setting.findViewById(R.id.setting_ixvebex_my_interests).performClick();
		SLAlertDialog dialog = (SLAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(setting.getStringResource(R.string.ixvebex_my_interests_error_title),
				((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		// The error dialog takes the place of navigation: no activity was started.
		assertNull(shadowOf(setting).getNextStartedActivity());

		setting = openFromHub().get();
		setting.findViewById(R.id.setting_ixvebex_my_interests).performClick();
		// Opened from the hub, the rows start WebActivity, and only the end of the url extra is
		// checked.
		assertTrue(next(setting, WebActivity.class).getStringExtra("com.ixvebex.sdk.url").endsWith("/preferences"));
		setting.findViewById(R.id.setting_ixvebex_notification_settings).performClick();
		assertTrue(next(setting, WebActivity.class).getStringExtra("com.ixvebex.sdk.url").endsWith("/notifications"));
	}

	@Test
	public void facebookRowsFollowTheLogin() throws Exception {
		Setting setting = openFromHub().get();
		// The toggle is looked up while its row is hidden, which findViewById still allows for a
		// GONE parent.
		View recommends = setting.findViewById(R.id.fb_post_like_setting).findViewById(1001);
		assertEquals(View.GONE, setting.findViewById(R.id.fb_post_like_setting).getVisibility());

		setting.findViewById(R.id.facebook_login).performClick();
		// Login completes after the click returns, so the test waits for the logout row, after
		// which the login and survey rows are hidden.
		AppTestSupport.waitFor(() -> setting.findViewById(R.id.facebook_logout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, setting.findViewById(R.id.facebook_login).getVisibility());
		assertEquals(View.GONE, setting.findViewById(R.id.profile_survey).getVisibility());
		// The recommend toggle stores its preference at once: the check runs with the screen still
		// open.
		recommends.performClick();
		assertTrue(SLPreferenceManager.getInstance(setting).getPostRecommendsIsOn());

		setting.findViewById(R.id.facebook_logout).performClick();
		AppTestSupport.waitFor(() -> setting.findViewById(R.id.facebook_login).getVisibility() == View.VISIBLE);
		// After logout the recommend row is hidden again.
		assertEquals(View.GONE, setting.findViewById(R.id.fb_post_like_setting).getVisibility());
	}

	@Test
	public void aboutShowsTheVersionAndTheReadOnlyLicence() {
		Setting setting = openFromHub().get();
		setting.findViewById(R.id.setting_about).performClick();
		About about = Robolectric.buildActivity(About.class, next(setting, About.class)).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

		about.findViewById(R.id.about_license).performClick();
		Eula eula = Robolectric.buildActivity(Eula.class, next(about, Eula.class)).setup().get();
		// Opened from About, the EULA screen hides its agree buttons. Its confirm button only
		// closes it, starts nothing and leaves the agreed flag unset.
		assertEquals(View.GONE, eula.findViewById(R.id.eula_agree_button_layout).getVisibility());
		eula.findViewById(R.id.eulabtnconfirm).performClick();
		assertTrue(eula.isFinishing());
		assertNull(shadowOf(eula).getNextStartedActivity());
		assertFalse(SLPreferenceManager.getInstance(RuntimeEnvironment.getApplication()).isEulaAgreed());
	}
}
