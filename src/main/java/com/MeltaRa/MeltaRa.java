/*
 * Runs the barcode scanner screen: a MeltaRaView decodes camera frames and reports back through
 * the DecoderViewListener callbacks. A successful lookup goes to an SLActionExecutor, and a failed
 * one is stored as a pending scan with a connection error dialog. Decoding pauses when the window
 * loses focus and resumes when an action finishes, a dialog is dismissed or focus returns. A
 * MainHandler delivers manual search entries, camera failures and the rating prompt on the main
 * thread, and drops them while the activity is paused. Around this the activity manages ads, a
 * rating prompt based on scan counts, decoding of gallery images, and restarting itself when
 * orientation changed while another screen was in front.
 */
package com.MeltaRa;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.MeltaRa.BarcodeScanner.BarcodeObject;
import com.MeltaRa.BarcodeScanner.DecodeResult;
import com.MeltaRa.BarcodeScanner.DecoderModule;
import com.MeltaRa.BarcodeScanner.MeltaRaDecoderView;
import com.MeltaRa.actions.ActionListener;
import com.MeltaRa.actions.SLActionExecutor;
import com.MeltaRa.ads.AmobeeAdManager;
import com.MeltaRa.ads.MMAdManager;
import com.MeltaRa.ads.SLAdManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.lists.ScanListDBManager;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.network.NetworkClient;
import com.MeltaRa.utils.ImageUtils;
import com.MeltaRa.view.SLTitleBarView;
import com.MeltaRa.view.dialog.SLAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * Acts as its own action, decoder-view and dialog-dismiss listener, so each of those callbacks
 * leads back to the same mainView.
 */
