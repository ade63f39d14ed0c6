/*
 * Offers three help topics. A click on any of them opens Help with the topic as an extra and
 * closes the menu.
 */
package com.MeltaRa.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.MeltaRa.Help;
import com.MeltaRa.R;

/**
 * The help topics; each opens its page of Help.
 */
public class HelpMenuDialog extends SLDialog implements View.OnClickListener {

	public HelpMenuDialog(Context context) {
		super(context);
		setContentView(R.layout.help_menu_dialog);
		findViewById(R.id.help_menu_features).setOnClickListener(this);
		findViewById(R.id.help_menu_faq).setOnClickListener(this);
		findViewById(R.id.help_menu_trouble).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The default covers the third row: a click on neither features nor FAQ opens
		// troubleshooting.
		String type = Help.HELP_TROUBLE;
		if (view.getId() == R.id.help_menu_features) {
			type = Help.HELP_FEATURES;
		} else if (view.getId() == R.id.help_menu_faq) {
			type = Help.HELP_FAQ;
		}
		getContext().startActivity(new Intent(getContext(), Help.class).putExtra(Help.KEY_HELP_TYPE, type));
		// Closed after the start, so the menu is gone when the user returns from Help.
		dismiss();
	}
}
