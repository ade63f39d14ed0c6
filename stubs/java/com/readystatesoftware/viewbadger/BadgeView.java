package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the viewbadger library's badge: a small rounded text drawn over a target view.
 * The target is wrapped in a FrameLayout that takes its place (and layout params) in its parent,
 * and the badge sits in that frame at the corner asked. Hidden until show().
 */
public class BadgeView extends TextView {
	/** Gravity of each position the library numbers 1 to 5: 2 is top right. */
	private static final int[] POSITIONS = { Gravity.TOP | Gravity.LEFT,
			Gravity.TOP | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT,
			Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER };

	private final GradientDrawable mBackground = new GradientDrawable();

	/** Marks a frame a badge made, so further badges on the same target share it. */
	private static class BadgeFrame extends FrameLayout {
		BadgeFrame(Context context) {
			super(context);
		}
	}

	public BadgeView(Context context, View target) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (5 * density);
		setPadding(padding, 0, padding, 0);
		setGravity(Gravity.CENTER);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.WHITE);
		mBackground.setCornerRadius(8 * density);
		mBackground.setColor(Color.RED);
		setBackground(mBackground);
		setVisibility(View.GONE);
		frameOf(target).addView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				POSITIONS[1]));
	}

	public void setBadgeBackgroundColor(int color) {
		mBackground.setColor(color);
		invalidate();
	}

	/**
	 * @param position 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 centre
	 */
	public void setBadgePosition(int position) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.gravity = POSITIONS[position - 1];
		setLayoutParams(params);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private static FrameLayout frameOf(View target) {
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent instanceof BadgeFrame) {
			return (FrameLayout) parent;
		}
		FrameLayout frame = new BadgeFrame(target.getContext());
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);
		frame.addView(target);
		parent.addView(frame, index, params);
		return frame;
	}
}
