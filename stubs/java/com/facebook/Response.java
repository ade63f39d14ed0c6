package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x Graph response: only its error, null when the request
 * succeeded.
 */
public class Response {
	private final FacebookException mError;

	Response(FacebookException error) {
		mError = error;
	}

	public FacebookException getError() {
		return mError;
	}
}
