package com.amobee.adsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Amobee ad view: a plain placeholder banner, 50 dp high, with the word "Ad".
 */
public class AmobeeAdPlaceholder extends TextView {

	public AmobeeAdPlaceholder(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		setBackgroundColor(Color.rgb(0xdd, 0xdd, 0xdd));
		setTextColor(Color.rgb(0x33, 0x33, 0x33));
	}
}
