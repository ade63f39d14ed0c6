/*
 * Callbacks for completed Facebook login, logout, permission requests and session errors.
 */
package com.MeltaRa.sharing.facebook;


public interface FacebookListener
{
	void onFacebookLogin();
	void onFacebookLogout();
	void onFacebookAuthSuccess();
	void onFacebookError(Exception exception);
}
