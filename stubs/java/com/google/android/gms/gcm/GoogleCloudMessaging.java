package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging: registration returns a locally made id (the same one for
 * the whole process, as the service keeps an app's id); a push intent's type is its
 * "message_type" extra, a plain message when it has none.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging sInstance;

	private String mRegistrationId;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging();
		}
		return sInstance;
	}

	/**
	 * Declares IOException as the service does; the stand-in never fails.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		// Runs on any thread; the service's register throws IOException when called on the main
		// thread.
		if (mRegistrationId == null) {
			mRegistrationId = "standin-gcm-" + UUID.randomUUID();
		}
		return mRegistrationId;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
