package com.MeltaRa.BarcodeScanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.network.NetworkClient;

import java.io.InputStream;

/**
 * This class manages the UI of video preview and barcode scanning
 */
public class MeltaRaDecoderView extends RelativeLayout implements PreviewDecodeManager.OnDecodeListener, View.OnTouchListener
{
	/** listener for decode result returning */
	public interface DecoderViewListener extends SLCameraManager.OnCameraFailureListener
	{
		/** invoked when decode result is returned */
		void onDecodeResultReturn(DecodeResult result);
	}

	/** listener for location failure */
	public interface OnLocationFailureListener
	{
		/** invoked when location services is not enabled */
		void onLocationFailure();
	}

	// message IDs
	private static final int MSG_SHOW_HELP_TOAST = 201;
	/**
	 * Each message is posted to mHandler so the matching UI work runs on the thread that created
	 * DecoderHandler, not on the thread calling onDecode.
	 */
	private static final int MSG_SHOW_BARCODE_PROMT = 202;
	private static final int MSG_DISMISS_BARCODE_PROMPT = 203;
	private static final int MSG_ENTER_STANDBY = 204;

	// UI related data
	private TextView mStandbyText;
	private VideoPreview mCameraPreview;
	private FrameLayout mStandbyFrame;

	// decode related data
	private String mCurrentBarcode;
	private String mCurrentBarcodeType;
	private DecodeResponseParser mDecodeResultParser;
	private BarcodeObject mDeferredBarcodeObject;

	// long values used to show help toast
	// at specified time interval
	private long mStandbyTime;
	private long mHelpDisplayedTime;

	// time (ms) allowed to lapse to trigger
	// help message and standby state
	private int mHelpTimeLimit = 30000;
	/**
	 * A value of zero or less turns standby off, because onDecode checks for a positive limit
	 * before comparing.
	 */
	private int mStandByTimeLimit = 60000;

	// SDK and SL options
	private boolean mShowToast;
	private boolean mAudioOn;
	private boolean mIsSDKMode;
	private String mEnterpriseId;

	// component and manager
	private SLCameraManager mCameraManager;
	private NetworkClient mNetworkClient;
	private Activity mHostActivity;
	private DecoderHandler mHandler;
	private LanguageManager mLanguagemanager;

	// listeners for various events
	private DecoderViewListener mListener;
	private OnLocationFailureListener mLocationFailureListener;

	// decoder implementations
	private PreviewDecodeManager mPreviewDecodeHandler;

	// resources and dialogs used by SL
	private Resources mResource;
	private MediaPlayer mScanSound;
	private AlertDialog mBarcodePromptDialog;

	// Location support
	private SLLocationManager mSLLocationManager;
	private boolean mLocationGrabbingEnabled = false;

	// whether the decoded barcode is
	// from an image of gallery
	private boolean mIsFromImageGallery;

	/** Constructor for SL apps */
	protected MeltaRaDecoderView(Activity host, DecoderViewListener listener)
	{
		super(host);

		// The mode and audio flags must be set before init, since init passes mIsSDKMode to the
		// camera manager, the network client and the parser.
		mIsSDKMode = false;
		mAudioOn = true;
		init(host, listener);
	}

	/** Public visibility constructor for SDK apps */
	public MeltaRaDecoderView(Activity host, String enterpiseID, DecoderViewListener listener) throws NullPointerException
	{
		super(host);

		// the enterprise ID is required
		if (enterpiseID == null)
		{
			// This check comes before init, so a null enterprise ID throws before any camera or
			// network work starts.
			throw new NullPointerException();
		}
		mEnterpriseId = enterpiseID;
		mIsSDKMode = true;
		mAudioOn = false;
		init(host, listener);

		// the default overlay is hidden in SDK mode
		mCameraPreview.setShowOverlay(false);

		// set standby time limit, -1 to disable standby function
		mStandByTimeLimit = -1;
	}

	/** Call initialization code for both constructors */
	private void init(Activity host, DecoderViewListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException();
		}

		mHostActivity = host;
		mListener = listener;

		// entire view always is full of the host view
		setLayoutHeightWidth(this, LayoutParams.MATCH_PARENT);

