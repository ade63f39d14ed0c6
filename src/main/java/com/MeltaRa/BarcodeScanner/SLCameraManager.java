package com.MeltaRa.BarcodeScanner;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.MeltaRa.coresdk.AndroidVersionHelper;

import java.lang.reflect.Method;
import java.util.List;

/**
 * SLCameraManager opens the camera and starts the preview.
 * Preview frames are passed on to the PreviewDecodeManager for decoding.
 */
public class SLCameraManager implements Runnable, SurfaceHolder.Callback
{
	private static final int FOCUS_DELAY_START = 0;
	private static final int FOCUS_DELAY = 1000;
	private static final int MSG_START_FOCUS = 101;

	////////////////////////////////////////////////////////////////////////////
	// Members
	
	/** the activity info associated with this camera manager */
	private Activity mHostActivity;
	
	/** the instance of decode handler */
	private PreviewDecodeManager mPreviewDecodeHandler;
	
	/** the camera link */
	private Camera mCameraDevice;

	private Thread mCameraOpenThread;

	/** the surface holder */
	private SurfaceHolder mSurfaceHolder;

	private boolean mPreviewing = false;
	
	/** check if the camera is running */
	private boolean mRunning = false;
	
	/** the failure listener which will tell the callers when the camera gets failed */
	private OnCameraFailureListener mFailureListener;

	/**
	 * Due to the multi-thread craziness, there's a possible case where the camera could fail twice and fire two failure events.
	 * In case of the failure event gets fired from surfaceChanged, and then gets fired once more from the camera open thread, set this value to true. 
	 *
	 */
	private boolean mFailureEventHandled = false;
	
	/** Handler that drives the autofocus timer */
	CameraHandler mHandler = new CameraHandler();

	private CameraOrientationController mCameraOrientationController;

    /**
     * Create a new camera manager.
     * @param activity the activity where the embedded camera preview will be inside of
     * @param preview the embedded video preview widget
     * @param isSdk set to true if the caller is using the SDK
     * @param decodeListener the listener to receive the result of camera scan
     */
    public SLCameraManager(final Activity activity, final VideoPreview preview, boolean isSdk, PreviewDecodeManager.OnDecodeListener decodeListener)
    {
    	if (activity == null || preview == null)
    	{
    		throw new NullPointerException();
    	}
    	
    	//Save the host activity
    	mHostActivity = activity;

    	//Save the decode handler
    	mPreviewDecodeHandler = new PreviewDecodeManager(mHostActivity, isSdk, decodeListener);
    	
    	//Allow the preview widget to draw
    	preview.setWillNotDraw(false);
    	
    	//Add surface holder callback for detecting the surface change event
    	SurfaceHolder surfaceHolder = preview.getHolder();
        surfaceHolder.addCallback(this);
        
        //Do we have to do something in Honeycomb?
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        mCameraOrientationController = CameraOrientationController.newInstance();
    }
    
    /**
     * Set the failure listener which will tell the camera failure to the caller.
     * @param listener the callback that receives camera failure events
     */
	public void setOnCameraFailureListener(OnCameraFailureListener listener)
	{
		mFailureListener = listener;
	}
    
    /**
     * Open the camera in a new thread.
     */
    public void openCameraInNewTread()
    {
    	mCameraOpenThread = new Thread(this);
    	mCameraOpenThread.start();
    }
    
