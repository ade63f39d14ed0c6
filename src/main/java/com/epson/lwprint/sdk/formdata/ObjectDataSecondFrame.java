/*
 * Draws a square or rounded border frame over whatever the parent frame class has already drawn.
 * drawContent first calls cleanBorderArea to paint a white ring over the border area. It then
 * strokes the outline, solid or dashed, with a width derived from the line thickness and tape
 * width. determineContentSize keeps the parent's width only when LWTapeLengthAuto is true, and
 * never lets the height fall below the content height.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;

import java.util.Map;

public class ObjectDataSecondFrame extends ObjectDataFrame {
    /**
     * Stays false when LWTapeLengthAuto is absent, so the width is pinned to the content width
     * unless the entry is explicitly true.
     */
    private boolean mTapeLengthAuto = false;

    public ObjectDataSecondFrame(Map<String, Object> objectInfo,
                                 Map<String, Object> contextInfo,
                                 ObjectDataFactory factory) {
        super(objectInfo, contextInfo, factory);

        Boolean tapeLengthAuto = (Boolean) objectInfo.get("LWTapeLengthAuto");
        if (tapeLengthAuto != null)
            mTapeLengthAuto = tapeLengthAuto;
    }

    @Override
    public void drawContent(Canvas canvas) {
        super.drawContent(canvas);

        ObjectData.BorderType borderType = getBorderType();
        // A None border returns before cleanBorderArea runs, so nothing under the frame is
        // whitened.
        if (borderType == ObjectData.BorderType.None)
            return;

        // The clearing runs before the zero-size check below, so the ring is painted even when
        // nothing is stroked afterwards.
        cleanBorderArea(canvas);

        Paint paint = new Paint();
        RectF bounds = getBounds();
        if (bounds.width() == 0 || bounds.height() == 0)
            return;

        // 点線の場合のみPathEffectを付加
        if (getLineStyle() == ObjectData.LineStyle.Dotted) {
            final float x = 5.0f;
            final float width = 0.02f;
            // Dash and gap are each 5 × 0.02 = 10% of the frame height; a height of 200 gives
            // 20-pixel dashes separated by 20-pixel gaps.
            float interval[] = {bounds.height() * x * width, bounds.height() * x * width};
            PathEffect pathEffect = new DashPathEffect(interval, 0);
            paint.setPathEffect(pathEffect);
        }

        // 枠線の幅の補正値
        float lineWidth = getBorderWidth(getLineThickness(), getTapeWidth());
        paint.setStrokeWidth(lineWidth);

        paint.setStyle(Paint.Style.STROKE);

        if (borderType == ObjectData.BorderType.Square) {
            // 四角枠
            canvas.drawRect(bounds, paint);
        } else if (borderType == ObjectData.BorderType.Round) {
            // 丸枠
            final float rate = 0.1f;
            // The corner radius is 10% of the frame height; a height of 200 gives a radius of 20.
            float radius = bounds.height() * rate;
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }
    }

    private void cleanBorderArea(Canvas canvas) {

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        float inFix = getBorderWidth(getLineThickness(), getTapeWidth());
        RectF inRect = getBounds();
        // The stroke is centred on the bounds, so insetting by half its width puts the hole's edge
        // on the inner edge of the stroke.
        inRect.inset(inFix / 2.0f, inFix / 2.0f);

        float outFix = getBorderArea(getTapeWidth());
        RectF outRect = getBounds();
        outRect.inset(-outFix / 2.0f, -outFix / 2.0f);

        Path cleanPath = new Path();
        cleanPath.setFillType(Path.FillType.WINDING);
        // With WINDING fill, this clockwise outer rectangle plus a counter-clockwise inner shape
        // gives a winding count of zero inside the inner shape. Only the band between the two
        // shapes is filled white.
        cleanPath.addRect(outRect, Path.Direction.CW);  // 最初の1つは正回転

        ObjectData.BorderType borderType = getBorderType();
        if (borderType == ObjectData.BorderType.Square) {
            // 四角枠のクリア範囲
            cleanPath.addRect(inRect, Path.Direction.CCW);   // 1つめの逆回転でクッキリ穴が空く
        } else if (borderType == ObjectData.BorderType.Round) {
            // 丸枠のクリア範囲
            final float rate = 0.1f;
            // The radius comes from the inset rectangle's height, so it is slightly smaller than
            // the radius of the stroked outline.
            float radius = inRect.height() * rate;
            cleanPath.addRoundRect(inRect, radius, radius, Path.Direction.CCW);
        }
        canvas.drawPath(cleanPath, paint);
    }

    @Override
    protected ObjectData.SizeF determineContentSize() {
        ObjectData.SizeF determinedSize = super.determineContentSize();
        ObjectData.SizeF contentSize = getContentSize();
        // The width follows the parent's result only in auto tape-length mode, while the height
        // can only grow to the content height.
        if (!mTapeLengthAuto) {
            determinedSize.width = contentSize.width;
        }
        determinedSize.height = Math.max(determinedSize.height, contentSize.height);

        return determinedSize;
    }

    // The bounds of the last child are not adjusted
    @Override
    protected boolean adjustsBoundsOfLastChild() {
        return false;
    }
}
