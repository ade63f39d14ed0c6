/*
 * Holds an MMS action: the number, subject and body from the num, subject and body properties.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class MMSActionData extends ActionData {
	// Properties
	private static final String XML_PROP_MMS_NUM     = "num";
	private static final String XML_PROP_MMS_SUBJECT = "subject";
	private static final String XML_PROP_MMS_BODY    = "body";
	
	
	/**
	 * Empty strings by default, so the getters never return null.
	 */
	private String num = "", subject = "", body = "";
	

	public MMSActionData(NodeList properties) {
		this.actionType = ACTION_TYPE_MMS;
		// Passing false skips properties with an empty body, leaving the matching field at "".
		this.parseXmlProperties(properties, false);
	}
	
	public String getMmsNumber() {
		return num;
	}
	
	public String getMmsSubject() {
		return subject;
	}
	
	public String getMmsBody() {
		return body;
	}

	@Override
	protected void processXmlProperty(NamedNodeMap attributes, String name, String value) {
		if (XML_PROP_MMS_NUM.equals(name)) {
			this.num = value;
		}
		else if (XML_PROP_MMS_SUBJECT.equals(name)) {
			this.subject = value;
		}
		else if (XML_PROP_MMS_BODY.equals(name)) {
			this.body = value;
		}
	}
}
