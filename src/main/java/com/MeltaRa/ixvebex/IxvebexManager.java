/*
 * Keeps one Ixvebex session for the app and tells registered listeners how many messages are in
 * the inbox. The steps run in order: init sets up the response listeners and asks for a GCM
 * registration id, gcmRegistrationCompleted then creates a user or opens a session, and the
 * success callback marks the manager initialized and requests the message count. Two flags and a
 * timestamp are shared by all of these methods. onResume and isIxvebexSessionStale use them to
 * decide whether to start over or reopen a session. Count listeners wait in a list until one count
 * is delivered, and then they are all removed.
 */
package com.MeltaRa.ixvebex;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.device.OnGCMRegistrationCompletionListener;
import com.MeltaRa.device.PlayServicesManager;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.ixvebex.sdk.OnResponseListener;
import com.ixvebex.sdk.OnResponseMessagesCountListener;
import com.ixvebex.sdk.Ixvebex;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import roboguice.inject.InjectResource;

/**
 * Holds one Ixvebex session per app process. Flow: init asks for a GCM id, the GCM callback
 * creates a user or a session, and success marks the manager initialized and fetches the inbox
 * count.
 */
@Singleton
public class IxvebexManager implements OnGCMRegistrationCompletionListener {
    /**
     * createSession sends this value to Ixvebex in place of the registration id when GCM gave back
     * null or an empty string.
     */
    public static final String DEFAULT_GCM_ID = "ERRORUnableToAcquireGCMPushRegID";
    /**
     * 1000 * 60 * 60 = 3,600,000 ms, or one hour of elapsedRealtime since the last successful
     * session.
     */
    public static final long MILLIS_UNTIL_SESSION_IS_STALE = 1000 * 60 * 60;  //recreate session after 1 hour elapsed time
	private final String LOG_TAG ="ixvebexManager";
    private Ixvebex mIxvebex;
    private OnResponseMessagesCountListener mInboxMessagesCountListener;
    private OnResponseListener mCreateSessionResponseListener;
    private OnResponseListener mCreateUserResponseListener;
    private String mExternalAppUserId;
    @Inject private PlayServicesManager mPlayServicesManager;
    private String mGcmRegId;
    @InjectResource(R.string.app_name) private String mAffiliateAppId;
    @Inject private SLFlurryManager mFlurryManager;
    /**
     * This flag and the next give three states: idle (both false), waiting for GCM or an Ixvebex
     * callback (in progress only), and ready (initialized only).
     */
    private boolean mIxvebexSuccessfullyInitialized = false;
    private boolean mIxvebexInitializationInProgress = false;
    /**
     * These listeners are notified only once. InboxMessagesCountListener.onSuccess empties the
     * list after each count it delivers.
     */
    private List<OnIxvebexInboxMessagesCountChangedListener> mInboxCountListeners = new ArrayList<OnIxvebexInboxMessagesCountChangedListener>();
    /**
     * Starts at 0, so it means nothing until setInitialized runs. isIxvebexSessionStale is only
     * consulted once the manager is initialized.
     */
    private long timeLastSessionWasSuccessfullyInitd = 0;
    
    public IxvebexManager() {
    	
    }

    /**
     * Only the check-and-set of the in-progress flag is locked. A second call made before this
     * one's callbacks arrive returns at once. The response listeners are built before the GCM
     * request because gcmRegistrationCompleted hands them to Ixvebex.
     */
    public void init(Context context, boolean didVersionChangeThisLaunch) {
        synchronized(IxvebexManager.class) {
        	if(isInitialized() || isInitializing())
        		return;
        	this.mIxvebexInitializationInProgress = true;
        }
        // mIxvebex must be assigned before setIxvebexToolbarEnabled, which dereferences it.
        mIxvebex = Ixvebex.getInstance(context);
        this.setIxvebexToolbarEnabled(context, false);
        Ixvebex.getInstance(context).setBorderColor(Color.parseColor("#2462a5"));
        mInboxMessagesCountListener = new InboxMessagesCountListener();
        mCreateSessionResponseListener = new CreateSessionResponseListener(context);
        mCreateUserResponseListener = new CreateUserResponseListener(context);
        //Create Context-Wrapper to get User ID
        ContextWrapper contextWrapper = new ContextWrapper(context);
        //Create SDK Manager to get User ID
        SDKManager sdkManager = SDKManager.getInstance(contextWrapper);
        //Get User ID
        mExternalAppUserId = sdkManager.getUserId();
        //Now that we have an appuserid request a gcm reg id
        mPlayServicesManager.addGcmRegistrationListener(this);
        // The answer comes back through gcmRegistrationCompleted, because this manager registered
        // itself as a listener on the line above.
        mPlayServicesManager.requestGCMRegistrationId(didVersionChangeThisLaunch);
    }
    
    public void init(Context context) {
    	this.init(context, false);
    }

    //Allows the ixvebex object to be injected
    public void setIxvebex(Ixvebex aIxvebex)  {
    	this.mIxvebex = aIxvebex;
    }
    
