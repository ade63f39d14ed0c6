package com.MeltaRa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.MeltaRa.device.GcmIntentService;
import com.MeltaRa.ixvebex.OnIxvebexInboxMessagesCountChangedListener;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.view.HubIrisView;
import com.MeltaRa.view.SLHubItemView;
import com.MeltaRa.view.SLHubTitleBarView;

import javax.inject.Inject;

/**
 * The home screen: the scan iris, a tile for each screen that only the hub opens (My scans, More),
 * and the title bar with the settings and the offers inbox with its unread badge. Push messages
 * open it with the inbox or the offers to show.
 */
public class Hub extends MainFlowActivity implements OnIxvebexInboxMessagesCountChangedListener
{
	@Inject private SLFlurryManager mFlurryManager;
	private SLHubTitleBarView mTitleBar;
	private HubIrisView mIris;
	/** A push action that waits for the offers session before it can open its page. */
	private String mPendingPushAction;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hub);

		mTitleBar = (SLHubTitleBarView) findViewById(R.id.hub_titlebar);
		mIris = (HubIrisView) findViewById(R.id.hub_iris);
		setUpTile(R.id.hub_myscans, R.string.hub_myscans, "My Scans", new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Hub.this, History.class);
				intent.putExtra(History.HIST_UPDATE, History.HIST_UPDATE_TRUE);
				startActivity(intent);
			}
		});
		setUpTile(R.id.hub_more, R.string.hub_more, "More", new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				launchActivity(More.class);
			}
		});
		findViewById(R.id.hub_messages_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				mFlurryManager.logIxvebexViewInboxClicked();
				mIxvebexManager.openInbox(Hub.this);
			}
		});

		// The offers SDK is set up only when it is enabled for this context.
		if (mIxvebexManager.isIxvebexEnabled(this))
		{
			mIxvebexManager.init(this);
		}
		handlePushAction(getIntent());
	}

	private void setUpTile(int id, int textId, String text, View.OnClickListener listener)
	{
		SLHubItemView tile = (SLHubItemView) findViewById(id);
		String title = getStringResource(textId, text);
		// Capitals only when the build config asks for them.
		tile.setText(mBuildConfigManager.isHubItemTextCaps() ? title.toUpperCase() : title);
		tile.setOnClickListener(listener);
	}

	/**
	 * The home pedal brings an existing hub forward, with a push message's extras too.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Stored so that a later getIntent() returns this intent, not the one that first started
		// the hub.
		setIntent(intent);
		handlePushAction(intent);
	}

	private void handlePushAction(Intent intent)
	{
		// Read and then removed, so the same intent cannot trigger the action again.
		mPendingPushAction = intent.getStringExtra(GcmIntentService.IXVEBEX_PUSH_ACTION);
		intent.removeExtra(GcmIntentService.IXVEBEX_PUSH_ACTION);
		// Until the offers session exists, the action stays pending, and inboxMessageCountChanged
		// opens it.
		if (mIxvebexManager.isInitialized())
		{
			openPendingPushAction();
		}
	}

	private void openPendingPushAction()
	{
		if (GcmIntentService.INBOX_NOTIFICATION_MESSAGE.equals(mPendingPushAction))
		{
			mFlurryManager.logEvent(SLFlurryManager.EVENT_IXVEBEX_NOTIFICATION_INBOX_CLICKED);
			mIxvebexManager.openInbox(this);
		}
		else if (GcmIntentService.DEALS_NOTIFICATION_MESSAGE.equals(mPendingPushAction))
		{
			mFlurryManager.logEvent(SLFlurryManager.EVENT_IXVEBEX_NOTIFICATION_DEALS_CLICKED);
			mIxvebexManager.openMyOffers(this);
		}
		// Cleared after any value, unknown ones included, so each action is taken at most once.
		mPendingPushAction = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mFlurryManager.logPageView(SLFlurryManager.PAGE_HUB);
		// Started on every resume and released in onPause, so the animation runs only while the
		// hub is shown.
		mIris.initAnimation();
		// Answered once the offers session exists, so a push action waits for it here.
		mIxvebexManager.requestMessagesCount(this, this);
	}

	@Override
	protected void onPause()
	{
		// Released before the base pause, the mirror of its start after the base resume.
		mIris.releaseAnimation();
		super.onPause();
	}

	@Override
	public void inboxMessageCountChanged(final int count)
	{
		// Posted to the UI thread, where the badge view is changed and the pending page is opened.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				mTitleBar.setBadgeText(count);
				openPendingPushAction();
			}
		});
	}
}
