/*
 * Holds an informational text taken from the text property of a system element.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class SystemInfoActionData extends ActionData {

	//Action Type
	public static final int ACTION_TYPE_SYSTEM_INFO = -2;
	
	// Properties
	private static final String XML_PROP_SYSTEM_INFO = "text";
	

	
	/**
	 * Empty string when the text property is absent or empty.
	 */
	private String info = "";
	

	public SystemInfoActionData(NodeList properties) {
		this.actionType = ACTION_TYPE_SYSTEM_INFO;
		this.parseXmlProperties(properties, false);
	}
	
	public String getInfo() {
		return info;
	}

	@Override
	protected void processXmlProperty(NamedNodeMap attributes, String name, String value) {
		if (XML_PROP_SYSTEM_INFO.equals(name)) {
			this.info = value;
		}
	}
}
