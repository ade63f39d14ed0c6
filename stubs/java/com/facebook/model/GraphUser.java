package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3.x Graph user: the profile fields as the JSON the Graph API
 * returns for /me.
 */
public interface GraphUser {
	/**
	 * The SDK's GraphUser also has getters such as getId and getName; this stub has only the JSON.
	 */
	public JSONObject getInnerJSONObject();
}
