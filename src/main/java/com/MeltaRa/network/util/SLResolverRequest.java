package com.MeltaRa.network.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.MeltaRa.coresdk.SDKManager;

import org.w3c.dom.Element;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A request of the resolver's own services (action=NAME with the user's parameters, as the history
 * and profile requests are built), sent off the UI thread. Its answer comes back on the UI thread,
 * and waits there while the screen is paused.
 */
abstract class SLResolverRequest {

	/**
	 * Bound to the main looper, so answers reach the UI thread whichever thread built the request.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mBaseUrl;
	private boolean mPaused;
	/** Every answer that came while paused: a like and a count may both be on their way. */
	private final List<Runnable> mHeldAnswers = new ArrayList<Runnable>();

	SLResolverRequest(Context context) {
		mBaseUrl = SDKManager.getInstance(new ContextWrapper(context)).getSBResolverURLBasePara();
	}

	/** The reply's root element, on the UI thread. */
	protected abstract void onAnswer(String action, Element reply);

	/** A failed request or an unreadable reply, on the UI thread. */
	protected abstract void onFailure(String action, Exception exception);

	protected void send(final String action, final String parameters) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable answer;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(mBaseUrl + "&action=" + action + parameters).openConnection();
					try {
						// Only 2xx counts as an answer; for example 404 / 100 = 4, so the request
						// fails before the body is read.
						if (connection.getResponseCode() / 100 != 2) {
							throw new IOException("HTTP " + connection.getResponseCode());
						}
						final Element reply = DocumentBuilderFactory.newInstance().newDocumentBuilder()
								.parse(connection.getInputStream()).getDocumentElement();
						answer = new Runnable() {
							@Override
							public void run() {
								onAnswer(action, reply);
							}
						};
					} finally {
						// The reply is already parsed into a DOM here, so closing the connection
						// leaves the answer intact.
						connection.disconnect();
					}
				} catch (final Exception e) {
					answer = new Runnable() {
						@Override
						public void run() {
							onFailure(action, e);
						}
					};
				}
				deliver(answer);
			}
		}).start();
	}

	private void deliver(final Runnable answer) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The paused state is read when the answer reaches the UI thread, not when the
				// request finished.
				if (mPaused) {
					mHeldAnswers.add(answer);
				} else {
					answer.run();
				}
			}
		});
	}

	protected void pauseAnswers() {
		mPaused = true;
	}

	protected void resumeAnswers() {
		mPaused = false;
		// mPaused is checked on every round: an answer that pauses again stops the flush, and the
		// rest stay held in their order.
		while (!mPaused && !mHeldAnswers.isEmpty()) {
			mHeldAnswers.remove(0).run();
		}
	}
}
