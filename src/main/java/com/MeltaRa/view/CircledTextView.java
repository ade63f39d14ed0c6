/*
 * Draws a filled oval, colored from a resource, behind centered text, sized from the text size
 * when the view is built; every constructor ends in the same background setup.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;

import com.MeltaRa.R;

/**
 * TextView with circle image around.
 */
public class CircledTextView extends SLTextView {

    /**
     * Circle diameter as a multiple of the text size: 20 px text gives a 24 px oval.
     */
    private static final float RATIO = 1.2f;

    public CircledTextView(Context context) {
            super(context);
            setBackground();
    }

    public CircledTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setBackground();
    }

    public CircledTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setBackground();
    }
    
    private void setBackground() {
        // Read once at construction, so later text size changes don't resize the circle; the cast
        // drops fractions, so 13 px text gives 15 px (15.6).
        int size = (int)(getTextSize() * RATIO);
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(getContext().getResources().getColor(R.color.whatsnew_yellow));
        oval.setIntrinsicHeight(size);
        oval.setIntrinsicWidth(size);
        setBackgroundDrawable(oval);
        setGravity(Gravity.CENTER);
    }
}
