package com.MeltaRa.network;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.MeltaRa.coresdk.AndroidVersionHelper;

import java.io.File;
import java.io.IOException;
import java.net.ResponseCache;

public class ResponseCacheHandler {
		
	/**
	 * Factory function to instantiate a response cache handler
	 * @param context
	 * @return The handler, or null before Android 4.0
	 */
	public static ResponseCacheHandler newInstance(Context context) {
		ResponseCacheHandler responseCacheHandler = null;
		
		// HttpResponseCache exists only from API 14, so older devices get null and callers must
		// check.
		if (AndroidVersionHelper.getAndroidVesion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			responseCacheHandler = new ResponseCacheHandler(context);
		}
		
		return (responseCacheHandler);
	}
	
	public void onCreate(Bundle savedInstance) {
		mHttpResponseCacheHandler.onCreate(savedInstance);
	}
	
	public void onStop() {
		mHttpResponseCacheHandler.onStop();
	}
	
	/**
	 *  Return whether the default response cache is installed for the JVM
	 */
	public boolean isResponseCacheDefaultPresent() {
		return (mHttpResponseCacheHandler.isDefault());
	}
	
	private ResponseCacheHandler(Context context) {
		mContext = context;
		mHttpResponseCacheHandler = new HttpResponseCacheHandler();
	}
	
	private Context mContext;
	private HttpResponseCacheHandler mHttpResponseCacheHandler;
	
	/**
	 * Inner class handling HTTP response cache 
	 *
	 */
	private class HttpResponseCacheHandler {
		
		// installation: prior init or onCreate of an webview activity
	    public void onCreate(Bundle savedInstance) {
	        try {
	            File httpCacheDir = new File(mContext.getCacheDir(), "http");
	            // cache size 10 M
	            long httpCacheSize = 10 * 1024 * 1024;
	            // Installs a 10 MB (10 * 1024 * 1024 = 10485760 bytes) cache under the app cache
	            // dir's "http" folder for URL connections.
	            HttpResponseCache.install(httpCacheDir, httpCacheSize);

	        } catch (IOException e) {
	            Log.i("NETWORK", "HTTP response cache installation failed:" + e);
	        }
	    }

	    // flush the installed cache to the file system
	    public void onStop() {
	        HttpResponseCache cache = HttpResponseCache.getInstalled();
	        // Null when install failed or was never called; then there is nothing to flush.
	        if (cache != null) {
	            cache.flush();
	        }
	    }
	    
	    // test whether a default response cache is set for the JVM 
	    public boolean isDefault() {
	    	return (ResponseCache.getDefault() != null);
	    }
	}	
}
