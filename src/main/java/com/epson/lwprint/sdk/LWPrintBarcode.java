package com.epson.lwprint.sdk;

import android.graphics.Bitmap;

import com.epson.lwprint.sdk.barcode.BarcodeGenerator;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorCODE128;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorCODE39;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorITF;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorJAN;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorNW7;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorUPCA;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorUPCE;

/**
 * Barcode images for the forms' barcode objects: picks the generator for the type and lets it
 * validate, add the check digit and draw.
 */
public class LWPrintBarcode {

	/**
	 * The ordinal is the barcode type the native encoder receives, so the order is fixed: the
	 * form's barcode types without the EAN names, which the form maps onto JAN13 and JAN8.
	 */
	public enum Type {
		JAN13, JAN8, NW7, UPCA, ITF, UPCE, CODE39, CODE128
	}

	public enum Width {
		Small, Standard, Large
	}

	public enum Ratio {
		Small, Medium, Large
	}

	/**
	 * Only the static makeCode is offered; no instance is ever made.
	 */
	private LWPrintBarcode() {}

	/**
	 * Returns null when the data does not fit the type (wrong length or characters), as the
	 * generator's check rejects it and the form then draws no barcode.
	 */
	public static Bitmap makeCode(byte[] data, Type type, Width width, Ratio ratio, boolean showText, boolean checkDigit, int heightPx, int resolution) {
		BarcodeGenerator generator;
		// A null type throws NullPointerException at this switch.
		switch (type) {
		case JAN13:
			generator = new BarcodeGeneratorJAN(BarcodeGeneratorJAN.JANType.JAN13);
			break;
		case JAN8:
			generator = new BarcodeGeneratorJAN(BarcodeGeneratorJAN.JANType.JAN8);
			break;
		case NW7:
			generator = new BarcodeGeneratorNW7();
			break;
		case UPCA:
			generator = new BarcodeGeneratorUPCA();
			break;
		case ITF:
			generator = new BarcodeGeneratorITF();
			break;
		case UPCE:
			generator = new BarcodeGeneratorUPCE();
			break;
		case CODE39:
			generator = new BarcodeGeneratorCODE39();
			break;
		// Only CODE128 reaches the default, as every other Type has its own case; a Type added
		// without a case would be drawn as CODE128.
		default:
			generator = new BarcodeGeneratorCODE128();
			break;
		}
		// A false result means the generator rejected the data, and the form then gets no image.
		if (!generator.setParameters(data, width, ratio, showText, checkDigit, heightPx, resolution)) {
			return null;
		}
		return generator.makeImage();
	}
}
