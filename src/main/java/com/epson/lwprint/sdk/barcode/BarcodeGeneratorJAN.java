/*
 * Validates, pads and lays out JAN barcodes in either the 13-digit or 8-digit form, chosen once in
 * the constructor. The caller supplies 12 or 7 digits and a check digit is always appended.
 * Margins are fixed module counts, and the text is split into groups placed by module offsets
 * rather than spread evenly.
 */
package com.epson.lwprint.sdk.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Arrays;

public class BarcodeGeneratorJAN extends BarcodeGenerator {
    /**
     * Set only in the constructor; every branch below reads it.
     */
    LWPrintBarcode.Type mType;

    /**
     * Any value other than JAN13, null included, selects JAN8.
     */
    public BarcodeGeneratorJAN(final JANType type) {
        if (type == JANType.JAN13) {
            mType = LWPrintBarcode.Type.JAN13;
        } else {
            mType = LWPrintBarcode.Type.JAN8;
        }
    }

    @Override
    protected boolean checkParameters(final byte[] code, final LWPrintBarcode.Width width, final LWPrintBarcode.Ratio ratio, final boolean showHRIText, final boolean useCheckDigit, final int height, final int resolution) {
        boolean result;
        if (mType == LWPrintBarcode.Type.JAN13) {
            // The caller must leave out the check digit, which fillCheckDigit adds.
            result = (code.length == 12);
        } else {
            result = (code.length == 7);
        }

        if (result) {
            String allowedCompositionStr = "1234567890";
            result = checkCompositionOfCode(code, allowedCompositionStr);
        }

        return result;
    }

    @Override
    protected LWPrintBarcode.Type getType() {
        return mType;
    }

    @Override
    protected byte[] fillCheckDigit(final byte[] code, final boolean useCheckDigit) {
        byte[] newCode;
        byte checkDigit;

        if (mType == LWPrintBarcode.Type.JAN13) {
            newCode = Arrays.copyOf(code, 13);
            newCode[newCode.length - 1] = ' ';
            checkDigit = this.getCheckDigit(newCode, this.getTypeIndex(this.getType()));
            newCode[newCode.length - 1] = checkDigit;
        } else {
            newCode = Arrays.copyOf(code, 8);
            newCode[newCode.length - 1] = ' ';
            checkDigit = this.getCheckDigit(newCode, this.getTypeIndex(this.getType()));
            newCode[newCode.length - 1] = checkDigit;
        }

        return newCode;
    }

    @Override
    protected float getLeftMargin(float moduleWidth) {
        float leftMargin;
        if (mType == LWPrintBarcode.Type.JAN13) {
            // The right margin matches, since the base getRightMargin calls this override.
            leftMargin = 11f * moduleWidth;
        } else {
            leftMargin = 7f * moduleWidth;
        }
        return leftMargin;
    }

    @Override
    protected void drawHRIText(Canvas canvas, String HRIText, float textSize, float barcodeWidth, float moduleWidth) {
        float leftMargin = getLeftMargin(moduleWidth);
        float textHeight = getActualTextHeight(textSize);
        float top = mHeight - textHeight;

        int len;
        float width;

        // Whitens only the lower half of the text height across the bars; the upper half of each
        // text box is cleared by drawTextAtEqualSpaces.
        RectF eraseArea = new RectF(leftMargin, mHeight - textHeight / 2.0f, leftMargin + barcodeWidth, mHeight);
        Paint erasePaint = new Paint();
        erasePaint.setColor(Color.WHITE);
        canvas.drawRect(eraseArea, erasePaint);

        String partStr = HRIText;

        if (mType == LWPrintBarcode.Type.JAN13) {
            // The first JAN13 digit goes in a box one text size wide, just left of the bars.
            float x = leftMargin - textSize;
            RectF strRect = new RectF(x, top, x + textSize, mHeight);
            partStr = HRIText.substring(0, 1);
            drawTextAtEqualSpaces(canvas, partStr, textSize, strRect);

            partStr = HRIText.substring(1);
        }

        // Splits the rest in half: JAN13 has 12 digits, 6 per side, each box 42 modules wide; JAN8
        // has 8 digits, 4 per side, 28 modules.
        len = partStr.length() / 2;
        width = len * 7 * moduleWidth;
        // Starts 3 modules into the bars; the second half starts 5 modules after the first ends.
        float x = leftMargin + 3 * moduleWidth;
        RectF strRect = new RectF(x, top, x + width, mHeight);
        drawTextAtEqualSpaces(canvas, partStr.substring(0, len), textSize, strRect);

        x = strRect.right + 5 * moduleWidth;
        strRect = new RectF(x, top, x + width, mHeight);
        drawTextAtEqualSpaces(canvas, partStr.substring(len), textSize, strRect);
    }

    public enum JANType {
        JAN8,
        JAN13,
    };
}
