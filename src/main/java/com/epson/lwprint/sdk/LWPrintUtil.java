package com.epson.lwprint.sdk;

/**
 * Small helpers shared by the SDK's connection classes.
 */
public class LWPrintUtil {

	private LWPrintUtil() {}

	/**
	 * Hex dump of the bytes for the logs, two upper-case digits per byte separated by spaces, so
	 * a packet can be compared byte by byte with what the printer expects; "" for null.
	 */
	public static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		// Three characters per byte: two digits and a separator, which the first byte does not
		// get.
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			// Masking with 0xff keeps a negative byte to two digits: -1 prints FF, not FFFFFFFF.
			sb.append(String.format("%02X", bytes[i] & 0xff));
		}
		return sb.toString();
	}
}
