/*
 * Puts an HTML5WebView inside a FrameLayout and keeps every instance that has not yet been
 * detached on the same page. A static list holds one Updater per instance, so updateUrl loads a
 * newly set URL into all of them. The URL of the last page that finished loading is kept in a
 * static field, so a newly created instance resumes there instead of at the set URL. Links that
 * leave the SDK site prefix are handed to an external app.
 */
package com.ixvebex.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class IxvebexWebView extends FrameLayout {
	private HTML5WebView mHtml5WebView;
	
	private Updater mUpdater;
	private static String sCurrentUrlSet;
	private static String sCurrentUrl;
	
	private class Updater {
		public void updateUrl() {
			mHtml5WebView.loadUrl(sCurrentUrlSet);
		}
	}
	
	private static ArrayList<Updater> sUpdaters;
	static void updateUrl(String url) {
		sCurrentUrlSet = url;
		// Clearing the resumed URL makes later instances start from the new URL instead of the
		// last finished page.
		sCurrentUrl = null;
		
		if (sUpdaters == null) {
			return;
		}
		
		for (Updater updater : sUpdaters) {
			updater.updateUrl();
		}
	}
	
	static int updaters() {
		return sUpdaters == null ? 0 : sUpdaters.size();
	}
	
	private static void addUpdater(Updater updater) {
		if (sUpdaters == null) {
			sUpdaters = new ArrayList<Updater>();
		}
		
		sUpdaters.add(updater);
	}
	
	private static void removeUpdater(Updater updater) {
		if (sUpdaters != null) {
			sUpdaters.remove(updater);
		}
	}
	
	
	public IxvebexWebView(Context context) {
		super(context);
		init();
	}

	public IxvebexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();		
	}
	
	public IxvebexWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();		
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters this instance so that a later static updateUrl call no longer reaches its
        // web view.
        removeUpdater(mUpdater);
    }

	private void init() {
		mHtml5WebView = new HTML5WebView(getContext());
		
		addView(mHtml5WebView.getLayout());
		
		if (sCurrentUrl != null) {
			mHtml5WebView.loadUrl(sCurrentUrl);
		} else {
			mHtml5WebView.loadUrl(sCurrentUrlSet);
		}
		
		mHtml5WebView.setWebViewClient(new WebsiteWebViewClient());
		
		mUpdater = new Updater();
		addUpdater(mUpdater);
	}
	
	private class WebsiteWebViewClient extends WebViewClient {

		// Links outside the SDK site are opened in an external app.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = false;

			if (!url.startsWith("https://m-sb.example/")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				getContext().startActivity(intent);
				ret = true;
			} else {
				ret = super.shouldOverrideUrlLoading(view, url);
			}

			return ret;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Stored statically, so this value is shared by all instances and read by init in the
			// next instance created.
			sCurrentUrl = url;
		}
	}
}
