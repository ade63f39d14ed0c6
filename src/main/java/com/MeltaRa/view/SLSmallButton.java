package com.MeltaRa.view;

import android.content.Context;
import android.util.AttributeSet;

import com.MeltaRa.R;

/**
 * Small button showing a petal drawable to the right of its text and
 * rendering the button text in the default bold font
 */
public class SLSmallButton extends SLButton {
   /**
    * Ctor
    * @param context base context
    */
   public SLSmallButton(final Context context) {
      super(context);
      init();
   }

   /**
    * XML Ctor
    * @param context base context
    * @param attributeSet originating from XML
    */
   public SLSmallButton(final Context context, final AttributeSet attributeSet) {
      super(context, attributeSet);
      init();
   }

   /**
    * XML Ctor
    * @param context base context
    * @param attributeSet originating from XML
    * @param defStyle style resource
    */
   public SLSmallButton(final Context context,
                        final AttributeSet attributeSet,
                        final int defStyle) {
      super(context, attributeSet, defStyle);
      init();
   }

   /**
    * initializes the view setting text appearance, font and padding
    */
   private void init() {
      // Skipped in the layout editor, so the preview shows a plain SLButton without the petal or
      // custom font.
      if (!isInEditMode()) {
         setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.petal_small, 0);

         setTextAppearance(getContext(), R.style.SLTextAppearanceMediumBold);
         setCustomTypeFace(DEFAULT_FONT_BOLD);

         // pad the text
         final int textsize = (int) getTextSize();
         // Padding scales with the font size set just above, so this must run after
         // setTextAppearance. For example, 24px text gives 24px side padding and 12px top and
         // bottom.
         final int textsizehalf = textsize >> 1;
         setPadding(textsize, textsizehalf, textsize, textsizehalf);
         setCompoundDrawablePadding(textsizehalf);
      }
   }
}
