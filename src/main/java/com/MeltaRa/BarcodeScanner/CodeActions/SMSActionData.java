/*
 * Holds an SMS action: the number from the num property and the message from the text property.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class SMSActionData extends ActionData {
	// Properties
	private static final String XML_PROP_SMS_NUM  = "num";
	private static final String XML_PROP_SMS_TEXT = "text";
	
	
	/**
	 * Both start empty. A property with an empty body is skipped by parsing and leaves its field
	 * empty.
	 */
	private String num = "", text = "";
	

	public SMSActionData(NodeList properties) {
		this.actionType = ACTION_TYPE_SMS;
		this.parseXmlProperties(properties, false);
	}
	
	public String getSmsNumber() {
		return num;
	}
	
	public String getSmsMessage() {
		return text;
	}

	@Override
	protected void processXmlProperty(NamedNodeMap attributes, String name, String value) {
		if (XML_PROP_SMS_NUM.equals(name)) {
			this.num = value;
		}
		else if (XML_PROP_SMS_TEXT.equals(name)) {
			this.text = value;
		}
	}
}
