package com.epson.lwprint.sdk.nsd;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.nsd.service.ServiceEvent;
import com.epson.lwprint.sdk.nsd.service.ServiceListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;

/**
 * DNS service discovery (multicast DNS) for network printers, over JmDNS. It works on the one
 * address it is given, the phone's Wi-Fi address, so queries go out on that network only.
 */
public class NsdManager {

	private static final String TAG = "NsdManager";

	private final JmDNS mJmDNS;
	/** The JmDNS listener made for each SDK listener and type, so that it can be removed again. */
	private final Map<String, javax.jmdns.ServiceListener> mListeners = new HashMap<String, javax.jmdns.ServiceListener>();

	/**
	 * Opens the multicast DNS socket on the interface of localInterface and joins the group there.
	 */
	public NsdManager(InetAddress localInterface) throws IOException {
		mJmDNS = JmDNS.create(localInterface);
	}

	/** Browses the type; serviceAdded follows for every instance found. */
	public void addServiceListener(String type, final ServiceListener listener) {
		// Forwards each JmDNS event wrapped in the SDK's own event type, so SDK listeners never
		// see JmDNS classes.
		javax.jmdns.ServiceListener adapter = new javax.jmdns.ServiceListener() {
			@Override
			public void serviceAdded(javax.jmdns.ServiceEvent event) {
				listener.serviceAdded(new ServiceEvent(event));
			}

			@Override
			public void serviceRemoved(javax.jmdns.ServiceEvent event) {
				listener.serviceRemoved(new ServiceEvent(event));
			}

			@Override
			public void serviceResolved(javax.jmdns.ServiceEvent event) {
				listener.serviceResolved(new ServiceEvent(event));
			}
		};
		// The lock covers only the map; the JmDNS call is made outside it.
		synchronized (mListeners) {
			mListeners.put(key(type, listener), adapter);
		}
		mJmDNS.addServiceListener(type, adapter);
	}

	/**
	 * Removing a type and listener pair that was never added, or was already removed, does
	 * nothing.
	 */
	public void removeServiceListener(String type, ServiceListener listener) {
		javax.jmdns.ServiceListener adapter;
		synchronized (mListeners) {
			adapter = mListeners.remove(key(type, listener));
		}
		if (adapter != null) {
			mJmDNS.removeServiceListener(type, adapter);
		}
	}

	/**
	 * Asks for the instance's address, port and TXT record without waiting; the answer comes to
	 * the listeners as serviceResolved.
	 */
	public void requestServiceInfo(String type, String name, long timeoutMs) {
		// Returns at once; timeoutMs goes to JmDNS unchanged.
		mJmDNS.requestServiceInfo(type, name, timeoutMs);
	}

	public void unregisterAllServices() {
		mJmDNS.unregisterAllServices();
	}

	/** Stops JmDNS's threads and closes its socket; a failure is only logged, as it is final. */
	public void close() {
		try {
			mJmDNS.close();
		} catch (IOException e) {
			LWPrintLogger.w(TAG, "close", e);
		}
	}

	private static String key(String type, ServiceListener listener) {
		// Type plus the listener's identity hash, so one listener browsing two types gets two
		// separate adapters, each removable on its own.
		return type + "#" + System.identityHashCode(listener);
	}
}
