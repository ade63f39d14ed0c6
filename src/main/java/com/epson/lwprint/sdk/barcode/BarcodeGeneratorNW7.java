/*
 * Validates and pads NW7 barcodes. The code must be 2 to 32 characters, begin and end with one of
 * A to D, and use only digits and "-.$/+:" in between. An optional check digit from the native
 * library goes just before the stop character.
 */
package com.epson.lwprint.sdk.barcode;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

public class BarcodeGeneratorNW7 extends BarcodeGenerator {
    @Override
    protected boolean checkParameters(final byte[] code, final LWPrintBarcode.Width width, final LWPrintBarcode.Ratio ratio, final boolean showHRIText, final boolean useCheckDigit, final int height, final int resolution) {
        boolean result = false;
        String mainCodeAllowedComposition = "0123456789-.$/+:";
        if (code.length <= 32 && code.length >= 2) {
            // Checks the inner characters first, then the start and stop characters on their own;
            // "AB" with nothing between passes.
            byte mainCode[] = new byte[code.length - 2];
            System.arraycopy(code, 1, mainCode, 0, mainCode.length);
            result = checkCompositionOfCode(mainCode, mainCodeAllowedComposition);
            if (result) {
                byte startCode[] = {code[0]};
                String startCodeAllowedComposition = "ABCD";
                result = checkCompositionOfCode(startCode, startCodeAllowedComposition);
                if (result) {
                    byte stopCode[] = {code[code.length - 1]};
                    String stopCodeAllowedComposition = "ABCD";
                    result = checkCompositionOfCode(stopCode, stopCodeAllowedComposition);
                }
            }
        }

        return result;
    }

    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.NW7;
    }

    @Override
    protected byte[] fillCheckDigit(final byte[] code, final boolean useCheckDigit) {
        // Without a check digit the caller's array is returned unchanged.
        byte[] newCode = code;

        if (useCheckDigit) {
            newCode = Arrays.copyOf(code, code.length + 1);
            // Moves the stop character one place right so the check digit can go before it.
            // Example: "A123B" becomes "A123 B", and the blank is then replaced.
            newCode[newCode.length - 1] = newCode[newCode.length -2];
            newCode[newCode.length - 2] = ' ';

            byte checkDigit = this.getCheckDigit(newCode, this.getTypeIndex(this.getType()));
            newCode[newCode.length - 2] = checkDigit;
        }

        return newCode;
    }
}
