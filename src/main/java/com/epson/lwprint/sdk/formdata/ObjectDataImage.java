/*
 * Draws a bitmap inside its content area after converting it to black and white. It reads the
 * binarization mode, threshold and horizontal alignment from the description, with defaults. When
 * drawing, it fits the bitmap into an inset content rectangle while keeping its aspect ratio,
 * binarizes it at that target size, centers it vertically and places it horizontally by alignment.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintBitmapBinarizer;

import java.util.Map;

public class ObjectDataImage extends ObjectData {
    private BinarizationMode mBinarizationMode;
    private ImageAlignment mAlignment;
    /**
     * Cutoff passed to the threshold converter. It defaults to 128 and is only read from the map
     * in threshold mode.
     */
    private int mThreshold;

    public ObjectDataImage(Map<String, Object> objectInfo, Map<String, Object> contextInfo) {
        super(objectInfo, contextInfo);

        mBinarizationMode = BinarizationMode.Threshold; // default
        mAlignment = ImageAlignment.Left; // default

        mThreshold = 128; // default

        String binarizationModeStr = (String)objectInfo.get(ObjectDataConstants.LWBinarizationMode);
        // A missing or unrecognized mode string keeps the default.
        ObjectData.BinarizationMode binarizationMode = Utils.getEnumValue(ObjectData.BinarizationMode.class, binarizationModeStr);
        if (binarizationMode != null) {
            this.mBinarizationMode = binarizationMode;
        }
        if (this.mBinarizationMode == ObjectData.BinarizationMode.Threshold) {
            // The cast requires a Float, and intValue truncates, so 127.9 becomes 127.
            Float threshold = (Float)objectInfo.get(ObjectDataConstants.LWBinarizationThreshold);
            if (threshold != null) {
                mThreshold = threshold.intValue();
            }
        }

        String imageAlignmentStr = (String)objectInfo.get(ObjectDataConstants.LWImageAlignment);
        ObjectData.ImageAlignment alignment = Utils.getEnumValue(ObjectData.ImageAlignment.class, imageAlignmentStr);
        if (alignment != null) {
            this.mAlignment = alignment;
        }
    }

    @Override
    public void drawContent(Canvas canvas) {
        // The base drawing comes first, and the save/restore pair scopes the clip below to this
        // image.
        super.drawContent(canvas);
        canvas.save();

        RectF rect = this.getContentBounds();
        // The clip keeps the image inside the content bounds.
        canvas.clipRect(rect);

        // The inset is 5% of the whole bounds height and is applied on all four sides. For
        // example, a height of 200 gives 10, which turns a 300x180 content rectangle into 280x160.
        float inset = getBounds().height() * 0.05f;
        rect.inset(inset, inset);

        Bitmap bitmap = this.getBitmapContent();
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            RectF binarizedRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Scaling with CENTER keeps the aspect ratio, and the mapped rectangle gives the
            // target size. For example, a 400x100 bitmap in 280x160 scales by min(0.7, 1.6), which
            // is 0.7, giving 280x70.
            matrix.setRectToRect(binarizedRect, rect, Matrix.ScaleToFit.CENTER);
            matrix.mapRect(binarizedRect);
            // Adding 0.5 before truncating rounds to the nearest pixel.
            int w = (int)(binarizedRect.width() + 0.5f);
            int h = (int)(binarizedRect.height() + 0.5f);

            Bitmap binarizedBitmap = null;
            // Binarizing happens at the final pixel size, so the result needs no further scaling.
            switch (mBinarizationMode) {
                case Threshold:
                    binarizedBitmap = LWPrintBitmapBinarizer.convertByThreshold(bitmap, w, h, Color.BLACK, mThreshold);
                    break;
                case Dither:
                    binarizedBitmap = LWPrintBitmapBinarizer.convertByDither(bitmap, w, h, Color.BLACK);
                    break;
                case Halftone:
                    binarizedBitmap = LWPrintBitmapBinarizer.convertByScreen(bitmap, w, h, Color.BLACK);
                    break;
            }

            if (binarizedBitmap != null) {
                RectF imageRect = new RectF();
                imageRect.left = rect.left;
                // Vertical centering uses the binarized height. Horizontally the image starts at
                // the left edge, and only Center and Right move it, so any other alignment stays
                // at the left.
                imageRect.top = rect.top + (rect.height() - binarizedBitmap.getHeight()) / 2.f;
                imageRect.right = imageRect.left + binarizedBitmap.getWidth();
                imageRect.bottom = imageRect.top + binarizedBitmap.getHeight();

                switch (mAlignment) {
                    case Center:
                        imageRect.offset((rect.width() - binarizedBitmap.getWidth()) / 2.f, 0);
                        break;
                    case Right:
                        imageRect.offset(rect.width() - binarizedBitmap.getWidth(), 0);
                        break;
                }

                // The destination rectangle has the same size as the bitmap, so it is drawn one to
                // one, and anti-aliasing is off so that no grey edges are added.
                Rect srcRect = new Rect(0, 0, binarizedBitmap.getWidth(), binarizedBitmap.getHeight());

                Paint paint = new Paint();
                paint.setAntiAlias(false);
                canvas.drawBitmap(binarizedBitmap, srcRect, imageRect, paint);
            }
        }

        canvas.restore();

    }

    @Override
    protected SizeF determineContentSize() {
        // The content size is taken as given instead of being measured from the bitmap.
        return this.getContentSize();
    }

}
