package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x session states (sign-in service stand-in): only the states
 * the stand-in Session passes through.
 */
public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED
}
