/*
 * Base for the app's list screens that hooks shared services into each Android lifecycle callback.
 * These are StrictMode (when the config string enables it), the ObveFenManager and flurry
 * start/stop calls, and a FacebookFlowManager that only exists when the subclass implements
 * FacebookActivity. A flag written in onSaveInstanceState is read back in onCreate, so onResume
 * can re-show the action executor's current dialog after recreation; onPause dismisses it.
 * executeAction and executeDecodeResult use the executor fetched in onResume, so they rely on
 * onResume having run.
 */
package com.MeltaRa.lists;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ListView;

import com.MeltaRa.BarcodeScanner.CodeActions.ActionData;
import com.MeltaRa.BarcodeScanner.DecodeResult;
import com.MeltaRa.R;
import com.MeltaRa.actions.SLActionExecutor;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLStrictModeHelper;
import com.MeltaRa.manager.ObveFenManager;
import com.MeltaRa.sharing.facebook.FacebookActivity;
import com.MeltaRa.sharing.facebook.FacebookFlowManager;
import com.MeltaRa.sharing.facebook.FacebookListener;

import java.util.List;

import javax.inject.Inject;

import roboguice.activity.RoboListActivity;

public abstract class CustomListActivityBase extends RoboListActivity
{
    /**
     * Put as true on every save, so finding it in the restored Bundle marks a recreation rather
     * than a fresh start.
     */
    private static final String KEY_SAVED_INSTANCE_EXIST = "saved_instance_exist";
    protected FacebookFlowManager fbFlowManager;
	
	/**
	 * Filled by RoboGuice injection from the RoboListActivity base.
	 */
	@Inject private SLFlurryManager mFlurryManager;
	/**
	 * Null until the first onResume fetches it.
	 */
	private SLActionExecutor mActionExecutor;
	private boolean mRecreateFromSavedInstance;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// Enable StrictMode
		if (LanguageManager.isStringSetTrue(this, R.string.conf_strictmode_enabled)) 
        {
			// newInstance may return null, hence the check before enabling.
			SLStrictModeHelper strictMode = SLStrictModeHelper.newInstance();
			if (strictMode != null) 
			{
			    strictMode.enableStrictMode();
			}
		}

		// Facebook
		if (this instanceof FacebookActivity)
		{
            // Only FacebookActivity subclasses get a manager; for all others fbFlowManager stays
            // null and every Facebook helper below does nothing or returns false.
            fbFlowManager = new FacebookFlowManager(this);
            fbFlowManager.onCreate(savedInstanceState);
		}
		