public class MeltaRa extends MainFlowActivity implements ActionListener, MeltaRaDecoderView.DecoderViewListener,
		DialogInterface.OnDismissListener {
	
	/**
	 * Created in onCreate on the main thread, so its messages are handled there; every message
	 * posted here reaches MainHandler.handleMessage.
	 */
	private MainHandler mHandler;

	private static final int BORDER_WIDTH = 2;
	private static final int DIALOG_SEARCH = 0;
	private static final int DIALOG_LOCATION_SETTING = 1;
	/**
	 * Only the presence of this key is checked: once the location dialog has been created, later
	 * location failures no longer show it.
	 */
	private static final String CACHE_KEY_LOC = "locationNotification";
	
	/**
	 * Compared with the result's barcode type to tell typed entries from camera scans in
	 * analytics.
	 */
	private static final String MANUAL_ENTRY_TYPE = "text";
	
	// Message used for barcode decodes
	private static final String MSG_BARCODE_KEY = "barcode";
	/**
	 * Bundle key read only when the launch type is the callable SDK; its value is returned as the
	 * result URL.
	 */
	private static final String MSG_BARCODE_B2B = "b2b";
	/**
	 * Message what codes; 0 is unused, so messages built by messageHelper match no case here.
	 */
	private static final int MSG_CAMERA_OPEN_FAILED = 6;
	private static final int MSG_SDK_HISTORY_FINISH = 11;
	private static final int MSG_RATE_DIALOG_SHOW = 12;
	
	// launch type
	private static final int LAUNCH_TYPE_STANDALONE_APP = 0;
	private static final int LAUNCH_TYPE_CALLABLE_SDK = 1;
	
	/**
	 * Scan count needed before the rating prompt is considered, and the fallback period when the
	 * reset resource does not parse.
	 */
	private static final int LAUNCH_RATE_SCAN_NUM = 3;
	/**
	 * Stored as the scan count once the user chooses to rate; it stays below the threshold and
	 * increaseScanCountPreferences leaves it alone, so the prompt never returns.
	 */
	private static final int RATE_LAUNCHED_FLAG = -1;

	private static final String KEY_EnterpriseUrl = "URL";
	/**
	 * Request code for the gallery picker, matched in onActivityResult.
	 */
	private static final int MEDIA_IMAGE_REQUEST_CODE = 85048;

	private static final int DIALOG_RATE_QUERY = 2;
	/**
	 * Written to every saved state so that onCreate can tell a restored instance from a fresh
	 * launch.
	 */
	private static final String KEY_SAVED_INSTANCE_EXIST = "saved_instance_exist";

	/**
	 * Intent extra that marks the self-restart done by onResume; it suppresses the rating check in
	 * onCreate.
	 */
	private static final String KEY_RESTART_ON_ORIENTATION_CHANGE = "restart_orientation";

	// gallery images are downsampled until both sides are below this
    private static final int MAX_IMAGE_DIMENSIONS = 1024;

	private NetworkClient mNetworkClient;

	private boolean mKiipEnabled;
	private boolean mShowRating;
	private boolean mShowScannerTarget;
	private MeltaRaView mainView;
	private ScanListDBManager mDBManager;
	private SLActionExecutor mActionExecutor;
	@Inject private SLFlurryManager mFlurryManager;
	private boolean mIsSDK;
	private int mLaunchType;
	private SDKManager mCoreSDKMgr = null;

	/**
	 * Reset in each onResume, so the ad-loaded event is logged at most once per resume.
	 */
	private boolean mAdLoadSuccess;
	/**
	 * True from onPause until the next onResume; MainHandler ignores every message while it is
	 * set.
	 */
	private boolean mPausing;
	private SLAdManager mAdManager = null;
	private SLBuildConfigManager mBuildConfigManager;
	private SLPreferenceManager mPreferenceManager;
	private SharedPreferences mPreferences;
	// delay refresh settings since pedal button may call sub-activity
	// which is not in the main flow
	private boolean mRefreshSettingsOnResume;
	// orientation when leaving; the activity is restarted on return if it changed,
	// with a parameter in the intent marking the restart
	private int mExitOrientation = Configuration.ORIENTATION_UNDEFINED;
	/**
	 * Set false in onCreate; when true, onCreate skips all setup after the orientation check,
	 * including setContentView.
	 */
	private boolean mSDKHistory;
	
	@Override
	public void actionFinished() {
		// Each action's completion resumes decoding, which onWindowFocusChanged or the rating
		// prompt may have paused.
		mainView.resumeDecoding();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mainView.resumeDecoding();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// A dialog or another window taking focus stops decoding, so no scan fires behind it.
		if (hasFocus) {
			mainView.resumeDecoding();
		} else {
			mainView.pauseDecoding();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(R.style.fade_in);
	    
		mHandler = new MainHandler();
		mPreferenceManager = SLPreferenceManager.getInstance(this);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mBuildConfigManager = SLBuildConfigManager.getInstance(this);
		mCoreSDKMgr = SDKManager.getInstance(this);
		mNetworkClient = new NetworkClient(this, null);
		// The failure messages are set before any scan can hit the pending-scan path in
		// onDecodeResultReturn.
		mNetworkClient.setContentRetrievalFailureMessage(getStringResource(R.string.msg_no_connection_pendingscan, ""));	
		mNetworkClient.setSLErrorMessage(getStringResource(R.string.msg_bad_sl_connection_pending, ""));
		mNetworkClient.setOnDialogDismissListener(this);
		
		mDBManager = ScanListDBManager.getInstance(this);
		// Closed in onPause and reopened in onResume, so the database is only open while the
		// activity is in front.
		mDBManager.open("scan_history_db");
		
		mIsSDK = false;
		mLaunchType = LAUNCH_TYPE_STANDALONE_APP;
		mSDKHistory = false;
		mainView = new MeltaRaView(this, this);

		// The first-use toast stays on until the first successful scan, when
		// increaseScanCountPreferences turns it off.
		if (!mPreferenceManager.isScanOnce()) {
			mainView.setShowToast(true);
		}
			
        mainView.enableLocation(new MeltaRaDecoderView.OnLocationFailureListener() {
			
			@Override
			public void onLocationFailure() {
				// Fires only until the location dialog has been created once, since creating it
				// writes this key.
				if (!mPreferences.contains(CACHE_KEY_LOC)) {
					MeltaRa.this.showDialog(DIALOG_LOCATION_SETTING);
				}
			}
		});
        
        if(!mainView.canConfigureCameraOrientation()) {
            // fall back to landscape when the camera orientation can't be configured
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        if (!mSDKHistory) {
	        if (mLaunchType == LAUNCH_TYPE_STANDALONE_APP) {
	            if (mBuildConfigManager.getAdValue() == SLBuildConfigManager.ADS_ENABLED_MILLENIAL) {
	    			mAdManager = MMAdManager.newInstance(this, false);
	    		} else if (mBuildConfigManager.getAdValue() == SLBuildConfigManager.ADS_ENABLED_AMOBEE) {
	    			mAdManager = AmobeeAdManager.newInstance(this, false, 0);
	    		}
	            
	            // An ad manager exists only for the two configured ad networks; every later use is
	            // guarded by a null check.
	            if (mAdManager != null) {
	            	mAdManager.addAdView2Holder(mainView.adHolder, RelativeLayout.CENTER_HORIZONTAL, this);
	            	mAdManager.setAdSuccessListener(new SLAdManager.OnAdSuccessListener() {
						
						@Override
						public void onAdSuccess() {
							if (!mAdLoadSuccess) {
								mAdLoadSuccess = true;
								mFlurryManager.logEvent("ad_loaded_in_scanner");
							}
						}
					});
	            }
	        } else {
	            mAdManager = null;
	            mFlurryManager.disable();
	        }
	        
	        // skip the rating dialog on orientation restarts and restored instances
	        if ((getIntent() == null || !getIntent().getBooleanExtra(KEY_RESTART_ON_ORIENTATION_CHANGE, false))
	        		&& (savedInstanceState == null || !savedInstanceState.getBoolean(KEY_SAVED_INSTANCE_EXIST))) {
	        	showRatingDialogIfApplicable();
	        }
	                
	        mRefreshSettingsOnResume = false;
	        mainView.setPlayDecodeAudio(mPreferenceManager.getAudioIsOn());
	        if (mBuildConfigManager.isWebPromptEnabled()) {
	        	// Reads the stored setting, or the build default if none exists, and writes it
	        	// back so the setting is persisted.
	        	boolean browserPromptOn = mPreferenceManager.getBrowserPromptIsOn(mBuildConfigManager
	        			.isWebPromptDefaultOn());
			    mPreferenceManager.setBrowserPromptIsOn(browserPromptOn);
	        }
	        mShowScannerTarget = mBuildConfigManager.isShowScannerTarget();
	        mKiipEnabled = mBuildConfigManager.isKiipEnabled();
	         
	        setActivityResource();
	        
	        mainView.getTitleBar().setPedalButtonCallback(new SLTitleBarView.PedalButtonCallback() {
				
				@Override
				public void onEnteringScreenFromTitleBarPedal() {
					// Leaving through the title-bar pedal records the orientation for onResume's
					// restart check and asks for settings to be refreshed on return.
					MeltaRa.this.mExitOrientation = 
							MeltaRa.this.getResources().getConfiguration().orientation;
					mRefreshSettingsOnResume = true;
				}
			});
	                    
	        // The content view is set last, after ads, target and title bar have been configured.
	        setContentView(mainView);
        }
	}
	
	/**
	 * Used by both onCreate and onConfigurationChanged, so the title bar and scanner target are
	 * rebuilt for the current configuration.
	 */
	private void setActivityResource() {
		mainView.refreshTitleBarDrawable();
        
        // config scanner target
		if (mShowScannerTarget) {
			mainView.setOrSwapTarget(mPreferenceManager.getScannerTargetName());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
    	
    	if (mExitOrientation != Configuration.ORIENTATION_UNDEFINED) {
    		// For example, leaving in portrait and coming back in landscape starts a new instance
    		// flagged as a restart and finishes this one; otherwise the flag is just cleared.
    		if (mExitOrientation != this.getResources().getConfiguration().orientation) {
    			Intent intent = new Intent(this,	MeltaRa.class);
    			intent.putExtra(KEY_RESTART_ON_ORIENTATION_CHANGE, true);
    			startActivity(intent);
    			finish();
    		}
    		mExitOrientation = Configuration.ORIENTATION_UNDEFINED;
    	}
    	
    	// Picks up audio and target changes made on a screen opened from the pedal button.
    	if (mRefreshSettingsOnResume) {
    		mainView.setPlayDecodeAudio(mPreferenceManager.getAudioIsOn());
    		if (mShowScannerTarget) {
    			mainView.setOrSwapTarget(mPreferenceManager.getScannerTargetName());
    		}
    		mRefreshSettingsOnResume = false;
    	}
    	
    	mainView.resume();
		mPausing = false;

    	// Fetched on every resume with the current SDK flag, and the browser-prompt setting is
    	// reapplied in case it changed elsewhere.
    	mActionExecutor = SLActionExecutor.getInstance(this, mIsSDK, this);
    	SLActionExecutor.setShowBrowserPrompt(mBuildConfigManager.isWebPromptEnabled() && mPreferenceManager.getBrowserPromptIsOn(mBuildConfigManager.isWebPromptDefaultOn()));
    	mFlurryManager.logPageView("scanner");
    	
    	mAdLoadSuccess = false;
        
        if (mAdManager != null) {
    		mAdManager.resume();
    	}
        
        mNetworkClient.resume();
		// Reopens the database that onPause closed.
		mDBManager.open("scan_history_db");
	}
	
	/**
	 * Decodes a barcode from a picked image in two passes: a bounds-only read to choose a
	 * power-of-two sample size, then a downsampled decode into a byte buffer for DecoderModule. A
	 * null URI, an unreadable file, an IOException, an OutOfMemoryError or a failed decode all
	 * leave decodedImage false and end in the error dialog.
	 */
	private void decodeFromGallery(Uri photoUri) {
		boolean decodedImage = false;

		if (photoUri != null) {
			try {
				// decode to get dimension only
				BitmapFactory.Options o = new BitmapFactory.Options();
	            o.inJustDecodeBounds = true;
	            // The stream is opened once for the bounds pass and again for the real decode,
	            // since the first read consumes it.
	            try (InputStream in = getContentResolver().openInputStream(photoUri)) {
	                BitmapFactory.decodeStream(in, null, o);
	            }

	            // Find the sample size that brings both sides below the maximum
	            int scale = 1;
	            // Doubles the sample size, as the decoder takes only powers of two, until both
	            // sides divided by it fall below MAX_IMAGE_DIMENSIONS. For example, a 3000x2000
	            // image tries 1, 2, then 4, and stops at 4 because 3000/4 = 750 and 2000/4 = 500.
	            // If the bounds decode fails, outWidth and outHeight stay non-positive and the loop
	            // ends at 1.
	            while (o.outWidth / scale >= MAX_IMAGE_DIMENSIONS
	                    || o.outHeight / scale >= MAX_IMAGE_DIMENSIONS) {
	                scale *= 2;
	            }

				BitmapFactory.Options o2 = new BitmapFactory.Options();
	            o2.inSampleSize = scale;
				Bitmap sampled;
				try (InputStream in = getContentResolver().openInputStream(photoUri)) {
					sampled = BitmapFactory.decodeStream(in, null, o2);
				}
				// A file the decoder cannot read gives no bitmap, and ends in the error dialog.
				if (sampled != null) {
					int width = sampled.getWidth();
					int height = sampled.getHeight();
				
					// one byte per pixel
					byte[] imageBuffer = new byte[width * height];

					ImageUtils.getImageBuffer(imageBuffer, sampled);
					sampled.recycle();
				
					DecoderModule decoderModule = DecoderModule.getInstance(true);
					BarcodeObject result = decoderModule.decode(imageBuffer, width, height, width, height,
							true, false);
					if (result == null) {
						mFlurryManager.logEvent("fail_gallery_decode");					
					} else {
						decodedImage = true;
						mFlurryManager.logBarcodeScanEvent("image");
						mainView.handleBarcodeFromGallery(result);
					}
				}

			} catch (IOException e) {
				// Both failures are logged and then fall through to the error dialog below.
				mFlurryManager.logGalleryDecodeError(e.getMessage());
			} catch (OutOfMemoryError e) {
				mFlurryManager.logGalleryDecodeError(e.getMessage());				
			}
		}
		
		if (!decodedImage) {
			SLAlertDialog dialog = new SLAlertDialog(this);
			dialog.setTitle(getStringResource(R.string.title_gallery_error, "Could Not Read Barcode"));
			dialog.setMessage(getStringResource(R.string.text_gallery_error, "Please try a different image."));
			dialog.setPositiveButton(getStringResource(R.string.cmd_ok, "OK"), null);
			dialog.show();
		}
	}
	
	/**
	 * Returns a copy with a black border of BORDER_WIDTH on each side; a 100x50 bitmap becomes
	 * 104x54, with the source drawn at (2, 2).
	 */
	Bitmap frameBitmap(Bitmap bitmap) {
	    int bitmapWidth = bitmap.getWidth();
	    int bitmapHeight = bitmap.getHeight();

	    int strokedWidth = bitmapWidth + 2 * BORDER_WIDTH;
	    int strokedHeight = bitmapHeight + 2 * BORDER_WIDTH;
	    Bitmap decored = Bitmap.createBitmap(strokedWidth, strokedHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(decored);
	    Paint blackPaint = new Paint();

	    //Draw Stroke    
	    blackPaint.setStyle(Paint.Style.STROKE);
	    blackPaint.setColor(Color.rgb(0, 0, 0));
	    blackPaint.setStrokeWidth(BORDER_WIDTH);
	    // The rectangle covers the whole enlarged bitmap, and the source is drawn over its inner
	    // part, leaving only the border visible.
	    canvas.drawRect(0, 0, strokedWidth, strokedHeight, blackPaint);
	    canvas.drawBitmap(bitmap, BORDER_WIDTH, BORDER_WIDTH, null);
	    return decored;
	}
	
	@Override
	protected void onPause() {
		// Set first, so handler messages arriving during the rest of the teardown are ignored.
		mPausing = true;
		
		mainView.pause();
		mNetworkClient.pause();
		
		mDBManager.close();

	    if (mAdManager != null) {
    		mAdManager.pause();
    	}

		super.onPause();
	}
	
	@Override
	protected void onStop() {
		if (mSDKHistory) {
			super.onStop();
		} else {
			// Removing the dialog makes the next showDialog build a fresh search dialog with an
			// empty input field.
			removeDialog(DIALOG_SEARCH);
			super.onStop();
		}
	}

	@Override
	protected void onDestroy() {
        if (mAdManager != null) {
    		mAdManager.finish();
    	}
        
        // Runs before super.onDestroy to release the view tree's drawables.
        unbindDrawables(mainView);
		super.onDestroy();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the title bar and scanner target for the new configuration.
        setActivityResource();
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read by onCreate on recreation to skip the rating check.
		outState.putBoolean(KEY_SAVED_INSTANCE_EXIST, true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press discards the search dialog.
		removeDialog(DIALOG_SEARCH);	
		
		// restoreFromStandby is called for every key because it is the left operand; only a back
		// press that it handles is consumed.
		if (mainView.restoreFromStandby() && keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {	
		Dialog dialog = null;
		// Builds each dialog by id; the platform caches the result until removeDialog, which only
		// the search dialog receives.
		if (id == DIALOG_SEARCH) {
			final EditText input = new EditText(this);

			dialog = new SLAlertDialog(this);

			((SLAlertDialog)dialog).setTitle(getStringResource(R.string.screen_search_title, "Manual search"));
			((SLAlertDialog)dialog).setMessage(getStringResource(R.string.screen_search_label, "Barcode number or product name"));
			((SLAlertDialog)dialog).setContent(input);
			((SLAlertDialog)dialog).setPositiveButton(
					getStringResource(R.string.cmd_ok, "OK"), 
					new SLActionCallback() {

						@Override
						public void onClick(View layout) {
							String s = input.getText().toString();
							// Empty input is ignored; other text is posted to MainHandler under
							// MSG_BARCODE_KEY.
							if (!s.equals("")) {
								messageHelper(MSG_BARCODE_KEY, s);
							}
						}				
			});
		} else if (id == DIALOG_LOCATION_SETTING) {
			dialog = new SLAlertDialog(this);
			
			((SLAlertDialog)dialog).setMessage(getStringResource(R.string.txt_location_settings,
					"Please activate your location settings to improve search results and view local prices."));
			((SLAlertDialog)dialog).setPositiveButton(
						getStringResource(R.string.cmd_ok, "OK"), 
						new SLActionCallback() {

							@Override
							public void onClick(View layout) {
								try {
									Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivityWithOrientationCache(myIntent);
								} catch (Exception ex){}
							}				
				});
			
			// Written when the dialog is first built, so the location prompt is created only once.
			mPreferences.edit().putString(CACHE_KEY_LOC,"").commit();
		}else if (id == DIALOG_RATE_QUERY) {
			dialog = new SLAlertDialog(this);
			
			((SLAlertDialog)dialog).setTitle(getStringResource(R.string.screen_rating_title, 
					"Rate MeltaRa"));
			((SLAlertDialog)dialog).setMessage(getStringResource(R.string.screen_rating_msg,
					"If you enjoy using MeltaRa, would you mind taking a moment to rate it?" +
					" It won't take more than a minute. Thanks for your support!"));
			((SLAlertDialog)dialog).setNegativeButton(getStringResource(R.string.cmd_rating_later, 
					"Remind me later"),
					new SLActionCallback() {
						@Override
						public void onClick(View layout) {
							mFlurryManager.logEvent("apprate_skipped");
						}
			});
			((SLAlertDialog)dialog).setPositiveButton(getStringResource(R.string.cmd_rating_now, 
					"Rate MeltaRa"),
					new SLActionCallback() {
						@Override
						public void onClick(View layout) {
							mFlurryManager.logEvent("apprate_completed");
							MeltaRa.this.getObveFenManager().registerRate();
							
							try {
								// The flag is stored before the store page opens, so it holds even
								// if starting the activity throws.
								mPreferenceManager.setAppScanCount(RATE_LAUNCHED_FLAG);
								Intent myIntent = new Intent(Intent.ACTION_VIEW, 
										Uri.parse("market://details?id=" 
												+ MeltaRa.this.getPackageName()));
								startActivityWithOrientationCache(myIntent);
							} catch (Exception ex) {}
						}
			});
		} 
		
		return dialog;
	}
	
	/**
	 * Posts a bundle-only message whose what stays 0; MainHandler checks bundle keys before the
	 * what code.
	 */
	private void messageHelper(String msgKey, String value) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(msgKey, value);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * After a successful scan in standalone mode, marks the first scan done and counts scans
	 * toward the rating prompt.
	 */
	private void increaseScanCountPreferences() {
		if (mLaunchType == LAUNCH_TYPE_STANDALONE_APP) {
			if (!mPreferenceManager.isScanOnce()) {
				mPreferenceManager.setScanOnce(true);
				mainView.setShowToast(false);
			}
			
			// mShowRating is only set by showRatingDialogIfApplicable, so after an orientation
			// restart or state restore it stays false and scans are not counted.
			if (mShowRating) {
				int newTotal = mPreferenceManager.getAppScanCount(0);
				// Once the store was opened the count stays at RATE_LAUNCHED_FLAG.
				if (newTotal != RATE_LAUNCHED_FLAG) {
					newTotal++;
					mPreferenceManager.setAppScanCount(newTotal);
				}
			}
		} 
	}

	
	/**
	 * Shows the rating prompt when the scan count is at least LAUNCH_RATE_SCAN_NUM and the rate
	 * counter is a multiple of the configured period. With period 3 and counter 0, the prompt is
	 * posted and the counter becomes 1; launches at 1 and 2 skip it, and 3 shows it again.
	 */
	private void showRatingDialogIfApplicable() {
		mShowRating = LanguageManager.isStringSetTrue(this, R.string.conf_rate_enabled);

		if (mLaunchType == LAUNCH_TYPE_STANDALONE_APP) {
			// show rating dialog if applicable
			if (mShowRating) {
				int scanNum = mPreferenceManager.getAppScanCount(0);
				if (scanNum >= LAUNCH_RATE_SCAN_NUM) {
					int launchRateNum = LAUNCH_RATE_SCAN_NUM;

					try {
						// Falls back to LAUNCH_RATE_SCAN_NUM when the resource does not parse as
						// an integer.
						launchRateNum = Integer.parseInt(getResources().getString(R.string.conf_rate_reset_num));
					} catch(Exception e) {
					}
					
					int newRateCount = mPreferenceManager.getAppRateCount(0);
					if ((newRateCount%launchRateNum == 0)) {
						if(mPreferenceManager.getSurveyJustLaunched()) {
							// Just after a survey the counter is decremented and then incremented
							// back, so it stays a multiple and the prompt is tried on the next
							// launch.
							newRateCount--;
						} else {
							// Posted rather than shown directly, so the dialog opens after
							// onCreate returns and only if the activity is not paused.
							mHandler.sendEmptyMessage(MSG_RATE_DIALOG_SHOW);
						}
					}
					
					newRateCount++;
					mPreferenceManager.setAppRateCount(newRateCount);
				}
				// The survey flag is cleared whenever rating is enabled, whether or not the
				// threshold was reached.
				mPreferenceManager.setSurveyJustLaunched(false);
			}
		}
		
	}
	
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if (resultCode == Activity.RESULT_OK) {
	    	switch (requestCode) {
		    	case MEDIA_IMAGE_REQUEST_CODE: {
		    		decodeFromGallery(data.getData());
		    		break;
		    	}
		    	default:
		    		break;
	    	}
	    } else {
	    	switch (requestCode) {
		    	case MEDIA_IMAGE_REQUEST_CODE: {
		    		mFlurryManager.logEvent("abort_gallery_decode");
		    		break;
		    	}
		    	default:
		    		break;
	    	}	    	
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// The menu is inflated only outside SDK mode, and the search item is removed when manual
		// search is disabled by the build config.
		if (!mIsSDK) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.scanner_menu, menu);
			if (!mBuildConfigManager.isManualSearchEnabled()) {
				menu.removeItem(R.id.search);
			}
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.search:
			showDialog(DIALOG_SEARCH);
			return true;
		case R.id.gallery: {
			mFlurryManager.logEvent("start_gallery_decode");
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, MEDIA_IMAGE_REQUEST_CODE);
			return true;
		}
		default:
			return false;
		}
	}
	
	/**
	 * Records the current orientation so onResume can restart the activity if it changed while the
	 * other screen was shown.
	 */
	private void startActivityWithOrientationCache(Intent intent) {
		mExitOrientation = this.getResources().getConfiguration().orientation;
		startActivity(intent);
	}
	
	/**
	 * Returns RESULT_OK with the URL under KEY_EnterpriseUrl only for a non-empty result outside
	 * history mode; every other case returns RESULT_CANCELED, and the activity finishes either
	 * way.
	 */
	private void finishAsSDK(String sdkresult) {
		Intent resultIntent = new Intent();
		if (mSDKHistory) {
			setResult(Activity.RESULT_CANCELED, resultIntent);
		} else {
			if(sdkresult != null && sdkresult.length() > 0) {			
				resultIntent.putExtra(KEY_EnterpriseUrl, sdkresult);
				setResult(Activity.RESULT_OK, resultIntent);    							
			} else {
				setResult(Activity.RESULT_CANCELED, resultIntent);
			}
		}
		
		finish();
	}
	
	@Override
	public void onCameraFailure() {
		// Posted to the handler, which shows the camera error toast and finishes unless the
		// activity is paused.
		mHandler.sendEmptyMessage(MSG_CAMERA_OPEN_FAILED);
		
	}
	
	/*
	 * Runs the barcode's actions on a successful lookup; otherwise stores
	 * the scan as pending and shows a connection error.
	 */
	@Override
	public void onDecodeResultReturn(DecodeResult result) {
		if (result != null) {
			// With Kiip enabled and the ten-scan reward not yet given, every returned decode is
			// recorded as a temporary scan, whether or not the lookup succeeded.
			if (mKiipEnabled && !mPreferenceManager.get10ScanRewarded()) {
				mDBManager.insertTemporaryScanRecord(result.getBarcodeValue());
			}
			// Success requires status code 0 and action data; anything else goes to the
			// pending-scan path.
			if (result.getStatusCode() == 0 && result.getActionData() != null) {
				if (MANUAL_ENTRY_TYPE.equals(result.getBarcodeType())) {
					mFlurryManager.logBarcodeScanEvent("textentry");
				} else {
					mFlurryManager.logBarcodeScanEvent("scan");
				}

				// Set before the actions run, so that a rotation on an action's screen triggers
				// onResume's restart.
				mExitOrientation = getResources().getConfiguration().orientation;
				mActionExecutor.doActions(result);
				increaseScanCountPreferences();
			} else {
				String barcode = result.getBarcodeValue();
				// Builds a resolver URL tagged as pending and stores it with the barcode for a
				// later retry.
				String barcode_url = mCoreSDKMgr.getBarcodeResolverUrl(barcode,
						result.getBarcodeType(), null, "pending");
				
				mDBManager.insertPendingScanRecord(barcode, barcode_url);
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("screen_name", "scan");
    			// A connected device means the server failed, otherwise the network did; the
    			// dialog and the logged type follow that choice.
    			if (mNetworkClient.isDeviceConnected(this)) {
    				mNetworkClient.showSLServerErrorDialog();
    				params.put("type", "server");
    			} else {
    				mNetworkClient.showContentRetrievalFailureDialog();
    				params.put("type", "network");
    			}
    			mFlurryManager.logEvent("connection_error", params);
			}
		}
	}
	
	/**
	 * Handles messages in a fixed order: a manual barcode key first, then the SDK result key, then
	 * the what code.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg)
		{
			if (!mPausing) {
				// manually entered barcode
				String s = msg.getData().getString(MSG_BARCODE_KEY);
				if (s != null) {
					mainView.handleManualBarcodeInput(s);
				} else if (mLaunchType == LAUNCH_TYPE_CALLABLE_SDK && msg.getData().containsKey(MSG_BARCODE_B2B)) {
					String sdkresult = msg.getData().getString(MSG_BARCODE_B2B);
					finishAsSDK(sdkresult);
				} else {
					switch (msg.what) {
						case MSG_CAMERA_OPEN_FAILED: {
							Toast.makeText(MeltaRa.this, 
									getStringResource(R.string.msg_camera_error, 
									"Camera is used by another application. Please close the application first."), 
									Toast.LENGTH_LONG).show();
							// The scanner cannot work without the camera, so the activity closes
							// after the toast.
							finish();
							break;
						}
						case MSG_SDK_HISTORY_FINISH: {
							// Finishes with a cancelled SDK result only in SDK history mode;
							// otherwise the message does nothing.
							if (mLaunchType == LAUNCH_TYPE_CALLABLE_SDK && mSDKHistory) {
								finishAsSDK(null);
							}
							break;
						}
						case MSG_RATE_DIALOG_SHOW: {
							// Shown only in standalone mode, with decoding paused so no scan
							// starts behind the prompt.
							if (mLaunchType == LAUNCH_TYPE_STANDALONE_APP) {
								mainView.pauseDecoding();
								mFlurryManager.logPageView("app_rating");
								showDialog(DIALOG_RATE_QUERY);
							}
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
}
