/*
 * Finds the activity this package registers for MAIN with the LAUNCHER category and builds it
 * through Robolectric. It then builds each activity that the previous one started, so the screen
 * it ends on is wherever the start chain lands. The main looper is idled once, so that work posted
 * during setup settles before the window is read. The decor view's texts are then printed
 * depth-first, and the same view is drawn into a bitmap that is saved as a PNG.
 */
package com.MeltaRa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandInServers;

/**
 * The start (README): launches the manifest's launcher activity with the stand-in servers running,
 * follows the screens it opens, prints the texts the first screen shows and writes its screenshot
 * to target/start.png. Left out of the test run; run alone with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Started before any activity is built, so that screens which contact a server during
		// setup find one listening.
		StandInServers.start();
		// The package restriction keeps resolution to this app's own manifest entries.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// setup() runs create, start, resume and the first layout, so the screen is fully shown
		// and measured when it is returned.
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent)
				.setup().get();
		// Follows the chain until an activity starts nothing. For example, on a first run Launcher
		// starts Eula, and Eula's setup starts nothing, so Eula is the screen printed.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
		// Lets messages posted to the main thread during setup run, so the views reflect them
		// before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getName());
		printTexts(root);
		// The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour for the
		// screenshot.
		Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screenshot));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument does not change the output.
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
		StandInServers.stop();
	}

	private static void printTexts(View view) {
		// A view that is invisible or gone is skipped together with its whole subtree, so texts
		// hidden by a parent are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, so views with no text add no blank lines to the output.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
