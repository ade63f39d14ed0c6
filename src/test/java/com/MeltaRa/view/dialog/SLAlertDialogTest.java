/*
 * Drives one SLAlertDialog in a Robolectric activity through two show-and-click rounds, counting
 * callback runs and dismissals.
 */
package com.MeltaRa.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.MeltaRa.R;
import com.MeltaRa.SLActionCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens' alert runs a button's callback, then dismisses itself, as SLActionExecutor relies on. */
@RunWith(RobolectricTestRunner.class)
public class SLAlertDialogTest {

	@Test
	public void buttonRunsItsCallbackThenDismisses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// One-element arrays, because the anonymous listeners can only capture effectively final
		// locals but must still change the counts.
		final int[] clicks = { 0 };
		final int[] dismissals = { 0 };
		SLAlertDialog dialog = new SLAlertDialog(activity);
		dialog.setTitle("Launch website?");
		dialog.setMessage("http://example.com");
		dialog.setPositiveButton("Go", new SLActionCallback() {
			@Override
			public void onClick(View v) {
				clicks[0]++;
			}
		});
		// A null callback: the negative button must still dismiss without running anything.
		dialog.setNegativeButton("Cancel", null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				dismissals[0]++;
			}
		});

		dialog.show();
		dialog.findViewById(R.id.dialog_positive).performClick();
		// Runs the main looper's queued tasks so that posted work, such as the dismiss listener's
		// call, has finished before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, clicks[0]);
		assertFalse(dialog.isShowing());
		assertEquals(1, dismissals[0]);

		// The same dialog is shown again, so this round also checks that it can be reused after a
		// dismissal.
		dialog.show();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_negative).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Still 1, so the negative button did not run the positive button's callback.
		assertEquals(1, clicks[0]);
		assertFalse(dialog.isShowing());
		// The count carries across both rounds, so 2 means one dismissal per click.
		assertEquals(2, dismissals[0]);
	}
}
