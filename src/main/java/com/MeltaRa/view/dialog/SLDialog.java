package com.MeltaRa.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.MeltaRa.R;

/**
 * The app's dialog frame: no platform title bar and the app's own background. The window feature
 * is set here because subclasses set their content right after this constructor.
 */
public class SLDialog extends Dialog {

	public SLDialog(Context context) {
		super(context);
		// Requesting a window feature after content is set throws, so this cannot be done after a
		// subclass's setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.dialog_background);
	}
}
