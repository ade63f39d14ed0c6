/*
 * Mutable result of parsing a decode response: a status code, the barcode value and type, a code
 * title, an optional raw XML copy and a lazily created list of actions. DecodeResponseParser fills
 * it in the order it reads the document.
 */
package com.MeltaRa.BarcodeScanner;

import com.MeltaRa.BarcodeScanner.CodeActions.ActionData;

import java.util.ArrayList;

public class DecodeResult {
	public static final int STATUS_OK = 0;
	public static final int STATUS_LICENSE_EXPIRED = 1;
	public static final int STATUS_LICENSE_INVALID = 2;
	public static final int STATUS_CONNECTION_ERROR = 3;	
	public static final int STATUS_GENERIC_ERROR = 9;
	
	/**
	 * Starts as a generic error, so a status is only OK when a parser sets it explicitly.
	 */
	private int statuscode = STATUS_GENERIC_ERROR;
	private String barcodeType;

	private ArrayList<ActionData> actionData;
	private String barcodeValue;
	private String codeTitle;
	private String responseXmlString;
	
	public int getStatusCode() {
		return statuscode;
	}

	public void setStatusCode(int statuscode) {
		this.statuscode = statuscode;
	}
	
	public String getBarcodeValue() {
		return barcodeValue;
	}

	public void setBarcodeValue(String barcodeValue) {
		this.barcodeValue = barcodeValue;
	}

	public String getBarcodeType() {
		return barcodeType;
	}

	public void setBarcodeType(String barcodeType) {
		this.barcodeType = barcodeType;
	}

	public String getCodeTitle() {
		return codeTitle;
	}

	public void setCodeTitle(String codeTitle) {
		this.codeTitle = codeTitle;
	}
	
	/**
	 * Returns null until the first addAction call, which the parser uses as its has-actions test.
	 * It returns the live list, not a copy.
	 */
	public ArrayList<ActionData> getActionData() {
		return actionData;
	}

	public void addAction(ActionData data) {
		if (actionData == null) {
			actionData = new ArrayList<ActionData>();
		}
		
		actionData.add(data);
	}

	public void setResponseXmlString(String xml) {
		responseXmlString = xml;
	}
	
	public String getResponseXmlString() {
		return responseXmlString;
	}
}
