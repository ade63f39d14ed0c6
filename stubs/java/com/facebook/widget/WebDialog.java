package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Facebook SDK 3.x web dialog (feed dialog only). Nothing is shown and nothing
 * goes to a network: show() keeps the feed parameters in a list tests can read and then, on the
 * main looper as after the user's tap, completes with a post id.
 */
public class WebDialog {
	private static final List<Bundle> sFeedPosts = new CopyOnWriteArrayList<Bundle>();

	private final Bundle mParams;
	private final OnCompleteListener mListener;

	public interface OnCompleteListener {
		public void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Bundle mParams;
		private OnCompleteListener mListener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			mParams = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mParams, mListener);
		}
	}

	private WebDialog(Bundle params, OnCompleteListener listener) {
		mParams = params;
		mListener = listener;
	}

	public void show() {
		sFeedPosts.add(new Bundle(mParams));
		final Bundle values = new Bundle();
		values.putString("post_id", "100000000000001_" + sFeedPosts.size());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onComplete(values, null);
				}
			}
		});
	}

	/**
	 * The feed posts the stand-in received, oldest first; tests read it and may clear it.
	 */
	public static List<Bundle> getFeedPosts() {
		return sFeedPosts;
	}
}