    /**
     * Open the camera in a new thread.
     */
    @Override
    public void run()
    {
    	//Open camera synchronously
		synchronized(this)
		{
			//Check if the camera is already opened
			if (mCameraDevice == null)
			{
	    		try
				{
					//Open the camera
					mCameraDevice = Camera.open();
					
					 // Focus mode selection prefers macro, then continuous picture, then auto; if
					 // none is supported the default mode is kept.
					 if (AndroidVersionHelper.getAndroidVesion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					 {
						 Camera.Parameters camParameters = mCameraDevice.getParameters();
						 List<String> focusModes = camParameters.getSupportedFocusModes();
						 if (focusModes.contains("macro"))
						 {
							 camParameters.setFocusMode(
							 Camera.Parameters.FOCUS_MODE_MACRO);
						 }
						 else if (focusModes.contains("continuous-picture"))
						 {
							 camParameters.setFocusMode(
							 Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
						 }
						 else if (focusModes.contains("auto"))
						 {
							 camParameters.setFocusMode(
							 Camera.Parameters.FOCUS_MODE_AUTO);
						 }
						 mCameraDevice.setParameters(camParameters);
					 }
					
				}
				catch(Exception e)
				{
					// Released, so the device is free for the next open, and cleared so that
					// startCameraPreview sees the failure and does not use a half-opened camera.
					if (mCameraDevice != null)
					{
						mCameraDevice.release();
					}
					mCameraDevice = null;
					
					//Surface changed event comes before we come inside here
					if (mFailureListener != null)
					{
						mFailureListener.onCameraFailure();
						
						//No need to propagate the failure event if there was already one fired from surfaceChanged
						mFailureEventHandled = true;
					}
				}
			}
		}
    }

    /**
     * Start camera preview for rendering the preview images to a surface holder.
     * @return true if the Camera was successfully opened and started
     */
    public boolean startCameraPreview()
    {
    	//Start the camera as soon as we get a valid surface
    	mRunning = true;
    	
    	//Nothing to render to without a surface
    	if (mSurfaceHolder == null)
    	{
    		return false;
    	}
    	
    	//Let's open the camera
    	if (mCameraDevice == null && mCameraOpenThread == null)
		{
			openCameraInNewTread();
		}
    	
    	try
		{
    		//Wait for at most 3 seconds
    		if (mCameraOpenThread != null) 
    		{
    			// Waits at most 3 seconds for the open thread; on timeout the camera may still be
    			// null here and the run is reported as a failure, even though the thread may open
    			// it later.
    			mCameraOpenThread.join(3000);
    		}
		}
		catch(InterruptedException e)
		{
		}
		// Cleared even after a timeout, so the next call can start a fresh open thread while the
		// old one is still inside run.
		mCameraOpenThread = null;
		
		//Do not start the camera preview if the camera didn't get opened
		if (mCameraDevice == null)
		{
			if (mFailureListener != null)
			{
				// When run already reported the failure, the flag is consumed here instead of
				// firing a second event, so each failed open reports once.
				if (!mFailureEventHandled)
				{
					//Notify the camera failure
					mFailureListener.onCameraFailure();
				}
				else
				{
					//Reset the flag for next time
					mFailureEventHandled = false;
				}
			}
			return false;
		}
    	
		//Stop the current preview
		if (mPreviewing)
		{
			// Stops decoding and the old preview before the display surface is replaced; the
			// camera itself stays open.
			stopPreview();
		}
		
		//Set the preview display
		try
		{
			mCameraDevice.setPreviewDisplay(mSurfaceHolder);
		}
		catch(Throwable th)
		{
			//Stop the current camera
			stopCameraPreview();
			
			//Probably an exception about failure
			if (mFailureListener != null)
			{
				mFailureListener.onCameraFailure();
			}
			
			//Failed
			return false;
		}
		
		try
		{
			boolean needsControl = false;

			// Check the dimension
			DisplayMetrics displayMetrics = new DisplayMetrics();
			
			mHostActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			// Uses the longer screen side so the target width is the same in portrait and
			// landscape; e.g. a 480x800 display gives 800.
			int targetWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
			Camera.Parameters params = mCameraDevice.getParameters();
			// Only resizes when the current preview width is more than 120 pixels from the
			// screen's long side; e.g. 800 against 768 is left alone.
			if(Math.abs(targetWidth - params.getPreviewSize().width) > 120)
			{
				//Find method getSupportedPreviewSizes
				Method theMethod = null;
				List<Camera.Size> sizes = null;
				Class<?> camParameterClass = params.getClass();
				// getMethod throws rather than returning null when the method is absent, so a
				// missing method ends up in the catch below and skips the scene mode step too.
				theMethod = camParameterClass.getMethod("getSupportedPreviewSizes");
				if (theMethod != null)
				{
					sizes = (List<Camera.Size>) theMethod.invoke(params, (Object[]) null);

					//Let's see the first size is larger than second one
					if (sizes.size() >= 2)
					{
						Camera.Size firstSize = sizes.get(0);
						Camera.Size secondSize = sizes.get(1);

						//If it's not larger, then we are expecting it's listed as starting from small
						needsControl = (firstSize.width < secondSize.width || firstSize.height < secondSize.height);

						if (needsControl)
						{

							//Find first value that is larger than the base width
							for(int i = 0; i < sizes.size(); i++)
							{
								Camera.Size size = sizes.get(i);
								if (size.width >= targetWidth)
								{
									params.setPreviewSize(size.width, size.height);
									mCameraDevice.setParameters(params);
									break;
								}
							}
						}
						else
						{
							//Otherwise the list starts from large, so search from the end
							for(int i = sizes.size() - 1; i >= 0; i--)
							{
								Camera.Size size = sizes.get(i);
								if (size.width >= targetWidth)
								{
									params.setPreviewSize(size.width, size.height);
									mCameraDevice.setParameters(params);
									break;
								}
							}
						}
					}
				}
			}
			//Set scene mode for barcode
			List<String> sceneModes = params.getSupportedSceneModes();
			// Runs even when no resize was needed; a null scene mode list throws here and is
			// swallowed by the catch, leaving the preview unchanged.
			if(sceneModes.contains(Camera.Parameters.SCENE_MODE_BARCODE))
			{
				params.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
				mCameraDevice.setParameters(params);
			}
		}
		catch(Exception e)
		{
        	e.printStackTrace();
		}
		
        //Set the preview parameters
        mPreviewDecodeHandler.refreshPreviewSize(mCameraDevice);
        
        //Start camera preview
    	return startPreview();
    }

    /**
     * Start actual camera preview. 
     */
    private boolean startPreview()
    {
    	boolean success = false;
		try
		{
			// The callback is set before startPreview so the first frames already reach the
			// decoder.
			mCameraDevice.setPreviewCallback(mPreviewDecodeHandler);
			if (mCameraOrientationController != null)
			{
				
				mCameraOrientationController.setCameraDisplayOrientation(mHostActivity, mCameraDevice);
			}
			
			mCameraDevice.startPreview();
			
			success = true;
		}
		catch(Throwable th)
		{
			//Close camera
			stopCameraPreview();
			
			//Probably an exception about failure
			if (mFailureListener != null)
			{
				mFailureListener.onCameraFailure();
			}
			
			//Do nothing
			return success;
		}

		//State preview enabled state
        mPreviewing = true;
        
        //Start the decode thread
    	mPreviewDecodeHandler.startDecodingThread();

    	//Notify focusing
    	mPreviewDecodeHandler.notifyCameraFocus(false);
    	
    	//Start the focus timer right away
    	startFocus(FOCUS_DELAY_START);
    	
        // Decoding thread and focus timer are started only after startPreview succeeded; on
        // failure the camera is released and false is returned.
        return success;
    }

    /**
     * Stop camera preview. This function doesn't close the camera so that surface changed events can be dealt with.
     */
    private void stopPreview()
    {
    	// The decoding thread is stopped even when no preview is running, so this is safe to call
    	// repeatedly.
    	mPreviewDecodeHandler.stopDecodingThread();
    
        if (mCameraDevice != null && mPreviewing)
        {
        	//Before we release the camera, stop the preview first 
            mCameraDevice.stopPreview();
        	
            //Release the preview decoder
            mCameraDevice.setPreviewCallback(null);
        }
        
        //State the camera state change
      	mPreviewing = false;
    }

    /**
     * Stop the camera and completely release the Camera object. Calling this stops the preview as well.
     */
    public void stopCameraPreview()
    {
    	//Stop the camera as soon as we get a invalid surface
    	mRunning = false;
    	
    	//This is where we stop the preview
      	stopPreview();
      	
      	//Release the camera
        synchronized(this)
        {
        	//Try to dispose the camera UNTIL we can up to 10 times
			
			//Detect this race condition.
            int loopCount = 0;
			// Release is retried up to 10 times; after the tenth failure the host activity is
			// finished and the camera reference may stay set.
			while(loopCount < 10)
			{
				try
				{
	    			if (mCameraDevice != null)
	    			{
	    				mCameraDevice.release();
	    			}
	    			mCameraDevice = null;
					break;
				}
				catch(Exception e)
				{
					//Exit if we tried this 10 times
					if (loopCount == 9)
					{
						mHostActivity.finish();
					}
					loopCount++;
				}
			}
        }
    }
    
    /**
     * Start the autofocus timer
     */
    private void startFocus(int delayMillis)
    {
    	//Remove messages
    	mHandler.removeMessages(MSG_START_FOCUS);
    	// Removing pending messages first keeps a single focus loop alive, so repeated starts
    	// never stack timers.
    	mHandler.sendEmptyMessageDelayed(MSG_START_FOCUS, delayMillis);
    }
    
    /**
     * Get the decode handler
     * @return the instance of decode handler this instance uses
     */
    public PreviewDecodeManager getPreviewDecodeHandler()
    {
       return mPreviewDecodeHandler;
    }
    
    public boolean canConfigureCameraOrientation()
    {
        return mCameraOrientationController != null;
    }
   
///////////////////////////////////////
// Camera Handler Class
///////////////////////////////////////
    private class CameraHandler extends Handler
    {
    	 @Override
         public void handleMessage(Message msg)
         {
             switch (msg.what)
             {
        	     case MSG_START_FOCUS:
        	    	 // A message arriving after the preview stopped is dropped, which ends the
        	    	 // focus loop.
        	    	 if (mCameraDevice != null && mPreviewing)
        	    	 {
        	    		 try
        	    		 { 
        	    			//Start autofocus event
        	    			mPreviewDecodeHandler.notifyCameraFocus(false);
        	    			mCameraDevice.autoFocus(new Camera.AutoFocusCallback(){
		        	    		@Override
		        	    		public void onAutoFocus(boolean success, Camera camera)
		        	    		{
		        	    			if (null != camera)
		        	    			{
			        	    			//Turn on focus background
			        	    			mPreviewDecodeHandler.notifyCameraFocus(success);
										// In continuous mode the autofocus call locks focus, so it
										// is cancelled and the mode set again to resume continuous
										// focusing.
										if (camera.getParameters().getFocusMode().equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
										{
											camera.cancelAutoFocus();
											Camera.Parameters params = camera.getParameters();
											params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
											camera.setParameters(params);
										}
		        	    				//Keep trying to focus
		        	    				startFocus(FOCUS_DELAY);
		        	    			}
		        	    		}
        	    			});
        	    		 }
        		    	 catch(Exception e)
        		    	 {
        		    		 //Keep trying to focus in the next loop if something happened here, like camera closed
        		    		startFocus(FOCUS_DELAY);
        	        	 }
        	    	 }
        	    	 break;
             }
         }
    }
    
    /////////////////////////////////////
    /////////////////////////////////////
    /////////////////////////////////////

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		//Do nothing if the surface is invalid
		if (holder.getSurface() == null)
		{
			return;
		}

		final SurfaceHolder surfaceHolder = holder;
		
		//TODO: Do we really need this runnable? Why not just call the startCameraPreview()
		//Create a runnable to restart the preview on the new surface
		Runnable restartPreview = new Runnable(){
			@Override
			public void run()
			{				
				//Save the preview
				mSurfaceHolder = surfaceHolder;
				
				//Restart the preview only while the camera is running
				if (mRunning)
				{
					//Camera is previous stopped
					if (!mPreviewing)
					{
						startCameraPreview();
					}
					else
					{
						stopPreview();
						// While previewing, only the preview is restarted on the new surface, with
						// no camera reopen or preview size change.
						startPreview();
					}
				}
			}
		};
		
		// Runs synchronously on the caller's thread; no new thread is started.
		restartPreview.run();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		//Stop preview
		stopPreview();
		
		// Cleared so startCameraPreview returns false until a new surface arrives.
		mSurfaceHolder = null;
	}

    /**
     * OnCameraFailureListener will be notified when something about the camera failed to work.
     */
	public interface OnCameraFailureListener
	{
		void onCameraFailure();
	}
}
