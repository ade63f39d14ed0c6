package com.millennialmedia.android;

/**
 * Stand-in for the Millennial Media ad request listener; the stand-in calls requestCompleted or
 * requestFailed.
 */
public interface RequestListener {
	public void requestFailed(MMAd ad, MMException exception);

	public void requestCompleted(MMAd ad);

	public void MMAdOverlayLaunched(MMAd ad);

	public void MMAdOverlayClosed(MMAd ad);

	public void MMAdRequestIsCaching(MMAd ad);

	public void onSingleTap(MMAd ad);
}
