/*
 * Feeds camera preview frames to DecoderModule on a background HandlerThread and reports each
 * outcome to a listener. onPreviewFrame accepts a frame only when decoding is not paused, no
 * decode is in flight, and at least 100 ms have passed since the last decode started. It then
 * posts MSG_DECODE. handleMessage runs the decode on the decode thread, calls the listener there,
 * even with null, and clears the in-flight flag. startDecodingThread must run before frames are
 * accepted, because without a handler frames are ignored.
 */
package com.MeltaRa.BarcodeScanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.MeltaRa.language.LanguageManager;

public class PreviewDecodeManager implements Camera.PreviewCallback, Handler.Callback {

	private static final int SCAN_DELAY = 100;
	private static final int MSG_DECODE = 0xC9;
	
	private DecoderModule mDecoderModule;
	private byte[] mPreviewFrame;
	
	private OnDecodeListener mDecodeListener;
	
	private int mPreviewWidth = -1;
	private int mPreviewHeight = -1;

	
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	
	// Written from the UI thread and the decode thread.
	private volatile boolean mPaused = false;
	/**
	 * Set when a frame is posted and cleared after the listener returns, so at most one decode is
	 * in flight. stopDecodingThread also clears it, so frames are accepted after a restart.
	 */
	private volatile boolean mDecoding = false;
	private boolean mCameraFocused = false;
	
	private long mDecodeStartTime = 0;	
	
	public PreviewDecodeManager(Context context, boolean isSDKVersion, OnDecodeListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}

		// ZXing is enabled only above Donut. Outside SDK mode it also needs the conf_zxing
		// setting. Only the first DecoderModule.getInstance call decides this.
		boolean isAboveDONUT = AndroidVersionHelper.getAndroidVesion() > Build.VERSION_CODES.DONUT;
		if (!isSDKVersion) {
			boolean isZXing = LanguageManager.isStringSetTrue(context, R.string.conf_zxing);
			mDecoderModule = DecoderModule.getInstance(isZXing && isAboveDONUT);
		} else {
			mDecoderModule = DecoderModule.getInstance(isAboveDONUT);
		}
		
		mDecodeListener = listener;		
	}
	
	public void setSupportedBarcodeTypes(int allowedTypes) {
		mDecoderModule.setSupportedTypes(allowedTypes);
	}
	
	/**
	 * Calling this again while a thread exists does nothing. After stopDecodingThread, it creates
	 * a fresh thread.
	 */
	public void startDecodingThread() {
		if (mDecodeThread == null) {			
			// Only start a new decoding thread when none is running
			mDecodeThread = new HandlerThread("Decoding");
			mDecodeThread.start();			
			mDecodeHandler = new Handler(mDecodeThread.getLooper(), this);						
		}
	}
	
	public void resume() {
		mPaused = false;
	}
	
	public void pause() {
		mPaused = true;
	}

	public void stopDecodingThread() {
		if (mDecodeThread != null) {
			Looper currentLooper = mDecodeThread.getLooper();
			if (currentLooper != null) {
				currentLooper.quit();
			}
			mDecodeThread = null;
		}

		mDecodeHandler = null;
		mDecoding = false;
	}
	
	public void refreshPreviewSize(Camera camera) {
		Camera.Parameters params = camera.getParameters();
		Camera.Size previewsize = params.getPreviewSize();
		mPreviewWidth = previewsize.width;
		mPreviewHeight = previewsize.height;
	}

	public void notifyCameraFocus (boolean isFocused) {
		mCameraFocused = isFocused;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!mPaused && !mDecoding && data != null) {
			long currentTimeSpent = System.currentTimeMillis() - mDecodeStartTime;
			// Example: if the last decode started at t=1000 ms, a frame at 1050 is dropped and a
			// frame at 1100 is accepted.
			if (currentTimeSpent >= SCAN_DELAY) {
				// The preview size is read once, on the first frame. Call refreshPreviewSize after
				// the preview size changes.
				if (mPreviewWidth < 0 || mPreviewHeight < 0) {
					refreshPreviewSize(camera);
				}
 
				// The frame is kept as a reference to the camera buffer, not copied.
				mPreviewFrame = data;
				
				if (mDecodeHandler != null) {
					mDecoding = true;				
					mDecodeHandler.sendEmptyMessage(MSG_DECODE);
				}
			}
		}		
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean isDecodeRequested = false;
		
		if (msg.what == MSG_DECODE) {			
			isDecodeRequested = true;
			// Removes any duplicate queued requests so only the latest frame is decoded. The
			// message's own handler, as stopDecodingThread may clear mDecodeHandler meanwhile.
			msg.getTarget().removeMessages(MSG_DECODE);
			mDecodeStartTime = System.currentTimeMillis();
			
			// The ZXing window is half the width by two-thirds of the height. For example, a
			// 640x480 preview gives a centered 320x320 window.
			BarcodeObject barcodeObject = mDecoderModule.decode(mPreviewFrame,
					mPreviewWidth, 
					mPreviewHeight,
					mPreviewWidth / 2,
					mPreviewHeight * 2/ 3, 
					mCameraFocused);
			
			// A result without a value is reported to the listener as no barcode.
			if (barcodeObject != null && barcodeObject.barcodeValue == null) {
				barcodeObject = null;
			}
			
			mDecodeListener.onDecode(barcodeObject);
			mDecoding = false;
		}
		
		return isDecodeRequested;
	}
	
	public static interface OnDecodeListener {
		public void onDecode(BarcodeObject barcodeObject);
	};
}
