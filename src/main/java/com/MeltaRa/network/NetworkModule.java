package com.MeltaRa.network;

import android.util.Log;

import com.MeltaRa.device.SLDeviceInfo;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * NetworkModule is the HTTP network layer. It is designed to run
 * through a separate thread to send the request and receive the
 * network response.
 * 
 * To use the Network Module, a listener must be set in order to
 * be notified of the response received. Once receiving the notification,
 * one can unregister from the listener's event.
 * 
 */
public class NetworkModule implements Runnable {
	
	private static String TAG = "NetworkModule";

    /* Static for singleton */
    private static NetworkModule instance = new NetworkModule();

    /**
     * Milliseconds, used only as the connect timeout; reading the response has no timeout set
     * here.
     */
    private static final int TIME_OUT = 30000;
    
    /* The current thread that is processing request and waiting for network response */
    private Thread currentThread;

    /* The network response listener */
    private NetworkModuleListener listener;

    /* The current http request */
    private HttpGet currentHttpRequest;

    /**
     * Returns the shared instance of NetworkModule.
     * 
     * @return The singleton instance of NetworkModule
     */
    public static NetworkModule getInstance() {
        return instance;
    }

    /**
     * Send a HTTP request.
     * 
     */
    public void sendRequest(String url) {
        // Without a listener or url nothing happens and no callback is made.
        if ((listener != null) && (url != null)) {
            // cancel any current request
            if (currentHttpRequest != null && !currentHttpRequest.isAborted()) {
                // Only one request is live at a time; a new send aborts the previous one, whose
                // thread then finds it is no longer current.
                currentHttpRequest.abort();
            }

            try {
                
                // create a new HTTP get request
                currentHttpRequest = new HttpGet(new URI(url));
                
                // add the device info as request headers
                Map<String, String> infoTable = SLDeviceInfo.getInstance(null).getInfoTable();
                // Each device info entry becomes a request header; a later key of equal name
                // overwrites an earlier one.
                if (infoTable != null) {
	                if (currentHttpRequest != null) {
		                for (Map.Entry<String, String> entry : infoTable.entrySet()) {	                
		                    currentHttpRequest.setHeader(entry.getKey(), entry.getValue());
		                }
	                }
                } 
                
            } catch (Exception ex) {
            	Log.i(TAG, ex.toString());
                currentHttpRequest = null;
                if (listener != null) {
                    // Bad URLs are reported synchronously on the caller's thread with status -1,
                    // before any thread starts.
                    listener.receiveResponse(null, ex, -1);
                }
                return;
            }
            
            /* start a thread to process the request and receive the response in sync */
            Log.i(TAG, "URL: " + url);
            // Each request gets its own thread; run() reads currentHttpRequest at once, so a quick
            // second send could hand it the newer request.
            currentThread = new Thread(this);
            currentThread.start();
        }
    }
    
    /**
     * Cancel the current request
     */
    public void cancelCurrent() {
        if (currentHttpRequest != null) {
            currentHttpRequest.abort();
        }
    }    

    /**
     * Set the listener for the result of the previous sendRequest call
     * 
     * @param listener The listener to receive the response
     */
    public void setListener(NetworkModuleListener listener) {
        this.listener = listener;
    };
    
    /**
     * Unregister the network layer from sending listener
     * 
     * @param listener The listener that receives the response
     */
    public void unregListener(NetworkModuleListener listener) {
    	if (this.listener == listener) {
    		this.listener = null;
    	}
    }
    

    /**
     * This method is used to send request and receive response from network in 
     * non-blocking way.
     */
    public void run() {
    	
        HttpParams params = new BasicHttpParams(); 
        HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
        HttpClient httpClient = new DefaultHttpClient(params);
        // Taken as a local so a later send replacing the field does not change what this thread
        // runs.
        HttpGet request = currentHttpRequest;
        
        try {
        	HttpResponse httpResponse = null;
            
			try {
				// send the request and get the response, the status code and entity
				httpResponse = httpClient.execute(request);	
	            int statusCode = httpResponse.getStatusLine().getStatusCode();
				final HttpEntity entity = httpResponse.getEntity();
				
				if(entity == null) {
					// A reply without a body, such as 204 No Content, is reported with a null stream.
					if (Thread.currentThread() == currentThread && listener != null) {
						listener.receiveResponse(null, null, statusCode);
					}
					return;
				}
				
	            final InputStream in = entity.getContent();
	            try 
	            {
	            	// Only the latest thread reports; responses from replaced requests are
	            	// dropped.
	            	if (Thread.currentThread() == currentThread && listener != null) {
	                    listener.receiveResponse(in, null, statusCode);
	                }
	            } catch (Exception ex) {
	            	// abort the request before passing the error on
	            	if (request != null) {
	            		request.abort();
	            	}
	            	// Rethrown so the outer catch reports the failure as an exception with status
	            	// -1.
	            	throw ex;
	            }finally{
	            	try {
		            	// The stream is closed after the callback, so listeners must consume it
		            	// synchronously.
		            	in.close();	
	            	}catch (Exception ex) { }
	            }
	            
			} catch (Exception ex) {
				Log.i(TAG, ex.toString());
				// on error, notify the listener
				if (Thread.currentThread() == currentThread && listener != null) {
                    listener.receiveResponse(null, ex, -1);
                }
				return;
			}			
			
        } finally {
            if (httpClient != null) {
                // Each run builds its own client, so its connections are released here on every
                // path.
                httpClient.getConnectionManager().shutdown();
            }
        }
        
    }// end run
}