		// initialization of video preview
		mCameraPreview = new VideoPreview(host, true);
		// Index 0 places the preview under every later child, so the standby frame added below
		// draws on top of it.
		setLayoutHeightWidth(mCameraPreview, LayoutParams.MATCH_PARENT);
		addView(mCameraPreview, 0);

		// create camera manager instance here so that
		// the preview decoder is ready afterwards
		mCameraManager = new SLCameraManager(host, mCameraPreview, mIsSDKMode, this);
		mCameraManager.setOnCameraFailureListener(mListener);
		mPreviewDecodeHandler = mCameraManager.getPreviewDecodeHandler();
		// The preview decode handler is read before the camera opens on its own thread. It must
		// exist even if opening fails, because resumeDecoding and pauseDecoding use it directly.
		mCameraManager.openCameraInNewTread();

		// the frame for the text and the standby state
		mStandbyFrame = new FrameLayout(host);
		setLayoutHeightWidth(mStandbyFrame, LayoutParams.MATCH_PARENT);
		mStandbyFrame.setBackgroundColor(Color.BLACK);
		// The frame starts hidden. restoreFromStandby uses its visibility as the only sign that
		// standby is active.
		mStandbyFrame.setVisibility(View.GONE);

		// text to display in standby mode
		mStandbyText = new TextView(host);
		setLayoutHeightWidth(mStandbyText, LayoutParams.MATCH_PARENT);
		mStandbyText.setGravity(Gravity.CENTER);
		mStandbyText.setLines(2);
		mStandbyText.setTextSize(20);
		mStandbyText.setBackgroundColor(Color.TRANSPARENT);
		mStandbyText.setTextColor(Color.WHITE);
		mStandbyFrame.addView(mStandbyText);
		addView(mStandbyFrame);

		// initialize network client with network handler as
		// input for handling network request callbacks
		mNetworkClient = new NetworkClient(host, mIsSDKMode, new MyNetworkHandler());

		// resources and helper instances
		mResource = host.getResources();
		mLanguagemanager = LanguageManager.getInstance(host);

		mHandler = new DecoderHandler();
		// This must come after mIsSDKMode is set, because the parser instance is chosen by mode.
		mDecodeResultParser = DecodeResponseParser.getInstance(mIsSDKMode);

