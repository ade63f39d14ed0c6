package com.epson.lwprint.sdk;

/**
 * Printer connection type.<br/>
 *
 */
public enum LWPrintDiscoverConnectionType {
	/**
	 * Search all types.
	 */
	ConnectionTypeAll(0),
	/**
	 * Search Wi-Fi type.
	 */
	ConnectionTypeNetwork(1),
	/**
	 * Search Bluetooth type.
	 */
	ConnectionTypeBluetooth(2);
	
	
	/**
	 * ConnectionType value. 
	 */
	private int intValue;
	
	/**
	 * Constructor.
	 * @param value ConnectionType value.
	 */
	private LWPrintDiscoverConnectionType(final int value)
	{
		intValue = value;
	}
	
	/**
	 * Get ConnectionType value. 
	 * @return ConnectionType value. 
	 */
	public int getIntValue()
	{
		return intValue;
	}
	
	/**
	 * Converts an integer value to a ConnectionType value.
	 * @param value  An integer value.
	 * @return A ConnectionType value, or null if none matches.
	 */
	public static LWPrintDiscoverConnectionType valueOf(int value) 
	{
		// Linear scan over the constants. Any value other than 0, 1 or 2 returns null, so callers
		// must check for null. This int overload is separate from the generated valueOf(String),
		// which throws on unknown names.
		LWPrintDiscoverConnectionType ret = null;
		LWPrintDiscoverConnectionType[] values = LWPrintDiscoverConnectionType.values();
		for (LWPrintDiscoverConnectionType item: values)
		{
			if (item.getIntValue() == value)
			{
				ret = item;
				break;
			}
		}
		return ret;
	}
}
