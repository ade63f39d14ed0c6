package com.MeltaRa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.language.LanguageManager;

import java.util.Hashtable;

/**
 * Relies on a configurable custom font (Quicksand by default) instead of the default one
 */
public class SLTextView extends TextView {

   public static final String MYRIADPRO = "MyriadPro.otf";
   public static final String MYRIADPRO_BOLD = "MyriadPro_Bold.otf";
   public static final String BEBAS = "BEBAS.ttf";

   public static String DEFAULT_FONT = "Quicksand_Book.otf";
   public static String DEFAULT_FONT_BOLD = "Quicksand_Bold.otf";
   public static String DEFAULT_FONT_ITALIC = "Quicksand_Book_Oblique.otf";

   /**
    * Ctor
    * @param context base context
    */
   public SLTextView(final Context context) {
      super(context);
      init(null);
   }

   /**
    * Ctor - called when 'inflating' a view definition
    * @param context base context
    * @param attributeSet from the original view definition
    */
   public SLTextView(final Context context, final AttributeSet attributeSet) {
      super(context, attributeSet);
      // Only this constructor skips init in the layout editor. The other two run it
      // unconditionally.
      if (!isInEditMode()) {
         init(attributeSet);
      }
   }

   /**
    * Ctor
    * @param context base context
    * @param attributeSet from the original view definition
    * @param defStyle bitmask for properties of the view
    */
   public SLTextView(final Context context,
                     final AttributeSet attributeSet,
                     final int defStyle) {
      super(context, attributeSet, defStyle);
      init(attributeSet);
   }

   public static void setCustomTypeFace(final TextView view, final String typefaceName) {
      final Typeface typeface = SLTextView.getTypeface(view.getContext(), typefaceName);
      if (typeface != null) {
         view.setTypeface(typeface);
      }
   }

   private static Typeface getTypeface(Context context, String typefaceName) {
      // Typefaces are cached by file name, so each asset under fonts/ is loaded once per process.
      // A failed load is not cached and is retried on the next call.
      Typeface tf = typefaceCache.get(typefaceName);

      if (tf == null) {
         try {
            tf = Typeface.createFromAsset(context.getAssets(),
                                          "fonts/" + typefaceName);
            typefaceCache.put(typefaceName, tf);
         }
         catch (Exception e) {
            // On failure this returns null. The static helper then skips setTypeface, while the
            // instance setCustomTypeFace passes the null through.
            Log.e("Meltara", "Unable to create typeface: " + typefaceName + " due to: " + e.getMessage());
         }
      }

      return tf;
   }

   /**
    * an initialized storage of Typeface refs
    */
   private static final Hashtable<String, Typeface> typefaceCache =
         new Hashtable<String, Typeface>();

   private void init(final AttributeSet attributeSet) {
      // Get the default and custom font from the conf file
      try {
         // These are static fields, so every view created after this one sees the configured
         // names. This one must run before init's own setCustomTypeFace compares against
         // DEFAULT_FONT_BOLD.
         DEFAULT_FONT = getResources().getString(R.string.conf_default_font);
      }
      catch (Exception e) {
         DEFAULT_FONT = "Quicksand_Book.otf";
      }

      try {
         DEFAULT_FONT_BOLD =
         getResources().getString(R.string.conf_default_font_bold);
      }
      catch (Exception e) {
         DEFAULT_FONT_BOLD = "Quicksand_Bold.otf";
      }

      try {
         DEFAULT_FONT_ITALIC =
         getResources().getString(R.string.conf_default_font_italic);
      }
      catch (Exception e) {
         DEFAULT_FONT_ITALIC = "Quicksand_Book_Oblique.otf";
      }

      if (attributeSet != null) {
         final TypedArray typedArray =
               getContext().obtainStyledAttributes(
                     attributeSet, R.styleable.SLTextView);
         // Index 0 is the first attribute of the SLTextView styleable. A missing attribute yields
         // null and keeps the current typeface.
         final String customFont = typedArray.getString(R.styleable.SLTextView_customFont);
         typedArray.recycle();

         if (customFont != null) {
            setCustomTypeFace(customFont);
         }
      }

      checkLanguageAdjustment();
   }

   public void setGravity(int newgravity)
   {
	   // Breakout the gravity
	   int newGravityVertical = newgravity & (Gravity.TOP | Gravity.BOTTOM | Gravity.CENTER_VERTICAL);
	   int newGravityHorizontal = newgravity & (Gravity.LEFT | Gravity.RIGHT | Gravity.CENTER_HORIZONTAL);
	   // Either axis of NO_GRAVITY (0) means only one axis was given. If both are 0, the else
	   // branch below merges a horizontal of 0 with the old vertical part.
	   if (Gravity.NO_GRAVITY == newGravityVertical || Gravity.NO_GRAVITY == newGravityHorizontal)
	   {
		   if (Gravity.NO_GRAVITY != newGravityVertical)
		   {
			   // Has a vertical gravity, but not a horizontal one.
			   int oldgravity = getGravity();
			   super.setGravity(newGravityVertical | (oldgravity & (Gravity.LEFT | Gravity.RIGHT | Gravity.CENTER_HORIZONTAL)));
		   }
		   else
		   {
			   // Has a horizontal gravity, but not a vertical one.
			   int oldgravity = getGravity();
			   super.setGravity(newGravityHorizontal | (oldgravity & (Gravity.TOP | Gravity.BOTTOM | Gravity.CENTER_VERTICAL)));
		   }

	   }
	   else
	   {
		   // No missing gravities, just process normally.
		   super.setGravity(newgravity);
	   }
   }

   /**
    * The alignment is adjusted before the text is set so the new text is laid out with it.
    */
   public void setTextResource(int resid)
   {
	   // check gravity because some languages are RTL
	   checkLanguageAdjustment();
	   setText(resid);
   }

   public void setText(String newText)
   {
	   // check gravity because some languages are RTL
	   checkLanguageAdjustment();
	   super.setText(newText);
   }

   public void setCustomTypeFace(final String typefaceName) {
      /* The bold font is not applied for Spanish and Hungarian; any other font is always applied */
      if (!SLTextView.DEFAULT_FONT_BOLD.equals(typefaceName)
       || !LanguageManager.getInstance(getContext()).getLanguage().startsWith("es")
       && !LanguageManager.getInstance(getContext()).getLanguage().startsWith("hu"))
      {
    	  Typeface typeface = SLTextView.getTypeface(getContext(), typefaceName);
          setTypeface(typeface);
      }
   }

   private void checkLanguageAdjustment()
   {
	   // A horizontally centred view is left alone. Any other horizontal alignment is replaced by
	   // LEFT or RIGHT according to the language direction.
	   if (Gravity.CENTER_HORIZONTAL != (getGravity() & (Gravity.LEFT | Gravity.RIGHT | Gravity.CENTER_HORIZONTAL)))
	   {
		   // set gravity based on the language
		   if (LanguageManager.getInstance(getContext()).isRTLLanguage())
		   {
			   // right-to-left
			   setGravity(Gravity.RIGHT);
		   }
		   else
		   {
			   // left-to-right
			   setGravity(Gravity.LEFT);
		   }

	   }
   }

}
