package com.MeltaRa.network.util;

/**
 * Hears how a link's shortening went; exactly one of success or error follows each start.
 */
public interface SLUrlShortnerListener {
	/**
	 * shortenUrl calls this at once, before the request is sent.
	 */
	void onUrlShortnerStarted(String longUrl);

	void onUrlShortnerSuccess(String longUrl, String shortUrl);

	void onUrlShortnerError(String longUrl, Exception exception);
}
