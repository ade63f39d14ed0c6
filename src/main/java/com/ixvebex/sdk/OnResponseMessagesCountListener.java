/*
 * Callback that returns a message count on success, or an error code and message.
 */
package com.ixvebex.sdk;

public interface OnResponseMessagesCountListener {
	public void onSuccess(int count);
	public void onError(int errorCode, String error);
}
