package com.facebook.android;

/**
 * Stand-in for the legacy Facebook SDK error; unchecked, so callers may catch it around code that
 * declares nothing. The stand-in never throws it.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
