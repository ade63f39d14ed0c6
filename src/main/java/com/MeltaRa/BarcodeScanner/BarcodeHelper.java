/*
 * Classifies a barcode type string as one-dimensional, using the type strings that DecoderModule
 * produces: bracket-prefixed native types and Z-prefixed ZXing format names.
 */
package com.MeltaRa.BarcodeScanner;

public class BarcodeHelper {
	public static boolean is1DBarcode(String bType) {
		boolean isIt = false;
		
		if (bType == null || "".equals(bType.trim())) {
			isIt = false;
		} else {
			if (bType.startsWith("[")) {
				isIt = true;
			} else if ("text".equalsIgnoreCase(bType)) {
				isIt = true;
			} else if (bType.startsWith("Z") || bType.startsWith("z")) {
				// Z-prefixed names are matched without regard to case, and only against ZXing 1D
				// formats, so ZQR_CODE gives false. Null, blank and any other string, such as qr
				// or dm, also give false.
				isIt = "ZEAN_13".equalsIgnoreCase(bType) || 
					   "ZUPC_A".equalsIgnoreCase(bType) || 
					   "ZUPC_EAN_EXTENSION".equalsIgnoreCase(bType) ||
					   "ZUPC_E".equalsIgnoreCase(bType) ||
					   "ZEAN_8".equalsIgnoreCase(bType) || 
					   "ZCODE_128".equalsIgnoreCase(bType) || 
					   "ZCODE_39".equalsIgnoreCase(bType) ||
					   "ZCODE_93".equalsIgnoreCase(bType) || 
					   "ZITF".equalsIgnoreCase(bType) ||
					   "ZCODABAR".equalsIgnoreCase(bType);
				
			}
		}
		
		return isIt;		
	}
}