    //Allow other parts of the app to retrieve this IxvebexManager's internal gcm id
    public String getGcmRegId() {
    	return this.mGcmRegId;
    }

    /**
     * The context is not used. The same flag is passed to all four sections, so they are all shown
     * or all hidden together.
     */
    public void setIxvebexToolbarEnabled(Context context, boolean enabled)  {
        mIxvebex.setSections(enabled, enabled, enabled, enabled);
    }

    public boolean isInitialized() {
    	return this.mIxvebexSuccessfullyInitialized;
    }
    
    /**
     * The time is stamped on every call, even when init is false.
     */
    private void setInitialized(boolean init) {
    	this.mIxvebexSuccessfullyInitialized = init;
    	this.timeLastSessionWasSuccessfullyInitd = SystemClock.elapsedRealtime();
    }
    
    public boolean isInitializing() {
    	return mIxvebexInitializationInProgress;
    }
    
    public boolean isIxvebexEnabled(Context context) {
        return SLBuildConfigManager.getInstance(context).isIxvebexEnabled();
    }
    
    /**
     * The two cases cannot both be true, since one needs the manager not initialized and the other
     * needs it initialized. keepExistingSession only stops a fresh init. For example, a manager
     * initialized at elapsed 0 and resumed at 3,700,000 ms is stale, so its session is recreated.
     */
    public void onResume(Context context, boolean keepExistingSession) {
        boolean shouldInitIxvebex = isIxvebexEnabled(context) && !isInitialized() && !isInitializing() && !keepExistingSession;
        boolean shouldRecreateIxvebexSession = isIxvebexEnabled(context) && isInitialized() && !isInitializing() && this.isIxvebexSessionStale();
        if (shouldInitIxvebex) {
            this.init(context);
        }
        else if (shouldRecreateIxvebexSession) {
            this.recreateSession(context);
        }    	
    }
    
    public void onResume(Context context) {
    	this.onResume(context, false);
    }

    /**
     * elapsedRealtime keeps counting through deep sleep and is not moved by changes to the wall
     * clock.
     */
    public boolean isIxvebexSessionStale() {
    	if(SystemClock.elapsedRealtime() - timeLastSessionWasSuccessfullyInitd > MILLIS_UNTIL_SESSION_IS_STALE)
    		return true;
    	return false;
    }
    
    public void recreateSession(Context context) {
    	// Marks the manager initializing and not initialized until the new session's callback
    	// clears the one or sets the other, so openInbox and count requests are skipped and
    	// onResume starts no second init in the meantime.
    	this.mIxvebexInitializationInProgress = true;
    	mIxvebexSuccessfullyInitialized = false;
    	this.createSession(context, false);
    }

    /**
     * The choice of call also picks the callback: CreateUserResponseListener or
     * CreateSessionResponseListener.
     */
    public void createSession(Context context, boolean ifUserNotExistAlreadyCreateUser)  {
        if (mGcmRegId == null || mGcmRegId.length() < 1 || mGcmRegId.isEmpty()) {
            mGcmRegId = DEFAULT_GCM_ID;
        }

        if(ifUserNotExistAlreadyCreateUser) {
	        mIxvebex.createUser(context,
	                mExternalAppUserId, mAffiliateAppId, mGcmRegId, mCreateUserResponseListener);
        }
        else {
	        mIxvebex.createSession(context,
	                mExternalAppUserId, mAffiliateAppId, mGcmRegId, mCreateSessionResponseListener);
        }

    }

    public void openProfile(Context context)  {
        mIxvebex.openProfile(context);
    }

    public void openMyInterests(Context context)  {
        mIxvebex.openMyPreferences(context);
    }

    public void openMyOffers(Context context)  {
        mIxvebex.openDeals(context);
    }

    public void openMyNotifications(Context context)  {
        mIxvebex.openNotificationSettings(context);
    }

    /**
     * Does nothing until a session exists. Any exception from the SDK is logged and not passed on.
     */
    public void openInbox(Context context)  {
    	if(!this.isInitialized())
    		return;
    	try {
    		mIxvebex.openInbox(context);
    	}
    	catch(Exception e) {
    		Log.e(LOG_TAG, "Error trying to open the ixvebex inbox!", e);
    	}
    }

    /**
     * This calls getMessagesCount on Ixvebex.getInstance(context) rather than on mIxvebex. The
     * result goes to InboxMessagesCountListener, which passes it on to every listener in the list.
     */
    private void requestMessagesCount(Context context) {
    	if(!this.isInitialized()) {
    		Log.e("MeltaRa", "Called requestMessageCount(context) before initialization complete");
    		return;
    	}
        Ixvebex.getInstance(context).getMessagesCount(context, mInboxMessagesCountListener);
    }

    /**
     * The listener is added even when the manager is not initialized yet. In that case the success
     * callback's requestMessagesCount later delivers the count to it.
     */
    public void requestMessagesCount(Context context, OnIxvebexInboxMessagesCountChangedListener listener) {
    	this.addInboxMessageCountListener(listener);
    	if(this.isInitialized())
    		this.requestMessagesCount(context);
    }
    
