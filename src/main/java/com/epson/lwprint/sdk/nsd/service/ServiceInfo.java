package com.epson.lwprint.sdk.nsd.service;

import java.net.InetAddress;

/**
 * What is known of one service instance, wrapping JmDNS's service info.
 */
public class ServiceInfo {

	private final javax.jmdns.ServiceInfo mInfo;

	public ServiceInfo(javax.jmdns.ServiceInfo info) {
		// Every getter reads through to the wrapped JmDNS info; this class holds no copies of its
		// values.
		mInfo = info;
	}

	public String getName() {
		return mInfo.getName();
	}

	/** The full type with its domain, e.g. "_pdl-datastream._tcp.local.". */
	public String getType() {
		return mInfo.getType();
	}

	public String getDomain() {
		return mInfo.getDomain();
	}

	public int getPort() {
		return mInfo.getPort();
	}

	/** Empty, not null, until the instance is resolved. */
	public InetAddress[] getInetAddresses() {
		return mInfo.getInetAddresses();
	}

	/**
	 * The raw TXT record data: each entry one length byte followed by "key=value", which the SDK
	 * parses itself for the product and model keys.
	 */
	public byte[] getTextBytes() {
		return mInfo.getTextBytes();
	}
}