		// make standby frame listen to user touches
		mStandbyFrame.setOnTouchListener(this);
	}

	/** Method to set whether sound effect should be turned on */
	protected void setAudioOn(boolean isOn)
	{
		mAudioOn = isOn;
	}

	/** Method to be invoked when activity resumes */
	public void resume()
	{
		// first open the preview
		startPreview();

		// start network client service
		mNetworkClient.resume();

		// prepare for the sound which is only
		// needed in SL standard mode
		if (!mIsSDKMode)
		{
			try
			{
				mScanSound = new MediaPlayer();
				AssetFileDescriptor afd = mResource.openRawResourceFd(R.raw.decode);
				try
				{
					mScanSound.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally // the player keeps its own copy of the descriptor
				{
					afd.close();
				}
				mScanSound.setAudioStreamType(AudioManager.STREAM_SYSTEM);
				// If any step here throws, the player is released and set to null, and the scan
				// sound is then skipped in onDecode.
				mScanSound.prepare();
			}
			catch (Exception e) // in case of failure, release and drop the player
			{
				if (mScanSound != null)
				{
					mScanSound.release();
				}
				mScanSound = null;
			}
		}
		else // in SDK doesn't use sound effect
		{
			mScanSound = null;
		}

		// check if there's deferred barcoce to process
		// typically from image gallery
		if (mDeferredBarcodeObject != null)
		{
			// A gallery barcode is handled only after the preview and network client have resumed,
			// so the request can be sent. mIsFromImageGallery stays true until the request URL is
			// built, which may wait for the barcode prompt, so the URL gets the image source.
			onDecode(mDeferredBarcodeObject);
			mDeferredBarcodeObject = null;
		}

		// init the location grabber only
		// when it's enabled
		if (mLocationGrabbingEnabled)
		{
			mSLLocationManager = SLLocationManager.getInstance(mHostActivity);

			// A failure is reported only when a listener is set; otherwise a disabled location
			// state is ignored.
			if (mSLLocationManager.start() == SLLocationManager.LOCATION_DISABLE && mLocationFailureListener != null)
			{
				mLocationFailureListener.onLocationFailure();
			}
		}
		else
		{
			// A null location manager tells getResolverUrl, pause and standby that location is not
			// in use.
			mSLLocationManager = null;
		}
	}

	/** Method to be invoked when activity pauses */
	public void pause()
	{
		mCameraManager.stopCameraPreview();
		mNetworkClient.pause();

		if (mScanSound != null)
		{
			mScanSound.release();
			mScanSound = null;
		}

		if (mSLLocationManager != null)
		{
			mSLLocationManager.stop();
			mSLLocationManager = null;
		}
	}

	/** Method to resume preview decode */
	public void resumeDecoding()
	{
		mPreviewDecodeHandler.resume();
	}

	/** Method to pause preview decode */
	public void pauseDecoding()
	{
		mPreviewDecodeHandler.pause();
	}

	// open and initiate the video preview
	// by default, it's in non-standbye mode
	private void startPreview()
	{
		// prepare the preview
		mCameraManager.startCameraPreview();

		// reset long values
		mHelpDisplayedTime = mStandbyTime = System.currentTimeMillis();

		// hide the standby frame
		mStandbyFrame.setVisibility(View.GONE);

		// show the first help message after a short delay
		if (mShowToast)
		{
			// This toast is delayed by 2000 ms. The help timer was reset above, so frames
			// without a barcode send no second help toast in the meantime.
			mHandler.sendEmptyMessageDelayed(MSG_SHOW_HELP_TOAST, 2000);
		}
	}

	/** Method to make current camera preview stop video show */
	public void enterStandby()
	{
		// show the frame so it listens to touch
		mStandbyFrame.setVisibility(View.VISIBLE);

		String standbyText = getStringResource(R.string.msg_camera_standby, "Camera On Stand-by");
		String tapContinue = getStringResource(R.string.msg_camera_tap_continue, "Press any key to continue");
		mStandbyText.setText(standbyText + "\n" + tapContinue);

		mCameraManager.stopCameraPreview();

		if (mSLLocationManager != null)
		{
			// The location manager is stopped but kept, so restoreFromStandby can start it again;
			// pause is what drops it.
			mSLLocationManager.stop();
		}
	}

	/** Method to restore the UI from standby state */
	/** returns true if standby is shown previously */
	public boolean restoreFromStandby()
	{
		boolean result = true;
		// A touch while the frame is hidden returns false, so the touch event is not consumed.
		if (mStandbyFrame.getVisibility() == View.GONE)
		{
			result = false;
		}
		else
		{
			// startPreview hides the frame and resets the standby timer, which ends standby.
			startPreview();

			if (mSLLocationManager != null)
			{
				mSLLocationManager.start();
			}
		}

		return result;
	}

	/** Method to enable/disable default overlay viewfinder window */
	public void setShowDefaultOverlay(boolean isShow)
	{
		mCameraPreview.setShowOverlay(isShow);
	}

	/** Method to specify supported barcode types */
	public void setSupportedBarcodeTypes(int types)
	{
		mPreviewDecodeHandler.setSupportedBarcodeTypes(types);
	}

	/** Method to enable/disable toast during using */
	public void setShowToast(boolean showToast)
	{
		mShowToast = showToast;
	}

	/** Method to indicate if it's possible to rotate the camera orientation */
	public boolean canConfigureCameraOrientation()
	{
		return mCameraManager.canConfigureCameraOrientation();
	}

	/** Method to enable location grabbing and set listener */
	protected void enableLocationGrabbing(OnLocationFailureListener listener)
	{
		mLocationGrabbingEnabled = true;
		mLocationFailureListener = listener;
	}

	// private utilities
	/** Method to set height and width of particular view */
	private void setLayoutHeightWidth(View theView, int param)
	{
		theView.setLayoutParams(new RelativeLayout.LayoutParams(param, param));
	}

	/** Method to show barcode dialog */
	private void displayBarcodePrompt()
	{
		mBarcodePromptDialog = new AlertDialog.Builder(mHostActivity)
				.setTitle(getStringResource(R.string.title_barcode_prompt, "Barcode Decoded"))
				.setMessage(mCurrentBarcode)
				.setNegativeButton(getStringResource(R.string.cmd_cancel, "Cancel"), null)
				.setPositiveButton(getStringResource(R.string.cmd_continue, "Continue"),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								handleBarcode(mCurrentBarcode, true);
							}
						}
				).create();

		mBarcodePromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				mHandler.sendEmptyMessage(MSG_DISMISS_BARCODE_PROMPT);
			}
		});

		mBarcodePromptDialog.show();
	}

	/** Method to remove barcode prompt dialog from screen */
	private void removeBarcoePrompt()
	{
		if (mBarcodePromptDialog != null)
		{
			mBarcodePromptDialog.dismiss();
			mBarcodePromptDialog = null;
		}
	}

	/** Method to display help toast(mostly after camera is opened) */
	private void showHelpToast()
	{
		Toast toast = Toast.makeText(mHostActivity, getStringResource(R.string.msg_scanner_help, "Center code within viewfinder to scan"), Toast.LENGTH_SHORT);
		// The toast is centred and then moved down by a quarter of the display height. For
		// example, a display 800 px tall gives a 200 px offset.
		toast.setGravity(Gravity.CENTER, 0, ((WindowManager) mHostActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() / 4);
		toast.show();
	}

	/** Method to get stringTable's value by name */
	private String getStringResource(int resid, String defaultString)
	{
		String result = defaultString;

		// apply string modification
		// only in standard SL mode
		if (!mIsSDKMode)
		{
			// In SDK mode the built-in default text is always used and the language manager is
			// skipped.
			result = mLanguagemanager.getString(resid, defaultString);
		}

		return result;
	}

	// callback for decode
	/** Method to process barcode received from image gallery */
	public void handleBarcodeFromGallery(BarcodeObject barcodeObject)
	{
		// the barcode is processed on the next resume
		mIsFromImageGallery = true;
		mDeferredBarcodeObject = barcodeObject;
	}

	/** Callback method when barcode is sucessfully decoded */
	@Override
	public void onDecode(BarcodeObject decodeResult)
	{
		if (decodeResult != null)
		{
			// A successful decode resets both timers, so neither help nor standby fires right
			// after a scan.
			mHelpDisplayedTime = mStandbyTime = System.currentTimeMillis();

			if (mAudioOn && mScanSound != null)
			{
				try
				{
					mScanSound.seekTo(0);
					mScanSound.start();
				}
				catch (Exception e)
				{
				} // no need to worry
			}

			// The barcode value and type are copied into fields because the prompt dialog, URL
			// builder and network callbacks read them later.
			mCurrentBarcode = new String(decodeResult.barcodeValue);
			mCurrentBarcodeType = new String(decodeResult.barcodeTypeStr);

			// once the barcode is decoded
			// pause the decoder thread
			mPreviewDecodeHandler.pause();

			// send the request right away, or prompt first if configured in SL mode
			if (mIsSDKMode || !LanguageManager.isStringSetTrue(mHostActivity, R.string.conf_prompt_barcode))
			{
				handleBarcode(mCurrentBarcode, true);
			}
			else
			{
				mHandler.sendEmptyMessage(MSG_SHOW_BARCODE_PROMT);
			}
		}
		else
		{
			// A null result means a frame was processed with no barcode found. It is used only to
			// check the help and standby timeouts.
			long currentTime = System.currentTimeMillis();

			// help time out, displayed only when toasts are enabled
			if (mShowToast && (currentTime - mHelpDisplayedTime) > mHelpTimeLimit)
			{
				mHandler.sendEmptyMessage(MSG_SHOW_HELP_TOAST);
			}

			// standby timeout
			if (mStandByTimeLimit > 0 && (currentTime - mStandbyTime) > mStandByTimeLimit)
			{
				mHandler.sendEmptyMessage(MSG_ENTER_STANDBY);
			}
		}
	}

	/** Method to handle barcode after its value is sorted out */
	private boolean handleBarcode(String barcode, boolean isScan)
	{
		boolean isHandled = true;

		// send request to build request url
		// and send it off through networking client
		String requestUrl = getResolverUrl(barcode, isScan);

		if (requestUrl != null)
		{
			mNetworkClient.sendRequest(requestUrl);
		}
		else
		{
			isHandled = false;
		}

		return isHandled;
	}

	/** Method to handle manually inputted barcode */
	public boolean handleManualBarcodeInput(String barcode)
	{
		// stop the decoder as soon as it receives input
		mPreviewDecodeHandler.pause();
		return handleBarcode(barcode, false);
	}

	// Barcode Resolver URL private methods
	/** Method to get barcode URL resolver */
	private String getResolverUrl(String barcodeData, boolean isScan)
	{
		// if it's not from camera scan,
		// consider it the same as text entry
		if (!isScan)
		{
			mCurrentBarcode = new String(barcodeData);
			// Manual input is marked with type "text", which later adds the textentry source
			// below.
			mCurrentBarcodeType = new String("text");
		}

		// build the resolver URL
		String sdkUrl = SDKManager.getInstance(mHostActivity).getBarcodeResolverUrl(barcodeData, mCurrentBarcodeType, mSLLocationManager, null);

		// in SDK mode, need to append enterprise ID
		if (mIsSDKMode && mEnterpriseId != null)
		{
			// The enterprise ID is added without encoding, as it was given to the constructor.
			sdkUrl += "&eappid=" + mEnterpriseId;
		}

		// append the source, namely either
		// from image gallery, or from text entry
		if (mIsFromImageGallery)
		{
			sdkUrl += "&source=image";
			// cleared once used, so later scans are not tagged
			mIsFromImageGallery = false;
		}
		else
		{
			if (mCurrentBarcodeType.equals("text"))
			{
				sdkUrl += "&source=textentry";
			}
		}

		return sdkUrl;
	}

	/** Method to restore from standby when user touches the screen */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return restoreFromStandby();
	}

	// CLASS used internally
	/** Private decode handler class, whose instance affects main UI thread */
	private class DecoderHandler extends Handler
	{
		/** Main message handling method */
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_SHOW_HELP_TOAST:
				// The timer is reset when the toast is actually shown, including the first delayed
				// one.
				mHelpDisplayedTime = System.currentTimeMillis();
				showHelpToast();
				break;

			case MSG_SHOW_BARCODE_PROMT:
				displayBarcodePrompt();
				break;

			case MSG_DISMISS_BARCODE_PROMPT:
				// This runs after any dismissal, including Continue and Cancel. It clears the
				// field so a later prompt is not dismissed twice, and the source of a cancelled
				// gallery barcode so later scans are not tagged.
				removeBarcoePrompt();
				mIsFromImageGallery = false;
				break;

			case MSG_ENTER_STANDBY:
				enterStandby();
				break;
			}
		}
	}

	/** Callbacks to handle network response */
	private class MyNetworkHandler implements NetworkClient.NetworkResponseHandler
	{
		@Override
		public void handleNetworkFailure()
		{
			// Status code 3 marks a network failure for the listener. In SDK mode the barcode is
			// not returned with it.
			DecodeResult result = new DecodeResult();
			
			// in standard SL mode provide the barcode anyway
			if (!mIsSDKMode)
			{
				result.setBarcodeValue(mCurrentBarcode);
				result.setBarcodeType(mCurrentBarcodeType);
			}
			else
			{
				result.setBarcodeValue("");
				result.setBarcodeType("");
			}
			
			result.setStatusCode(DecodeResult.STATUS_CONNECTION_ERROR);
			mListener.onDecodeResultReturn(result);
		}

		@Override
		public void handleNetworkSuccess(InputStream data)
		{
			DecodeResult result = mDecodeResultParser.parseDecodeResult(data);

			// in SDK mode a non-zero status code clears the barcode info,
			// otherwise missing values are filled in from the current barcode
			boolean clearBarcodeInfo = (mIsSDKMode && result.getStatusCode() != DecodeResult.STATUS_OK);
			
			if (!clearBarcodeInfo)
			{
				if (result.getBarcodeValue() == null)
				{
					result.setBarcodeValue(mCurrentBarcode);
				}

				if (result.getBarcodeType() == null)
				{
					if (mIsSDKMode)
					{
						// In SDK mode a missing type is reported as "Unknown" rather than the
						// local type.
						result.setBarcodeType("Unknown");
					}
					else
					{
						result.setBarcodeType(mCurrentBarcodeType);
					}
				}	
			}
			// set both barcode value and type to an empty string
			else if (mIsSDKMode)
			{
				result.setBarcodeValue("");
				result.setBarcodeType("");
			}
			
			mListener.onDecodeResultReturn(result);
		}
	}
}
