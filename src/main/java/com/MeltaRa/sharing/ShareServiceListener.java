/*
 * Callbacks a share service uses to report profile data and finished shares.
 */
package com.MeltaRa.sharing;

public interface ShareServiceListener {
	public static final int MSG_PROFILE 	 = 1;
	
	void onProfileAvailable(int type, Object data);
	void onShareFinished(int type, ShareData shareData);
}
