/*
 * Bit-flag constants for barcode families. They are summed into masks that DecoderModule passes to
 * the native decoder and tests with bitwise AND.
 */
package com.MeltaRa.BarcodeScanner;

public class BarcodeType {	
	public static final int SC_2D_QR = 1;
	public static final int SC_2D_DM = 2;
	public static final int SC_2D_EZ = 4;
		
	private static final int SC_1D_GENERAL = 16;		// 0x0010
	/**
	 * Sets bits 16 and 32, so a mask with either bit enables every UPC/EAN format in the ZXing
	 * fallback.
	 */
	public static final int SC_1D_UPCEAN = 32 + 16;	// 0x0030	
	public static final int SC_1D_CODE128 = 256;	// 0x0100
	public static final int SC_1D_CODE39 = 512;		// 0x0200
	public static final int SC_2D_MICROEZ = 8;		// 0x0008
	
	/**
	 * The bits never overlap, so these sums equal bitwise ORs: 15 for 2D and 816 for 1D.
	 */
	public static final int SC_2D_ALL = SC_2D_QR + SC_2D_DM + SC_2D_EZ + SC_2D_MICROEZ;
	public static final int SC_1D_ALL = SC_1D_UPCEAN + SC_1D_CODE128 + SC_1D_CODE39;
}
