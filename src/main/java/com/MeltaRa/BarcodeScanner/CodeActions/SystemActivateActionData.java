/*
 * Holds a system activation flag read from the reactivate property.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class SystemActivateActionData extends ActionData {

	//Action Type
	public static final int ACTION_TYPE_SYSTEM_ACTIVATE = -1;
	
	// Properties
	private static final String XML_PROP_SYSTEM_ACTIVATE = "reactivate";
	
	
	/**
	 * Defaults to false when the property is absent or has an empty body.
	 */
	private boolean reactivate;
	

	public SystemActivateActionData(NodeList properties) {
		this.actionType = ACTION_TYPE_SYSTEM_ACTIVATE;
		this.parseXmlProperties(properties, false);
	}
	
	public boolean isReactivate() {
		return reactivate;
	}

	@Override
	protected void processXmlProperty(NamedNodeMap attributes, String name, String value) {
		if (XML_PROP_SYSTEM_ACTIVATE.equals(name)) {
			// Only "true", in any letter case, sets the flag. Values such as "yes" or "1" leave it
			// false.
			this.reactivate = "true".equalsIgnoreCase(value);
		}
	}
}
