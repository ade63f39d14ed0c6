package com.ixvebex.sdk;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Stand-in for the offers SDK's HTML5 web view: a WebView with JavaScript and DOM storage on,
 * held in a FrameLayout that getLayout hands to the screen showing it.
 */
public class HTML5WebView extends WebView {
	private final FrameLayout mLayout;

	public HTML5WebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		mLayout = new FrameLayout(context);
		mLayout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public FrameLayout getLayout() {
		return mLayout;
	}
}
