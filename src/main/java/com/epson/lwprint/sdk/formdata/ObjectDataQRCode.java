/*
 * Draws the string content as a QR code centered in its content area. The error correction level
 * and the text encoding come from the description, defaulting to Middle and Windows-1252. When
 * drawing, the text is encoded and decoded back to check that every character survives. Only then
 * is a square code generated at the size of the shorter side and drawn centered.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.epson.lwprint.sdk.LWPrintQRCode;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ObjectDataQRCode extends ObjectData {

    /**
     * Its name must also exist in LWPrintQRCode.DataCorrectQuality, because valueOf below throws
     * IllegalArgumentException for a name that is not there.
     */
    private QRCorrectQualityType mQualityType;
    private QREncodeType mEncodeType;

    public ObjectDataQRCode(Map<String, Object> objectInfo, Map<String, Object> contextInfo) {
        super(objectInfo, contextInfo);

        mQualityType = Utils.getEnumValue(ObjectData.QRCorrectQualityType.class, (String)objectInfo.get("LWQRCorrectQualityType"));
        if (mQualityType == null) {
            mQualityType = ObjectData.QRCorrectQualityType.Middle;
        }

        mEncodeType = Utils.getEnumValue(ObjectData.QREncodeType.class, (String)objectInfo.get("LWQREncodeType"));
        if (mEncodeType == null) {
            mEncodeType = ObjectData.QREncodeType.Windows1252;
        }
    }

    @Override
    public void drawContent(Canvas canvas) {
        super.drawContent(canvas);

        canvas.save();

        RectF contentRect = this.getContentBounds();

        byte bytes[];
        String encode = null;
        // Maps the encoding choice to a Java charset name.
        switch (mEncodeType) {
            case ShiftJIS:
                encode = "Shift_JIS";
                break;
            case Windows1252:
                encode = "Windows-1252";
                break;
        }
        String content = this.getStringContent();
        if (content != null) {
            try {
                // Encoding and then decoding must give back the same text. Characters the charset
                // cannot hold are replaced during encoding, so the comparison fails and nothing is
                // drawn. For example, kana text fails under Windows-1252.
                bytes = content.getBytes(encode);
                String codeStr = new String(bytes, encode);
                if (TextUtils.equals(content, codeStr)) {
                    // The code is square, with a side equal to the shorter side of the content.
                    // For example, a 120x80 area gives 80.
                    int w = (int) (Math.min(contentRect.width(), contentRect.height()));
                    Bitmap bitmap = LWPrintQRCode.makeCodePrivate(bytes, w, LWPrintQRCode.DataCorrectQuality.valueOf(mQualityType.name()), true);

                    if (bitmap != null) {
                        int bw = bitmap.getWidth();
                        int bh = bitmap.getHeight();

                        Rect srcRect = new Rect(0, 0, bw, bh);
                        // The generated bitmap may not be exactly w wide, so it is centered using
                        // its actual width and height.
                        float cx = contentRect.left + (contentRect.width() - bw) / 2.0f;
                        float cy = contentRect.top + (contentRect.height() - bh) / 2.0f;
                        RectF destRect = new RectF(cx, cy, cx + bw, cy + bh);
                        Paint paint = new Paint();
                        canvas.drawBitmap(bitmap, srcRect, destRect, paint);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        canvas.restore();
    }

    @Override
    protected SizeF determineContentSize() {
        // The content size is taken as given instead of being measured from the generated code.
        return this.getContentSize();
    }


}
