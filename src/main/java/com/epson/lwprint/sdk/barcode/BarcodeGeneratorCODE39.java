/*
 * Validates and pads CODE39 barcodes from 1 to 32 characters drawn from digits, upper case letters
 * and "-. $/+%". The code is wrapped in '*' start and stop characters, with an optional check
 * digit just before the stop, and the base class does the rest.
 */
package com.epson.lwprint.sdk.barcode;

import com.epson.lwprint.sdk.LWPrintBarcode;

public class BarcodeGeneratorCODE39 extends BarcodeGenerator {
    @Override
    protected boolean checkParameters(final byte[] code, final LWPrintBarcode.Width width, final LWPrintBarcode.Ratio ratio, final boolean showHRIText, final boolean useCheckDigit, final int height, final int resolution) {
        boolean result = false;
        String allowedCompositionStr = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
        if (code.length <= 32 && code.length != 0) {
            result = checkCompositionOfCode(code, allowedCompositionStr);
        }

        return result;
    }

    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.CODE39;
    }

    @Override
    protected byte[] fillCheckDigit(final byte[] code, final boolean useCheckDigit) {
        // Two extra bytes for the '*' pair, three when a check digit is added.
        int arrayLength = code.length + (useCheckDigit ? 3 : 2);
        byte[] newCode = new byte[arrayLength];
        System.arraycopy(code, 0, newCode, 1, code.length);
        newCode[0] = '*';
        newCode[arrayLength - 1] = '*';

        if (useCheckDigit) {
            // A blank holds the check digit's place while the native code computes it from the
            // whole array, stars included. Example: "AB" becomes "*AB *", then the blank is
            // replaced.
            newCode[arrayLength - 2] = ' ';
            byte checkDigit = this.getCheckDigit(newCode, this.getTypeIndex(this.getType()));
            newCode[arrayLength - 2] = checkDigit;
        }

        return newCode;
    }
}
