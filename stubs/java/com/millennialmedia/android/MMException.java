package com.millennialmedia.android;

/**
 * Stand-in for the Millennial Media request error, given when a request fails.
 */
public class MMException extends Exception {

	private static final long serialVersionUID = 1L;
}
