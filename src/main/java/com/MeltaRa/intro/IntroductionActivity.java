/*
 * Builds the screen group from the current flags in onCreate and shows the current screen in
 * onResume. Each time a screen is shown, its next and close buttons are wired to either advance or
 * close. The back key steps backward, or leaves the introduction from the first screen. Every exit
 * path goes through closeIntroduction, which launches the first page and finishes the activity.
 */
package com.MeltaRa.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.MeltaRa.MainFlowActivity;
import com.MeltaRa.R;
import com.MeltaRa.intro.viewwrappers.FacebookLoginIntroViewWrapper;
import com.MeltaRa.intro.viewwrappers.ScanCodesIntroViewWrapper;
import com.MeltaRa.intro.viewwrappers.SuggestDealsIntroViewWrapper;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLLaunchManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.sharing.ShareManager;
import com.MeltaRa.sharing.facebook.FBService;
import com.MeltaRa.sharing.facebook.FacebookActivity;
import com.MeltaRa.sharing.facebook.FacebookListener;

import javax.inject.Inject;

public class IntroductionActivity extends MainFlowActivity implements FacebookActivity, FacebookListener
{
    private final String LOG_TAG = "IntroductionActivity";

    public static final String EXTRA_IS_UPGRADE = "isUpgrade";

    private boolean mIsUpgrade;
    private IntroConfigValues mIntroConfig;
    private IntroViewGroup<IntroViewWrapper> mViewGroup;

    @Inject
    private SLFlurryManager mFlurryManager;

    @Override
    protected void onCreate( Bundle bundle )
    {
        super.onCreate( bundle );

        // Defaults to false when the extra is absent, so the scan-codes screen is then included.
        mIsUpgrade = getIntent().getBooleanExtra( EXTRA_IS_UPGRADE, false );

        // The ObveFen manager is initialised before refreshIntroViewGroup reads isEnabled from
        // it.
        getObveFenManager().init( this );

        refreshIntroViewGroup();
    }

    /**
     * Each call builds a new group whose index starts at 0, so calling it again resets the
     * position. The flags are read only here.
     */
    public void refreshIntroViewGroup()
    {
        // Create the introductions
        mIntroConfig = new IntroConfigValues( getObveFenManager().isEnabled(),
                                              isFacebookSupported(),
                                              mIsUpgrade,
                                              mIxvebexManager.isIxvebexEnabled( this ),
                                              SLPreferenceManager.getInstance( this ).didFacebookLoginOnce() );
        mViewGroup = new IntroViewGroup<IntroViewWrapper>( mIntroConfig );
        // The add order fixes the display order: scan codes, then suggest deals, then Facebook
        // login. Any screen whose check fails is dropped. For example, an upgrade with Ixvebex off
        // and a prior Facebook login leaves size 0.
        mViewGroup.add( new ScanCodesIntroViewWrapper() );
        mViewGroup.add( new SuggestDealsIntroViewWrapper() );
        mViewGroup.add( new FacebookLoginIntroViewWrapper( this ) );
    }

    public IntroViewWrapper getCurrentIntroView()
    {
        return mViewGroup.getCurrentView();
    }

    public IntroViewGroup getIntroViewGroup()
    {
        return mViewGroup;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mFlurryManager.logPageView( "intro" );

        // Shows the current screen again, so coming back to the activity resumes at the same
        // position rather than the first.
        setContentViewForCurrentIntroView( mViewGroup.getCurrentView() );
    }

    private void setContentViewForCurrentIntroView( IntroViewWrapper introView )
    {
        // With an empty group, introView is null, so this check must come before getLayout.
        // Nothing is shown and the introduction closes.
        if( mViewGroup.size() <= 0 )
        {
            closeIntroduction();
        }
        else
        {
            // The layout must be set before the hook and the findViewById calls, because they look
            // up views in this layout.
            setContentView( introView.getLayout() );

            // Allow the introView an opportunity to run some initialization code, after the contentView is set
            introView.afterSetAsContentView( mIntroConfig );

            // Hook up the next button of the introView
            findViewById( introView.getNextButtonViewId() ).setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // The last screen closes the introduction. Otherwise the cursor advances and
                    // the next screen is shown, which rebinds both listeners for the new layout.
                    if( mViewGroup.isOnLastScreen() )
                    {
                        closeIntroduction();
                    }
                    else
                    {
                        setContentViewForCurrentIntroView( mViewGroup.next() );
                    }
                }
            } );

            findViewById( introView.getTitleBarCloseButtonViewId() ).setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    closeIntroduction();
                }
            } );
        }
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean bReturn;

        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            // From the first screen, back closes the introduction; from any other screen, it steps
            // back one screen and shows it.
            if( mViewGroup.getCurrentIndex() == 0 )
            {
                // Leave the introduction
                closeIntroduction();
            }
            else
            {
                // Return to the previous screen
                setContentViewForCurrentIntroView( mViewGroup.back() );
            }
            // Returning true consumes the back key, so the superclass never handles it.
            bReturn = true;
        }
        else
        {
            bReturn = super.onKeyDown( keyCode, event );
        }
        return bReturn;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onFacebookError( Exception error )
    {
        Toast.makeText( this, getText( R.string.txt_fb_login_unsuccessful ), Toast.LENGTH_LONG ).show();
    }

    @Override
    public void onFacebookLogin()
    {
        SLPreferenceManager pref = SLPreferenceManager.getInstance( this );
        mFlurryManager.logEvent( "intro_fb_login_complete" );
        // The profile fetch and the launch-count reset run only while the profile is not yet
        // marked as sent.
        if( !pref.getFaceBookProfileSent() )
        {
            FBService fbService = FBService.getInstance( this );
            fbService.fetchUserData( ShareManager.getInstance( this ) );
            pref.setAppLaunchCount( -1 );
        }
        closeIntroduction();
    }

    /**
     * Called from the buttons, the back key, a Facebook login, an empty group, and from the
     * Facebook screen when a login has happened before.
     */
    public void closeIntroduction()
    {
        SLLaunchManager.launchFirstPage( this );
        finish();
    }
}
