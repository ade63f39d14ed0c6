/*
 * Handles Twitter OAuth login and posting for the app as a process-wide singleton. share() builds
 * the tweet text. If no token and secret are stored, it starts oAuthLogin, which fetches a request
 * token on a worker thread and opens the authorization URL in a browser. TwitterView, when started
 * without TWEETER_AUTHENTICATED, calls handleAuthorizationIntent to exchange the returned verifier
 * for an access token saved in preferences. When credentials are already stored, share() opens
 * TwitterView directly. tweet() and followBrand() build fresh clients from the stored credentials;
 * the twitter and requestToken fields only carry state from oAuthLogin to
 * handleAuthorizationIntent.
 */
package com.MeltaRa.sharing.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.sharing.ShareData;
import com.MeltaRa.sharing.ShareManager;
import com.MeltaRa.sharing.ShareServiceListener;

import java.net.URLEncoder;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterService
{


	private static final int COMMUNITY_TWITTER = 2;
	/**
	 * The HTTP Unauthorized status; tweet() drops the stored credentials on it, so the next
	 * share() goes through OAuth again.
	 */
	private static final int AUTHENTICATION_ERROR_CODE = 401;

	/**
	 * Query-string keys written by generateProfileString.
	 */
	private static final String PROFILE_STR_COMMUNITY_ID = "communityid";
	private static final String PROFILE_STR_USER_ID = "uid";
	private static final String PROFILE_STR_FRIENDS_COUNT = "friendscount";
	private static final String PROFILE_STR_FOLLOWER_COUNT = "followerscount";
	private static final String PROFILE_STR_STATUS_COUNT = "statuscount";
	private static final String PROFILE_STR_USER_NAME = "uname";
	private static final String PROFILE_STR_SCREEN_NAME = "screenname";
	private static final String PROFILE_STR_PICTURE_URL = "profilepictureurl";
	private static final String PROFILE_STR_COMM_TOKEN = "communityToken";
	private static final String PROFILE_STR_COMM_SECRET = "communitySecret";



	/**
	 * Created on the first getInstance call; its resource values come from that first context,
	 * while setContext can later replace the context used to start activities and show toasts.
	 */
	private static TwitterService mTwServiceInstance;


	private final String mConsumerKey;
	private final String mConsumerSecret;
	private final String mCallbackURL;
	private final String mBrandScreenName;
	private SLPreferenceManager mPreferenceManager;
	private Context mContext;
	private ShareServiceListener shareListener;

	private TwitterShareData mShareData;


	private Twitter twitter;

	private RequestToken requestToken;

	private boolean mSendProfileData;

	/**
	 * Bound to the main looper, so worker threads can start activities and show toasts through it.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public TwitterShareData getTwitterShareData()
	{
		return mShareData;
	}



	private TwitterService(Context context)
	{
		final Resources res = context.getResources();

		mConsumerKey = res.getString(R.string.conf_twitter_consumer_key);
		mConsumerSecret = res.getString(R.string.conf_twitter_consumer_secret);

		// Built as the scheme, then "://", then the host, both taken from configuration resources.
		mCallbackURL = res.getString(R.string.conf_intent_scheme) + "://" + res.getString(R.string.conf_twitter_intent_host);
		mBrandScreenName = res.getString(R.string.conf_twitter_brand_handle);

		mPreferenceManager = SLPreferenceManager.getInstance(context);

		mContext = context;
	}



	/**
	 * Lazily created and not synchronized; context arguments after the first call are ignored.
	 */
	public static TwitterService getInstance(Context context)
	{

		if (mTwServiceInstance == null)
		{
			mTwServiceInstance = new TwitterService(context);
		}
		return mTwServiceInstance;

	}

	public void setContext(Context ctx)
	{
		mContext = ctx;
	}

	public void share(ShareData sd)
	{
		// Stored before either branch, so TwitterView can read it through getTwitterShareData
		// whether it is opened now or later by the OAuth callback.
		mShareData = getTwitterShareData(sd);

		if (!isAuthenticated())
		{
			oAuthLogin();
		} else
		{
			Intent intent = new Intent();
			intent.setClass(mContext, TwitterView.class);
			intent.putExtra(TwitterView.TWEETER_AUTHENTICATED, true);
			mContext.startActivity(intent);
		}

	}

	/**
	 * Blocks on the network and returns true only when updateStatus succeeds; only then is the
	 * share listener told, with the current mShareData. A 401 removes the stored credentials, and
	 * any other failure just returns false.
	 */
	public boolean tweet(String tweetString)
	{
		boolean result = false;
		final String token = mPreferenceManager.getTwitterToken();
		final String secret = mPreferenceManager.getTwitterSecret();
		final Twitter mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
		mTwitter.setOAuthAccessToken(new AccessToken(token, secret));
		try
		{
			mTwitter.updateStatus(tweetString);
			if (shareListener != null)
			{
				shareListener.onShareFinished(ShareManager.SHARE_VIA_TWITTER, mShareData);
			}
			result = true;
		} catch (final TwitterException e)
		{
			e.printStackTrace();
			if (e.getStatusCode() == AUTHENTICATION_ERROR_CODE)
			{
				mPreferenceManager.removeTwitterCredentials();
			}
		} catch (final Exception e)
		{
		}
		return result;
	}

	/**
	 * Uses the same client setup as tweet(): true on success, false with a logged message on any
	 * exception.
	 */
	private boolean followUser(String screenName)
	{
		boolean result = false;
		final String token = mPreferenceManager.getTwitterToken();
		final String secret = mPreferenceManager.getTwitterSecret();
		final Twitter mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
		mTwitter.setOAuthAccessToken(new AccessToken(token, secret));
		try
		{
			mTwitter.createFriendship(screenName);
			result = true;
		} catch (final Exception e)
		{
			Log.e("APP-TWITTER-FOLLOWUSER", e.getMessage());
		}
		return result;
	}

	public boolean followBrand()
	{
		final String screenName = getBrandScreenName();
		if (screenName != null)
		{
			// The followed flag is stored only after a successful follow, which makes
			// isFollowBrandDisplayActive hide the checkbox from then on.
			if (followUser(screenName))
			{
				mPreferenceManager.setTwitterBrandFollowed(true);
			}
		}
		return false;
	}

	/**
	 * Needs requestToken and twitter from oAuthLogin in this same process; if they are missing,
	 * the exception leaves token null and it counts as failure. Runs its network calls on the
	 * calling thread; TwitterView calls it from a worker thread.
	 */
	public boolean handleAuthorizationIntent(Intent intent)
	{
		boolean authenticate_success = false;
		final Uri uri = intent.getData();
		String token = null;
		String secret = null;
		try
		{
			// The verifier is the oauth_verifier query parameter of the callback URI; a null URI
			// throws here and is treated as a failed login.
			final String oauthVerifier = uri.getQueryParameter("oauth_verifier");
			final AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
			token = accessToken.getToken();
			secret = accessToken.getTokenSecret();
		} catch (final Exception e)
		{
			token = null;
		}

		if (token != null && secret != null)
		{
			mPreferenceManager.setTwitterToken(token);
			mPreferenceManager.setTwitterSecret(secret);
			authenticate_success = true;
		}

		if (authenticate_success && mSendProfileData)
		{
			// Cleared before the fetch, so each setSendProfileData(true) yields at most one
			// profile; if showUser throws, no profile is delivered.
			mSendProfileData = false;
			try
			{
				User us = twitter.showUser(twitter.getId());
				// shareListener must be registered when mSendProfileData is set.
				shareListener.onProfileAvailable(ShareServiceListener.MSG_PROFILE, generateProfileString(us));
			} catch (TwitterException e)
			{
			}

		} else if (!authenticate_success)
		{
			showToast("Could not authenticate your twitter account. Please try again");
		}
		return authenticate_success;
	}

	/**
	 * The brand handle counts as absent when it is null, blank or "-1" after trimming; for
	 * example, " -1 " gives null.
	 */
	public String getBrandScreenName()
	{
		String result = null;
		if (mBrandScreenName != null && !"".equalsIgnoreCase(mBrandScreenName.trim()) && !"-1".equals(mBrandScreenName.trim()))
		{
			result = mBrandScreenName;
		}
		return result;
	}

	public boolean isFollowBrandDisplayActive()
	{
		return getBrandScreenName() != null && !mPreferenceManager.isTwitterBrandFollowed();
	}

	


	/**
	 * Builds a series of "&key=value" pairs, each starting with '&'. Text values, the picture URL
	 * and the stored token and secret are URL-encoded with the platform default charset; numeric
	 * values are appended as they are.
	 */
	private String generateProfileString(User user)
	{
		String profileStr = "";
		profileStr += "&" + PROFILE_STR_COMMUNITY_ID + "=" + COMMUNITY_TWITTER;
		profileStr += "&" + PROFILE_STR_USER_ID + "=" + user.getId();
		profileStr += "&" + PROFILE_STR_USER_NAME + "=" + URLEncoder.encode(user.getName());
		profileStr += "&" + PROFILE_STR_SCREEN_NAME + "=" + URLEncoder.encode(user.getScreenName());

		profileStr += "&" + PROFILE_STR_FOLLOWER_COUNT + "=" + user.getFollowersCount();
		profileStr += "&" + PROFILE_STR_FRIENDS_COUNT + "=" + user.getFriendsCount();
		profileStr += "&" + PROFILE_STR_STATUS_COUNT + "=" + user.getStatusesCount();
		profileStr += "&" + PROFILE_STR_PICTURE_URL + "=" + URLEncoder.encode(user.getProfileImageURL().toString());

		profileStr += "&" + PROFILE_STR_COMM_TOKEN + "=" + URLEncoder.encode(mPreferenceManager.getTwitterToken());
		profileStr += "&" + PROFILE_STR_COMM_SECRET + "=" + URLEncoder.encode(mPreferenceManager.getTwitterSecret());

		return profileStr;
	}

	/**
	 * The request-token call blocks on the network, so it runs on a worker thread; the browser or
	 * the failure toast is then started on the main thread.
	 */
	public void oAuthLogin()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					twitter = new TwitterFactory().getInstance();
					twitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
					requestToken = twitter.getOAuthRequestToken(mCallbackURL);
					final String authUrl = requestToken.getAuthenticationURL();

					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));

					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					mMainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mContext.startActivity(intent);
						}
					});
				} catch (final TwitterException ex)
				{
					showToast(LanguageManager.getExistingInstance().getString(R.string.txt_twitter_failed_auth,
							"Unable to start Twitter."));
					Log.e("in Main.OAuthLogin", ex.getMessage());
				}
			}
		}.start();
	}

	/** Shows a long toast on the main thread, from whichever thread calls. */
	private void showToast(final String text)
	{
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void registerListener(ShareServiceListener listener)
	{
		shareListener = listener;
	}

	public void setSendProfileData(boolean sendProfileData)
	{
		mSendProfileData = sendProfileData;
	}

	/**
	 * True as soon as both values are stored; nothing is checked with Twitter until a call is
	 * made.
	 */
	private boolean isAuthenticated()
	{
		final String token = mPreferenceManager.getTwitterToken();
		final String secret = mPreferenceManager.getTwitterSecret();
		return token != null && secret != null;
	}

	/**
	 * The tweet is the localized template with {APP_URL} replaced by the link. The brand message
	 * is added after a space unless it is empty or "-1", and here it is compared without trimming,
	 * unlike the brand handle.
	 */
	private TwitterShareData getTwitterShareData(ShareData shareData)
	{
		TwitterShareData obj = new TwitterShareData(shareData);
		StringBuffer tweetBuffer = new StringBuffer();
		tweetBuffer.append(LanguageManager.getExistingInstance().removeToken(R.string.screen_share_tw_tweet, "{APP_URL}", obj.getLink()));
		String brandMessage = mContext.getResources().getString(R.string.conf_twitter_brand_message);
		if (brandMessage != null && !"".equalsIgnoreCase(brandMessage) && !"-1".equals(brandMessage))
		{
			tweetBuffer.append(" " + brandMessage);
		}
		obj.setTweetText(tweetBuffer.toString());
		return obj;
	}
}
