/*
 * Validates, pads and draws CODE128 barcodes. Input is 1 to 32 bytes from a fixed character set; a
 * check digit from the native library is always appended, whatever useCheckDigit says, and the
 * native CODE128 encoder builds the bars. The check digit is then left out of the printed text.
 */
package com.epson.lwprint.sdk.barcode;

import android.graphics.Canvas;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

public class BarcodeGeneratorCODE128 extends BarcodeGenerator {
    @Override
    protected boolean checkParameters(final byte[] code, final LWPrintBarcode.Width width, final LWPrintBarcode.Ratio ratio, final boolean showHRIText, final boolean useCheckDigit, final int height, final int resolution) {
        boolean result = false;
        String allowedCompositionStr = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_abcdefghijklmnopqrstuvwxyz{|}~\uC280\uC281\uC282\uC285\uC287\uC28b";
        // The limit counts bytes, so a multi-byte UTF-8 character uses more than one of the 32.
        if (code.length <= 32 && code.length != 0) {
            result = checkCompositionOfCode(code, allowedCompositionStr);
        }

        return result;
    }

    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.CODE128;
    }

    @Override
    protected byte[] fillCheckDigit(final byte[] code, final boolean useCheckDigit) {
        // The check digit is added even when useCheckDigit is false.
        byte checkDigit =  this.nativeGetCheckDigitCode128(code);
        byte[] fillCode = Arrays.copyOf(code, code.length + 1);
        fillCode[fillCode.length - 1] = checkDigit;
        return fillCode;
    }

    @Override
    protected byte getCheckDigit(final byte[] original, final int barcodeType) {
        return this.nativeGetCheckDigitCode128(original);
    }

    @Override
    protected byte[] getBarcodeData(final byte[] original, final int barcodeType, final int ratio, final boolean checkDigit) {
        // Only the code and ratio reach the native encoder; the type and check digit flag are not
        // used.
        return this.nativeGetBarcodeDataCode128(original, ratio);
    }

    @Override
    protected void drawHRIText(Canvas canvas, String HRIText, float textSize, float barcodeWidth, float moduleWidth) {
        // Drops the last character, the check digit, so only the input shows under the bars.
        String code128HRI = HRIText.substring(0, HRIText.length() - 1);
        super.drawHRIText(canvas, code128HRI, textSize, barcodeWidth, moduleWidth);
    }

    private native byte nativeGetCheckDigitCode128(byte[] original);
    private native byte[] nativeGetBarcodeDataCode128(byte[] original, int ratio);
}
