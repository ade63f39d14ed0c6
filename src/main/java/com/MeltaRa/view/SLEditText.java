/*
 * Edit field whose constructors all apply a fixed background, text appearance, hint color and
 * italic custom font; it also offers a getter for its text without surrounding whitespace.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.MeltaRa.R;

public class SLEditText extends EditText {
	
	public SLEditText(Context context) {
		super(context);
		init();
	}

	public SLEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SLEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setBackgroundResource(R.drawable.edittext_bg);
		setTextAppearance(getContext(), R.style.SLEditTextAppearance);
		setHintTextColor(getResources().getColor(R.color.text_color_edit_hint));
		// Applied after setTextAppearance, which sets a typeface from the style and would replace
		// an earlier one.
		SLTextView.setCustomTypeFace(this, SLTextView.DEFAULT_FONT_ITALIC);
	}
	
	public String getTrimmedText() {
		return getText().toString().trim();
	}

}
