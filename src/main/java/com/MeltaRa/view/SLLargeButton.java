/*
 * Large button with a petal icon to the right of bold text, padded in proportion to its text size.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.util.AttributeSet;

import com.MeltaRa.R;

public class SLLargeButton extends SLButton {

	public SLLargeButton(Context context) {
		super(context);
		init();
	}

	public SLLargeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SLLargeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_petal, 0);
		setTextAppearance(getContext(), R.style.SLTextAppearanceLargePlusBold);
		setCustomTypeFace(DEFAULT_FONT_BOLD);
		// Read after setTextAppearance so the paddings follow the style's size: 40 px text gives
		// 40 px left padding, 20 px on the other sides and 80 px between text and icon.
		int textsize = (int)getTextSize();
		int textsizehalf = textsize >> 1;
		setPadding(textsize, textsizehalf, textsizehalf, textsizehalf);
		setCompoundDrawablePadding(textsize << 1);
	}

}
