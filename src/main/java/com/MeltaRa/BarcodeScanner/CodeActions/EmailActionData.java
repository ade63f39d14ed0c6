/*
 * Holds an email action: recipient, subject and body taken from the to, subject and body
 * properties.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class EmailActionData extends ActionData {
	// Properties
	private static final String XML_PROP_EMAIL_TO      = "to";
	private static final String XML_PROP_EMAIL_SUBJECT = "subject";
	private static final String XML_PROP_EMAIL_BODY    = "body";
	
	
	/**
	 * Each field stays an empty string when its property is absent.
	 */
	private String to = "", subject = "", body = "";
	

	public EmailActionData(NodeList properties) {
		this.actionType = ACTION_TYPE_EMAIL;
		// Passing false means properties with an empty body are skipped, so a blank subject leaves
		// subject as "".
		this.parseXmlProperties(properties, false);
	}
	
	public String getEmailToAddress() {
		return to;
	}
	
	public String getEmailSubject() {
		return subject;
	}
	
	public String getEmailBody() {
		return body;
	}

	@Override
	protected void processXmlProperty(NamedNodeMap attributes, String name, String value) {
		if (XML_PROP_EMAIL_TO.equals(name)) {
			this.to = value;
		}
		else if (XML_PROP_EMAIL_SUBJECT.equals(name)) {
			this.subject = value;
		}
		else if (XML_PROP_EMAIL_BODY.equals(name)) {
			this.body = value;
		}
	}
}
