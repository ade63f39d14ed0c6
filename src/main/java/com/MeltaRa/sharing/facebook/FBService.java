/*
 * Performs Facebook shares and likes through the SDK's active session, deferring each request
 * until the hosting FacebookActivity reports a login or a granted publish permission. share and
 * like store their payload, then either act at once or record a pending action and start login.
 * onFacebookLogin and onFacebookAuthSuccess replay that action through handleAction, which
 * requests publish_actions when it is missing. After a login, while no profile has been sent, it
 * fetches the user's graph profile and passes it to the registered listener as a URL query
 * fragment. One instance is shared, and each getInstance or setContext call replaces its context.
 */
package com.MeltaRa.sharing.facebook;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.sharing.ShareData;
import com.MeltaRa.sharing.ShareServiceListener;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FBService implements FacebookListener{
	/**
	 * Every entry must be granted before hasPublishPermission reports true.
	 */
	private static final List<String> WRITE_PERMISSIONS = Arrays.asList("publish_actions");
	private static FBService fbServiceInstance = null;
	private ShareServiceListener shareListener = null;
	private Context mContext = null;
	/**
	 * The request waiting for login or permission; each login or auth callback reads it and resets
	 * it to NONE before acting.
	 */
	private PendingLoginAction mPendingLoginAction = PendingLoginAction.NONE;
	private SLPreferenceManager mPreferenceManager = null;
	private String mLikeUrl;
	private ShareData shareData;

	// Facebook Service codes and strings
	private static final String FB_KEY_ID = "id";
	private static final String FB_KEY_NAME = "name";
	private static final String FB_KEY_GENDER = "gender";
	private static final String FB_KEY_EMAIL = "email";
	private static final String FB_KEY_BIRTHDAY = "birthday";

	/**
	 * Graph path that a like posts to, with the liked URL sent as its object parameter.
	 */
	private static final String POST_ACTION_PATH = "me/og.likes";

	// Profile specific strings
	private static final String PROFILE_STR_COMMUNITY_ID = "communityid";
	private static final int COMMUNITY_FACEBOOK = 1;
	private static final String PROFILE_STR_USER_ID = "uid";
	private static final String PROFILE_STR_USER_NAME = "uname";
	private static final String PROFILE_STR_GENDER = "gender";
	private static final String PROFILE_STR_EMAIL = "email";
	private static final String PROFILE_STR_BIRTHDAY = "birthday";
	private static final String PROFILE_STR_COMMUNITY_TOKEN = "communityToken";
	private static final String PROFILE_STR_PICTURE_URL = "profilepictureurl";

	public static FBService getInstance(Context context) {
		if (fbServiceInstance == null) {
			fbServiceInstance = new FBService(context);
		}
		fbServiceInstance.setContext(context);
		return fbServiceInstance;
	}

	private FBService(Context context) {
		mPreferenceManager = SLPreferenceManager.getInstance(context);
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void registerListener(ShareServiceListener listener) {
		shareListener = listener;
	}

	/**
	 * A null argument falls back to the registered listener; with neither, or with no open
	 * session, nothing is requested. The result arrives later on the SDK callback, and only a
	 * successful response that carries a user reaches the listener.
	 */
	public void fetchUserData (ShareServiceListener listener) {
		ShareServiceListener callback = null;
		if (listener == null) {
			callback = shareListener;
		} else {
			callback = listener;
		}

		if (callback != null) {
			try {
				final ShareServiceListener listener1 = callback;
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					Request userRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (response.getError() == null) {
								if(user != null){
									String profileData = generateProfileDataString(user.getInnerJSONObject());
									//post profile data to the server
									listener1.onProfileAvailable(ShareServiceListener.MSG_PROFILE, profileData);
								}
							}
						}
					});
					Request.executeBatchAsync(userRequest);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The data is stored before login so openShareDialog can use it after the callbacks; a context
	 * that is not a FacebookActivity makes this do nothing.
	 */
	public void share(ShareData mySharable) {
		shareData = mySharable;
		if(mContext instanceof FacebookActivity){
			FacebookActivity activity = (FacebookActivity)mContext;

			if(activity.isFacebookUserLoggedIn()){
				handleAction(PendingLoginAction.SHARE);
			}
			else{
				mPendingLoginAction = PendingLoginAction.SHARE;
				activity.facebookLogin();
			}
		}
	}

	/**
	 * Mirrors share: the URL is kept for handleAnnounce, which may run only after login.
	 */
	public void like(String likeUrl) {
		mLikeUrl = likeUrl;
		if(mContext instanceof FacebookActivity){
			FacebookActivity activity = (FacebookActivity)mContext;

			if(activity.isFacebookUserLoggedIn()){
				handleAction(PendingLoginAction.LIKE);
			}
			else{
				mPendingLoginAction = PendingLoginAction.LIKE;
				activity.facebookLogin();
			}
		}
	}
	
	/**
	 * Without publish permission, the action is parked and a permission request is started for
	 * onFacebookAuthSuccess to replay. NONE and PROFILE match no case and do nothing.
	 */
	private void handleAction(PendingLoginAction action){
		if(hasPublishPermission()){
			switch(action){
				case SHARE:
					openShareDialog();
					break;
				case LIKE:
					handleAnnounce();
					break;
			}
		}
		else {
			if(mContext instanceof FacebookActivity){
				mPendingLoginAction = action;
				FacebookActivity activity = (FacebookActivity)mContext;
				activity.requestNewPermission(WRITE_PERMISSIONS);
			}
		}
	}

	private enum PendingLoginAction {
		NONE,
		SHARE,
		PROFILE,
		LIKE
	}

	/**
	 * False with no active session; otherwise true only when the session grants every
	 * WRITE_PERMISSIONS entry.
	 */
	private boolean hasPublishPermission() {
		boolean supportsWritePermission = false;
		Session session = Session.getActiveSession();
		if (session != null) {
			supportsWritePermission = true;
			for(int i = 0; i <WRITE_PERMISSIONS.size(); i++){
				String permission = WRITE_PERMISSIONS.get(i);
				if (!session.getPermissions().contains(permission)){
					supportsWritePermission = false;
					break;
				}
			}
		}
		return supportsWritePermission;
	}

	/**
	 * Builds a fragment such as &communityid=1&uid=...&uname=..., with each value URL-encoded as
	 * UTF-8. A missing key throws JSONException and stops the build there, returning the pairs
	 * already added, so the fragment may be partial.
	 */
	private String generateProfileDataString(JSONObject userJson) {
		String profileData = "";
		try {
			profileData += "&" + PROFILE_STR_COMMUNITY_ID + "=" + COMMUNITY_FACEBOOK;
			profileData += "&" + PROFILE_STR_USER_ID + "=" + URLEncoder.encode(userJson.getString(FB_KEY_ID), "UTF-8");
			profileData += "&" + PROFILE_STR_USER_NAME + "=" + URLEncoder.encode(userJson.getString(FB_KEY_NAME), "UTF-8");
			profileData += "&" + PROFILE_STR_GENDER + "=" + URLEncoder.encode(userJson.getString(FB_KEY_GENDER), "UTF-8");
			profileData += "&" + PROFILE_STR_EMAIL + "=" + URLEncoder.encode(userJson.getString(FB_KEY_EMAIL), "UTF-8");
			profileData += "&" + PROFILE_STR_BIRTHDAY + "=" + URLEncoder.encode(userJson.getString(FB_KEY_BIRTHDAY), "UTF-8");
			profileData += "&" + PROFILE_STR_COMMUNITY_TOKEN + "=" + URLEncoder.encode(Session.getActiveSession().getAccessToken(), "UTF-8");
			profileData += "&" + PROFILE_STR_PICTURE_URL + "=" + URLEncoder.encode("http://graph.facebook.com/" + userJson.getString(FB_KEY_ID) + "/picture", "UTF-8");
		} catch (JSONException e) {
			Log.w("Facebook-Example", "JSON Error in response");
		} catch (FacebookError e) {
			Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			profileData += "error=encoding_error";
		}
		return profileData;
	}

	private void openShareDialog(){
		Bundle params = new Bundle();
		String bodyMsg = LanguageManager.getExistingInstance().removeToken(
				R.string.screen_share_fb_description, "{APP_URL}", shareData.getLink());
		String caption = LanguageManager.getExistingInstance().getString(
				R.string.screen_share_fb_caption, "Found this using MeltaRa");
		// The picture parameter is sent only when the share data has an image; the other four
		// fields go out in both branches.
		if (shareData.getImage() != null){
			params.putString("name", shareData.getName());
			params.putString("caption", caption);
			params.putString("description", bodyMsg);
			params.putString("link", shareData.getLink());
			params.putString("picture", shareData.getImage());
		} else{
			params.putString("name", shareData.getName());
			params.putString("caption", caption);
			params.putString("description", bodyMsg);
			params.putString("link", shareData.getLink());
		}

		WebDialog feedDialog = (
				new WebDialog.FeedDialogBuilder(mContext, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values,FacebookException error) {
						String msg = null;
						// A completed dialog without a post_id counts as cancelled, as does a
						// cancellation exception; any other error shows the error message.
						if (error == null) {
							final String postId = values.getString("post_id");
							if (postId != null) {
								msg = LanguageManager.getExistingInstance().getString(
										R.string.text_fb_share_successful, "Posted on Facebook");
							} else {
								msg = LanguageManager.getExistingInstance().getString(
										R.string.text_fb_share_cancelled, "Facebook Post cancelled");
							}
						} else if (error instanceof FacebookOperationCanceledException) {
							msg = LanguageManager.getExistingInstance().getString(
									R.string.text_fb_share_cancelled, "Facebook Post cancelled");
						} else {
							msg = LanguageManager.getExistingInstance().getString(
									R.string.text_fb_share_error, "Error in posting");
						}

						if(msg != null){
							Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
						}
					}
				})
				.build();
		feedDialog.show();
	}
	
	private void handleAnnounce(){
		// The Graph POST blocks in executeAndWait off the main thread, and the response is handled
		// in onPostExecute on the main thread, where a toast can be shown.
		AsyncTask<Void, Void, Response> task = new AsyncTask<Void, Void, Response>() {
			@Override
			protected Response doInBackground(Void... voids) {
				Bundle param = new Bundle();
				param.putString("object", mLikeUrl);
				Request req = new Request(Session.getActiveSession(), POST_ACTION_PATH, param, HttpMethod.POST);
				return req.executeAndWait();
			}
			
			@Override
			protected void onPostExecute(Response response){
				onPostActionResponse(response);
			}
		};
		task.execute();
	}
	
	/**
	 * Success shows nothing; only an error response shows a toast.
	 */
	private void onPostActionResponse(Response response) {
		String msg;
		if (response.getError() == null) {
			//do nothing
		}
		else {
			msg = LanguageManager.getExistingInstance().getString(
					R.string.text_fb_share_error, "Error in posting");
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onFacebookError(Exception e) {
		String msg = LanguageManager.getExistingInstance().getString(
				R.string.text_fb_connect_error, "Error in connecting to Facebook");
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
		// Dropping the pending action keeps a failed login from replaying an older share or like.
		mPendingLoginAction = PendingLoginAction.NONE;
	}

	@Override
	public void onFacebookLogin() {
		PendingLoginAction currentAction = mPendingLoginAction;
		mPendingLoginAction = PendingLoginAction.NONE;
		// Profile data is fetched after each login until the preference records a successful post.
		if (!mPreferenceManager.getFaceBookProfileSent()) {
			fetchUserData(null);
			mPreferenceManager.setAppLaunchCount(-1);
		}
		
		// A login with no pending share or like asks for no publish permission.
		if (currentAction != PendingLoginAction.NONE) {
			handleAction(currentAction);
		}
	}

	@Override
	public void onFacebookLogout() {
	}

	@Override
	public void onFacebookAuthSuccess() {
		// With NONE pending, handleAction does nothing if permission is present; otherwise it
		// requests publish permission again.
		PendingLoginAction currentAction = mPendingLoginAction;
		mPendingLoginAction = PendingLoginAction.NONE;
		handleAction(currentAction);
	}
}
