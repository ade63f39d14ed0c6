/*
 * Walks the app's start sequence. On a first launch it goes Launcher to Eula, agreeing goes on to
 * IntroductionActivity, and clicking through the introduction reaches Hub. Later launches skip the
 * licence and go to Hub, or to MeltaRa once the start-on-scanner preference is set. Disagreeing
 * finishes the Eula and leaves the next launch at the licence again. Each hop consumes the started
 * intent through next and builds the following activity from it.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.MeltaRa.intro.IntroductionActivity;
import com.MeltaRa.manager.SLPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: licence on the first run, then the introduction and the first page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		// Clears the state kept between tests, so each test starts as a first run.
		AppTestSupport.reset();
	}

	/**
	 * Takes, and so removes, the next intent the activity started, and fails unless it targets the
	 * expected class; each intent can be checked only once.
	 */
	static Intent next(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void firstRunLeadsThroughLicenceAndIntroductionToHub() {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		// The Eula is built from the very intent the Launcher started, so any extras it carries
		// reach the Eula.
		Eula eula = Robolectric.buildActivity(Eula.class, next(launcher, Eula.class)).setup().get();
		assertTrue(launcher.isFinishing());
		assertTrue(((TextView) eula.findViewById(R.id.eulatext)).getText().toString().contains("License"));

		eula.findViewById(R.id.eulabtnagree).performClick();
		IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class,
				next(eula, IntroductionActivity.class)).setup().get();
		// Clicks whatever button the current introduction page names as its next button until the
		// activity finishes, so the test works for any number of pages.
		while (!intro.isFinishing()) {
			intro.findViewById(intro.getCurrentIntroView().getNextButtonViewId()).performClick();
		}
		next(intro, Hub.class);

		// The next start skips the licence, and follows the start-on-scanner setting.
		next(Robolectric.buildActivity(Launcher.class).setup().get(), Hub.class);
		// The preference is stored, so the next Launcher built reads it; intro serves here only as
		// a Context.
		SLPreferenceManager.getInstance(intro).setStartOnScannerIsOn(true);
		next(Robolectric.buildActivity(Launcher.class).setup().get(), MeltaRa.class);
	}

	@Test
	public void disagreeClosesWithoutConsent() {
		Eula eula = Robolectric.buildActivity(Eula.class).setup().get();
		eula.findViewById(R.id.eulabtndisagr).performClick();
		assertTrue(eula.isFinishing());
		// A new Launcher still routes to Eula, so disagreeing stored no consent.
		next(Robolectric.buildActivity(Launcher.class).setup().get(), Eula.class);
	}
}
