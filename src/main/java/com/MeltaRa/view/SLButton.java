package com.MeltaRa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.MeltaRa.R;
import com.MeltaRa.language.LanguageManager;

/**
 * Button in the app's configurable font, the base of the large and small petal buttons.
 */
public class SLButton extends Button {

	/** The bold font file, read from conf_default_font_bold before a subclass sets its font. */
	protected static String DEFAULT_FONT_BOLD = SLTextView.DEFAULT_FONT_BOLD;

	public SLButton(Context context) {
		super(context);
		readFonts();
	}

	public SLButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readFonts();
	}

	public SLButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readFonts();
	}

	private void readFonts() {
		// Read in every constructor and shared by all buttons; the value read before is the
		// fallback when the string is missing.
		DEFAULT_FONT_BOLD = LanguageManager.getInstance(getContext()).getString(R.string.conf_default_font_bold, DEFAULT_FONT_BOLD);
	}

	/**
	 * As SLTextView does, the bold font is not applied for Spanish and Hungarian.
	 */
	public void setCustomTypeFace(String fontFile) {
		String language = LanguageManager.getInstance(getContext()).getLanguage();
		// Any other font is always applied; the bold one is skipped only when the language starts
		// with "es" or "hu".
		if (!DEFAULT_FONT_BOLD.equals(fontFile) || !language.startsWith("es") && !language.startsWith("hu")) {
			SLTextView.setCustomTypeFace(this, fontFile);
		}
	}
}
