/*
 * Builds the More settings screen: onCreate inflates the layout, wires click handlers for the QR
 * card, coupon wallet, Facebook login, logout and post-recommends rows, hides rows whose features
 * are off, and ends with refreshSettings. Preferences are shared through mPreferenceManager, which
 * the QR card click reads and the recommends toggle writes. Once this activity is registered as a
 * Facebook listener, the login and logout callbacks re-run refreshSettings, so the visible login
 * row and the post-like setting follow the current login state.
 */
package com.MeltaRa;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.sharing.ShareManager;
import com.MeltaRa.sharing.facebook.FBService;
import com.MeltaRa.sharing.facebook.FacebookActivity;
import com.MeltaRa.sharing.facebook.FacebookListener;
import com.MeltaRa.view.SLToggleButton;
import com.MeltaRa.view.SettingItemView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;

/**
 * Implements FacebookActivity and FacebookListener so it can pass itself to
 * registerFacebookListener and receive onFacebookLogin, onFacebookLogout and onFacebookError.
 */
public class More extends MainFlowActivity implements FacebookActivity, FacebookListener
{
   @Inject
   private SLFlurryManager        mFlurryManager;


   /**
    * Set in onCreate before any listener is attached, since the QR card click, the toggle click
    * and onFacebookLogin all read it.
    */
   private SLPreferenceManager    mPreferenceManager;