    private void addInboxMessageCountListener(OnIxvebexInboxMessagesCountChangedListener listener) {
    	if(mInboxCountListeners == null)
    		return;
    	// A listener that is already in the list is not added again, so it hears each count only
    	// once.
    	if(mInboxCountListeners.contains(listener))
    		return;
    	mInboxCountListeners.add(listener);
    }
    
    public void setPlayServicesManager(PlayServicesManager aPlayServicesManager) {
    	this.mPlayServicesManager = aPlayServicesManager;
    }
    
    @Override
	public void gcmRegistrationCompleted(Context context, boolean success,
			String errorMessage, String gcmRegistrationId) {
		Log.d(LOG_TAG, "gcmRegistrationCompleted called. GCM ID = " + gcmRegistrationId);
    	if(success)
    		mFlurryManager.logEvent("event_gcm_registration", "param_gcm_registration_success", Boolean.toString(true));
    	else
    		mFlurryManager.logEvent("event_gcm_registration", "param_gcm_registration_failed", errorMessage);
		// The id is stored even when registration failed. createSession swaps a null or empty id
		// for DEFAULT_GCM_ID.
		this.mGcmRegId = gcmRegistrationId;
        // A flag saved from an earlier CreateUserResponseListener success picks between opening a
        // session and creating a user.
        boolean ixvebexUserExists = SLPreferenceManager.getInstance(context).getIxvebexUserHasBeenCreated();
		createSession(context, !ixvebexUserExists);
	}
    
    private class InboxMessagesCountListener implements OnResponseMessagesCountListener {
        @Override
        public void onSuccess(int messagesCount) {
        	try {
        		// If one listener throws, the others after it are not called. Even so, the clear
        		// below removes them all.
        		for(OnIxvebexInboxMessagesCountChangedListener inboxMessageListener : mInboxCountListeners) {
        			inboxMessageListener.inboxMessageCountChanged(messagesCount);
            	}
        	}
        	catch(Exception e) {
        		Log.e(LOG_TAG, "Error getting inbox message count from ixvebex", e);
        	}
        	mInboxCountListeners.clear();
        }

		@Override
        public void onError(int errorCode, String errorMessage) {
            // The list is not cleared here, so waiting listeners stay for the next count that
            // succeeds.
            Log.e(LOG_TAG, "IXVEBEX RETURNED AN ERROR WHILE ATTEMPTING TO GET INBOX MESSAGE COUNT -> " + errorCode + ' ' + errorMessage);
        }
    }
    
    

    

    private class CreateSessionResponseListener implements OnResponseListener {

        private Context context;

        public CreateSessionResponseListener(Context context) {
            this.context = context;
        }

        @Override
        public void onSuccess() {
        	try {
	        	//Since onSuccess is a callback from ixvebex its hard to test certain code paths.  So just wrapping all this in try / catch for safety
                mFlurryManager.logEvent("event_ixvebex_session_created", "param_ixvebex_session_created", Boolean.toString(true));
	        	// setInitialized stamps the time the session became fresh for
	        	// isIxvebexSessionStale.
	        	setInitialized(true);
	        	mIxvebexInitializationInProgress = false;
	        	requestMessagesCount(context);
        	}
        	catch(Exception e) {
        		Log.e(LOG_TAG, "error handling ixvebex create session", e);
        	}
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // The in-progress flag is cleared and initialized stays false, so the next onResume
            // while Ixvebex is enabled runs init again.
            mFlurryManager.logEvent("event_ixvebex_failures", "param_ixvebex_session_creation_failed", Boolean.toString(true));
        	mIxvebexInitializationInProgress = false;
        	Log.e(LOG_TAG, "IXVEBEX RETURNED AN ERROR WHILE ATTEMPTING TO CREATE A SESSION -> " + errorCode + ' ' + errorMessage);
        }
    }
    
    private class CreateUserResponseListener implements OnResponseListener {
        private Context context;

        public CreateUserResponseListener(Context context) {
            this.context = context;
        }

        @Override
        public void onSuccess() {
        	try {
	        	//Since onSuccess is a callback from ixvebex its hard to test certain code paths.  So just wrapping all this in try / catch for safety
        		SLPreferenceManager.getInstance(context).setIxvebexUserHasBeenCreated(true);
                mFlurryManager.logIxvebexUserCreation(true);
	        	setInitialized(true);
	        	mIxvebexInitializationInProgress = false;
	        	requestMessagesCount(context);
        	}
        	catch(Exception e) {
        		Log.e(LOG_TAG, "error handling ixvebex create user", e);
        	}        
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
        	Log.e(LOG_TAG, "IXVEBEX RETURNED AN ERROR WHILE ATTEMPTING TO CREATE A USER -> " + errorCode + ' ' + errorMessage);
        	// On any user-creation error the saved flag is reset to false.
        	SLPreferenceManager.getInstance(context).setIxvebexUserHasBeenCreated(false);
            // On 401 a session is opened instead, once; its callback clears the in-progress flag.
            if(errorCode == 401) {
                createSession(context, false);
            }
        	else {
        		mIxvebexInitializationInProgress = false;
        	}
        }
    }
    
}
