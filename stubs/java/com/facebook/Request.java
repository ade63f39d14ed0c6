package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Facebook SDK 3.x Graph request. Nothing goes to a network: /me answers a fixed
 * stand-in profile, a POST is kept in a list tests can read and succeeds. A request needs an
 * open session, as the Graph API needs a token.
 */
public class Request {
	/**
	 * Every POST made, oldest first: its parameters plus its path under "graph_path".
	 */
	private static final List<Bundle> sPosts = new CopyOnWriteArrayList<Bundle>();

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mMethod;
	private GraphUserCallback mUserCallback;

	public interface GraphUserCallback {
		public void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod method) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters;
		mMethod = method;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		Request request = new Request(session, "me", null, HttpMethod.GET);
		request.mUserCallback = callback;
		return request;
	}

	/**
	 * The answers arrive on the main looper, one callback per request.
	 */
	public static void executeBatchAsync(Request... requests) {
		// Runs each request on the main thread and returns nothing, while the SDK runs the batch
		// in a background task and returns that task.
		Handler handler = new Handler(Looper.getMainLooper());
		for (final Request request : requests) {
			handler.post(new Runnable() {
				public void run() {
					Response response = request.executeAndWait();
					if (request.mUserCallback != null) {
						request.mUserCallback.onCompleted(
								response.getError() == null ? standInUser() : null, response);
					}
				}
			});
		}
	}

	public Response executeAndWait() {
		if (mSession == null || !mSession.isOpened()) {
			return new Response(new FacebookException("session is not open"));
		}
		if (mMethod == HttpMethod.POST) {
			Bundle post = mParameters == null ? new Bundle() : new Bundle(mParameters);
			post.putString("graph_path", mGraphPath);
			sPosts.add(post);
		}
		return new Response(null);
	}

	/**
	 * The Graph posts the stand-in received; tests read it and may clear it.
	 */
	public static List<Bundle> getPosts() {
		return sPosts;
	}

	private static GraphUser standInUser() {
		final JSONObject json = new JSONObject();
		try {
			json.put("id", "100000000000001");
			json.put("name", "Sam Standin");
			json.put("gender", "female");
			json.put("email", "sam.standin@example.com");
			json.put("birthday", "04/15/1990");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return new GraphUser() {
			public JSONObject getInnerJSONObject() {
				return json;
			}
		};
	}
}
