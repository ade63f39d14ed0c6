/*
 * Sets up web views behind Android version checks. newInstance returns null before Android 2.2, so
 * callers must check for null. loadUrlInWebview loads a page with an extra request header and, for
 * hosts containing "youtube", rewrites the Android token in the user agent. setAdvancedSettings
 * applies view settings and attaches one SLWebChromeClient that is reused across calls.
 * isCustomViewOpen and cleanUpVideoPlayer forward to that client, and return false or do nothing
 * until setAdvancedSettings has run.
 */
package com.MeltaRa.network;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.MeltaRa.WebViewActivity;
import com.MeltaRa.coresdk.AndroidVersionHelper;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class WebViewAPIManager
{
	private URLLoader 			urlLoader;
	private SettingsManager		settingsManager;
	
	private WebViewAPIManager()
	{
		urlLoader = new URLLoader();
		settingsManager = new SettingsManager();
	}

	/**
	 * Factory function to instantiate WebViewAPIManager
	 * @return The manager, or null before Android 2.2
	 */
	public static WebViewAPIManager newInstance() {
		WebViewAPIManager webViewAPIManager = null;
		
		if (AndroidVersionHelper.getAndroidVesion() >= Build.VERSION_CODES.FROYO) {
			webViewAPIManager = new WebViewAPIManager();
		}
		
		return (webViewAPIManager);
	}
	
    public void loadUrlInWebview(WebView webview, String url)
    {
        if (urlLoader != null)
        	urlLoader.loadUrlWithHeaders(webview, url);
    }
    
    public void setAdvancedSettings(WebViewActivity activity, WebView webView)
	{
		if (settingsManager != null)
		{
			settingsManager.updateSettings(webView);
			settingsManager.updateChromeClient(activity, webView);
		}
	}
    
    public void setHardwareAcceleration(WebViewActivity activity)
    {
    	//on android 4.0+ enable hardware acceleration
    	if (AndroidVersionHelper.getAndroidVesion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
    		// The hardware-accelerated window flag is set only on API 14 and up.
    		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
    				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    	}
    }
	
	public boolean isCustomViewOpen()
	{
		return (settingsManager != null) ? settingsManager.isCustomViewOpen() : false;
	}
	
	public void cleanUpVideoPlayer()
	{
		if (settingsManager != null)
		{
			settingsManager.cleanupVideoPlayer();
		}
	}
	
	@SuppressLint("DefaultLocale")
	private class URLLoader
	{
		public void loadUrlWithHeaders(WebView webview, String url)
		{
			// The page load is issued before the host check, so an unparsable URL still loads and
			// only skips the user agent step.
			webview.loadUrl(url, getMeltaRaHeaders());
			try
			{
				URI uri = new URI(url);
			
				// getHost() returns null for URLs with no host part, and the NullPointerException
				// that follows is swallowed by the empty catch, the same way a URISyntaxException
				// is.
				if (uri.getHost().toLowerCase().contains("youtube"))
				{
					updateUserAgentWithOldOS(webview, url);
				}
			}
			
			// ignore URLs that can't be parsed
			catch(Exception e)
			{
				
			}
		}
		
		private Map<String, String> getMeltaRaHeaders()
		{
			Map<String, String> map = new HashMap<String, String>();
			// Every load made through loadUrlInWebview carries this single header with the value
			// "true".
			map.put("sl_webview", "true");
			
			return map;
		}
		
		private void updateUserAgentWithOldOS(WebView webview, String url)
		{
			String userAgent = webview.getSettings().getUserAgentString();
			int iIndexOfStartOfBracket = userAgent.indexOf("(");
			int iIndexOfEndOfBracket;
			String sAndroid = null;
			
			if (-1 != iIndexOfStartOfBracket)
			{
				iIndexOfEndOfBracket = userAgent.indexOf(")", iIndexOfStartOfBracket);
				if (-1 != iIndexOfEndOfBracket)
				{
					// For example, "Mozilla/5.0 (Linux; U; Android 4.0.4; en-us)" splits to
					// "Linux", " U", " Android 4.0.4" and " en-us". The loop keeps the last entry
					// that starts with "android" after trimming, with its leading space still
					// attached.
					String[] pairs = userAgent.substring(iIndexOfStartOfBracket + 1, iIndexOfEndOfBracket).split(";");
					for (int i = 0; i < pairs.length; i++)
					{
						if (pairs[i].toLowerCase().trim().startsWith("android"))
						{
							sAndroid = pairs[i];
						}
					}
				}
			}
			
			if (sAndroid != null)
			{
				// replaceFirst reads sAndroid as a regular expression. Because the leading space
				// is replaced too, the example becomes "(Linux; U;Android 2.1-update1; en-us)". If
				// the brackets or an Android entry are missing, the user agent is left unchanged.
				userAgent = userAgent.replaceFirst(sAndroid, "Android 2.1-update1");
				webview.getSettings().setUserAgentString(userAgent);
			}
		}
	}
	
	private class SettingsManager
	{
		private SLWebChromeClient mWebChromeClient;
		
		public void updateSettings(WebView webview)
		{
			webview.getSettings().setPluginState(WebSettings.PluginState.ON);

			// These settings are used to make the web view fill the screen and
			// also support zooming so that the content is fully visible.
			webview.setInitialScale(1);
			webview.getSettings().setLoadWithOverviewMode(true);
			webview.getSettings().setUseWideViewPort(true);

			// Some Javascript may use the web storage api for persisting data
			webview.getSettings().setDomStorageEnabled(true);

			// the database path is only set before Android 4.4
			if (AndroidVersionHelper.getAndroidVesion() < Build.VERSION_CODES.KITKAT) {
				// The path is built from the package name of the view's context and is set only
				// below Android 4.4.
				webview.getSettings().setDatabasePath(
						"/data/data/" + webview.getContext().getPackageName() + "/databases/");
			}
		}
		
		public void updateChromeClient(WebViewActivity activity, WebView webView)
		{
			if (mWebChromeClient == null)
			{
				// The client is created once, but setActivity runs on every call, so it always
				// reports to the most recently passed activity.
				mWebChromeClient = new SLWebChromeClient();
			}		
				
			mWebChromeClient.setActivity(activity);
			webView.setWebChromeClient(mWebChromeClient);
		}
		
		public boolean isCustomViewOpen()
		{
			return (mWebChromeClient != null) ? mWebChromeClient.isCustomViewOpen() : false;
		}
		
		public void cleanupVideoPlayer()
		{
			if (mWebChromeClient != null)
			{
				mWebChromeClient.cleanupVideoPlayer();
			}
		}
	}
}
