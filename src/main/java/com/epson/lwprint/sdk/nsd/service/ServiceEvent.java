package com.epson.lwprint.sdk.nsd.service;

/**
 * One discovery event, wrapping JmDNS's event so the SDK depends only on its own nsd types.
 */
public class ServiceEvent {

	private final javax.jmdns.ServiceEvent mEvent;

	public ServiceEvent(javax.jmdns.ServiceEvent event) {
		mEvent = event;
	}

	public String getName() {
		return mEvent.getName();
	}

	public String getType() {
		return mEvent.getType();
	}

	/**
	 * Never null: JmDNS gives an info also for a removed service, holding only its name and
	 * type, and the SDK reads it unguarded on removal.
	 */
	public ServiceInfo getInfo() {
		// A new wrapper on each call, so two calls give two objects over the same JmDNS info.
		return new ServiceInfo(mEvent.getInfo());
	}
}
