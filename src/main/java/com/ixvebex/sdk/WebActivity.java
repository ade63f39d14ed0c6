/*
 * Activity that shows one web page in an HTML5WebView below a bar with the app icon, a title and a
 * back button. The start URL, frame color and title come from intent extras. The last finished
 * page URL is saved across recreation so the activity resumes there. Links outside the SDK site
 * open in another app, and the back key first steps back through web history. When the activity is
 * destroyed, it asks Ixvebex to refresh the messages count.
 */
package com.ixvebex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class WebActivity extends Activity {

	private HTML5WebView mHtml5WebView;
	private String mLastUrl;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ixvebex_sdk_activity_web);
		ImageView iv = (ImageView) findViewById(R.id.app_icon);
		iv.setImageResource(getApplicationInfo().icon);

		if (savedInstanceState != null) {
			mLastUrl = savedInstanceState.getString("lastUrl");
		}

		findViewById(R.id.back_button).setOnClickListener(new BackClickListener());

		mHtml5WebView = new HTML5WebView(this);

		FrameLayout mainLayout = (FrameLayout) findViewById(R.id.web_layout);
		mainLayout.addView(mHtml5WebView.getLayout());

		String url = getIntent().getStringExtra("com.ixvebex.sdk.url");
		// Blue is used when the caller passes no color.
		int color = getIntent().getIntExtra("com.ixvebex.sdk.color", Color.BLUE);
		String title = getIntent().getStringExtra("com.ixvebex.sdk.title");

		if (title == null) {
			title = "";
		}
		
		((TextView) findViewById(R.id.title)).setText(title);

		// setBackground exists only from API 16, so older devices use setBackgroundDrawable; the
		// NewApi suppression on onCreate covers this branch.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			findViewById(R.id.webframe).setBackgroundDrawable(new ColorDrawable(color));
		} else {
			findViewById(R.id.webframe).setBackground(new ColorDrawable(color));
		}

		// A URL saved before recreation takes priority over the intent URL, so after a rotation
		// the user stays on the page they had reached.
		if (mLastUrl != null) {
			Log.d("WebActivity", "last url: " + mLastUrl);
			mHtml5WebView.loadUrl(mLastUrl);
		} else {
			Log.d("WebActivity", "default url: " + url);
			mHtml5WebView.loadUrl(url);
		}

		mHtml5WebView.setWebViewClient(new WebsiteWebViewClient());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved until a page has finished loading, so a recreation before then falls
		// back to the intent URL.
		if (mLastUrl != null) {
			outState.putString("lastUrl", mLastUrl);
		}
	}

	@Override
	protected void onDestroy() {
		// The refresh uses the application context, which lives longer than this activity.
		Ixvebex.getInstance(this).updateMessagesCount(getApplicationContext());
		super.onDestroy();
	}

	private class BackClickListener implements View.OnClickListener {

		public void onClick(View v) {
			finish();
		}
	}

	private class WebsiteWebViewClient extends WebViewClient {

		// Links outside the SDK site are opened in an external app.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = false;

			// Links outside this prefix open in another app; returning true keeps them out of this
			// WebView, also when no installed app handles the link.
			if (!url.startsWith("https://m-sb.example/")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No installed app handles this link, so the current page stays.
				}
				ret = true;
			} else {
				ret = super.shouldOverrideUrlLoading(view, url);
			}

			return ret;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mLastUrl = url;
		}
	}
	
	@Override
	public void onBackPressed() {
		if (mHtml5WebView.canGoBack()) {
			mHtml5WebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
