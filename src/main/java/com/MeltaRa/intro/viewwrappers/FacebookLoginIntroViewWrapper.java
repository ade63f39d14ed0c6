package com.MeltaRa.intro.viewwrappers;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.intro.IntroConfigValues;
import com.MeltaRa.intro.IntroViewWrapper;
import com.MeltaRa.intro.IntroductionActivity;
import com.MeltaRa.manager.SLFlurryManager;

import javax.inject.Inject;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

/**
 * Last intro screen, offering Facebook login; it needs the activity for view lookup and Facebook
 * callbacks.
 */
public class FacebookLoginIntroViewWrapper implements IntroViewWrapper
{
    @InjectResource( R.string.intro_getsocial_heading_deals_disabled )
    private String mIxvebexDisabledText;

    @Inject
    private SLFlurryManager mFlurryManager;

    private IntroductionActivity context;

    public FacebookLoginIntroViewWrapper( IntroductionActivity context )
    {
        this.context = context;
        // Injects the resource string and Flurry manager into this object, which is not created by
        // the injector itself.
        RoboGuice.getInjector( context ).injectMembersWithoutViews( this );
    }

    @Override
    public void afterSetAsContentView( IntroConfigValues config )
    {
        // With Ixvebex off, the heading is swapped for the deals-disabled text and the caption
        // is hidden but keeps its layout space.
        if( !config.isIxvebexEnabled() )
        {
            // Change heading3 text
            TextView heading3 = (TextView) context.findViewById( R.id.intro_3_heading );
            heading3.setText( mIxvebexDisabledText );

            context.findViewById( R.id.intro_3_titlecaption ).setVisibility( View.INVISIBLE );
        }

        // shouldBeDisplayed already excludes this case when the group is built; this check covers
        // flags that changed on the config afterwards.
        if( config.hasFacebookLoggedInOnceBefore() )
        {
            // Facebook was already logged in once before, so no need to display this screen
            context.closeIntroduction();
        }
        else
        {
            // Set up the Facebook login button
            updateFacebookButton();
        }
    }

    @Override
    public boolean shouldBeDisplayed( IntroConfigValues config )
    {
        // Shown only when Facebook is supported and the user has never logged in through it.
        return config.isFacebookSupported() && !config.hasFacebookLoggedInOnceBefore();
    }

    @Override
    public int getLayout()
    {
        return R.layout.introduction_getsocial;
    }

    @Override
    public int getNextButtonViewId()
    {
        return R.id.intro_getsocial_btnnext;
    }

    @Override
    public int getTitleBarCloseButtonViewId()
    {
        return R.id.intro_3_titlebar_close_button;
    }

    /**
     * Sets up the Facebook button to display the Facebook login text, shows the "no thanks" button,
     * and makes the button start the Facebook login.
     */
    private void updateFacebookButton()
    {
        // Update the Facebook button to display the Facebook Login text
        ImageView fbButton = (ImageView) context.findViewById( R.id.facebook_login_btn );
        // These ids must exist in introduction_getsocial, or the lookups return null and the calls
        // below throw.
        TextView fbLoginText = (TextView) context.findViewById( R.id.facebook_login_text );
        RelativeLayout fbLoginLayout = (RelativeLayout) context.findViewById( R.id.facebook_login );
        RelativeLayout btnNoThanks = (RelativeLayout) context.findViewById( R.id.no_thanks_button );
        fbButton.setImageResource( R.drawable.facebook_button );
        fbLoginText.setText( context.getString( R.string.intro_sign_in_with_facebook ) );
        btnNoThanks.setVisibility( View.VISIBLE );

        // register to receive Facebook callbacks and handle the button we are using for Facebook login
        context.registerFacebookListener( context );

        // Add onClick behavior for fbLoginLayout
        fbLoginLayout.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                mFlurryManager.logEvent( "intro_fb_login_touched" );
                context.facebookLogin();
            }
        } );
    }
}
