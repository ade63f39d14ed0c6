package com.MeltaRa.network.util;

import android.content.Context;

import org.w3c.dom.Element;

import java.net.URLEncoder;

/**
 * Likes of a scanned code, counted by the resolver (action=like and action=likecount); the reply is
 * {@code <like status="ok|liked" count="N"/>}, "liked" when this user had liked the code before.
 */
public class SLLikeManager extends SLResolverRequest {

	private static final String ACTION_LIKE = "like";
	private static final String ACTION_LIKE_COUNT = "likecount";

	private LikeListener mListener;

	public SLLikeManager(Context context, LikeListener listener) {
		super(context);
		mListener = listener;
	}

	public void getLikeCount(String barcodeValue) {
		// The value is URL-encoded so characters such as & or = in a barcode cannot end the
		// barcode parameter early.
		send(ACTION_LIKE_COUNT, "&barcode=" + URLEncoder.encode(barcodeValue));
	}

	public void like(String barcodeValue) {
		send(ACTION_LIKE, "&barcode=" + URLEncoder.encode(barcodeValue));
	}

	public void pause() {
		pauseAnswers();
	}

	public void resume() {
		resumeAnswers();
	}

	/** Thousands are shown shortened, as "1.2K", to fit the bar. */
	public String getLikeCountDisplay(int count) {
		// Below 1000 the number is shown as is, so 999 gives "999"; 1234 gives 1.234, printed with
		// one decimal as "1.2K".
		return count < 1000 ? Integer.toString(count) : String.format("%.1fK", count / 1000f);
	}

	@Override
	protected void onAnswer(String action, Element reply) {
		Element like = (Element) reply.getElementsByTagName("like").item(0);
		// A missing like element or a count that is not all digits is an error for either action,
		// a like included.
		if (like == null || !like.getAttribute("count").matches("\\d+")) {
			mListener.onError();
		} else if (ACTION_LIKE_COUNT.equals(action)) {
			mListener.onLikeCountFinished(Integer.parseInt(like.getAttribute("count")));
		} else if ("ok".equals(like.getAttribute("status"))) {
			mListener.onLikeSuccess();
		} else {
			mListener.onLikeFailure();
		}
	}

	@Override
	protected void onFailure(String action, Exception exception) {
		mListener.onError();
	}

	public interface LikeListener {
		void onLikeSuccess();

		void onLikeFailure();

		void onLikeCountFinished(int newCount);

		void onError();
	}
}
