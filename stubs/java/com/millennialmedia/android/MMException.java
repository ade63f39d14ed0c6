package com.millennialmedia.android;

/**
 * Stand-in for the Millennial Media request error; the stand-in never fails a request.
 */
public class MMException extends Exception {

	private static final long serialVersionUID = 1L;
}
