/*
 * Callback for a deals request that reports an active flag, or an error code and message.
 */
package com.ixvebex.sdk;

public interface OnResponseDealsListener {
	public void onSuccess(boolean active);
	public void onError(int errorCode, String error);
}
