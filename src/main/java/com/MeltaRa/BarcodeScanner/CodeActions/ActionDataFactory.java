/*
 * Builds one ActionData subclass from a DOM element. An <action> element picks its class from the
 * integer typeid attribute and passes its child nodes to that class's constructor, which fills the
 * fields through parseXmlProperties. Web actions then also read the handler and prompt attributes.
 * The action is kept only if parsing found a wpexecurl property, and only then gets its title. A
 * <system> element picks its class from its type attribute instead, and any exception along the
 * way turns into a null result.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is a factory for the various Action* classes.
 * <p>
 * From an XML DOM node, this class is able to produce any object that subclasses Action. 
 */
public class ActionDataFactory {
	/**
	 * Returns null for a node with no child list, for a node name other than action or system, or
	 * for an unknown system type. It also returns null when the title or typeid attribute is
	 * missing or typeid is not a number.
	 */
	public static final ActionData newActionData(Node node) {
		try {
			ActionData result = null;
			String nodeName = node.getNodeName();
			NamedNodeMap attributes = node.getAttributes();
			NodeList properties = node.getChildNodes();
			if (properties == null) return null;

			// If it is an <action> node
			if (XML_NODE_ACTION.equals(nodeName)) {
				// Get the title
				String title = attributes.getNamedItem("title").getNodeValue();

				// Create the correct action
				int typeID = Integer.parseInt(attributes.getNamedItem(XML_ANCHOR_ATTR_TYPEID).getNodeValue());
				switch (typeID) {
					case ActionData.ACTION_TYPE_TEL:
						result = new TelActionData(properties);
						break;
					case ActionData.ACTION_TYPE_CONTACT:
						result = new ContactActionData(properties);
						break;
					case ActionData.ACTION_TYPE_SMS:
						result = new SMSActionData(properties);
						break;
					case ActionData.ACTION_TYPE_EMAIL:
						result = new EmailActionData(properties);
						break;
					case ActionData.ACTION_TYPE_MMS:
						result = new MMSActionData(properties);
						break;
					case ActionData.ACTION_TYPE_WEB:
						result = new WebActionData(properties);
						try{
							// The handler match ignores case, so handler="WebView" also shows the
							// page in a webview. Without the attribute the flag stays false.
							Node handler = attributes.getNamedItem(XML_ANCHOR_ATTR_HANDLER);
							if(handler != null && WEB_HANDLER_WEBVIEW.equalsIgnoreCase(handler.getNodeValue())) {
								((WebActionData) result).setShowInWebview(true);
							}
							// A missing prompt attribute makes getNamedItem return null. The
							// resulting NullPointerException is caught here, so the web action is
							// still returned without a display URL.
							try{
								String displayUrl = attributes.getNamedItem(XML_ANCHOR_ATTR_WEBURL_DISPLAY).getNodeValue();
								if(displayUrl.length()>0) {
									((WebActionData) result).setDisplayUrl(displayUrl);
								}
							}catch (NullPointerException e) {
								//no display URL attribute, nothing to set
							}
						}catch (Exception e) {
							return null;
						}
						break;
					case ActionData.ACTION_TYPE_CALENDAR:
						result = new CalendarActionData(properties);
						break;
					case ActionData.ACTION_TYPE_NOTE:
						result = new NoteActionData(properties);
						break;
					default:
						result = new WebActionData(properties); // Unknown types fall back to a web action
						break;
				}
				// Every typeid branch, web included, must have produced a non-empty wpexecurl. An
				// action that has only a url property is dropped here.
				String wpexecurl = result.getWebExecutionURL();
				if (wpexecurl == null || wpexecurl.length() == 0) {
					return null; // Return here so we don't continue
				}
				result.setTitle(title);
			} else if (XML_NODE_SYSTEM.equals(nodeName)) {
				// System elements skip both the title and the wpexecurl check.
				String systemNodeType = attributes.getNamedItem("type").getNodeValue();
				if (XML_SYSTEM_TYPE_ACTIVATE.equals(systemNodeType)) {
					result = new SystemActivateActionData(properties);
				} else if (XML_SYSTEM_TYPE_INFO.equals(systemNodeType)) {
					result = new SystemInfoActionData(properties);
				} else if (XML_SYSTEM_TYPE_BARCODE.equals(systemNodeType)) {
					result = new SystemBarcodeActionData(properties);
				}
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}
	
	//XML Tag Names
	private static final String XML_ANCHOR_ATTR_TYPEID = "typeid";
	private static final String XML_ANCHOR_ATTR_HANDLER = "handler";
	private static final String XML_ANCHOR_ATTR_WEBURL_DISPLAY = "prompt";
	private static final String XML_NODE_ACTION = "action";
	// Web handlers
	private static final String WEB_HANDLER_WEBVIEW = "webview";
	// System
	private static final String XML_NODE_SYSTEM = "system";
	private static final String XML_SYSTEM_TYPE_ACTIVATE = "activation";
	private static final String XML_SYSTEM_TYPE_INFO = "info";
	private static final String XML_SYSTEM_TYPE_BARCODE = "barcode";

}
