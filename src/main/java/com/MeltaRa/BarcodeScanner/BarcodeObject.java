/*
 * Plain mutable holder for one decoded value and its type string.
 */
package com.MeltaRa.BarcodeScanner;

public class BarcodeObject {
	public String barcodeValue;
	public String barcodeTypeStr;
}
