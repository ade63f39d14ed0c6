package com.MeltaRa.device;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import roboguice.RoboGuice;

public class PlayServicesManager
{
	private static final String GCM_UNREGISTERED_DEVICE_ERROR = "Unregistered Device";
	private static final String GCM_SERVICE_NOT_AVAILABLE_ERROR = "SERVICE_NOT_AVAILABLE";
	private static final int MAX_NUMBER_OF_RETRIES = 5;
	
	@Inject
	private SLFlurryManager mFlurryManager;
	
	public interface SLPlayServicesListener {
		public void onUpdatedAdvertisingId(String advertisingId, boolean limitAdTracking);
	}
	
	private class PlayServiceAdvertisingManager
	{			
		void setAdvertisingId()
		{
			if(mListener != null){
				AdvertisingIdClient.Info adInfo = null;
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
				} catch (Exception e) {
					Log.i("PLAY", "Exception while trying to get AdvertisingInfo");
					Log.i("PLAY", e.getClass().getName());
					Log.i("PLAY", e.getMessage());
				}

				// When the lookup throws, the listener is not called at all.
				if(adInfo != null){
					mListener.onUpdatedAdvertisingId(adInfo.getId(),adInfo.isLimitAdTrackingEnabled());
				}
			}
		}		
	};

	private PlayServiceAdvertisingManager mPlayServiceAdvertisingManager;
	private Context mContext;
	private boolean mPlayServicesAvailable;
	private SLPlayServicesListener mListener;
	private GoogleCloudMessaging mGcm;
	private final String SENDER_ID = "YOUR_GCM_SENDER_ID";	
	private final String LOG_TAG = "PlayServicesManager";
	private final long RETRY_WAIT_TIME_IN_MILLIS = 15000;

	/**
	 * Listeners to be notified when Google Cloud Messaging service has completed registration.
	 */
	private List<OnGCMRegistrationCompletionListener> mGcmRegistrationListeners;

	@Inject
	public PlayServicesManager(Context context)
	{
		mContext = context;
		// The listener is the SLDeviceInfo instance, got without a context.
		mListener = SLDeviceInfo.getInstance(null);
		mGcmRegistrationListeners = new ArrayList<OnGCMRegistrationCompletionListener>();
		// Members are injected before checkPlayServices runs, because that method logs through
		// mFlurryManager.
		RoboGuice.getInjector(context).injectMembers(this);
		
		// Below API 8 the advertising manager stays null, so onResume and updateAdvertisingId do
		// nothing and availability stays false.
		if (AndroidVersionHelper.getAndroidVesion() >= Build.VERSION_CODES.FROYO)
		{
			mPlayServiceAdvertisingManager = new PlayServiceAdvertisingManager();		
			mPlayServicesAvailable = checkPlayServices();		
		}
	}

    /**
     * Requests a one-time GCM id from Google and broadcasts the result to all GCM registration listeners.
     * @param didVersionChangeThisLaunch, tells us whether the app was recently updated, in which case
     *                                    this method will request a new GCM registration id from GCM
     */
    public void requestGCMRegistrationId(boolean didVersionChangeThisLaunch) {
        if (checkPlayServices()) {
            String mRegId = getRegistrationId(mContext);
            // A stored ID is ignored and a new one fetched after an app update or when the stored
            // value is this error marker.
            if (mRegId.isEmpty() || didVersionChangeThisLaunch || mRegId.equals("ERRORUnableToAcquireGCMPushRegID")) {
                Log.d(LOG_TAG, "GCM reg id not stored locally, pinging google for a new one...");
                registerInBackground(mContext);
            } else {
                // Listeners are called at once on this path; on the fetch path they are called
                // later from onPostExecute.
                broadcastGcmRegistrationComplete(true, "GCM reg id found in local storage", mRegId);
                Log.d(LOG_TAG, "GCM reg id stored locally, value is " + mRegId);
            }
        } else {
            broadcastGcmRegistrationComplete(false, "Google Play Services are not supported on this phone", null);
            Log.d(LOG_TAG, "Play services not supported on this phone, can't get GCM reg id!");
        }
    }

    /**
     * Registers a listener that will be notified of GCM registration completion (including cases where GCM was
     * unable to register this device).
     * @param listener
     */
    public void addGcmRegistrationListener(OnGCMRegistrationCompletionListener listener) {
        // Only listeners added before a result is broadcast hear it; they are never removed, and a
        // duplicate add is notified twice.
        mGcmRegistrationListeners.add(listener);
    }

	public void onResume()
	{
		if(mPlayServiceAdvertisingManager != null)
		{
			mPlayServicesAvailable = checkPlayServices();
		    updateAdvertisingId();
		}
	}
	
	public void updateAdvertisingId()
	{		
		if(mPlayServiceAdvertisingManager != null)
		{		
			if(mPlayServicesAvailable)
			{
				Runnable runnable = new Runnable(){
			        public void run() {				        	
			        	// Runs off the main thread because the advertising ID lookup blocks; the
			        	// listener is then called on that worker thread.
			        	mPlayServiceAdvertisingManager.setAdvertisingId();
			        }
				};
				Thread mythread = new Thread(runnable);
				mythread.start();								
			}
		}
	}

	public boolean checkPlayServices()
	{				
		boolean isSuccess = false;        
		int gpPlayServiceAvailable=GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if(gpPlayServiceAvailable==ConnectionResult.SUCCESS)            
		{
			//Google Play Service is available
			isSuccess=true;        
		}
		else
		{
			// Each failed check, including the one in onResume, logs the Play Services result
			// code.
			mFlurryManager.logEvent("play_services_fail",
					"play_services_fail_error_number", Integer.toString(gpPlayServiceAvailable));
			//Google Play Service is not available
		}  
		return isSuccess;
	}

    private void broadcastGcmRegistrationComplete(boolean success, String msg, String id) {
        for (OnGCMRegistrationCompletionListener listener : mGcmRegistrationListeners) {
            listener.gcmRegistrationCompleted(mContext, success, msg, id);
        }
    }

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID in the application's preferences.
	 * <p>
	 * If we fail to acquire the GCM registration id, this method uses an exponential back off strategy
	 * to up the timeout between individual retries.  This effectively means:
	 * going to wait incrementing amounts of time before trying to get the registration id from google
	 * again.  The timeout before a retry is 2^n times the base wait time, where n is the number of previous
	 * tries to get the registration id from google.
	 *
	 * @param context
	 */
	public void registerInBackground(final Context context) {
		new AsyncTask<Void,Void, String>() {
			private boolean success = false;
			private String msg = "";
			private String gcmRegId = "";

			@Override
			protected String doInBackground(Void... params) {
			    int numberOfRetries = 0;
                success = false;
			    // Only the service-unavailable and unregistered-device errors retry; any other
			    // IOException ends the loop at once.
			    while (numberOfRetries < MAX_NUMBER_OF_RETRIES) {
    				try {
    					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    	                gcmRegId = gcm.register(SENDER_ID);
    					SLPreferenceManager preferenceManager = SLPreferenceManager.getInstance(context);
    					preferenceManager.setGCMRegId(gcmRegId);
    					success = true;
    					return "Device registered with GCM ID => " + gcmRegId;
    				} catch (IOException ioe) {
    				    String errorMsg = ioe.getMessage();
    				    Log.e(LOG_TAG, "Error registering with GCM "+errorMsg, ioe);
    				    // getMessage can be null, and contains would then throw a
    				    // NullPointerException inside the task.
    				    if(errorMsg.contains(GCM_SERVICE_NOT_AVAILABLE_ERROR) || errorMsg.contains(GCM_UNREGISTERED_DEVICE_ERROR)){
    				    	mFlurryManager.logEvent("event_gcm_registration", "param_gcm_registration_failed_retry", Integer.toString(numberOfRetries));
    	                    // The wait doubles each try: 15, 30, 60, 120 and 240 seconds, about
    	                    // 7.75 minutes over five tries, and no try follows the last wait.
    	                    long timeToSleep = new Double(Math.pow(2, numberOfRetries)).longValue() * RETRY_WAIT_TIME_IN_MILLIS;
                            Log.w(LOG_TAG, "Error registering with GCM, will try again in " + timeToSleep + "ms");
    	                    sleep(timeToSleep);
    	                    numberOfRetries++;
    				    } else {
    				        break; //we want to stop trying if we've falied for a different error
    				    }
    				}
			    }
			    // Reached only once retries are used up or a non-retryable error occurred; success
			    // returns earlier from inside the loop.
			    success = false;
                return "Totally failed to register with GCM, push notifications may not function properly.";
			}
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // msg is never assigned, so listeners always get an empty message here; gcmRegId
                // keeps its last value, empty unless register returned.
                broadcastGcmRegistrationComplete(success, msg, gcmRegId);
            }
            /**
             * To avoid thread interrupted exceptions when trying to sleep in a background thread
             * @param waitTime
             */
            private void sleep(long waitTime) {
                // An interrupt just cuts the wait short and the next try follows.
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    //suppress exception, we can't handle it anyway
                }
            }
		}.execute(null, null, null);
	}

	/**
	 * Gets the current registration ID for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public String getRegistrationId(Context context) {
	    String registrationId = SLPreferenceManager.getInstance(context).getGCMRegId();
	    // Null and empty stored values both become an empty string, so callers can call isEmpty
	    // without a null check.
	    if (registrationId == null || registrationId.isEmpty()) {
            Log.w(LOG_TAG, "GCM Registration not found.");
            return "";
	    }
	    return registrationId;
	}
}
