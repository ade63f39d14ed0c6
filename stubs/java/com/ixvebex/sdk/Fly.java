package com.ixvebex.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the offers SDK's floating button: a round button laid over the activity's content
 * at its bottom right, showing the unread count. Once unlocked, a tap opens the inbox.
 */
public class Fly {
	private final Activity mActivity;
	private final TextView mButton;
	private boolean mUnlocked;

	public Fly(Activity activity) {
		mActivity = activity;
		mButton = new TextView(activity);
		mButton.setGravity(Gravity.CENTER);
		mButton.setTextColor(Color.WHITE);
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(Color.rgb(0x24, 0x62, 0xa5));
		mButton.setBackground(circle);
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mUnlocked) {
					Ixvebex.getInstance(mActivity).openInbox(mActivity);
				}
			}
		});
	}

	public void showInView(View view) {
		float density = mActivity.getResources().getDisplayMetrics().density;
		int size = (int) (56 * density);
		int margin = (int) (16 * density);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size,
				Gravity.BOTTOM | Gravity.RIGHT);
		params.setMargins(margin, margin, margin, margin);
		((ViewGroup) view).addView(mButton, params);
	}

	public void hide() {
		ViewGroup parent = (ViewGroup) mButton.getParent();
		if (parent != null) {
			parent.removeView(mButton);
		}
	}

	public void unlock() {
		mUnlocked = true;
	}

	/**
	 * The stand-in has no deals of its own on the button, so only the count is shown.
	 */
	public void showMessages(int count, boolean canViewDeals) {
		mButton.setText(count > 0 ? String.valueOf(count) : "");
	}

	public void replaceButton(int background) {
		mButton.setBackgroundResource(background);
	}

	public void setVisibility(int visibility) {
		mButton.setVisibility(visibility);
	}
}
