package com.MeltaRa.network;

import android.media.MediaPlayer;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.VideoView;

import com.MeltaRa.WebViewActivity;

public class SLWebChromeClient extends WebChromeClient implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {
	
	private WebViewActivity activity;
	private boolean bCustomViewOpen;
	
	private VideoView videoView;
	private CustomViewCallback customViewCallback;
	private static final int OPEN_BROWSER_ERROR = 11;
	
	public void setActivity(WebViewActivity activity) { this.activity = activity; }
	
	public boolean isCustomViewOpen() { return bCustomViewOpen; }
	
	public void onHideCustomView(){
		super.onHideCustomView();
	}
	
	/**
	 * Calls the base first, then hands the page to the browser rather than showing the custom
	 * view.
	 */
	public void onShowCustomView (View view, CustomViewCallback callback)
	{
		super.onShowCustomView(view, callback);
		
		// custom views are not shown in the web view; open the page in the browser instead
		activity.launchBrowserOnFailure(activity.getOriginalUrl(), OPEN_BROWSER_ERROR);
	}
	
	public void onCompletion (MediaPlayer mediaPlayer)
	{
		cleanupVideoPlayer();
	}
	
	public boolean onError (MediaPlayer mediaPlayer, int what, int extra)
	{
		cleanupVideoPlayer();
		// False lets the media player go on to report completion as well.
		return false;
	}
	
	public void cleanupVideoPlayer()
	{
		//close down video player
		if (videoView != null)
			videoView.stopPlayback();
		// Tells the web view the custom view is gone so it can restore its own content.
		if (customViewCallback != null)
			customViewCallback.onCustomViewHidden();
		
		bCustomViewOpen = false;
	}
	
	@Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    	// open the page in the browser instead of prompting for location
    	activity.launchBrowserOnFailure(activity.getOriginalUrl(), OPEN_BROWSER_ERROR);
    }
	
	@Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // call up to the webview activity to update the progress dialog
        activity.setValue(newProgress);
    }

}
