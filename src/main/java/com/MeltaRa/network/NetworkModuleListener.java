package com.MeltaRa.network;

import java.io.InputStream;

/**
 * This interface is used as a callback notification for the
 * network component. The implementation is supposed to register
 * for this notification before calling the sendRequest()
 * function.
 * 
 */
public interface NetworkModuleListener {
    /**
     * Upon receiving a network response, this method will be invoked.
     * 
     * @param in An InputStream containing the response, or null when the response has no body
     * @param ex	The exception that occurs. Otherwise, it will be null
     * @param status	The HTTP status code, or -1 on error
     */
	public void receiveResponse(InputStream in, Exception ex, int status);
}
