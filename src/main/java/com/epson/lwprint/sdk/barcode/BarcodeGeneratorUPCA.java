/*
 * Validates, pads and lays out UPC-A barcodes. The caller gives 11 digits and a check digit is
 * always appended, whatever useCheckDigit says. Both margins are 11 modules, and the 12 digits
 * print in four groups: the first digit left of the bars, two groups of five under them and the
 * check digit to the right.
 */
package com.epson.lwprint.sdk.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

public class BarcodeGeneratorUPCA extends BarcodeGenerator {
    @Override
    protected boolean checkParameters(final byte[] code, final LWPrintBarcode.Width width, final LWPrintBarcode.Ratio ratio, final boolean showHRIText, final boolean useCheckDigit, final int height, final int resolution) {
        boolean result;

        // The caller must leave out the check digit, which fillCheckDigit adds.
        result = (code.length == 11);
        if (result) {
            String allowedCompositionStr = "1234567890";
            result = checkCompositionOfCode(code, allowedCompositionStr);
        }

        return result;
    }

    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.UPCA;
    }

    @Override
    protected byte[] fillCheckDigit(final byte[] code, final boolean useCheckDigit) {
        byte[] newCode = Arrays.copyOf(code, 12);
        newCode[newCode.length - 1] = ' ';

        byte checkDigit = this.getCheckDigit(newCode, this.getTypeIndex(this.getType()));
        newCode[newCode.length - 1] = checkDigit;

        return newCode;
    }

    @Override
    protected float getLeftMargin(float moduleWidth) {
        // The right margin is the same, since the base getRightMargin calls this override.
        return 11f * moduleWidth;
    }

    @Override
    protected void drawHRIText(Canvas canvas, String HRIText, float textSize, float barcodeWidth, float moduleWidth) {
        float leftMargin = getLeftMargin(moduleWidth);
        float textHeight = getActualTextHeight(textSize);
        float top = mHeight - textHeight;

        float width;

        // Whitens only the lower half of the text height across the bars; each text box below
        // clears its own area.
        RectF eraseArea = new RectF(leftMargin, mHeight - textHeight / 2.0f, leftMargin + barcodeWidth, mHeight);
        Paint erasePaint = new Paint();
        erasePaint.setColor(Color.WHITE);
        canvas.drawRect(eraseArea, erasePaint);

        String partStr = HRIText.substring(0, 1);
        float x = leftMargin - textSize;
        RectF strRect = new RectF(x, top, x + textSize, mHeight);
        drawTextAtEqualSpaces(canvas, partStr, textSize, strRect);

        // Digits 2 to 6 share a box 35 modules wide, starting 10 modules into the bars.
        partStr = HRIText.substring(1, 6);
        x = leftMargin + 10 * moduleWidth;
        width = 35 * moduleWidth;
        strRect = new RectF(x, top, x + width, mHeight);
        drawTextAtEqualSpaces(canvas, partStr, textSize, strRect);

        // Digits 7 to 11 use a box of the same width, 5 modules after the first group ends.
        partStr = HRIText.substring(6, 11);
        x = strRect.right + 5 * moduleWidth;
        strRect = new RectF(x, top, x + width, mHeight);
        drawTextAtEqualSpaces(canvas, partStr, textSize, strRect);

        // The check digit sits right of the bars, inside the right margin.
        partStr = HRIText.substring(11);
        x = leftMargin + barcodeWidth;
        strRect = new RectF(x, top, x + textSize, mHeight);
        drawTextAtEqualSpaces(canvas, partStr, textSize, strRect);
    }
}
