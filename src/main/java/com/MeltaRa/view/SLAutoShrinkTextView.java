/*
 * Text view that lowers its text size during measurement until its content fits width and height
 * limits set by a parent. It returns to the last explicitly chosen size each time new limits
 * arrive.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

public class SLAutoShrinkTextView extends SLTextView {
    private static final float MIN_TEXT_SIZE = 1;

    private int mWidthLimit = 0;
    private int mHeightLimit = 0;
    /**
     * Last size set through setTextAppearance or setTextSize, in pixels; the shrink loop changes
     * the size through super, so this value survives.
     */
    private float mDefaultTextSize;

    public SLAutoShrinkTextView(Context context) {
        super(context);
        mDefaultTextSize = getTextSize();
    }

    public SLAutoShrinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefaultTextSize = getTextSize();
    }

    public SLAutoShrinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDefaultTextSize = getTextSize();
    }

    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
        mDefaultTextSize = getTextSize();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        mDefaultTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mDefaultTextSize = getTextSize();
    }
    
    public void setWidthHeightLimits(int w, int h) {
        mWidthLimit = w;
        mHeightLimit = h;
        // Calls super so that mDefaultTextSize is not overwritten; restarting from the default
        // lets the text grow again when the limits widen.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Zero or negative limits mean no shrinking, which is the state until setWidthHeightLimits
        // is called.
        if (mWidthLimit <= 0 || mHeightLimit <= 0)
            return;

        int v_padding = getTotalPaddingTop() + getTotalPaddingBottom();
        int h_padding = getTotalPaddingLeft() + getTotalPaddingRight();

        // shrink the text until it fits both limits
        int height = getMeasuredHeight() - v_padding;
        while (height > mHeightLimit || getMeasuredWidth() - h_padding > mWidthLimit) {
            float currentSize = getTextSize();
            if (currentSize <= MIN_TEXT_SIZE)
                return;
                
            // A size above the content height drops straight to that height; otherwise it falls by
            // 1 px per remeasure. For example, 30 px text measuring 45 px tall against a 40 px
            // limit goes to 29 px and is measured again.
            if (currentSize > height)
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
            else 
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize - MIN_TEXT_SIZE);
                
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            height = getMeasuredHeight() - v_padding;
        }
    }
}
