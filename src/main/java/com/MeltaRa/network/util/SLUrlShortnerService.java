/*
 * Shortens a link by sending action=shorten through the base request, whose answer comes back on
 * the UI thread and is held while paused. mLongUrl holds the link of the latest shortenUrl call,
 * and every success or error reports that link. onPause and onResume must follow the screen's
 * lifecycle so that no answer is delivered while it is hidden.
 */
package com.MeltaRa.network.util;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.net.URLEncoder;

/**
 * Shortens a share link through the resolver (action=shorten); the reply is
 * {@code <shorturl>URL</shorturl>}.
 */
public class SLUrlShortnerService extends SLResolverRequest {

	private static final String ACTION_SHORTEN = "shorten";

	private SLUrlShortnerListener mListener;
	private String mLongUrl;

	public SLUrlShortnerService(Context context, SLUrlShortnerListener listener) {
		super(context);
		mListener = listener;
	}

	public void shortenUrl(String longUrl) {
		// The reply does not carry the long link, so it is kept here for the answer to name.
		mLongUrl = longUrl;
		mListener.onUrlShortnerStarted(longUrl);
		send(ACTION_SHORTEN, "&url=" + URLEncoder.encode(longUrl));
	}

	public void onPause() {
		pauseAnswers();
	}

	public void onResume() {
		resumeAnswers();
	}

	@Override
	protected void onAnswer(String action, Element reply) {
		Node shortUrl = reply.getElementsByTagName("shorturl").item(0);
		// A missing or empty shorturl element counts as an error, so each start still ends in
		// exactly one success or error.
		if (shortUrl != null && shortUrl.getTextContent().length() > 0) {
			mListener.onUrlShortnerSuccess(mLongUrl, shortUrl.getTextContent());
		} else {
			mListener.onUrlShortnerError(mLongUrl, new IllegalStateException("No short link in the reply"));
		}
	}

	@Override
	protected void onFailure(String action, Exception exception) {
		// Reached on a non-2xx status, a network error or an unparsable reply.
		mListener.onUrlShortnerError(mLongUrl, exception);
	}
}
