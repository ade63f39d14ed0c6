/*
 * Builds a padded settings row with a text label on the left and exactly one widget on the right,
 * chosen from the isToggle and isPortal XML attributes. A toggle takes precedence when both are
 * set, and a plain petal image is used when neither is. The label is laid out to the left of the
 * widget through the widget's fixed id, so every widget must receive its id before the label is
 * added. The getters expose the toggle or portal button for callers to wire up, and return null
 * when the row holds the other kind of widget.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.MeltaRa.R;
import com.obvefen.api.PortalButton;

/**
 * A SettingItemView simplifies the creation of a List Item View with a title
 * and a toggle, portal or petal button on the right side.
 */
public class SettingItemView extends RelativeLayout {

   /**
    * Fixed ids that let the label's LEFT_OF rule refer to whichever widget was added.
    */
   private static int ID_TOGGLE_BUTTON = 1001;
   private static int ID_PETAL_BUTTON = 1002;
   private static int ID_PORTAL_BUTTON = 1003;

   private SLToggleButton mToggleButton;
   private PortalButton mPortalButton;
   /**
    * Padding values in pixels: 20 on the left and right, 10 on the top and bottom.
    */
   private static final int padding = 10;
   private static final int paddingx2 = 20;

   public SettingItemView(final Context context, final AttributeSet attrs,
         final int defStyle) {
      super(context, attrs, defStyle);
      init(context, attrs);
   }

   public SettingItemView(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      init(context, attrs);
   }

   public SettingItemView(final Context context) {
      super(context);
      init(context, null);
   }

   private void init(final Context context, final AttributeSet attrs) {
      // style this view
      setBackgroundResource(R.drawable.popup_item_bckg);
      this.setPadding(paddingx2, padding, paddingx2, padding);

      // Starts empty so that a row built in code, or one with no itemText attribute, shows a blank
      // label instead of null.
      String itemtext = "";
      boolean isToggleItem = false;
      boolean isPortalButton = false;

      if (attrs != null) {
         final TypedArray typedArray = context.obtainStyledAttributes(attrs,
               R.styleable.SettingItemView);
         itemtext = typedArray.getString(R.styleable.SettingItemView_itemText);
         if (itemtext == null) {
            itemtext = "";
         }

         // Both flags default to false, which gives the petal image row.
         isToggleItem = typedArray.getBoolean(R.styleable.SettingItemView_isToggle, false);
         isPortalButton = typedArray.getBoolean(R.styleable.SettingItemView_isPortal, false);
         typedArray.recycle();
      }

      RelativeLayout.LayoutParams lp;
      int button_id;

      // Checked before isPortalButton, so a row with both attributes set becomes a toggle row.
      if (isToggleItem) {
         // Add toggle button on the right side of item
         mToggleButton = new SLToggleButton(context);
         button_id = ID_TOGGLE_BUTTON;
         lp = new RelativeLayout.LayoutParams(
               RelativeLayout.LayoutParams.WRAP_CONTENT,
               RelativeLayout.LayoutParams.WRAP_CONTENT);
         lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         lp.addRule(CENTER_VERTICAL);
         mToggleButton.setId(button_id);
         addView(mToggleButton, lp);
      }
      else if (isPortalButton) {
         // Add portal button on the right side of item
         mPortalButton = new PortalButton(context);
         mPortalButton.setResourceId(R.drawable.icon_petal);
         button_id = ID_PORTAL_BUTTON;
         lp = new RelativeLayout.LayoutParams(
               RelativeLayout.LayoutParams.WRAP_CONTENT,
               RelativeLayout.LayoutParams.WRAP_CONTENT);
         lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         lp.addRule(CENTER_VERTICAL);
         // clicking anywhere on the item triggers the portal button
         setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               mPortalButton.getButton().performClick();
            }
         });
         mPortalButton.setId(button_id);
         addView(mPortalButton, lp);
      }
      else {
         // Add small Petal button on the right side of item
         final ImageView petalButton = new ImageView(context);
         // The plain petal image is not kept in a field, so getToggleButton and getPortalButton
         // both return null for this kind of row.
         mToggleButton = null;
         button_id = ID_PETAL_BUTTON;
         petalButton.setImageResource(R.drawable.icon_petal);
         lp = new RelativeLayout.LayoutParams(
               RelativeLayout.LayoutParams.WRAP_CONTENT,
               RelativeLayout.LayoutParams.WRAP_CONTENT);
         lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         lp.addRule(CENTER_VERTICAL);
         petalButton.setId(button_id);
         addView(petalButton, lp);
      }

      // Add text to left of the button
      final SLTextView textview = new SLTextView(context);
      textview.setText(itemtext);
      textview.setTextAppearance(context, R.style.SLTextAppearanceLarge);
      // SLTextView skips the bold font when the language starts with "es" or "hu", so those rows
      // keep the font set by the text appearance.
      textview.setCustomTypeFace(SLTextView.DEFAULT_FONT_BOLD);
      // Right padding leaves a gap between the label and the widget on its right.
      textview.setPadding(0, 0, 20, 0);
      lp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      // Relies on button_id having been set in every branch above; a label that is too long wraps
      // before the widget instead of overlapping it.
      lp.addRule(RelativeLayout.LEFT_OF, button_id);
      lp.addRule(CENTER_VERTICAL);
      addView(textview, lp);
   }

   /**
    * Returns null unless the row was built with isToggle set.
    */
   public SLToggleButton getToggleButton() {
      return mToggleButton;
   }

   /**
    * Returns null unless the row is a portal row, which requires isPortal set and isToggle not
    * set.
    */
   public PortalButton getPortalButton() {
      return mPortalButton;
   }
}
