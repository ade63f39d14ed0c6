/*
 * Screen where the user edits and posts the tweet that TwitterService prepared.
 * TwitterService.share() starts it with TWEETER_AUTHENTICATED when credentials are stored;
 * otherwise the button stays disabled until the token exchange on a worker thread succeeds.
 * Posting runs on a worker thread, follows the brand only after a sent tweet, then closes the
 * screen. The static dialogState records whether a post is in progress, so onCreate and
 * configuration changes show the progress dialog again.
 */
package com.MeltaRa.sharing.twitter;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.MeltaRa.MainFlowActivity;
import com.MeltaRa.R;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.view.SLButton;


public class TwitterView extends MainFlowActivity
{
	private TwitterService mTwService;
	public final static String TW_TOKEN = "TW_TOKEN";
	public final static String TW_SECRET_TOKEN = "TW_SECRET_TOKEN";
	public final static String TWEETER_AUTHENTICATED = "tweeter_authenticated";
	public final static String NO_TWITTER = "no_twitter";

	private ProgressDialog mProgressDialog;
	private SLButton mTweetBtn;
	private EditText mTweetTxt;
	private CheckBox mFollowBrandChk;
	private final static String STATE_NORMAL = "normal";
	private final static String STATE_IN_PROGRESS = "in_progress";
	/**
	 * Static so it outlives a recreated activity; it is compared by reference with the two
	 * constants.
	 */
	private static String dialogState = null;



	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_view);

		mTwService = TwitterService.getInstance(this);

		// If the extra is missing, the activity was started by the OAuth callback, and the token
		// exchange must succeed first. It is a network call, so it runs on a worker thread and the
		// tweet button waits for it; a failed exchange ends the screen.
		final boolean authenticated = getIntent().getBooleanExtra(TWEETER_AUTHENTICATED, false);
		if (!authenticated)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					final boolean authenticate_success = mTwService.handleAuthorizationIntent(getIntent());
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (!authenticate_success)
							{
								finish();
							}
							mTweetBtn.setEnabled(true);
						}
					});
				}
			}.start();
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getStringResource(R.string.txt_twitter_sending, "Posting tweet"));
		mProgressDialog.setCancelable(false);

		// Shows the dialog again when the activity is recreated while a post is still running.
		if (dialogState == STATE_IN_PROGRESS)
		{
			mProgressDialog.show();
		}

		setTitle(getStringResource(R.string.txt_twitter_tweet, "Tweet"));

		mTweetBtn = (SLButton) findViewById(R.id.tweetBtn);
		// Enabled at once only when already authenticated; otherwise the token-exchange thread
		// above enables it.
		mTweetBtn.setEnabled(authenticated);
		mTweetBtn.setText(getStringResource(R.string.txt_twitter_tweet, "Tweet"));
		mTweetBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				tweet();
			}

		});

		mTweetTxt = (EditText) findViewById(R.id.shareEditText);
		try {
			// The share data is null when share() has not run in this process; the caught
			// NullPointerException then leaves the field empty. Otherwise the cursor is placed at
			// the end of the text.
			String sharestring = mTwService.getTwitterShareData().getTweetText();
			mTweetTxt.setText(sharestring);
			mTweetTxt.setSelection(sharestring.length());
		}
		catch (NullPointerException e) {
		}
		
		
		mFollowBrandChk = (CheckBox) findViewById(R.id.chk_followbrand);
		mFollowBrandChk.setChecked(false);

		// The checkbox is shown pre-checked only while a brand handle is configured and not yet
		// followed; otherwise it is hidden.
		if (mTwService.isFollowBrandDisplayActive())
		{
			String scrName = mTwService.getBrandScreenName();
			String followTxt = LanguageManager.getExistingInstance().removeToken(R.string.screen_share_tw_followprompt, "{APP_BRAND_HANDLE}", scrName);
			mFollowBrandChk.setText(followTxt);
			mFollowBrandChk.setChecked(true);
		} else
		{
			mFollowBrandChk.setVisibility(View.GONE);
		}

	}



	/**
	 * The text and checkbox are read on the worker thread. The brand is followed only if the tweet
	 * was sent, and the activity finishes whether or not posting succeeded.
	 */
	private void tweet()
	{
		mProgressDialog.show();
		dialogState = STATE_IN_PROGRESS;

		final Toast toast = Toast.makeText(this, "Message", Toast.LENGTH_SHORT);

		Thread worker = new Thread(){
			@Override
			public void run()
			{
				boolean tweetSent = mTwService.tweet(mTweetTxt.getText().toString());
				if (tweetSent)
				{
					if (mFollowBrandChk.isChecked())
					{
						mTwService.followBrand();
					}
				}
				if(tweetSent == false) {
					toast.setText(getStringResource(R.string.txt_tweet_failed, "Error sending tweet."));
					toast.show();
				}
				mProgressDialog.dismiss();
				dialogState = STATE_NORMAL;
				finish();
			}
		};
	
		worker.start();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The dialog is dismissed on a configuration change and shown again when a post is still
		// in progress, since this activity handles the change itself and onCreate does not run.
		mProgressDialog.dismiss();
		if (dialogState == STATE_IN_PROGRESS)
		{
			mProgressDialog.show();
		}
	}

	/**
	 * Only the dialog is dismissed; dialogState is kept, so a post still in progress shows the
	 * dialog again on recreation.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
	}



}
