/*
 * Routes a share request to email, Facebook or Twitter. As listener of both services, it logs an
 * analytics event when a share finishes and posts profile data to the resolver server when it
 * becomes available. The instance is created lazily, and each getInstance call replaces the static
 * context, so the latest caller's context receives intents and dialogs. share or like remembers
 * the service type, and receiveResponse uses it to set the matching profile-sent preference after
 * a 2xx reply.
 */
package com.MeltaRa.sharing;

import android.content.Context;
import android.content.Intent;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.network.NetworkModule;
import com.MeltaRa.network.NetworkModuleListener;
import com.MeltaRa.sharing.facebook.FBService;
import com.MeltaRa.sharing.facebook.FacebookActivity;
import com.MeltaRa.sharing.twitter.TwitterService;

import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.inject.Inject;

import roboguice.RoboGuice;

public class ShareManager implements ShareServiceListener, NetworkModuleListener {

	private static ShareManager mInstance = null;
	private static Context mContext = null;
	private static FBService mFbService;
	private static TwitterService mTwService;

	private NetworkModule mNetworkModule = null;
	
	/**
	 * Service of the latest share or like call; 0 until one is made, which matches neither flag in
	 * receiveResponse.
	 */
	private int mCurrentServiceType = 0;
	@Inject private SLFlurryManager mFlurryManager;

	public static final int SHARE_VIA_EMAIL = 1;
	public static final int SHARE_VIA_FACEBOOK = 2;
	public static final int SHARE_VIA_TWITTER = 3;

	/**
	 * The first caller's context builds the instance and its services; later calls only replace
	 * mContext.
	 */
	public static ShareManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ShareManager(context);
		}
		mContext = context;
		return mInstance;
	}

	private ShareManager(Context context) {
		RoboGuice.getInjector(context).injectMembers(this);
		mFbService = FBService.getInstance(context);
		mTwService = TwitterService.getInstance(context);
	}

	public void release() {

	}

	public void cancelSharing(){
		if(mNetworkModule != null)
			mNetworkModule.cancelCurrent();
	}

	/**
	 * data is cast to String, so a service must pass the query fragment it built; any exception
	 * from the post is dropped.
	 */
	@Override
	public void onProfileAvailable(int type, Object data) {
		String profileData = (String)data;

		try {
			postProfileDataToServer(type, profileData);
		} catch (Exception e) {
		}
	}

	@Override
	public void onShareFinished(int type, ShareData shareData) {
		switch(type){

		// Email is logged in share when its chooser opens, so only the two asynchronous services
		// are logged here.
		case ShareManager.SHARE_VIA_FACEBOOK:
			try {
				mFlurryManager.logScanSharedEvent("Facebook", shareData);
			} catch (Exception e) {
			}
			break;
		case ShareManager.SHARE_VIA_TWITTER:
			try {
				mFlurryManager.logScanSharedEvent("Twitter", shareData);
			} catch (Exception e) {
			}
			break;
		}

	}

	private void postProfileDataToServer(int source, String profileData) {
		// Only MSG_PROFILE posts. profileData already starts with '&', so it joins the query
		// directly, e.g. ...&action=userprofile&communityid=1&uid=...
		if (source == MSG_PROFILE) {
			mNetworkModule = NetworkModule.getInstance();
			mNetworkModule.setListener(this);
			String server = SDKManager.getExistingInstance().getResolverUrlSB();
			String url = server + "&appid=" + SDKManager.getExistingInstance().getAppId() + "&action=userprofile" + profileData;
			mNetworkModule.sendRequest(url);
		}
	}

	public void like(String likeURL) {
		/* Initialize Facebook Activity specific stuff */
		SLPreferenceManager pManager = SLPreferenceManager.getInstance(mContext);
		// Remembered so receiveResponse sets the Facebook "profile sent" flag.
		mCurrentServiceType = SHARE_VIA_FACEBOOK;
		mFbService.setContext(mContext);
		if(mContext instanceof FacebookActivity)
			((FacebookActivity)mContext).registerFacebookListener(mFbService);
		mFbService.registerListener(this);
		mFbService.like(likeURL);
	}

	public void share(int serviceType, ShareData sd) {

		SLPreferenceManager pManager = SLPreferenceManager.getInstance(mContext);

		mCurrentServiceType = serviceType;
		switch (serviceType) {
		case SHARE_VIA_EMAIL: {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// Replaces the {APP_URL} token in the localized body with the share link, so sd must
			// be non-null for email.
			String bodystr= LanguageManager.getExistingInstance().removeToken(R.string.screen_share_em_body2, "{APP_URL}", sd.getLink());

			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, (LanguageManager.getExistingInstance().getString(R.string.screen_share_em_subject, "Check out my scan")));
			sendIntent.putExtra(Intent.EXTRA_TEXT, bodystr);
			sendIntent.setType("message/rfc822");

			mFlurryManager.logScanSharedEvent("Email", sd);
			mContext.startActivity(Intent.createChooser(sendIntent, ""));
		}
		break;
		case SHARE_VIA_FACEBOOK:
			/* Initialize Facebook Activity specific stuff */
			mFbService.setContext(mContext);
			if(mContext instanceof FacebookActivity)
				((FacebookActivity)mContext).registerFacebookListener(mFbService);
			mFbService.registerListener(this);
			mFbService.share(sd);
			break;
		case SHARE_VIA_TWITTER:
			mTwService.registerListener(this);
			mTwService.setContext(mContext);
			mTwService.share(sd);
			// Asks the service to send profile data only while no Twitter profile post has yet
			// succeeded.
			if (!pManager.getTwitterProfileSent()) {
				mTwService.setSendProfileData(true);
			}
			break;
		}
	}

	@Override
	public void receiveResponse(InputStream is, Exception e, int status) {
		// Cleared first, so cancelSharing has nothing to cancel once any response arrives, whether
		// it succeeded or failed.
		mNetworkModule = null;
		/* Profile data reached the server: remember it was sent */
		if (e == null && status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE) {
			SLPreferenceManager pManager = SLPreferenceManager.getInstance(mContext);
			if (mCurrentServiceType == SHARE_VIA_FACEBOOK)
				pManager.setFaceBookProfileSent();
			else if (mCurrentServiceType == SHARE_VIA_TWITTER)
				pManager.setTwitterProfileSent();
		}
	}
}
