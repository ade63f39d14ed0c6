package com.MeltaRa.coresdk;

import android.content.Context;

/**
 * Supplies new user ids; init is meant to run before getNewUserId.
 */
public interface IUserIdGenerator {

	// Init
	public void init(Context context);

	// Get User Id
	public String getNewUserId();

}
