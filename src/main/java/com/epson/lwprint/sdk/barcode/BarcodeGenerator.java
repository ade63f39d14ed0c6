/*
 * Turns a code string into a barcode Bitmap in two stages. setParameters must run first: it has
 * the subclass validate the input and add start/stop characters or a check digit, works out bar
 * and text sizes from the resolution and width choice, and gets a packed bit pattern from the
 * native LWPrint library. makeImage then draws each run of set bits as one black bar between white
 * margins and, if asked, the human-readable text along the bottom. Subclasses supply validation,
 * type and padding, and may override margins, text layout and the native calls.
 */
package com.epson.lwprint.sdk.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public abstract class BarcodeGenerator {
    /**
     * Packed bar pattern, most significant bit first; stays null until setParameters succeeds,
     * which makes makeImage return null.
     */
    private byte[] mBarcodeData;
    /**
     * Number of bits of mBarcodeData that makeImage reads.
     */
    private int mBarcodeSize;
    private String mHRIText;
    private boolean mShowHRI;
    private int mResolution;
    /**
     * Pixels per bit of the bar pattern.
     */
    private float mWidthRatio;
    /**
     * Bitmap height in pixels; subclasses read it to place the text.
     */
    protected int mHeight;
    private float mTextSize;

    static {
        // Runs once when the class loads, before any native method is called; a missing library
        // throws UnsatisfiedLinkError here.
        System.loadLibrary("LWPrint");
    }

    /**
     * On rejected input this returns false and keeps every field from the previous successful
     * call.
     */
    public final boolean setParameters(byte[] code, LWPrintBarcode.Width width, LWPrintBarcode.Ratio ratio, boolean showHRIText, boolean useCheckDigit, int height, int resolution) {
        boolean result = false;

        if (this.checkParameters(code, width, ratio, showHRIText, useCheckDigit, height, resolution)) {
            byte[] fillCode = this.fillCheckDigit(code, useCheckDigit);
            // The text is built from the padded code, so it includes any start/stop characters and
            // check digit; subclasses decide in drawHRIText what to show.
            mHRIText = new String(fillCode);

            mHeight = height;
            mShowHRI = showHRIText;
            mResolution = resolution;

            // Example: at resolution 360 the ratio is 0.9 px per bit, 1.35 for Standard and 1.8
            // for Large; Small keeps 0.9.
            mWidthRatio = mResolution / 400f;

            if (width == LWPrintBarcode.Width.Standard) {
                mWidthRatio *= 1.5;
                mTextSize = mHeight * 0.2f;
            } else if (width == LWPrintBarcode.Width.Large) {
                mWidthRatio *= 2;
                mTextSize = mHeight * 0.2f;
            } else if (width == LWPrintBarcode.Width.Small) {
                mTextSize = mHeight * 0.15f;
            }

            // Caps the text at 12 points. Example: height 400 at 360 dpi gives 80 px, which is 16
            // pt, so it drops to 60 px, exactly 12 pt.
            if (mTextSize / (float) mResolution * 72 > 12) {
                mTextSize = (float) mResolution * (1f / 6);
            }

            int ratioIndex = this.getRatioIndex(ratio);
            int typeIndex = this.getTypeIndex(this.getType());
            // The native encoder gets the padded code and the positions of the type and ratio, not
            // the raw input.
            mBarcodeData = this.getBarcodeData(fillCode, typeIndex, ratioIndex, useCheckDigit);
            result = true;
        }

        return result;
    }

    public final Bitmap makeImage() {
        if (mBarcodeData != null) {
            float width = mBarcodeSize * mWidthRatio;
            // One module is four bits wide; margins and subclass text boxes are measured in
            // modules.
            float moduleWidth = 4f * mWidthRatio;
            float leftMargin = getLeftMargin(moduleWidth);
            float rightMargin = getRightMargin(moduleWidth);
            float w = width + leftMargin + rightMargin;

            // Rounds half up to whole pixels.
            int imageWidth = (int) (w + 0.5);

            Bitmap barcodeBitmap = Bitmap.createBitmap(imageWidth, mHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(barcodeBitmap);
            canvas.drawColor(Color.WHITE);

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setDither(true);

            // Each run of set bits (MSB first) is drawn as one bar
            float x = mWidthRatio;
            int w_count = 0;
            // The loop runs one step past the last bit so a run that reaches the end is still
            // drawn.
            for (int i = 0; i < mBarcodeSize + 1; i++) {
                int byteIndex = i / 8;
                int bitIndex = i % 8;
                int pos = (0x80) >> bitIndex;

                if ((i == mBarcodeSize) || (mBarcodeData[byteIndex] & pos) == 0) {
                    if (w_count != 0) {
                        // Example: if bits 0 to 2 are set and bit 3 is clear, at i = 3 w_count is
                        // 3, so one bar runs from leftMargin to leftMargin plus 3 bit widths.
                        float abx = leftMargin + ((i - w_count) * x);
                        RectF rc = new RectF(abx, 0, abx + w_count * x, mHeight);
                        canvas.drawRect(rc, paint);
                        w_count = 0;
                    }
                } else {
                    w_count++;
                }
            }

            if (mShowHRI) {
                drawHRIText(canvas, mHRIText, mTextSize, width, moduleWidth);
            }

            return barcodeBitmap;
        }
        return null;
    }

    /**
     * Position of the type in the enum's declared order, or -1 if it is not found; the native code
     * takes this number.
     */
    protected final int getTypeIndex(LWPrintBarcode.Type type) {
        final List<LWPrintBarcode.Type> barcodeTypes = Arrays.asList(LWPrintBarcode.Type.values());
        return barcodeTypes.indexOf(type);
    }

    /**
     * Maps Small to 1 and Large to 2; any other ratio gives 0.
     */
    protected final int getRatioIndex(LWPrintBarcode.Ratio ratio) {
        int index = 0;
        switch (ratio) {
            case Small:
                index = 1;
                break;
            case Large:
                index = 2;
                break;
            default:
                break;
        }
        return index;
    }

    /**
     * Paints the area white first, then centres each character in an equal slot. Example: 6
     * characters over 120 px centre at 10, 30 and so on up to 110.
     */
    protected final void drawTextAtEqualSpaces(Canvas canvas, String str, float textSize, RectF area) {
        Paint eraser = new Paint();
        eraser.setColor(Color.WHITE);
        canvas.drawRect(area, eraser);

        Paint strPaint = new Paint();
        strPaint.setTextSize(textSize);
        strPaint.setTextAlign(Paint.Align.CENTER);

        int len = str.length();

        float eachW = area.width() / len;

        for (int i = 0; i < len; ++i) {
            float x = area.left + i * eachW;
            x += eachW / 2;
            String text = str.substring(i, i+1);
            // Placing the baseline one descent above the bottom keeps descenders inside the area.
            canvas.drawText(text, x, area.bottom - strPaint.descent(), strPaint);
        }
    }

    protected final float getTextSize() {
        return mTextSize;
    }

    /**
     * Ascent is negative, so this is the full height from ascender to descender.
     */
    protected final float getActualTextHeight(float textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        return paint.descent() - paint.ascent();
    }

    protected float getLeftMargin(float moduleWidth) {
        // The wider of ten modules and a tenth of the resolution; the division is integer, so 365
        // gives 36.
        return Math.max(10f * moduleWidth, mResolution / 10);
    }

    protected float getRightMargin(float moduleWidth) {
        // Goes through getLeftMargin so a subclass override changes both sides.
        return getLeftMargin(moduleWidth);
    }

    protected void drawHRIText(Canvas canvas, String HRIText, float textSize, float barcodeWidth, float moduleWidth) {
        float leftMargin = getLeftMargin(moduleWidth);
        float textHeight = getActualTextHeight(textSize);
        // The text box fills the bottom of the bitmap, over the lower ends of the bars.
        float top = mHeight - textHeight;
        RectF strRect = new RectF(leftMargin, top, leftMargin + barcodeWidth, mHeight);
        drawTextAtEqualSpaces(canvas, HRIText, textSize, strRect);
    }

    protected byte getCheckDigit(byte[] original, int barcodeType) {
        return this.nativeGetCheckDigit(original, barcodeType);
    }

    protected byte[] getBarcodeData(byte[] original, int barcodeType, int ratio, boolean checkDigit) {
        return this.nativeGetBarcodeData(original, barcodeType, ratio, checkDigit);
    }

    /**
     * Decodes the bytes as UTF-8 and accepts them only if every code point appears in the allowed
     * string; an empty array passes.
     */
    protected boolean checkCompositionOfCode(byte[] code, String allowedCompositionStr) {
        try {
            String originalStr = new String(code, "UTF-8");

	        for (int i = 0; i < originalStr.length(); ++i) {
                int codePoint = originalStr.codePointAt(i);
                // The loop steps by char, so a character outside the Basic Multilingual Plane is
                // checked twice, once from each half.
                if (allowedCompositionStr.indexOf(codePoint) == -1) {
                    return false;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    protected abstract boolean checkParameters(byte[] code, LWPrintBarcode.Width width, LWPrintBarcode.Ratio ratio, boolean showHRIText, boolean useCheckDigit, int height, int resolution);
    protected abstract LWPrintBarcode.Type getType();
    protected abstract byte[] fillCheckDigit(byte[] code, boolean useCheckDigit);

    private native byte[] nativeGetBarcodeData(byte[] original, int barcodeType, int ratio, boolean checkDigit);
    protected native byte nativeGetCheckDigit(byte[] original, int barcodeType);
}
