/*
 * Holds a barcode value and its type, read from the barcode and type properties of a system
 * element.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class SystemBarcodeActionData extends ActionData {

	//Action Type
	public static final int ACTION_TYPE_SYSTEM_BARCODE = -3;
	
	// Properties
	private static final String XML_PROP_SYSTEM_BARCODE = "barcode";
	private static final String XML_PROP_SYSTEM_BTYPE = "type";

	
	/**
	 * These fields have no defaults. Both stay null, and their getters return null, when the
	 * property is missing or has an empty body.
	 */
	private String barcodevalue, btype;

	public SystemBarcodeActionData(NodeList properties) {
		this.actionType = ACTION_TYPE_SYSTEM_BARCODE;
		this.parseXmlProperties(properties, false);
	}
	
	@Override
	protected void processXmlProperty(NamedNodeMap attributes, String name, String value) {
		if (XML_PROP_SYSTEM_BARCODE.equals(name)) {
			this.barcodevalue = value;
		}
		else if (XML_PROP_SYSTEM_BTYPE.equals(name)) {
			this.btype = value;
		}
	}
	
	/**
	 * @return the barcode value
	 */
	public String getBarcodevalue() {
		return barcodevalue;
	}
	
	public String getBtype() {
		return btype;
	}
}
