/*
 * Builds a barcode element of a label from a form-data map and draws it. The constructor reads the
 * barcode settings after ObjectData has parsed the common frame and size settings; setPage calls
 * determineContentSize to fix the width, and drawContent draws the frame and then the barcode
 * bitmap inside the area set by setBounds. Both methods fetch the current page's string from the
 * data provider set by setDataProvider and generate the bitmap from it.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBarcode;

import java.util.Map;

/**
 * Barcode data class.
 */
public class ObjectDataBarcode extends ObjectData {

    private BarcodeType mBarcodeType;
    private BarcodeWidth mBarcodeWidth;
    private BarcodeRatio mBarcodeRatio;
    private boolean mShowText, mCheckDigit, mStretch;

    /**
     * Constructor.
     */
    public ObjectDataBarcode(Map<String,Object> object, Map<String,Object> params) {
        super(object, params);

        // Bar code data
        mBarcodeType = Utils.getEnumValue(BarcodeType.class,
                (String)object.get(Consts.BarcodeType));
        // EAN13 and EAN8 are folded into JAN13 and JAN8; an absent or unknown name gives JAN13.
        if (mBarcodeType == null) {
            // If it is not defined, JAN13
            mBarcodeType = BarcodeType.JAN13;
        } else if (mBarcodeType == BarcodeType.EAN13) {
            mBarcodeType = BarcodeType.JAN13;
        } else if (mBarcodeType == BarcodeType.EAN8) {
            mBarcodeType = BarcodeType.JAN8;
        }

        mBarcodeWidth = Utils.getEnumValue(BarcodeWidth.class,
                (String)object.get(Consts.BarcodeWidth));
        if (mBarcodeWidth == null) {
            mBarcodeWidth = BarcodeWidth.Standard;
        }

        mBarcodeRatio = Utils.getEnumValue(BarcodeRatio.class,
                (String)object.get(Consts.BarcodeRatio));
        if (mBarcodeRatio == null) {
            mBarcodeRatio = BarcodeRatio.Medium;
        }

        // An absent flag leaves its field at false.
        Boolean showText = (Boolean)object.get(Consts.BarcodeShowText);
        if (showText != null) {
            mShowText = showText;
        }

        Boolean checkDigit = (Boolean)object.get(Consts.BarcodeCheckDigit);
        if (checkDigit != null) {
            mCheckDigit = checkDigit;
        }

        Boolean stretch = (Boolean)object.get(Consts.BarcodeStretch);
        if (stretch != null) {
            mStretch = stretch;
        }
    }

    /**
     * Renders barcode objects.
     */
    @Override
    public void drawContent(Canvas canvas) {
        super.drawContent(canvas);

        canvas.save();

        RectF bounds = getBounds();
        RectF contentBounds = getContentBounds();
        canvas.clipRect(contentBounds);
        // The extra inset scales with the full height: for a 100-dot-high area, 5 dots come off
        // each side and 10 off the top and bottom, beyond the border inset.
        contentBounds.inset(bounds.height() * .05f, bounds.height() * .1f);

        String data = getStringContent();
        if (data != null) {
            // Enum values are matched to LWPrintBarcode by name, and valueOf throws if a name has
            // no match there. The height is rounded, so 47.6 dots becomes 48.
            Bitmap barcode = LWPrintBarcode.makeCode(data.getBytes(),
                    LWPrintBarcode.Type.valueOf(mBarcodeType.name()),
                    LWPrintBarcode.Width.valueOf(mBarcodeWidth.name()),
                    LWPrintBarcode.Ratio.valueOf(mBarcodeRatio.name()),
                    mShowText, mCheckDigit, (int)(contentBounds.height() + 0.5f),
                    getResolution());
            if (barcode != null) {
                Rect src = new Rect(0, 0, barcode.getWidth(), barcode.getHeight());
                // The bitmap is centred in the full bounds, not the content bounds, and the clip
                // cuts off any part that spills over the border area; e.g. bounds 200 wide and a
                // bitmap 150 wide give dx = left + 25.
                float dx = bounds.left + (bounds.width() - barcode.getWidth()) / 2;
                float dy = bounds.top + (bounds.height() - barcode.getHeight()) / 2;
                RectF dst = new RectF(dx, dy, dx + barcode.getWidth(), dy + barcode.getHeight());
                Paint paint = new Paint();
                canvas.drawBitmap(barcode, src, dst, paint);
            }
        }

        // Restoring drops the clip so later drawing on the same canvas is not confined to this
        // object.
        canvas.restore();
    }

    /**
     * Determines the size of the rendered objects.
     */
    @Override
    protected SizeF determineContentSize() {
        SizeF size = getContentSize();
        float width = size.width;
        // With stretch on, a 300-dot barcode gives a width of 330; null data keeps the specified
        // width, while a failed generation gives 0.
        if (mStretch) {
            // Width follows the generated barcode image plus 10%.
            String data = getStringContent();
            if (data != null) {
                Bitmap barcode = LWPrintBarcode.makeCode(data.getBytes(),
                        LWPrintBarcode.Type.valueOf(mBarcodeType.name()),
                        LWPrintBarcode.Width.valueOf(mBarcodeWidth.name()),
                        LWPrintBarcode.Ratio.valueOf(mBarcodeRatio.name()),
                        mShowText, mCheckDigit, (int)(size.height + 0.5f),
                        getResolution());
                if (barcode != null) {
                    width = barcode.getWidth() * 1.1f;
                } else {
                    width = 0;
                }
            }
        }

        size.width = width;
        return size;
    }
}
