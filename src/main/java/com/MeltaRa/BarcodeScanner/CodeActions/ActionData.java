package com.MeltaRa.BarcodeScanner.CodeActions;

import com.MeltaRa.language.XMLHelper;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base for actions parsed from XML property nodes. Each subclass sets actionType in its
 * constructor and then calls parseXmlProperties, which passes every property except wpexecurl to
 * processXmlProperty.
 */
public abstract class ActionData {
	public static final int ACTION_TYPE_TEL      = 1;
	public static final int ACTION_TYPE_CONTACT  = 2;
	public static final int ACTION_TYPE_SMS      = 3;
	public static final int ACTION_TYPE_EMAIL    = 4;
	public static final int ACTION_TYPE_MMS      = 5;
	public static final int ACTION_TYPE_WEB      = 7;
	public static final int ACTION_TYPE_CALENDAR = 8;
	public static final int ACTION_TYPE_NOTE     = 9;

	// XML node properties
	private static final String XML_PROP_COMMON_WEBEXECURL = "wpexecurl";
	private static final String XML_PROP_TYPE_TEXT         = "tx";

	
	// Instance values
	protected int actionType;
	
	/**
	 * Stays empty unless a wpexecurl property with content is parsed. The factory drops any
	 * <action> whose value is still empty after parsing.
	 */
	protected String wpexecurl = "";
	/**
	 * May be null. getTitle turns null into "".
	 */
	private String actiontitle;
	
	
	public int getActionType() {
		return actionType;
	}
	
	public String getTitle() {
		return (actiontitle != null) ? actiontitle : "";
	}
	
	public void setTitle(String title) {
		this.actiontitle = title;
	}

	public String getWebExecutionURL() {
		return wpexecurl;
	}
	

	/**
	 * Processes a list of XML properties, setting them appropriately in subclasses.
	 * Properties without a value are skipped, unless shouldCheckForNonTextTypes is true
	 * and the property's type is not text ("tx"); such properties (for example dates
	 * carried in attributes) are still processed.
	 * 
	 * EX: <foo type="tx"></foo> is skipped, <baz type="date" yr="2000"></baz> is processed
	 * when shouldCheckForNonTextTypes is true
	 * 
	 * @param properties An XML NodeList
	 * @param shouldCheckForNonTextTypes Whether to process non-text properties that have no value
	 */
	protected void parseXmlProperties(NodeList properties, boolean shouldCheckForNonTextTypes) {
		// Iterate through all <property> nodes
		int length = properties.getLength();
		for (int i = 0; i < length; i++) {
			// Get the node
			Node n = properties.item(i);
			// Whitespace between property elements is a text node, with no attributes to read.
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// A null first child means the element has no content at all, such as <p/> or <p></p>.
			Node value = n.getFirstChild();
			NamedNodeMap attributes = n.getAttributes();
			
			// If there is no text content
			if (value == null) {
				// When the caller is not checking for non-text types, empty properties are skipped
				// without reading their type attribute.
				if (!shouldCheckForNonTextTypes) {
					continue;
				}
				// An empty text property carries nothing, but other types may carry attributes
				String type = attributes.getNamedItem("type").getNodeValue();
				// When checking is on, a missing "type" attribute throws a NullPointerException
				// here instead of skipping the property.
				if (XML_PROP_TYPE_TEXT.equals(type)) {
					continue;
				}
			}

			// Get node name and node value
			String propertyName = attributes.getNamedItem("name").getNodeValue();
			// Uses the node itself, so an empty non-text property can still reach
			// processXmlProperty and be read through its attributes.
			String propertyValue = XMLHelper.getNodeValue(n);

			// Check if this is a URL
			if (XML_PROP_COMMON_WEBEXECURL.equals(propertyName)) {
				// Handled here for every subclass, so processXmlProperty never sees wpexecurl.
				wpexecurl = propertyValue;
			}
			else {
				processXmlProperty(attributes, propertyName, propertyValue);
			}
		}
	}
	
	/**
	 * Implement this to process custom properties for subclasses
	 * @param attributes The attributes on the property node. Used for date attributes
	 * @param name The name of the property
	 * @param value The value of the property
	 */
	protected abstract void processXmlProperty(NamedNodeMap attributes, String name, String value); 
}
