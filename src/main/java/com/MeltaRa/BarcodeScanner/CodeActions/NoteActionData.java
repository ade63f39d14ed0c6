/*
 * Holds a note action whose only content is the text of the message property.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class NoteActionData extends ActionData {
	// Node properties
	private static final String XML_PROP_NOTE_MESSAGE = "message";

	
	/**
	 * Stays empty when the message property is absent or has no body.
	 */
	private String message = "";

	
	public NoteActionData(NodeList properties) {
		this.actionType = ACTION_TYPE_NOTE;
		this.parseXmlProperties(properties, false);
	}
	
	public String getNoteMessage() {
		return message;
	}

	@Override
	protected void processXmlProperty(NamedNodeMap attributes, String name, String value) {
		if (XML_PROP_NOTE_MESSAGE.equals(name)) {
			this.message = value;
		}
	}
}
