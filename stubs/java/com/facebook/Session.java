package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK 3.x session (a sign-in service stand-in). Opening succeeds on the
 * device itself: no login screen, no network. The session moves to OPENED with the permissions
 * asked and gets a locally made access token; every state change reaches the registered status
 * callbacks on the main looper, as the SDK delivers them, so a callback never runs inside the
 * call that caused it.
 */
public class Session {
	private static final String SAVED_PERMISSIONS = "com.facebook.standin.Permissions";
	private static final String SAVED_TOKEN = "com.facebook.standin.Token";

	private static Session sActiveSession;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private final List<String> mPermissions = new ArrayList<String>();
	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback mCallback;
		private List<String> mPermissions = Collections.emptyList();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = permissions;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * Rebuilds the session UiLifecycleHelper saved in the bundle. A session that was open comes
	 * back in CREATED_TOKEN_LOADED, as after a restart, so the caller opens it without a login;
	 * null when nothing was saved.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy,
			StatusCallback callback, Bundle bundle) {
		String token = bundle.getString(SAVED_TOKEN);
		if (token == null) {
			return null;
		}
		Session session = new Session(context);
		session.mAccessToken = token;
		session.mPermissions.addAll(bundle.getStringArrayList(SAVED_PERMISSIONS));
		session.mState = SessionState.CREATED_TOKEN_LOADED;
		session.addCallback(callback);
		return session;
	}

	/**
	 * Makes a new active session; with allowLoginUI it is opened at once, since the stand-in's
	 * login always succeeds.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity);
		// Always becomes the active session and is returned, even without allowLoginUI; the SDK
		// instead returns null and leaves the active session alone unless a cached token lets it
		// open.
		setActiveSession(session);
		if (allowLoginUI) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		}
		return session;
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(mPermissions));
	}

	/**
	 * The locally made token of an open session (kept through a restore), null when closed or
	 * never opened.
	 */
	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Signs in with the permissions asked; a restored session keeps its token and permissions.
	 * The request's callback stays registered, as in the SDK.
	 */
	public void openForRead(OpenRequest request) {
		// There is no state check: the SDK throws UnsupportedOperationException when an already
		// opened session is opened again, while here it just moves to OPENED again.
		addCallback(request.mCallback);
		if (mAccessToken == null) {
			mAccessToken = "standin-" + UUID.randomUUID();
			mPermissions.addAll(request.mPermissions);
		}
		moveTo(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation() {
		mAccessToken = null;
		mPermissions.clear();
		moveTo(SessionState.CLOSED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		for (String permission : request.mPermissions) {
			if (!mPermissions.contains(permission)) {
				mPermissions.add(permission);
			}
		}
		moveTo(SessionState.OPENED_TOKEN_UPDATED);
	}

	/**
	 * A callback is kept once however often it is added, so the host's callback that is also the
	 * open request's and the UiLifecycleHelper's hears each change once.
	 */
	public void addCallback(StatusCallback callback) {
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	@Override
	public String toString() {
		return "{Session state:" + mState + ", permissions:" + mPermissions + "}";
	}

	/**
	 * Only an open session is saved; the bundle then holds what restoreSession needs.
	 */
	void saveTo(Bundle outState) {
		if (isOpened()) {
			outState.putString(SAVED_TOKEN, mAccessToken);
			outState.putStringArrayList(SAVED_PERMISSIONS, new ArrayList<String>(mPermissions));
		}
	}

	private void moveTo(final SessionState state) {
		mState = state;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			mHandler.post(new Runnable() {
				public void run() {
					callback.call(Session.this, state, null);
				}
			});
		}
	}
}
