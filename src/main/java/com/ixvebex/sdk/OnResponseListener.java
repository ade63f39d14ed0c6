/*
 * Callback for a request with no result, reporting success or an error code and message.
 */
package com.ixvebex.sdk;

public interface OnResponseListener {
	public void onSuccess();
	public void onError(int errorCode, String error);
}
