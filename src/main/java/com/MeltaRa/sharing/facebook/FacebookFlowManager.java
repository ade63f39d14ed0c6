/*
 * Wraps the Facebook SDK session so a host activity can log in, log out and request publish
 * permissions, and forwards the activity's lifecycle calls to an inner helper. The helper is built
 * only on Android Froyo or later; below that, every public call does nothing and isFBUserLoggedIn
 * returns false. Before starting a session operation, the helper records it as a pending action.
 * The shared status callback then compares each new session state with that action to decide which
 * FacebookListener method to fire, and resets the action to NONE. The host must forward onCreate,
 * onStart, onResume, onPause, onStop, onDestroy, onActivityResult and onSaveInstanceState for the
 * session and UiLifecycleHelper to work.
 */
package com.MeltaRa.sharing.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.manager.ObveFenManager;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.util.Arrays;
import java.util.List;

public class FacebookFlowManager
{
	private Activity mHost;
	private ObveFenManager mObveFenManager;
	private boolean mFacebookSupported;
	
	private FBAccessHelper mFBAccHelper;
	 
	private FacebookListener facebookListener;
	
	/**
	 * The operation the helper started last, so that later state changes can be matched to it;
	 * while it is NONE, no login, logout or auth callback fires.
	 */
	private static enum PendingAction {NONE,LOGIN,LOGOUT,REAUTH};
	
	public FacebookFlowManager(Activity host)
	{
		this.mHost = host;
		// Below Froyo mFBAccHelper stays null, and each delegating method below checks for that
		// and returns without doing anything.
		if ( AndroidVersionHelper.getAndroidVesion() >= Build.VERSION_CODES.FROYO )
		{
			this.mFacebookSupported = true;
			mFBAccHelper = new FBAccessHelper();
		}
	}
	
	public boolean isFacebookSupported()
	{
		return mFacebookSupported;
	}
	
	public boolean isFBUserLoggedIn()
	{
		return mFBAccHelper != null ? mFBAccHelper.isSessionActive() : false;
	}
	
	public void login()
	{
		if ( mFBAccHelper != null )
		{
			mFBAccHelper.login();
		}
	}
	
	public void logout()
	{
		if ( mFBAccHelper != null )
		{
			mFBAccHelper.logout();
		}
	}
	

	public void requestNewPermission(List<String> permissions)
	{
		if ( mFBAccHelper != null )
		{
			mFBAccHelper.requestNewPermission(permissions);
		}
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		if ( mFBAccHelper != null )
		{
			mFBAccHelper.onCreate(savedInstanceState);
		}
	}
	
	public void onPause()
	{
		if ( mFBAccHelper != null )
		{
			mFBAccHelper.onPause();
		}
	}
		
	public void onResume()
	{
		if ( mFBAccHelper != null )
		{
			mFBAccHelper.onResume();
		}
	}

	public void onDestroy()
	{
		if ( mFBAccHelper != null )
		{
			mFBAccHelper.onDestroy();
		}
	}
	
	public void onStart()
	{
		if ( mFBAccHelper != null )
		{
			mFBAccHelper.onStart();
		}
	}

