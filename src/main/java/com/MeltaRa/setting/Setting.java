package com.MeltaRa.setting;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.MeltaRa.About;
import com.MeltaRa.MainFlowActivity;
import com.MeltaRa.R;
import com.MeltaRa.Survey;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.sharing.ShareManager;
import com.MeltaRa.sharing.facebook.FBService;
import com.MeltaRa.sharing.facebook.FacebookActivity;
import com.MeltaRa.sharing.facebook.FacebookListener;
import com.MeltaRa.view.SLToggleButton;
import com.MeltaRa.view.SettingItemView;
import com.MeltaRa.view.dialog.HelpMenuDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Handles user's transaction on the setting page
 */
public class Setting extends MainFlowActivity implements
        FacebookActivity, FacebookListener {

    // intent extra key telling whether the browser prompt option is shown
    public static final String KEY_BROWSER_PROMPT_CONFIG = "browser_prompt_config";
    private static final String LOG_TAG="Setting";

    private SLPreferenceManager mPreferenceManager;

	private SLToggleButton postRecommendsToggleButton;

    private SLToggleButton soundToggleButton;
    private SLToggleButton startOnScannerToggleButton;
    private SLToggleButton browserPromptToggleButton;
    
    private int mScannerTargetID;
    private String mScannerTargetName;

    @InjectView (R.id.setting_ixvebex_my_interests) private SettingItemView ixvebexMyInterests;
    @InjectView (R.id.setting_ixvebex_notification_settings) private SettingItemView ixvebexNotificationSettings;

    // these variables are used for flurry event handling
    private boolean entranceSoundSetting;
    private boolean entranceStartOnScannerSetting;
	private boolean entrancePostRecommendsSetting;
	private boolean entranceBrowserPromptSetting;

    @Inject private SLFlurryManager mFlurryManager;

    // used to identify activities to get results from
    private int GET_SCANNER_TARGET = 456;
    private int SURVEY_PAGE = 457;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        // initialize preference manager
        mPreferenceManager = SLPreferenceManager.getInstance(this);

        // print out facebook key hash by pure code 
        try {
		    // Computes the SHA digest of each signing certificate of the named package. Each
		    // digest is logged in Base64, which is the key-hash form Facebook registration uses.
		    PackageInfo info = getPackageManager().getPackageInfo(
		    		"com.facebook.samples.hellofacebook", 
		            PackageManager.GET_SIGNATURES);
		    for (Signature signature : info.signatures) {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
		    }
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "error doing something with the facebook sdk", e);
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOG_TAG, "error doing something with the facebook sdk", e);
		}

        // Should show ixvebex options or not
        initIxvebexFlows();

        postRecommendsToggleButton = ((SettingItemView)findViewById(R.id.fb_post_like_setting)).getToggleButton();
        if(postRecommendsToggleButton != null){
            postRecommendsToggleButton.setChecked(mPreferenceManager.getPostRecommendsIsOn());

            postRecommendsToggleButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
					// check if user already login facebook
					if (isFacebookUserLoggedIn()) {
	                	// Any logged-in change to this toggle also records that a Facebook login
	                	// has happened at least once.
	                	mPreferenceManager.setDidFacebookLoginOnce(true);

	                	mPreferenceManager.setPostRecommendsIsOn(postRecommendsToggleButton.isChecked());	

	                	mFlurryManager.logSettingChangeEvent("fb_recommends_setting_changed", mPreferenceManager.getPostRecommendsIsOn());
					} else {
						// Without a login, an attempt to switch the option on is reverted. The
						// preference is forced off and a login-required message is shown.
						if (postRecommendsToggleButton.isChecked()) {
							postRecommendsToggleButton.setChecked(false);
	                		mPreferenceManager.setPostRecommendsIsOn(false);
							Toast.makeText(Setting.this, getText(R.string.txt_fb_login_req_setting), Toast.LENGTH_LONG).show();
						} else {
							mPreferenceManager.setPostRecommendsIsOn(false);
						}
                	}
                }
            });
        }

        soundToggleButton = ((SettingItemView)findViewById(R.id.audio_setting)).getToggleButton();
        if(soundToggleButton != null){
        	// update tool button background drawable to on/off images
        	soundToggleButton.setOnOffDrawables(R.drawable.sound_on, R.drawable.sound_off);
        	// see if the sound button is on or off
        	soundToggleButton.setChecked(mPreferenceManager.getAudioIsOn());
        }
        
        startOnScannerToggleButton = ((SettingItemView)findViewById(R.id.set_start_screen)).getToggleButton();

        // get conf for current implementation
        boolean sosDefault = LanguageManager.isStringSetTrue(this, R.string.conf_start_on_scanner_screen);

        if(startOnScannerToggleButton != null){
        	// see if the start on scanner button is on or off
        	startOnScannerToggleButton.setChecked(mPreferenceManager.getStartOnScannerIsOn(sosDefault));
        }
        
        // get the visibility of the web prompter, and the state of the toggle switch
        SettingItemView prompt_item = (SettingItemView) findViewById(R.id.set_brower_prompt);
        
        // will use this to determine id setting is visible
        boolean prompt_enabled=false;
        // intent has bool that tells us if this option should be shown
        try{prompt_enabled = getIntent().getExtras().getBoolean(KEY_BROWSER_PROMPT_CONFIG);}
        catch(NullPointerException e){
        	// no extras: the option stays hidden
        	prompt_enabled = false;
        }
        
        if(prompt_enabled){
        	// then enabled is true so update the vis state, and set up toggle switch
            browserPromptToggleButton = prompt_item.getToggleButton();
            // The preference defaults to off when it has never been stored.
            browserPromptToggleButton.setChecked(mPreferenceManager.getBrowserPromptIsOn(false));
        }else{
	        // the prompt option is not requested, so hide it
        	prompt_item.setVisibility(View.GONE);
        	// A null toggle is the signal, checked in onResume and onPause, that the browser
        	// prompt option is hidden. In that case its preference is neither read back nor
        	// overwritten.
        	browserPromptToggleButton = null;
        }
        
        SettingItemView scanner_item = (SettingItemView) findViewById(R.id.select_scanner);
        // The scanner entry and its click handling exist only when this configuration string is
        // true.
        if(LanguageManager.isStringSetTrue(this, R.string.conf_scanner_target_enabled)){
	        mScannerTargetName = mPreferenceManager.getScannerTargetName();
	        // look up the id in the ScannerList
	        this.mScannerTargetID = ScannerSelect.getScannerIDbyName(mScannerTargetName, this);

	        scanner_item.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	Intent i = new Intent();

	            	// set up the intent to the scanner selection screen
	            	i.setClass(Setting.this, ScannerSelect.class);
                    // The pick comes back through onActivityResult under GET_SCANNER_TARGET.
                    startActivityForResult(i, GET_SCANNER_TARGET);
	            }
	        });
	        
	        
        }else{
        	// scanner selection is disabled by configuration
        	scanner_item.setVisibility(View.GONE);
        	this.mScannerTargetName = null;
        }
 
        RelativeLayout facebookLogin = (RelativeLayout)findViewById(R.id.facebook_login);
        RelativeLayout facebookLogout = (RelativeLayout)findViewById(R.id.facebook_logout);

        facebookLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	facebookLogout();
            }
        });

        facebookLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	facebookLogin();
            }
        });

        // When Facebook is unsupported, the login and logout rows and the recommends toggle are
        // hidden. No listener is registered in that case.
        if (!isFacebookSupported()) {
        	facebookLogout.setVisibility(View.GONE);
        	facebookLogin.setVisibility(View.GONE);
        	if (postRecommendsToggleButton != null) {
        		postRecommendsToggleButton.setVisibility(View.GONE);
        	}
        } else {
        	// set the facebook callback listener
        	registerFacebookListener(this);
        }

        
        findViewById(R.id.setting_about).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                launchActivity(About.class);

            }
        });
        
        // The help dialog needs the activity itself. Inside the anonymous listener, "this" would
        // refer to the listener.
        final Setting setting = this;
        
        findViewById(R.id.setting_help).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	Dialog helpMenu = new HelpMenuDialog(setting);
    			helpMenu.show();
            }
        });

        // set up views according to certain preferences
        refreshSettings();
    }

    /**
     * This method checks if we should show ixvebex options and if yes then shows them.
     */
    public void initIxvebexFlows() {
        if (getIxvebexManager().isIxvebexEnabled(this)) {
            ixvebexMyInterests.setVisibility(View.VISIBLE);
            ixvebexMyInterests.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleOpenMyInterests();
                }
            });

            ixvebexNotificationSettings.setVisibility(View.VISIBLE);
            ixvebexNotificationSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleOpenMyNotifications();
                }
            });
        } else {
            ixvebexMyInterests.setVisibility(View.GONE);
            ixvebexNotificationSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Snapshots each toggle as the page becomes visible. onPause compares these snapshots with the
     * exit state, so a Flurry change event is sent only when a value actually differs across one
     * visit.
     */
    protected void onResume(){
        super.onResume();
        this.mFlurryManager.logPageView("more");

        // flurry event handling
        entranceSoundSetting = soundToggleButton.isChecked();
        entranceStartOnScannerSetting = startOnScannerToggleButton.isChecked();

        if (postRecommendsToggleButton != null) {
        	// The stored flag can change while this page is hidden, so the toggle is re-synced
        	// before its entrance value is taken.
        	postRecommendsToggleButton.setChecked(mPreferenceManager.getPostRecommendsIsOn());
	        entrancePostRecommendsSetting = postRecommendsToggleButton.isChecked();
        }

        if (browserPromptToggleButton != null) {
	        entranceBrowserPromptSetting = browserPromptToggleButton.isChecked();
        }
    }

    /**
     * Audio, start screen and browser prompt are persisted only here, not in their click handlers.
     * Leaving the page is what commits them.
     */
    @Override
    protected void onPause() {
        boolean exitSoundSetting = soundToggleButton.isChecked();
        mPreferenceManager.setAudioIsOn(exitSoundSetting);

        // Flurry event handling
        if (exitSoundSetting != entranceSoundSetting) {
            mFlurryManager.logSettingChangeEvent("sound_setting_changed", exitSoundSetting);
        }

        boolean exitStartOnScannerSetting = startOnScannerToggleButton.isChecked();
        mPreferenceManager.setStartOnScannerIsOn(exitStartOnScannerSetting);

        // Flurry event handling
        if (exitStartOnScannerSetting != entranceStartOnScannerSetting) {
            if (exitStartOnScannerSetting) {
                mFlurryManager.logStartScreenChangedEvent("Scanner");
            }
            else {
                mFlurryManager.logStartScreenChangedEvent("Hub");
            }
        }
        // if the edit browser prompt box is visible
        if(browserPromptToggleButton != null){
	        boolean exitBrowserPromptSetting = browserPromptToggleButton.isChecked();
	        mPreferenceManager.setBrowserPromptIsOn(exitBrowserPromptSetting);

	        // Flurry event handling
	        if (exitBrowserPromptSetting != entranceBrowserPromptSetting) {
	            mFlurryManager.logSettingChangeEvent("web_prompt_setting_changed", exitBrowserPromptSetting);
	        }
        }

        // set currently selected scanner
        if (this.mScannerTargetName != null) {
        	mPreferenceManager.setScannerTargetName(this.mScannerTargetName);
        }
        
        // The preferences are written before the superclass pause runs.
        super.onPause();
    }

    /**
     * A scanner result is accepted only when it carries extras. A cancelled pick with no data
     * keeps the previous target. The result code is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	if(requestCode == GET_SCANNER_TARGET 
    	   && data != null 
    	   && data.getExtras() != null){
    		// load in the users selected id 
            this.mScannerTargetID = data.getExtras().getInt(ScannerSelect.KEY_SCANNER_TARGET_ID);
            this.mScannerTargetName = data.getStringExtra(ScannerSelect.KEY_SCANNER_TARGET_NAME);
    	}
        else if (requestCode == SURVEY_PAGE) {
            // update views to show that the user has taken the survey
            refreshSettings();
        }
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    public int getScannerID(){
    	return mScannerTargetID;
    }

    /**
     * Updates the facebook and survey views to the current login and preference state.
     */
    public void refreshSettings() {
        RelativeLayout facebookLogin = (RelativeLayout)findViewById(R.id.facebook_login);
        RelativeLayout facebookLogout = (RelativeLayout)findViewById(R.id.facebook_logout);

        // Exactly one of the login and logout rows is shown. The recommends setting is shown only
        // while logged in.
        if (isFacebookUserLoggedIn()) {
            facebookLogin.setVisibility(View.GONE);
            facebookLogout.setVisibility(View.VISIBLE);
            findViewById(R.id.fb_post_like_setting).setVisibility(View.VISIBLE);
            SettingItemView profile_survey = (SettingItemView) findViewById(R.id.profile_survey);
            // hide the survey option
            profile_survey.setVisibility(View.GONE);

        } else {
            facebookLogout.setVisibility(View.GONE);
            facebookLogin.setVisibility(View.VISIBLE);
            findViewById(R.id.fb_post_like_setting).setVisibility(View.GONE);
        }

        // set up the listener for the survey
        SettingItemView profile_survey = (SettingItemView) findViewById(R.id.profile_survey);

        // A stored count of -1 is the marker set in onFacebookLogin after the profile was sent.
        // Any other value, including the default of 1 when nothing is stored, leaves the survey
        // available, subject to the other two conditions.
        int appCount = mPreferenceManager.getAppLaunchCount(1);

        if(LanguageManager.isStringSetTrue(this, R.string.conf_survey_enabled)
           && !isFacebookUserLoggedIn()
           && appCount != -1){
            // an app count of -1 means the profile data was already sent
            // after a facebook login, so the survey is not offered then
            profile_survey.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent();

                    // set up the intent to the survey screen
                    i.setClass(Setting.this, Survey.class);

                    // flag that the survey was just launched from the settings
                    mPreferenceManager.setSurveyJustLaunched(true);

                    // The result returns under SURVEY_PAGE, which triggers a refresh.
                    startActivityForResult(i, SURVEY_PAGE);
                }
            });
        }else{
        	profile_survey.setVisibility(View.GONE);
        }

    }

	@Override
	public void onFacebookError(Exception exception) {
		Toast.makeText(this, getText(R.string.txt_fb_login_unsuccessful), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onFacebookLogin() {
		Toast.makeText(this, getText(R.string.txt_fb_login_successful), Toast.LENGTH_LONG).show();
        // User data is fetched only once per profile. Once the profile has been sent, later logins
        // just refresh the views.
        if (!mPreferenceManager.getFaceBookProfileSent()){
            FBService fbService = FBService.getInstance(this);
            fbService.fetchUserData(ShareManager.getInstance(this));
            
            // Writing -1 here is what makes refreshSettings hide the survey entry: it offers the
            // survey only while the launch count is not -1. This must stay ahead of the
            // refreshSettings call below, or the survey would remain visible after the first
            // login.
            mPreferenceManager.setAppLaunchCount(-1);
        }
	    refreshSettings();
	}

	@Override
	public void onFacebookLogout() {
		refreshSettings();
	}

    /**
     * When the Ixvebex manager is not initialized, an error dialog is shown instead of the page.
     * Otherwise the click is logged and the pick-interests session is registered before opening.
     */
    private void handleOpenMyInterests() {
        // Show my interests page for ixvebex here
        // Check if settings initialized
        if (mIxvebexManager.isInitialized()) {
            mFlurryManager.logEvent("event_ixvebex_my_interests_settings_clicked",
                    "param_ixvebex_my_interests_settings_clicked", Boolean.toString(true));
            getObveFenManager().registerPickInterests();
            mIxvebexManager.openMyInterests(this);
        } else {
            showIxvebexErrorDialog(this, R.string.ixvebex_my_interests_error_title,
                    R.string.ixvebex_my_interests_error_msg,
                    "param_ixvebex_open_my_interests_failed");
        }
    }

    private void handleOpenMyNotifications() {
        // The click is logged before the initialization check, so failed attempts are counted too.
        mFlurryManager.logIxvebexNotificationSettingsClicked();
        // Check if settings initialized and open my notifications
        if (getIxvebexManager().isInitialized()) {
            getIxvebexManager().openMyNotifications(this);
        } else {
            showIxvebexErrorDialog(this, R.string.ixvebex_notification_error_title,
                    R.string.ixvebex_notification_error_msg,
                    "param_ixvebex_open_my_notifications_failed");
        }
    }
}