        super.onCreate(savedInstanceState);
        // Styled here and again in setContentView, because setting a new layout brings in a new
        // ListView that needs the same styling.
        initListView();
        getListView().setBackgroundResource(R.drawable.bckg);
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_SAVED_INSTANCE_EXIST, false))
        {
            mRecreateFromSavedInstance = true;
        }
        else
        {
            mRecreateFromSavedInstance = false;
        }
    }

    /***************************************************
     * VIEW HANDLING
     ***************************************************/
    private void initListView()
    {
        ListView list = getListView();
        // Transparent cache hint and divider let the bckg background show while scrolling; the
        // height of 1 keeps a one-pixel transparent gap between rows.
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(1);        
    }

    @Override
    public void setContentView(int layoutResID)
    {
    	super.setContentView(layoutResID);
    	initListView();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        ObveFenManager.getInstance(this).onActivityStart(this);
		mFlurryManager.startSession(this);
		
        // Facebook
        if (fbFlowManager != null && fbFlowManager.isFacebookSupported())
        {
            fbFlowManager.onStart();
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        ObveFenManager.getInstance(this).onResume(this);

        // Fetched on every resume with a null second argument and kept for onPause and the execute
        // methods.
        mActionExecutor = SLActionExecutor.getInstance(this, null);
        
        // Facebook
        if (fbFlowManager != null && fbFlowManager.isFacebookSupported())
        {
            fbFlowManager.onResume();
        }

        // Re-shows the dialog that the previous instance dismissed in onPause, then clears the
        // flag so later resumes skip it.
        if (mRecreateFromSavedInstance)
        {
            mActionExecutor.showCurrentDialog();
            mRecreateFromSavedInstance = false;
        }
    }
    
    @Override
    protected void onPause()
    {
        // Dismissed on every pause; onResume shows it again only after a recreation.
        mActionExecutor.dismissCurrentDialog();
        ObveFenManager.getInstance(this).onPause(this);

        // Facebook
        if (fbFlowManager != null && fbFlowManager.isFacebookSupported())
        {
            fbFlowManager.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onStop()
	{
		ObveFenManager.getInstance(this).onStop(this);
		mFlurryManager.endSession(this);

        // Facebook
        if (fbFlowManager != null && fbFlowManager.isFacebookSupported())
        {
            fbFlowManager.onStop();
        }

        super.onStop();
	}
    
    @Override
    protected void onDestroy()
    {
        // Facebook
        if (fbFlowManager != null && fbFlowManager.isFacebookSupported())
        {
            fbFlowManager.onDestroy();
        }

        // Detaching the background drawable's callback stops it holding a reference to this
        // activity's view.
        if (getListView().getBackground() != null)
        	getListView().getBackground().setCallback(null);
        super.onDestroy();

        // Both calls only request a collection, which the runtime may ignore.
        System.gc();
        Runtime.getRuntime().gc();
    }    


    /***************************************************
     * LIFECYCLE HANDLING
     ***************************************************/

    /**
     * This overrided method is for passing the activity results to facebook
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded only when Facebook is supported, after the base class has seen
        // them.
        if (fbFlowManager != null && fbFlowManager.isFacebookSupported())
        {
            fbFlowManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Always true here; onCreate reads it back as the recreation marker.
        outState.putBoolean(KEY_SAVED_INSTANCE_EXIST, true);
        super.onSaveInstanceState(outState);
        if (fbFlowManager != null && fbFlowManager.isFacebookSupported())
        {
            fbFlowManager.onSaveInstanceState(outState);
        }
    }

    /**
     * True only between onCreate of a recreated activity and its first onResume, which resets it.
     */
    protected boolean isActivityRecreatedFromSavedInstance()
    {
        return mRecreateFromSavedInstance;
    }

    /***************************************************
     * ACTION HANDLING
     ***************************************************/

    /**
     * This method is for executing actions
     * Use this to execute actions manually eg from a list item 
     * @param actiondata - Action data to run
     */
    public void executeAction(ActionData actiondata)
    {
        // Runs one action through the executor fetched in onResume.
        mActionExecutor.doSingleAction(actiondata);
    }

    /*** 
     * This method will execute all actions of the decode result
    */
    public void executeDecodeResult(DecodeResult decode)
    {
    	// Hands the whole decode result to the executor, which runs its actions.
    	mActionExecutor.doActions(decode);
    }
    
    /**
     * Empty callbacks for subclasses to override.
     */
    public void onFacebookLogin()
    {
    }    	
    
    public void onFacebookError(Exception e)
    {
    }

    public void onFacebookLogout()
    {
        
    }

    public void onFacebookAuthSuccess()
    {
    }

    /***************************************************
     * FACEBOOK HELPERS
     ***************************************************/
    public void registerFacebookListener(FacebookListener cb)
    {
        // Ignored when there is no manager or Facebook is unsupported.
        if (fbFlowManager != null && fbFlowManager.isFacebookSupported())
        {
            fbFlowManager.setFacebookListener(cb);
        }
    }

    // this method returns true if the FB user is logged in
    public boolean isFacebookUserLoggedIn()
    {
        if (fbFlowManager != null && fbFlowManager.isFacebookSupported())
        {
            return fbFlowManager.isFBUserLoggedIn();
        }
        
        return false;
    }

    /**
     * Checks only that the manager exists, then asks it.
     */
    public boolean isFacebookSupported()
    {
        if (fbFlowManager != null)
            return fbFlowManager.isFacebookSupported();

        return false;
    }
    

    // this method will log user in to facebook
    public void facebookLogin()
    {
        // login, logout and requestNewPermission check only that the manager exists, not
        // isFacebookSupported.
        if (fbFlowManager != null)
        {
            fbFlowManager.login();
        }
    }

    // this method will log user out of facebook
    public void facebookLogout()
    {
        if (fbFlowManager != null)
        {
            fbFlowManager.logout();
        }
    }

    /**
     * Will request new Facebook permissions
     * @param permissions 
     */
    public void requestNewPermission(List<String> permissions)
    {
        if (fbFlowManager != null)
        {
            fbFlowManager.requestNewPermission(permissions);
        }
    }

}
