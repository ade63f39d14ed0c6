package com.epson.lwprint.sdk.nsd.service;

/**
 * Receives the DNS service discovery events of one service type. Calls come on the discovery's
 * own threads, not the UI thread.
 */
public interface ServiceListener {

	/** An instance of the type was seen; its address and TXT record come later by resolving it. */
	void serviceAdded(ServiceEvent event);

	/** An instance went away; its info then carries only the name and type. */
	void serviceRemoved(ServiceEvent event);

	/** An instance was resolved: its info carries addresses, port and TXT record. */
	void serviceResolved(ServiceEvent event);
}
