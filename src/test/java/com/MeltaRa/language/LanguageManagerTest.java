/*
 * Checks that isStringSetTrue reads configuration strings through the app's generated R ids:
 * conf_zxing counts as set, while app_name, an ordinary text, does not.
 */
package com.MeltaRa.language;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.MeltaRa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's generated R and resource table reach the host. */
@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

	@Test
	public void configurationStringIsReadFromTheResources() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(LanguageManager.isStringSetTrue(context, R.string.conf_zxing));
		assertFalse(LanguageManager.isStringSetTrue(context, R.string.app_name));
	}
}
