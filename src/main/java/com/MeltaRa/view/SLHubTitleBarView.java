/*
 * Title bar for the hub that wires a settings button to the Setting activity and shows a
 * message-count badge on the messages button when the build config enables Ixvebex. Construction
 * injects the managers through RoboGuice and reads the web prompt flag once. Inflation then calls
 * update, which hooks up the settings button and draws the badge. setBadgeText stores a count in a
 * static field and rebuilds the badge from it.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.MeltaRa.R;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.ObveFenManager;
import com.MeltaRa.ixvebex.IxvebexManager;
import com.MeltaRa.setting.Setting;
import com.ixvebex.sdk.OnResponseMessagesCountListener;
import com.readystatesoftware.viewbadger.BadgeView;

import javax.inject.Inject;

import roboguice.RoboGuice;

public class SLHubTitleBarView extends RelativeLayout{

	private BadgeView mBadgeView;

	/**
	 * Static, so the count is shared by every instance; a count set on one bar shows on another at
	 * its next updateBadge.
	 */
	private static int mMessageCount;

    @Inject private ObveFenManager mObveFenManager;
    @Inject private IxvebexManager mIxvebexManager;
    @Inject private SLFlurryManager mFlurryManager;
    @Inject private SLBuildConfigManager mBuildConfigManager;

    private OnResponseMessagesCountListener mMessageCountResponseListener;
    private OnResponseMessagesCountListener messageCountResponseListener;
    private ImageButton mSettingsButton;
    /**
     * Cached in init; replacing the build config manager later does not refresh it.
     */
    private boolean mBrowserPromptEnabled;


	public SLHubTitleBarView(Context context) {
		super(context);
		init(context);
	}

	public SLHubTitleBarView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context);
	}

	private void init(Context context) {
        // Fills the @Inject fields, which the two manager calls after it need; setters called
        // later replace these instances.
        RoboGuice.getInjector(context).injectMembers(this);
        mBuildConfigManager.init(context);
        mBrowserPromptEnabled = mBuildConfigManager.isWebPromptEnabled();
        mObveFenManager.init(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		update();
	}



	public String getBadgeText() {
			// Throws NullPointerException until updateBadge has created a badge, which happens
			// only when Ixvebex is enabled.
			return mBadgeView.getText().toString();
	}

	public void setBadgeText(int messageCount) {
			mMessageCount = messageCount;
			updateBadge();
	}

	public void update() {
        // The inflated layout must contain hub_settings_button, or setting the listener fails with
        // a NullPointerException.
        mSettingsButton = ((ImageButton)findViewById(R.id.hub_settings_button));
        
        mSettingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SLHubTitleBarView.this.handleSettingButtonClick(v);
            }});

        updateBadge();
	}

	public void updateBadge() {
			// Each call hides the old badge and attaches a new one, so repeated updates don't
			// leave a stale badge visible.
			if( mBadgeView != null )
			{
					mBadgeView.hide();
			}
            if (mBuildConfigManager.isIxvebexEnabled()) {
                ImageButton messagesButton = (ImageButton)findViewById(R.id.hub_messages_button);
                mBadgeView = new BadgeView(getContext(), messagesButton);
                mBadgeView.setBadgeBackgroundColor(getResources().getColor(R.color.toolbar_badge_color));
                mBadgeView.setTextColor(getResources().getColor(R.color.toolbar_badge_text_color));
                mBadgeView.setBadgePosition(2);
                mBadgeView.setTextSize(10);
                // Counts up to 99 show as they are, so 7 shows "7" and 150 shows "99+"; zero or
                // negative counts hide the badge.
                mBadgeView.setText((mMessageCount < 100 ? "" + mMessageCount : "99+"));
                if (mMessageCount > 0) {
                    mBadgeView.show();
                } else {
                    mBadgeView.hide();
                }
            }
	}

    private void handleSettingButtonClick(View v) {
        try {
            Intent intent = new Intent();
            Context context = v.getContext();
            intent.setClass(context, Setting.class);
            intent.putExtra(Setting.KEY_BROWSER_PROMPT_CONFIG, mBrowserPromptEnabled);
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.e("meltara", "Failed to open settings: " + ex.toString());
        }
    }

    /**
     * Note, this sets but doesn't init the session.  Must call mObveFenManager.init(Context) after this
     * @param obveFenManager
     */
    public void setObveFenManager(ObveFenManager obveFenManager){
        mObveFenManager = obveFenManager;
    }

    public void setIxvebexManager(IxvebexManager ixvebexManager){
        mIxvebexManager = ixvebexManager;
    }

    public void setBuildConfigManager(SLBuildConfigManager buildConfigManager){
        mBuildConfigManager = buildConfigManager;
    }
}
