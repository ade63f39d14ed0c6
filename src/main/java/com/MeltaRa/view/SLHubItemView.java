/*
 * Builds a hub tile in a RelativeLayout: a square feature image is the anchor, with a shadow
 * behind it, a petal image at its bottom-left and a shrinking label at its top-left. The position
 * attribute mirrors the shadow and the paddings between left and right. The square's own onMeasure
 * derives the petal height, all paddings and the label limits from its measured width, then
 * measures again.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.MeltaRa.R;

public class SLHubItemView extends RelativeLayout {

	private ImageView mPedalView;
	private SLAutoShrinkTextView mTextView;
	private ImageView mShadowView;
	
	/**
	 * False only when the position attribute is "right", in any letter case; a missing attribute
	 * gives null and so a left tile.
	 */
	private boolean isPositionLeft;
	
	/**
	 * View id that the other children's alignment rules point at; the square sets it on itself in
	 * its constructor.
	 */
	private static final int ID_SQUARE = 1;
	
	private static final String POSITION_RIGHT="right";
	
	
	public SLHubItemView(Context context) {
		super(context);
		init(context, null);
	}

	public SLHubItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SLHubItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		
		SquareImageView squareView = new SquareImageView(context);
		LayoutParams topLeftParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(squareView, topLeftParam);
		
		mShadowView = new ImageView(context);
		mShadowView.setAdjustViewBounds(true);
		mShadowView.setScaleType(ScaleType.FIT_CENTER);
		
		LayoutParams shadowParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SLHubItemView);
		isPositionLeft = !POSITION_RIGHT.equalsIgnoreCase(a.getString(R.styleable.SLHubItemView_position));
		a.recycle();
		
		if (isPositionLeft) 
			mShadowView.setImageResource(R.drawable.hub_shadow_left);
		else
			mShadowView.setImageResource(R.drawable.hub_shadow_right);
		
		shadowParam.addRule(ALIGN_LEFT, ID_SQUARE);
		shadowParam.addRule(ALIGN_RIGHT, ID_SQUARE);
		shadowParam.addRule(ALIGN_TOP, ID_SQUARE);
		// Index 0 puts the shadow first in drawing order, under the square that was added before
		// it.
		addView(mShadowView, 0, shadowParam);
		
		
		mPedalView = new ImageView(context);
		mPedalView.setImageResource(R.drawable.petal);
		mPedalView.setScaleType(ScaleType.FIT_CENTER);
		mPedalView.setAdjustViewBounds(true);
		LayoutParams pedalParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pedalParam.addRule(ALIGN_LEFT, ID_SQUARE);
		pedalParam.addRule(ALIGN_BOTTOM, ID_SQUARE);
		addView(mPedalView, pedalParam);
		
		
		mTextView = new SLAutoShrinkTextView(context);
		mTextView.setTextAppearance(context, R.style.SLTextAppearanceLarge);
		mTextView.setCustomTypeFace(SLTextView.DEFAULT_FONT_BOLD);
		LayoutParams textParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParam.addRule(ALIGN_TOP, ID_SQUARE);
		textParam.addRule(ALIGN_LEFT, ID_SQUARE);
		addView(mTextView, textParam);
	}
	
	
	public void setText(String text) {
		mTextView.setText(text);
	}
	
	public void setImage(int image) {
		mPedalView.setImageResource(image);
	}
	
	public String getText() {
	 return (String) mTextView.getText();
	}
	
	/**
	 * Inner class so that its measure pass can resize the petal and the label; it needs mPedalView
	 * and mTextView, which init assigns before any measure.
	 */
	private class SquareImageView extends ImageView {
		
		public SquareImageView(Context context) {
			super(context);
			setImageResource(R.drawable.hub_features);
			setId(ID_SQUARE);
			setScaleType(ScaleType.FIT_END);
			setAdjustViewBounds(true);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
			int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
			
			// For a 300 px content width: petal height 100, padding 20, label top padding 10,
			// shadow padding 12, square bottom padding 33, and a label limit 270 px wide.
			int pedal_height = width / 3;
			mPedalView.setMaxHeight(pedal_height);
				
			int padding = width / 15;
			int text_padding_top = padding / 2;
			int padding_shadow = pedal_height / 8;
			
			//padding of the circle - 1/15 of width
			if (isPositionLeft) {
				setPadding(0, 0, padding_shadow, pedal_height / 3);
				mPedalView.setPadding(padding, 0, 0, 0);
				mTextView.setPadding(padding, text_padding_top, 0, 0);
			}
			else {
				setPadding(padding_shadow, 0, 0, pedal_height / 3);
				mPedalView.setPadding(padding + padding_shadow, 0, 0, 0);
				mTextView.setPadding(padding + padding_shadow, text_padding_top, 0, 0);
			}
			// The height limit is half the square's content height; the second measure below
			// applies the new padding to the square.
			mTextView.setWidthHeightLimits(width - padding - text_padding_top, height / 2);
		
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