   /**
    * Toggle taken from the post-like setting row; it is null-checked before its listener is set or
    * it is hidden.
    */
   private SLToggleButton         postRecommendsToggleButton;


   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.more);

      mPreferenceManager = SLPreferenceManager.getInstance(this);

      try
      {
         // Writes the signature key hash to logcat under the "KeyHash:" tag

         PackageInfo info = getPackageManager().getPackageInfo("com.facebook.samples.hellofacebook",
                                                               PackageManager.GET_SIGNATURES);
         // Each signing certificate is hashed with SHA and the digest logged as Base64 text. If
         // the named package is not installed, NameNotFoundException is caught, no hash is logged
         // and onCreate carries on.
         for (Signature signature : info.signatures)
         {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signature.toByteArray());
            Log
                  .d("KeyHash:",
                     Base64.encodeToString(md.digest(), Base64.DEFAULT));

         }
      }
      catch (PackageManager.NameNotFoundException e)
      {

      }
      catch (NoSuchAlgorithmException e)
      {

      }

      setupRewardsButtons();

      // QRCard section
      SettingItemView qrCardButton = (SettingItemView) findViewById(R.id.setting_qr_card);
      qrCardButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            Class activityToLoad;

            // The first click opens QRCardIntro, whose onCreate calls setQRcardIntroShown, so
            // every later click goes straight to DisplayCode.
            if (mPreferenceManager.isQRcardIntroShown())
            {
               activityToLoad = DisplayCode.class;
            }
            else
            {
               activityToLoad = QRCardIntro.class;
            }

            Intent i = new Intent();
            i.setClass(More.this, activityToLoad);

            startActivity(i);
         }
      });

      // If Ixvebex is not enabled or the create code feature isn't enabled, don't show the button
      if (!mIxvebexManager.isIxvebexEnabled(this) || !SLBuildConfigManager.getInstance(this).isCreateCodeEnabled())
      {
         qrCardButton.setVisibility(View.GONE);
      }

      SettingItemView coupons = (SettingItemView) findViewById(R.id.setting_coupons);
      coupons.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            launchCouponWallet();
         }
      });
      if (!mBuildConfigManager.isCouponWalletEnabled())
      {
         coupons.setVisibility(View.GONE);
      }

      SettingItemView postLikeSetting = (SettingItemView) findViewById(R.id.fb_post_like_setting);
      postRecommendsToggleButton = postLikeSetting.getToggleButton();

      if (postRecommendsToggleButton != null)
      {
         postRecommendsToggleButton.setChecked(mPreferenceManager.getPostRecommendsIsOn());

         postRecommendsToggleButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View arg0)
            {
               // When logged in, the toggle's new checked state is stored and then read back for
               // the analytics event, so the logged value is the one just saved.
               if (isFacebookUserLoggedIn())
               {
                  mPreferenceManager.setDidFacebookLoginOnce(true);
                  mPreferenceManager.setPostRecommendsIsOn(postRecommendsToggleButton.isChecked());
                  mFlurryManager.logSettingChangeEvent("fb_recommends_setting_changed",
                                                       mPreferenceManager.getPostRecommendsIsOn());
               }
               else
               {
                  // When not logged in, turning the toggle on is undone and a login-required
                  // message shown. Turning it off is stored as off.
                  if (postRecommendsToggleButton.isChecked())
                  {
                     postRecommendsToggleButton.setChecked(false);
                     mPreferenceManager.setPostRecommendsIsOn(false);
                     Toast.makeText(More.this,
                                    getText(R.string.txt_fb_login_req_setting),
                                    Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     mPreferenceManager.setPostRecommendsIsOn(false);
                  }
               }
            }

         });
      }

      RelativeLayout facebookLogin = (RelativeLayout) findViewById(R.id.facebook_login);
      RelativeLayout facebookLogout = (RelativeLayout) findViewById(R.id.facebook_logout);

      facebookLogout.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            facebookLogout();
         }
      });

      facebookLogin.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            facebookLogin();
         }
      });

      // Without Facebook support the listener is never registered, so the login and logout
      // callbacks below do not fire.
      if (!isFacebookSupported())
      {
         facebookLogout.setVisibility(View.GONE);
         facebookLogin.setVisibility(View.GONE);
         if (postRecommendsToggleButton != null)
         {
            postRecommendsToggleButton.setVisibility(View.GONE);
         }
      }
      else
      {
         registerFacebookListener(this);
      }

      // Runs last so the login, logout and post-like rows match the current login state on first
      // display.
      refreshSettings();
   }

   public void setupRewardsButtons()
   {
      // Hide the rewards button when ObveFen is disabled
      if (!getObveFenManager().isEnabled())
      {
         View view = findViewById(R.id.rewards_portal_button);
         view.setVisibility(View.GONE);
      }
   }


   /**
    * Builds the coupon wallet URL from SDKManager using the shared location manager, then opens it
    * in WebViewActivity in its internal display state, with a page name and a localized title as
    * extras.
    */
   private void launchCouponWallet()
   {
      SLLocationManager locationManager = SLLocationManager.getInstance(this);
      String url = SDKManager.getInstance(this).getCouponWalletUrl(locationManager);

      String title = getStringResource(R.string.title_coupon_wallet);

      Intent intent = new Intent();
      intent.setClass(this, WebViewActivity.class);
      intent.setData(Uri.parse(url));
      intent.putExtra(WebViewActivity.KEY_PAGE_DISPLAYSTATE, WebViewActivity.WEBVIEW_DISPLAY_STATE_INTERNAL);
      intent.putExtra(WebViewActivity.KEY_PAGE_NAME, "couponwallet");
      intent.putExtra(WebViewActivity.KEY_PAGE_TITLE, title);

      startActivity(intent);
   }


   @Override
   protected void onResume()
   {
      super.onResume();

      // Log the page view
      mFlurryManager.logPageView("more");
   }


   /**
    * Passes the result straight to MainFlowActivity; no request code is handled here.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
   }


   /**
    * Exactly one of the login and logout rows is shown. Logged in shows logout and the post-like
    * setting; logged out shows login and hides the post-like setting. Called at the end of
    * onCreate and from the login and logout callbacks.
    */
   public void refreshSettings()
   {
      RelativeLayout facebookLogin = (RelativeLayout) findViewById(R.id.facebook_login);
      RelativeLayout facebookLogout = (RelativeLayout) findViewById(R.id.facebook_logout);

      if (isFacebookUserLoggedIn())
      {
         facebookLogin.setVisibility(View.GONE);
         facebookLogout.setVisibility(View.VISIBLE);
         findViewById(R.id.fb_post_like_setting).setVisibility(View.VISIBLE);

      }
      else
      {
         facebookLogout.setVisibility(View.GONE);
         facebookLogin.setVisibility(View.VISIBLE);
         findViewById(R.id.fb_post_like_setting).setVisibility(View.GONE);
      }
   }

   /**
    * Only shows a failure toast; refreshSettings is not called, so the rows keep their previous
    * state.
    */
   @Override
   public void onFacebookError(Exception e)
   {
      Toast.makeText(this,
                     getText(R.string.txt_fb_login_unsuccessful),
                     Toast.LENGTH_LONG).show();
   }

   @Override
   public void onFacebookLogin()
   {
      Toast.makeText(this,
                     getText(R.string.txt_fb_login_successful),
                     Toast.LENGTH_LONG).show();

      // Profile data is fetched only while getFaceBookProfileSent is false, and in that case the
      // app launch count is then set to -1.
      if (!mPreferenceManager.getFaceBookProfileSent())
      {
         FBService fbService = FBService.getInstance(this);
         fbService.fetchUserData(ShareManager.getInstance(this));
         mPreferenceManager.setAppLaunchCount(-1);
      }

      refreshSettings();
   }

   @Override
   public void onFacebookLogout()
   {
      refreshSettings();
   }
}