	public void onStop()
	{
		if ( mFBAccHelper != null )
		{
			mFBAccHelper.onStop();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( mFBAccHelper != null )
		{
			mFBAccHelper.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		if ( mFBAccHelper != null )
		{
			mFBAccHelper.onSaveInstanceState(outState);
		}
	}

	public FacebookListener getFacebookListener()
	{
		return facebookListener;
	}

	public void setFacebookListener(FacebookListener facebookListener)
	{
		this.facebookListener = facebookListener;
	}

	private class FBAccessHelper
	{
		/**
		 * Read permissions requested at login; publish permissions are requested only through
		 * requestNewPermission.
		 */
		private final List<String> FB_READ_PERMISSIONS = Arrays.asList("user_about_me", "user_birthday", "email");
		private PendingAction mPendingAction = PendingAction.NONE;
		
		private UiLifecycleHelper uiHelper;
		
		/**
		 * One callback instance, so onStart and onStop add and remove the same object on the
		 * active session and the open requests use it too.
		 */
		private Session.StatusCallback callback = new Session.StatusCallback()
		{
			@Override
			public void call(Session session, SessionState state, Exception exception)
			{
				onSessionStateChange(session, state, exception);
			}
		};
		
		public FBAccessHelper()
		{
			uiHelper = new UiLifecycleHelper(mHost, callback);
		}
		
		/**
		 * Reuses an already active session; otherwise restores one from saved state, falls back to
		 * a new session and makes it active. If a cached token was loaded (CREATED_TOKEN_LOADED),
		 * the session is reopened without UI, but because mPendingAction is still NONE this does
		 * not fire onFacebookLogin.
		 */
		public void onCreate(Bundle savedInstanceState)
		{
			Session session = Session.getActiveSession();
			if ( session == null )
			{
				if ( savedInstanceState != null )
				{
					session = Session.restoreSession(mHost ,null, callback, savedInstanceState);
				}
				if ( session == null )
				{
					session = new Session(mHost);
				}
				Session.setActiveSession(session);
				if ( session.getState().equals(SessionState.CREATED_TOKEN_LOADED) )
				{
					session.openForRead(new Session.OpenRequest(mHost).setCallback(callback));
				}
			}
			uiHelper.onCreate(savedInstanceState);
		}

		public void onPause()
		{
			uiHelper.onPause();
		}
		
		/**
		 * Replays the current state of a session that is already opened or closed, so a change
		 * that happened while paused still reaches the listener if it matches the pending action.
		 */
		public void onResume()
		{
			Session session = Session.getActiveSession();
			if( session != null && (session.isOpened() || session.isClosed()))
			{
				onSessionStateChange(session, session.getState(), null);
			}
			uiHelper.onResume();
		}
	
		public void onDestroy()
		{
			uiHelper.onDestroy();
		}
		
		/**
		 * The callback is attached to the active session only between onStart and onStop.
		 */
		public void onStart()
		{
			Session session = Session.getActiveSession();
			if ( session != null )
			{
				Session.getActiveSession().addCallback(callback);
			}
			
		}

		public void onStop()
		{
			Session session = Session.getActiveSession();
			if ( session != null )
			{
				Session.getActiveSession().removeCallback(callback);
			}
		}
		
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}
		
		
		public void onSaveInstanceState(Bundle outState)
		{
			uiHelper.onSaveInstanceState(outState);
		}
		
		/**
		 * A reported exception always goes to the listener, whatever the state. After that, each
		 * of three state and action pairs fires one callback and clears the action. For example,
		 * login() sets LOGIN, and the later OPENED report sets the preference flag and fires
		 * onFacebookLogin, while an OPENED report with action NONE fires nothing.
		 */
		private void onSessionStateChange(Session session, SessionState state, Exception exception)
		{	
	        Log.i("FBTEST", "onSessionStateChaned  : " + mHost.getClass().getName());
			Log.i("FBTEST", "session.toString(): " + session.toString());
			Log.i("FBTEST", "session.getState(): " + session.getState());
			Log.i("FBTEST", "state: " + state);
			if(exception != null)
			{
				Log.i("FBTEST", "exception " + exception.getClass());
				Log.i("FBTEST", "exception " + exception.getMessage());
				
				if(getFacebookListener() != null)
				{
					getFacebookListener().onFacebookError(exception);
				}
			}
			
			if (state == SessionState.OPENED && mPendingAction==PendingAction.LOGIN)
			{
				mPendingAction = PendingAction.NONE;
				SLPreferenceManager.getInstance(mHost).setDidFacebookLoginOnce(true);
				
				if(getFacebookListener() != null)
				{
					getFacebookListener().onFacebookLogin();
				}
				
				// Runs after the listener has been told of the login.
				ObveFenManager.getInstance(mHost.getBaseContext()).registerFacebookSignin() ;
			}
			
			if (state == SessionState.CLOSED && mPendingAction==PendingAction.LOGOUT)
			{
				
				if(getFacebookListener() != null)
				{
					getFacebookListener().onFacebookLogout();
				}
				
				mPendingAction = PendingAction.NONE;
			}

			// REAUTH completes on OPENED_TOKEN_UPDATED, the state an open session moves to when
			// its token changes after new permissions are granted.
			if(state == SessionState.OPENED_TOKEN_UPDATED && mPendingAction==PendingAction.REAUTH )
			{
				if(getFacebookListener() != null)
				{
					getFacebookListener().onFacebookAuthSuccess();
				}
				mPendingAction = PendingAction.NONE;
			}
		}
		
		
		public boolean isSessionActive()
		{
			Session session = Session.getActiveSession();
			return session.isOpened();
		}
				
		public void login()
		{
			Session session = Session.getActiveSession();
			// Set before opening, so the callback sees LOGIN when the session reaches OPENED.
			mPendingAction = PendingAction.LOGIN;
	
			// A session that is neither opened nor closed can be opened directly with the read
			// permissions; otherwise a new active session is made and opened with the same
			// permissions, since a closed session cannot be opened again.
			if ( session != null && !session.isOpened() && !session.isClosed() )
			{
				Session.OpenRequest openRequest = new Session.OpenRequest(mHost);
				openRequest.setCallback(callback);
				openRequest.setPermissions(FB_READ_PERMISSIONS);
				session.openForRead(openRequest);
				
			}else
			{
				session = new Session(mHost);
				Session.setActiveSession(session);
				session.openForRead(new Session.OpenRequest(mHost).setCallback(callback).setPermissions(FB_READ_PERMISSIONS));
			}
		}
		
		/**
		 * LOGOUT is recorded only when the session is not already closed, so logging out of a
		 * closed session fires no onFacebookLogout. Clearing the token information also keeps the
		 * next onCreate from reopening a cached session.
		 */
		public void logout()
		{
			Session session = Session.getActiveSession();
			if( !session.isClosed() )
			{
				mPendingAction = PendingAction.LOGOUT;
				session.closeAndClearTokenInformation();
			}
		}
		
		/**
		 * Sets REAUTH only when there is an active session, and asks for the given names as
		 * publish permissions.
		 */
		public void requestNewPermission(List<String> permissions)
		{
			Session session = Session.getActiveSession();
			if (session != null)
			{
				mPendingAction = PendingAction.REAUTH;
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mHost,permissions));
			}
		}
	}
	
}
