package com.MeltaRa.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.MeltaRa.R;

/**
 * A checkable button with no text styling whose background image swaps between the on and off
 * drawables.
 */
public class SLToggleButton extends CompoundButton implements CompoundButton.OnCheckedChangeListener {

   private int imageOnResid;
   private int imageOffResid;

   /**
    * The constructor for creating the view within Java code.
    *
    * @param context
    */
   public SLToggleButton(final Context context) {
      super(context);
      init();
   }

   /**
    * The constructor for inflating the view from XML with a default style
    *
    * @param context
    * @param attrs
    * @param defStyle
    */
   public SLToggleButton(final Context context, final AttributeSet attrs,
         final int defStyle) {
      super(context, attrs, defStyle);
      init();
   }

   /**
    * The constructor for inflating the view from XML
    *
    * @param context
    * @param attrs
    */
   public SLToggleButton(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   private void init() {
      // Set correct resources
      imageOnResid = R.drawable.setting_on;
      imageOffResid = R.drawable.setting_off;

      setClickable(true);
      refreshDrawableResource();
      // The view listens to itself so the background follows every checked change. Another
      // setOnCheckedChangeListener call would replace this and stop the swap.
      setOnCheckedChangeListener(this);
   }

   public void setOnOffDrawables(final int residOn, final int residOff) {
      imageOnResid = residOn;
      imageOffResid = residOff;
      refreshDrawableResource();
   }

   private void refreshDrawableResource() {
      if (isChecked()) {
         setBackgroundResource(imageOnResid);
      }
      else {
         setBackgroundResource(imageOffResid);
      }
   }

   public void onCheckedChanged(final CompoundButton buttonView,
         final boolean isChecked) {
      refreshDrawableResource();
   }

   @Override
   public void onRestoreInstanceState(final Parcelable state) {
      // Keeps the checked state held before the restore, so a saved state cannot override a value
      // that was set programmatically.
      final boolean checkState = isChecked();
      super.onRestoreInstanceState(state);
      setChecked(checkState);
   }
}
