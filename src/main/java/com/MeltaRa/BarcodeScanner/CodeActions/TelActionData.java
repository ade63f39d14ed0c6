/*
 * Holds a phone number taken from the num property.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class TelActionData extends ActionData {
	// Properties
	private static final String XML_PROP_TEL_NUM = "num";
	

	
	/**
	 * Stays empty until a non-empty num property is parsed.
	 */
	private String num = "";
	

	public TelActionData(NodeList properties) {
		this.actionType = ACTION_TYPE_TEL;
		this.parseXmlProperties(properties, false);
	}
	
	public String getTelNumber() {
		return num;
	}

	@Override
	protected void processXmlProperty(NamedNodeMap attributes, String name, String value) {
		if (XML_PROP_TEL_NUM.equals(name)) {
			this.num = value;
		}
	}
}
