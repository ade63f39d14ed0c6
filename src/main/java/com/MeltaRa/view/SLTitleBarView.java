/*
 * A title bar that fills its parent's width and optionally shows one clickable "pedal" in its top
 * right corner, either a scanner or a home button, chosen from the XML pedalType attribute or
 * later through setPedalType. Each construction path runs init, which sets layout params, reads
 * the attributes, builds the pedal through addPedal and sets the background. A click first
 * notifies any registered PedalButtonCallback and then starts the activity matching the pedal's
 * view id. onMeasure sets the bar's height from the background's aspect ratio, raised if needed so
 * the pedal fits.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.MeltaRa.Hub;
import com.MeltaRa.R;
import com.MeltaRa.MeltaRa;

/**
 * standard title bar with button pedal links to other, possibly hidden activties
 */
public class SLTitleBarView extends FrameLayout implements View.OnClickListener {
   /**
    * Pedal type names, matched case-insensitively in addPedal against the XML or setPedalType
    * value.
    */
   public static final String PEDAL_SCANNER = "scanner";
   public static final String PEDAL_HOME = "home";

   /**
    * View ids given to the pedal so that onClick can tell which activity to launch.
    */
   private static final int SCANNER_PEDAL_ID = 100;
   private static final int HOME_PEDAL_ID = 101;

   /**
    * Pixel margins for the pedal, also used in onMeasure so the bar stays tall enough for the
    * pedal's top offset.
    */
   private int PEDAL_RIGHT_MARGIN = 10;
   private int PEDAL_TOP_MARGIN = 2;

   /**
    * Lets a screen run its own code just before a pedal click starts another activity.
    */
   public static interface PedalButtonCallback {
      void onEnteringScreenFromTitleBarPedal();
   }

   public SLTitleBarView(final Context context) {
      super(context);
      init(context, null);
   }

   public SLTitleBarView(final Context context, final AttributeSet attributeSet) {
      super(context, attributeSet);
      init(context, attributeSet);
   }

   public SLTitleBarView(final Context context,
                         final AttributeSet attributeSet,
                         final int defStyle) {
      super(context, attributeSet, defStyle);
      init(context, attributeSet);
   }


   /**
    * Defaults to the scanner pedal when XML gives no pedalType; field initializers run before the
    * constructor body, so init already sees this value.
    */
   private String mPedalType = PEDAL_SCANNER;
   private FrameLayout mPedalView;

   private void init(final Context context, final AttributeSet attributeSet) {
      // Style our self
      final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.FILL_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
      // These are RelativeLayout params, so the width fill and top alignment only take effect when
      // the parent is a RelativeLayout.
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      setLayoutParams(lp);

      // are we adding the pedal from the xml
      boolean addpedal = true;
      if (attributeSet != null) {
         final TypedArray typedArray = context.obtainStyledAttributes(
               attributeSet, R.styleable.SLTitleBarView);
         // showPedal defaults to true, so a bar declared without it still gets a pedal.
         addpedal = typedArray.getBoolean(R.styleable.SLTitleBarView_showPedal, true);
         final String buttonType = typedArray.getString(R.styleable.SLTitleBarView_pedalType);
         if (null != buttonType) {
        	 mPedalType = buttonType;
         }
      }

      if (addpedal) {
         addPedal();
      }

      // my background
      setBackgroundDrawable(context.getResources().getDrawable(R.drawable.title_bar));
   }

   private void addPedal() {
      // Each call rebuilds the pedal from scratch, so the old one is removed first to avoid two
      // pedals stacked in the corner.
      if (mPedalView != null) {
         // remove any leftovers
         this.removeView(mPedalView);
      }

      // add a placehold view to throw the different pedal scenarios on every
      // view is a different size so right align this on change and resize the bg
      // to match if/as needed
      mPedalView = new FrameLayout(this.getContext());
      if (mPedalType.equalsIgnoreCase(PEDAL_SCANNER)) {
    	  mPedalView.setId(SCANNER_PEDAL_ID);
    	  mPedalView.setBackgroundResource(R.drawable.scan_iris);
      }
      else if (mPedalType.equalsIgnoreCase(PEDAL_HOME)) {
    	  mPedalView.setId(HOME_PEDAL_ID);
    	  mPedalView.setBackgroundResource(R.drawable.home);
      }
      else {
    	  // invalid button type
    	  mPedalView = null;
    	  return;
      }
      mPedalView.setOnClickListener(this);

      final LayoutParams lp
      = new LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      // The FrameLayout gravity pins the pedal to the top right corner regardless of its
      // drawable's size.
      lp.gravity = Gravity.TOP | Gravity.RIGHT;
      lp.rightMargin = PEDAL_RIGHT_MARGIN;
      lp.topMargin = PEDAL_TOP_MARGIN;
      addView(mPedalView, lp);
   }

   /**
    * Can be called at any time; passing a name other than scanner or home removes the pedal.
    */
   public void setPedalType(String pedalType)
   {
	   // remember the pedal type
	   mPedalType = pedalType;

	   // completely recreate the pedal view
	   addPedal();
   }

   /**
    * Reloads the title bar background from resources, replacing the current background drawable.
    */
   public void refreshDrawables()
   {
	   // my background
	   setBackgroundDrawable(this.getContext().getResources().getDrawable(R.drawable.title_bar));
   }

   public void onClick(final View view) {
	  // The callback runs before the activity is started, whatever the pedal type.
	  if (pedalcallback != null)
	  {
		  pedalcallback.onEnteringScreenFromTitleBarPedal();
	  }

      final int id = view.getId();

      if (SCANNER_PEDAL_ID == id) {
         final Intent i = new Intent();
         i.setClass(view.getContext(), MeltaRa.class);
         view.getContext().startActivity(i);
      }
      else if (HOME_PEDAL_ID == id) {
         final Intent i = new Intent();
         i.setClass(view.getContext(), Hub.class);
         // CLEAR_TOP with SINGLE_TOP returns to an existing Hub instance and finishes the
         // activities above it, rather than adding a new Hub to the stack.
         i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
         view.getContext().startActivity(i);
      }
   }

   @Override
   protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
      // Children are measured here first, so the pedal's measured height is ready for the
      // comparison below.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      final Drawable bg = getBackground();
      if (null != bg) {
         // adjust our height relative to the background asset aspect
         final int width = MeasureSpec.getSize(widthMeasureSpec);
         // Keeps the background's aspect ratio: a width of 480 with a 320 by 40 background gives a
         // height of 480 * 40 / 320 = 60.
         int height = (width * bg.getIntrinsicHeight()) / bg.getIntrinsicWidth();
         if (null != mPedalView) {
            // compare against our pedal
            height = Math.max(height, mPedalView.getMeasuredHeight() + PEDAL_TOP_MARGIN);
         }
         setMeasuredDimension(width, height);
      }
   }

   /**
    * Only one callback is kept; a later call replaces the earlier one, and null stops the
    * notifications.
    */
   public void setPedalButtonCallback(PedalButtonCallback callback)
   {
	   pedalcallback = callback;
   }

   private PedalButtonCallback pedalcallback;

}
