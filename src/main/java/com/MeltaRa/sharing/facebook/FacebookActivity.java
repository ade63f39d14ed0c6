package com.MeltaRa.sharing.facebook;

import java.util.List;

/**
 * A generic interface which should handle facebook login, logout,
 * permission requests and listener registration
 */

public interface FacebookActivity {
	/**
	 * Called by FBService when no user is logged in; the implementer reports back through the
	 * registered FacebookListener.
	 */
	public void facebookLogin();
	public void facebookLogout();
	public boolean isFacebookUserLoggedIn();
	public boolean isFacebookSupported();
	/**
	 * Completion must trigger onFacebookAuthSuccess so the deferred share or like resumes.
	 */
	public void requestNewPermission(List<String> permissions);
	public void registerFacebookListener(FacebookListener listener);
}
