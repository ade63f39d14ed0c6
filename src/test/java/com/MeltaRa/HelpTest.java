/*
 * Opens Help through the settings' help menu for three topics and checks the HTML each page's web
 * views were given. open clicks the help button, picks a row in HelpMenuDialog, checks that the
 * menu closed and the started intent names the topic, then builds Help from that intent. page
 * reads back the HTML last loaded into one WebView with loadDataWithBaseURL.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.MeltaRa.setting.Setting;
import com.MeltaRa.setting.SettingsTest;
import com.MeltaRa.view.dialog.HelpMenuDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The help menu of the settings opens each help page, built into its web views. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	/** Picks a topic in the settings' help menu and opens the page it asks for. */
	static Help open(Setting setting, int row, String type) {
		setting.findViewById(R.id.setting_help).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof HelpMenuDialog);
		menu.findViewById(row).performClick();
		// Picking a row must also close the menu.
		assertFalse(menu.isShowing());
		// The intent is taken off the queue, so the next open on the same Setting reads only its
		// own.
		Intent intent = shadowOf(setting).getNextStartedActivity();
		assertEquals(type, intent.getStringExtra(Help.KEY_HELP_TYPE));
		return Robolectric.buildActivity(Help.class, intent).setup().get();
	}

	static String page(Help help, int webView) {
		// Only loadDataWithBaseURL is recorded here; a view that loaded nothing that way has no
		// data to read.
		return shadowOf((WebView) help.findViewById(webView)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void helpMenuOpensEachPage() {
		// One Setting screen serves all three opens.
		Setting setting = SettingsTest.openFromHub().get();

		Help features = open(setting, R.id.help_menu_features, Help.HELP_FEATURES);
		assertTrue(page(features, R.id.helpfeaturescontent).contains("<b>My Scans</b>"));

		// Both blocks of the FAQ are shown, each in its own view.
		Help faq = open(setting, R.id.help_menu_faq, Help.HELP_FAQ);
		// The FAQ is spread over three web views, each checked for text of its own.
		assertTrue(page(faq, R.id.helpfaqnotscan1).contains("<b>The app is not scanning</b>"));
		assertTrue(page(faq, R.id.helpfaqcontent).contains("try typing its number with Manual search."));
		assertTrue(page(faq, R.id.helpfaqcontent2).contains("<b>Does it cost anything?</b>"));

		Help trouble = open(setting, R.id.help_menu_trouble, Help.HELP_TROUBLE);
		assertTrue(page(trouble, R.id.helptrbs3).contains("<b>The lookup takes a long time</b>"));
	}
}
