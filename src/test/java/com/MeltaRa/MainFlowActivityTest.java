/*
 * Builds Help with the FAQ help type and checks what it gets from its MainFlowActivity base. It
 * expects a non-null ixvebex manager and the same ObveFenManager instance that
 * ObveFenManager.getInstance returns. It also expects getStringResource to give the string for a
 * known id and the caller's fallback for an id with no string.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.MeltaRa.manager.ObveFenManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A screen built on MainFlowActivity is injected and reads its texts through LanguageManager. */
@RunWith(RobolectricTestRunner.class)
public class MainFlowActivityTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	@Test
	public void screenIsInjectedAndReadsStrings() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Help.class).putExtra(Help.KEY_HELP_TYPE, Help.HELP_FAQ);
		Help help = Robolectric.buildActivity(Help.class, intent).setup().get();

		assertNotNull(help.getIxvebexManager());
		assertSame(ObveFenManager.getInstance(help), help.getObveFenManager());
		assertEquals("OK", help.getStringResource(R.string.cmd_ok, "fallback"));
		// An id expected to have no resource: the call must return the fallback instead of
		// throwing.
		assertEquals("fallback", help.getStringResource(0x7f0fffff, "fallback"));
	}
}
