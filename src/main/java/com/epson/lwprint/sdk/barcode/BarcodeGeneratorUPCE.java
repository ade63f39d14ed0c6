/*
 * Checks that a UPC-E input is exactly six characters drawn only from the digits 0 to 9, works out
 * its check digit, and draws the human-readable text around the bars. fillCheckDigit stores the
 * digit in mCheckDigit and returns the code unchanged, so the digit is printed as text but is not
 * added to the encoded data. drawHRIText reads mCheckDigit, so fillCheckDigit must run first for
 * the printed digit to match the current code. The text has three parts: a fixed "0" left of the
 * bars, the six digits spread under the bars, and the check digit right of the bars.
 */
package com.epson.lwprint.sdk.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBarcode;

public class BarcodeGeneratorUPCE extends BarcodeGenerator {
    /**
     * Character code returned by getCheckDigit. drawHRIText casts it to char to print it, so it is
     * only valid after fillCheckDigit has run for the same code.
     */
    private byte mCheckDigit;

    @Override
    protected boolean checkParameters(byte[] code, LWPrintBarcode.Width width, LWPrintBarcode.Ratio ratio, boolean showHRIText, boolean useCheckDigit, int height, int version) {
        // 入力コードが6桁で、1 , 2 , 3 , 4 , 5 , 6 , 7 , 8 , 9 , 0 のいずれかのみで構成されていること
        if (code.length != 6 || !checkCompositionOfCode(code, "1234567890") )
            return false;
        return true;
    }

    @Override
    protected LWPrintBarcode.Type getType() {
        return LWPrintBarcode.Type.UPCE;
    }

    @Override
    protected float getLeftMargin(float narrowWidth) {
        // Takes the larger of eight narrow bar widths and one text size, so the margin can hold
        // the leading "0" drawn left of the bars; for example, narrowWidth 2 and text size 20 give
        // 20.
        return Math.max(narrowWidth * 8, getTextSize());
    }

    @Override
    protected byte[] fillCheckDigit(byte[] code, boolean useCheckDigit) {
        //　useCheckDegitの値にかかわらずCheckDigitを計算してドローの時に表示する。
        //  バーコードとしてのCheckDigitが必要でないので　useCheckDigit は使わない。
        mCheckDigit = getCheckDigit(code, getTypeIndex(getType()));
        return code;
    }

    @Override
    protected void drawHRIText(Canvas canvas, String text, float textSize, float barcodeAreaWidth, float blockWidth) {
        float left = getLeftMargin(blockWidth);
        float height = getActualTextHeight(textSize);
        // White strip over the lower half of the text height across the bar area. It blanks the
        // bar ends so the digits drawn next sit on a clear background.
        RectF rect = new RectF(left, mHeight - height / 2, left + barcodeAreaWidth, mHeight);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(rect, paint);
        
        String str = "0";
        // Box exactly one text size wide that ends at the left edge of the bars.
        rect = new RectF(left - textSize, mHeight - height, left - textSize + textSize, mHeight);
        drawTextAtEqualSpaces(canvas, str, textSize, rect);

        //ブロックの幅を考慮して描画位置を決める
        str = text;
        // Skips three blocks, then spans 7 blocks per digit for 6 digits, which is 42 blocks; with
        // blockWidth 2 the digits run from left+6 to left+90.
        rect = new RectF(left + 3 * blockWidth, mHeight - height, left + 3 * blockWidth + 7 * 6 * blockWidth, mHeight);
        drawTextAtEqualSpaces(canvas, str, textSize, rect);
        
        str = String.valueOf((char) mCheckDigit);
        // Box one text size wide that starts at the right edge of the bar area.
        rect = new RectF(left + barcodeAreaWidth, mHeight - height, left + barcodeAreaWidth + textSize, mHeight);
        drawTextAtEqualSpaces(canvas, str, textSize, rect);
    }


}
