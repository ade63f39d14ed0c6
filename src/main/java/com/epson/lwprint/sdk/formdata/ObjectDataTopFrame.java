/*
 * Builds the outermost frame of a tape layout. It reads the tape length, the auto-length flag and
 * the margin settings from the object's info map, and converts them to dots at the object's
 * resolution. It then creates one nested ObjectDataSecondFrame whose context carries the room left
 * inside the margins and border. On setPage the inner frame is paged first, this frame's size is
 * computed from it, and setBounds places the inner frame inside the margins. Drawing renders the
 * inner frame and then paints both margin strips white.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintDataProvider;
import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.HashMap;
import java.util.Map;

public class ObjectDataTopFrame extends ObjectData {

    /**
     * The only child frame, built at the end of the constructor and then used by paging, sizing,
     * layout and drawing.
     */
    private ObjectDataSecondFrame mSecondFrame;
    /**
     * Tape length in dots; stays 0 when neither length key is given.
     */
    private float mLength = 0.0f;
    private boolean mTapeLengthAuto = false;
    /**
     * Margin at each end of the tape in dots, kept between the minimum and maximum computed in the
     * constructor.
     */
    private float mMarginsValue;
    /**
     * Height across the tape in dots, derived from the tape width; it is also the content height.
     */
    private float mPrintableArea;
    private Margins mMargins;

    public ObjectDataTopFrame(Map<String, Object> objectInfo, Map<String, Object> contextInfo, LWPrintDataProvider provider) {
        super(objectInfo, contextInfo);

        int sourceResolution = this.getResolution();

        {
            Boolean val;
            val = (Boolean)objectInfo.get("LWTapeLengthAuto");
            if(val != null) {
                mTapeLengthAuto = val.booleanValue();
            }
        }

        {
            Float inchVal = (Float)objectInfo.get("LWLengthInch");
            Float mmVal = (Float)objectInfo.get("LWLengthMM");
            if(inchVal != null) {
                mLength = inchVal * sourceResolution;
            }
            // When both keys are present the millimetre value wins because it is assigned last;
            // e.g. 50 mm at resolution 180 gives 50 / 25.4 * 180 ≈ 354.3 dots.
            if(mmVal != null) {
                mLength = (mmVal / 25.4f) * sourceResolution;
            }
        }

        int tapeWidth = getTapeWidth();
        mPrintableArea = LWPrintProductInformation.getPrintableSize(tapeWidth, sourceResolution);

        {
            Class cls = Margins.class;
            String val = (String)objectInfo.get("LWMargins");
            // The text after the enum's simple name selects the constant, so "MarginsLarge" gives
            // Large; a missing or unknown value falls back to Standard.
            mMargins = (Margins)Utils.getEnumValue(cls, val);
            if(mMargins == null) {
                mMargins = Margins.Standard;
            }
        }

        {
            Float val = (Float)objectInfo.get("LWMarginsValue");
            if(val == null) {
                val = 0.0f;
            }

            // Limits are inch amounts times the resolution; at 180 they come to about 7.1, 70.9
            // and 148.8 dots.
            float minMarginsValue =      0.03937008f * sourceResolution;
            float defaultMarginsValue =  0.39370078f * sourceResolution;
            float maxMarginsValue =      0.82677170f * sourceResolution;

            switch(mMargins){
                case Standard:
                    mMarginsValue = defaultMarginsValue;
                    break;
                case Minimum:
                    mMarginsValue = minMarginsValue;
                    break;
                case Large:
                    mMarginsValue = maxMarginsValue;
                    break;
                // A missing LWMarginsValue counts as 0, which is below the minimum, so the check
                // below turns it into the default.
                case NumberMM:
                    mMarginsValue = (val / 25.4f) * sourceResolution;
                    break;
                case NumberInch:
                    mMarginsValue = val * sourceResolution;
                    break;
                default:
                    mMarginsValue = defaultMarginsValue;
                    break;
            }

            // out-of-range margins fall back to the standard value
            if(mMarginsValue < minMarginsValue || maxMarginsValue < mMarginsValue) {
                mMarginsValue = defaultMarginsValue;
            }
        }

        // Keys for the inner frame go into a new map, so the caller's context map is not changed.
        Map<String, Object> newContextInfo = new HashMap<String, Object>();
        if(contextInfo != null) {
            newContextInfo.putAll(contextInfo);
        }

        float borderSize = this.getBorderArea(this.getTapeWidth());
        // Room for the inner frame is the length minus both margins and the border, clamped to 0
        // so a short tape never yields a negative size.
        float baseWidth = mLength - mMarginsValue * 2 - borderSize;
        if(baseWidth < 0.0f) {
            baseWidth = 0.0f;
        }
        newContextInfo.put(Consts.ObjectParameterBaseWidth, baseWidth);

        float baseHeight = mPrintableArea - borderSize;
        if(baseHeight < 0.0f) {
            baseHeight = 0.0f;
        }
        newContextInfo.put(Consts.ObjectParameterBaseHeight, baseHeight);

        newContextInfo.put(Consts.ObjectParameterSizeMode, this.getFrameSizeMode());

        newContextInfo.put(Consts.ObjectParameterShowFrame, true);

        ObjectDataFactory objectDataFactory = new ObjectDataFactory(provider);
        mSecondFrame = new ObjectDataSecondFrame(objectInfo, newContextInfo, objectDataFactory);
    }

    public RectF getCurrentBounds() {
        return this.getBounds();
    }

    public float getMarginsValue() {
        return mMarginsValue;
    }

    @Override
    public void setPage(int page) {
        // The inner frame is paged first because determineContentSize reads its determined size;
        // the bounds are then set at the origin, which also lays out the inner frame.
        mSecondFrame.setPage(page);
        super.setPage(page);
        SizeF size = this.getDeterminedContentSize();
        this.setBounds(new RectF(0, 0, size.width, size.height));
    }

    @Override
    protected SizeF determineContentSize() {

        SizeF secondFrameSize = mSecondFrame.getDeterminedContentSize();

        SizeF contentSize = new SizeF();
        contentSize.height = mPrintableArea;
        if(mTapeLengthAuto) {
            float borderSize = this.getBorderArea(this.getTapeWidth());
            // With auto length the tape grows to fit the inner frame; e.g. border 10, margin 70.9
            // and inner width 200 give 351.8 before the maximum-length cap below.
            contentSize.width = borderSize + mMarginsValue * 2 + secondFrameSize.width;
        } else {
            contentSize.width = mLength;
        }
        contentSize.width = Math.min(contentSize.width, this.getMaxTapeLength());
        return contentSize;
    }

    @Override
    protected void setBounds(RectF bounds) {
        super.setBounds(bounds);

        float borderSize = this.getBorderArea(this.getTapeWidth());
        // Half the border goes on each side, so the inner frame starts after the left margin plus
        // half the border and half the border down from the top.
        float padding = borderSize / 2.0f;
        float baseLeft = mMarginsValue + padding;
        float baseTop = padding;
        SizeF secondFrameSize = mSecondFrame.getDeterminedContentSize();

        RectF newBounds = new RectF(baseLeft,
                                    baseTop,
                                    secondFrameSize.width + baseLeft,
                                    secondFrameSize.height + baseTop);
        mSecondFrame.setBounds(newBounds);
    }

    @Override
    public void drawContent(Canvas canvas) {

        if(mSecondFrame != null) {
            mSecondFrame.drawContent(canvas);
        }

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        RectF contentBounds = this.getBounds();
        // The white strips cover anything the inner frame drew past the margins; they are measured
        // from 0, matching the origin-based bounds set in setPage.
        RectF leftMarginRect = new RectF(0, 0, mMarginsValue, contentBounds.height());
        canvas.drawRect(leftMarginRect, paint);

        RectF rightMarginRect = new RectF(contentBounds.width() - mMarginsValue, 0, contentBounds.width(), contentBounds.height());
        canvas.drawRect(rightMarginRect, paint);
    }
}
