/*
 * Abstract CursorAdapter that turns each cursor row into a subclass-built ListItemView, giving
 * subclasses the host activity, string resources and an optional NetworkClient. newView asks
 * generateNewItem for a fresh view and fills it through setListItem; bindView refills a reused
 * view the same way. The network helpers do nothing until setNetworkHandler creates the client,
 * except resume and pause, which call it directly. Failures are split by connectivity into server
 * or network messages.
 */
package com.MeltaRa.lists;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.network.NetworkClient;

import java.util.HashMap;

import javax.inject.Inject;

import roboguice.RoboGuice;

/**
 * Customize this class as needed for parameters and bindings
 */
public abstract class ListDBAdapter<T extends ListItemView> extends CursorAdapter
{
    private CustomListActivityBase mHostActivity;
	private LanguageManager mLanguageManager;
    @Inject private SLFlurryManager mFlurryManager;
	private NetworkClient mNetworkClient;
	
	
	public ListDBAdapter(CustomListActivityBase context, Cursor c)
	{
	    super(context, c);
	    mHostActivity = context;
    	mLanguageManager = LanguageManager.getInstance(context);
    	// Fills the @Inject flurry field, which showContentRetrievalFailureDialog uses for
    	// logging.
    	RoboGuice.getInjector(context).injectMembers(this);
	}

    // Creates a new list item view, called from newView
	protected abstract T generateNewItem();
	
    // Callbacks
	protected abstract void setListItem(T view, Cursor cursor);
	public abstract void onItemClick(T view);

	// To help with contexting    
    protected CustomListActivityBase getHostActivity()
    {
        return mHostActivity;
    }
    
    protected String getStringResource(int id)
    {
    	// An id that cannot be read yields an empty string.
    	return mLanguageManager.getString(id, "");
    }
    
    protected String getStringResource(int id, String defaultValue)
    {
    	return mLanguageManager.getString(id, defaultValue);
    }
 
    /* Network helpers */
    protected void setNetworkHandler(NetworkClient.NetworkResponseHandler handler)
    {
		mNetworkClient = new NetworkClient(mHostActivity, handler);
    }

	/* Generic helper to send network request */
    protected void sendNetworkRequest(String url)
    {
		if (mNetworkClient != null)
		{
			mNetworkClient.sendRequest(url);
		}
    }

    protected void showContentRetrievalFailureDialog(String screenName)
    {
    	if (mNetworkClient != null)
    	{
    		HashMap<String, String> flurryEventArgs = new HashMap<String, String>();
    		flurryEventArgs.put("screen_name", screenName);
    		// A connected device points to the server, so the event type is "server"; otherwise it
    		// is "network". Both log "connection_error" with the screen name.
    		if (mNetworkClient.isDeviceConnected(null))
    		{
    			mNetworkClient.showSLServerErrorDialog();
    			flurryEventArgs.put("type", "server"); 
    			mFlurryManager.logEvent("connection_error", flurryEventArgs);
    		}
    		else
    		{
    			mNetworkClient.showContentRetrievalFailureDialog();
    			flurryEventArgs.put("type", "network"); 
    			mFlurryManager.logEvent("connection_error", flurryEventArgs);
    		}
    	}
    }
    
    protected void showNetworkErrorToast()
    {
    	if (mNetworkClient != null)
    	{
    		if (mNetworkClient.isDeviceConnected(null))
    		{
    			mNetworkClient.showSLServerErrorToast();
    		}
    		else
    		{
    			mNetworkClient.showNetworkErrorToast();
    		}
    	}
    }
    
    public void resume()
    {
    	// Calls the client directly, so setNetworkHandler must have run first.
    	mNetworkClient.resume();
    }
    
    public void pause()
    {
    	mNetworkClient.pause();
    }
    
    /* bindView and newView implement the CursorAdapter callbacks */
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		// Unchecked cast; views reaching here were built by generateNewItem, so they are a T.
		setListItem((T)view, cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// The new view is filled at once, so it shows the current row without waiting for
		// bindView.
		T view = generateNewItem();	
		setListItem(view, cursor);
		return view;
	}
}
