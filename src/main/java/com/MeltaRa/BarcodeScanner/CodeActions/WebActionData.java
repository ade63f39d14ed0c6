/*
 * Holds a web action: a URL, whether to show it in a webview, and an optional display URL that is
 * set after construction.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class WebActionData extends ActionData {
	// Node properties
	private static final String XML_PROP_WEB_URL = "url";
	
	
	// Instance values
	private boolean isWebview = false;
	/**
	 * url is null only until the constructor falls back to wpexecurl. displayUrl stays null unless
	 * it is set.
	 */
	private String url, displayUrl;
	
	
	public WebActionData(NodeList properties) {
		this.actionType = ACTION_TYPE_WEB;
		this.parseXmlProperties(properties, false);
		
		// We may have gotten a "wpexecurl", so let's use that if we
		// didn't find an actual URL
		if(this.url == null) {
			this.url = super.getWebExecutionURL();
		}
	}
	
	public boolean isWebview() {
		return isWebview;
	}
	
	public void setShowInWebview(boolean isWebview) {
		this.isWebview = isWebview;
	}
	
	public String getDisplayUrl() {
		return displayUrl;
	}
	
	public void setDisplayUrl(String displayUrl) {
		this.displayUrl = displayUrl;
	}
	
	public String getURL() {
		return (url != null) ? url : "";
	}

	@Override
	protected void processXmlProperty(NamedNodeMap attributes, String name, String value) {
		if (XML_PROP_WEB_URL.equals(name)) {
			if(value.length()>6) { //Normalize the scheme to lower case
				String httpPrefix = value.substring(0, 7);
				// A seven-character value yields "" here, which never matches.
				String httpsPrefix = value.length() > 7 ? value.substring(0, 8) : "";
				if(httpPrefix.equalsIgnoreCase("http://")) {
					value = value.replaceFirst(httpPrefix, "http://");
				} else if(httpsPrefix.equalsIgnoreCase("https://")) {
					value = value.replaceFirst(httpsPrefix, "https://");
				}
			}				
			this.url = value;
		}
	}
	
	
}
