/*
 * Validates and pads ITF barcodes from 1 to 32 digits. ITF needs an even number of digits, so
 * fillCheckDigit adds a leading zero when the count, check digit included, would be odd, then
 * appends the check digit if asked.
 */
package com.epson.lwprint.sdk.barcode;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

public class BarcodeGeneratorITF extends BarcodeGenerator {
    @Override
    protected boolean checkParameters(final byte[] code, final LWPrintBarcode.Width width, final LWPrintBarcode.Ratio ratio, final boolean showHRIText, final boolean useCheckDigit, final int height, final int resolution) {
        boolean result = false;
        String allowedCompositionStr = "1234567890";
        if (code.length <= 32 && code.length != 0) {
            result = checkCompositionOfCode(code, allowedCompositionStr);
        }

        return result;
    }

    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.ITF;
    }

    @Override
    protected byte[] fillCheckDigit(final byte[] code, final boolean useCheckDigit) {
        byte[] newCode = code;

        // Example: "123" with a check digit stays 3 digits and becomes 4; "1234" with a check
        // digit becomes "01234" and then 6; "123" without one becomes "0123".
        if ((useCheckDigit && code.length % 2 == 0) || (!useCheckDigit && code.length % 2 == 1)) {
            newCode = new byte[code.length + 1];
            // When no zero is needed, the caller's array itself is returned unchanged.
            System.arraycopy(code, 0, newCode, 1, code.length);
            newCode[0] = '0';
        }

        if (useCheckDigit) {
            newCode = Arrays.copyOf(newCode, newCode.length + 1);
            // A blank holds the check digit's slot while the native code computes its value.
            newCode[newCode.length - 1] = ' ';
            byte checkDigit = this.getCheckDigit(newCode, this.getTypeIndex(this.getType()));
            newCode[newCode.length - 1] = checkDigit;
        }

        return newCode;
    }
}
