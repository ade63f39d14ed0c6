package com.MeltaRa;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.MeltaRa.ixvebex.IxvebexManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.ObveFenManager;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLStrictModeHelper;
import com.MeltaRa.sharing.facebook.FacebookActivity;
import com.MeltaRa.sharing.facebook.FacebookFlowManager;
import com.MeltaRa.sharing.facebook.FacebookListener;
import com.MeltaRa.view.dialog.SLAlertDialog;

import java.util.List;

import javax.inject.Inject;

import roboguice.activity.RoboActivity;

/**
 * Base of the app's screens: injection, strings through LanguageManager, and the lifecycle that
 * CustomListActivityBase gives the lists (rewards session, analytics session, offers session and
 * the Facebook flow of screens that implement FacebookActivity).
 */
public class MainFlowActivity extends RoboActivity
{
	protected FacebookFlowManager fbFlowManager;

	@Inject private SLFlurryManager mFlurryManager;
	@Inject private ObveFenManager mObveFenManager;
	@Inject protected IxvebexManager mIxvebexManager;
	@Inject protected SLBuildConfigManager mBuildConfigManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// StrictMode is turned on only when the config string says so. A null helper skips it.
		if (LanguageManager.isStringSetTrue(this, R.string.conf_strictmode_enabled))
		{
			SLStrictModeHelper strictMode = SLStrictModeHelper.newInstance();
			if (strictMode != null)
			{
				strictMode.enableStrictMode();
			}
		}

		// Made before super.onCreate, so it exists while the base class restores the screen.
		// Screens that do not implement FacebookActivity keep it null, and isFacebookSupported
		// then stays false.
		if (this instanceof FacebookActivity)
		{
			fbFlowManager = new FacebookFlowManager(this);
			fbFlowManager.onCreate(savedInstanceState);
		}

		// RoboActivity injects the fields in its onCreate, so every injected field is still null
		// above this line.
		super.onCreate(savedInstanceState);
		// The injected instance reads its flags only once initialised.
		mBuildConfigManager.init(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mObveFenManager.onActivityStart(this);
		mFlurryManager.startSession(this);
		if (isFacebookSupported())
		{
			fbFlowManager.onStart();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mObveFenManager.onResume(this);
		// Starts the offers session when needed and renews one older than an hour.
		mIxvebexManager.onResume(this);
		if (isFacebookSupported())
		{
			fbFlowManager.onResume();
		}
	}

	@Override
	protected void onPause()
	{
		// Teardown runs before the super call, the reverse of setup, which runs after it.
		mObveFenManager.onPause(this);
		if (isFacebookSupported())
		{
			fbFlowManager.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		mObveFenManager.onStop(this);
		// Ends the analytics session on every stop, matching the start in onStart.
		mFlurryManager.endSession(this);
		if (isFacebookSupported())
		{
			fbFlowManager.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		if (isFacebookSupported())
		{
			fbFlowManager.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Login and permission results reach the Facebook SDK only through here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (isFacebookSupported())
		{
			fbFlowManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (isFacebookSupported())
		{
			fbFlowManager.onSaveInstanceState(outState);
		}
	}

	/***************************************************
	 * HELPERS
	 ***************************************************/
	public String getStringResource(int resId)
	{
		// An empty default, so a string with no text shows as nothing.
		return getStringResource(resId, "");
	}

	/**
	 * Returns defaultValue when the id has no text.
	 */
	public String getStringResource(int resId, String defaultValue)
	{
		return LanguageManager.getInstance(this).getString(resId, defaultValue);
	}

	public ObveFenManager getObveFenManager()
	{
		return mObveFenManager;
	}

	public IxvebexManager getIxvebexManager()
	{
		return mIxvebexManager;
	}

	protected void launchActivity(Class<?> cls)
	{
		startActivity(new Intent(this, cls));
	}

	/**
	 * Releases a view tree before the screen goes, so that no drawable callback keeps the activity
	 * alive.
	 */
	protected void unbindDrawables(View view)
	{
		Drawable background = view.getBackground();
		if (background != null)
		{
			// Clearing the callback drops the drawable's reference back to its view.
			background.setCallback(null);
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				unbindDrawables(group.getChildAt(i));
			}
			// AdapterView throws on removeAllViews, so its children are unbound but not removed.
			if (!(view instanceof AdapterView))
			{
				group.removeAllViews();
			}
		}
	}

	/**
	 * Tells the user that an offers screen could not open, and logs the failure as the offers
	 * manager logs its own.
	 */
	protected void showIxvebexErrorDialog(Context context, int titleResId, int messageResId, String flurryParam)
	{
		SLAlertDialog dialog = new SLAlertDialog(context);
		dialog.setTitle(getStringResource(titleResId));
		dialog.setMessage(getStringResource(messageResId));
		dialog.setPositiveButton(getStringResource(R.string.cmd_ok, "OK"), null);
		dialog.show();
		// Always logged with the value "true" under the given parameter name.
		mFlurryManager.logEvent("event_ixvebex_failures", flurryParam, Boolean.toString(true));
	}

	/***************************************************
	 * FACEBOOK (FacebookActivity and FacebookListener of the subclasses)
	 ***************************************************/
	public boolean isFacebookSupported()
	{
		// False for screens that do not implement FacebookActivity, since their flow manager is
		// null.
		return fbFlowManager != null && fbFlowManager.isFacebookSupported();
	}

	public boolean isFacebookUserLoggedIn()
	{
		return isFacebookSupported() && fbFlowManager.isFBUserLoggedIn();
	}

	/**
	 * This method and the next two check only that a manager exists, not that Facebook is
	 * supported.
	 */
	public void facebookLogin()
	{
		if (fbFlowManager != null)
		{
			fbFlowManager.login();
		}
	}

	public void facebookLogout()
	{
		if (fbFlowManager != null)
		{
			fbFlowManager.logout();
		}
	}

	public void requestNewPermission(List<String> permissions)
	{
		if (fbFlowManager != null)
		{
			fbFlowManager.requestNewPermission(permissions);
		}
	}

	public void registerFacebookListener(FacebookListener listener)
	{
		if (isFacebookSupported())
		{
			fbFlowManager.setFacebookListener(listener);
		}
	}

	/** Empty hooks; screens override the ones they need. */
	public void onFacebookLogout()
	{
	}

	public void onFacebookAuthSuccess()
	{
	}
}
