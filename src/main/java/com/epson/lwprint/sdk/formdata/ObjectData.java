package com.epson.lwprint.sdk.formdata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintDataProvider;
import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.Map;

/**
 * Abstract class defining the object array data.
 */
public abstract class ObjectData {

    private int mCurrentPage;
    private LWPrintDataProvider mDataProvider;
    private boolean mShowFrame = true;
    private int mTapeWidth, mResolution;
    private RectF mBounds;
    private String mContentID;

    private FrameSizeMode mFrameSizeMode;
    private BorderType mBorderType;
    private LineStyle mLineStyle;
    private LineThickness mLineThickness;

    private SizeF mContentSize;
    private SizeF mDeterminedSize;
    private float mMaxX;

    /**
     * The class of information being defined.
     */
    public final class Consts {
        public static final String ContentID = "LWContentID";
        public static final String ContentType = "LWContentType";
        public static final String Frames = "LWFrames";
        public static final String Margins = "LWMargins";
        public static final String LineBreakMode = "LWLineBreakMode";
        public static final String Font = "LWFont";
        public static final String FontBold = "LWFontBold";
        public static final String FontItalic = "LWFontItalic";
        public static final String FontSize = "LWFontSize";
        public static final String LayoutDirection = "LWLayoutDirection";

        /**
         * Defines content size.
         */
        public static final String ContentWidth = "LWContentWidth";
        public static final String ContentHeight = "LWContentHeight";

        /**
         * Defines the length of the frame part.
         */
        public static final String LengthMM = "LWLengthMM";
        public static final String LengthInch = "LWLengthInch";

        /**
         * Defines the margins.
         */
        public static final String MarginsValue = "LWMarginsValue";

        /**
         * Defines text and image related information.
         */
        public static final String TypeFace = "LWTypeFace";
        public static final String ImageAlignment = "LWImageAlignment";
        public static final String BinarizationThreshold = "LWBinarizationThreshold";
        public static final String BinarizationMode = "LWBinarizationMode";

        /**
         * Defines border, QRCode and barcode data.
         */
        public static final String BorderType = "LWBorderType";
        public static final String TextAlignment = "LWTextAlignment";
        public static final String QREncodeType = "LWQREncodeType";
        public static final String QRCorrectQualityType = "LWQRCorrectQualityType";
        public static final String FrameSizeMode = "LWFrameSizeMode";
        public static final String LineStyle = "LWLineStyle";
        public static final String LineThickness = "LWLineThickness";
        public static final String BarcodeType = "LWBarcodeType";
        public static final String BarcodeShowText = "LWBarcodeShowText";
        public static final String BarcodeCheckDigit = "LWBarcodeCheckDigit";
        public static final String BarcodeStretch = "LWBarcodeStretch";
        public static final String BarcodeWidth = "LWBarcodeWidth";
        public static final String BarcodeRatio = "LWBarcodeRatio";
        public static final String TapeLengthAuto = "LWTapeLengthAuto";

        /*
         *  Defines object parameters.
         */
        public static final String ObjectParameterTapeWidth = "ObjectParameterTapeWidth";
        public static final String ObjectParameterResolution = "ObjectParameterResolution";
        public static final String ObjectParameterShowFrame = "ObjectParameterShowFrame";
        public static final String ObjectParameterSizeMode = "ObjectParameterSizeMode";
        public static final String ObjectParameterTapeLengthAuto = "ObjectParameterTapeLengthAuto";
        public static final String ObjectParameterBaseWidth = "ObjectParameterBaseWidth";
        public static final String ObjectParameterBaseHeight = "ObjectParameterBaseHeight";
        public static final String ObjectParameterMaxX = "ObjectParameterMaxX";

        // Holds only constants, so it is not instantiable.
        private Consts() {
        }
    }

    /**
     * Defines value that indicates role of object.
     */
    public enum ContentType {
        Base, Frame, String, Image, QRCode, Barcode;
    }

    /**
     * The margin length settings for the text or image displayed
     * in the frame part.
     */
    public enum Margins {
        Standard, Minimum, Large, NumberMM, NumberInch
    }

    /**
     * Procedure for text when it exceeds the frame part size.
     */
    public enum LineBreakMode {
        Paragraph, Clip, Stretch, Reduction
    }

    /**
     * Font size.
     */
    public enum FontSize {
        Large, Medium, Small
    }

    /**
     * Text layout direction.
     */
    public enum LayoutDirection {
        Horizontal, Vertical
    }

    /**
     * Type face.
     */
    public enum TypeFace {
        DEFAULT, DEFAULTBOLD, MONOSPACE, SANSSERIF, SERIF
    }

    /**
     * Horizontal alignment.
     */
    public enum ImageAlignment {
        Left, Center, Right
    }

    /**
     * Binarization method for images.
     */
    public enum BinarizationMode {
        Threshold, Dither, Halftone
    }

    /**
     * Types of borders.
     */
    public enum BorderType {
        None, Square, Round
    }

    /**
     * Text Alignment.
     */
    public enum TextAlignment {
        Left, Center, Right
    }

    /**
     * QRCode textualization type.
     */
    public enum QREncodeType {
        ShiftJIS, Windows1252
    }
    
    /**
     * QRCode error correction level.
     */
    public enum QRCorrectQualityType {
        Low, Middle, Quality, High
    }

    /**
     * QRCode/Barcode size setting method.
     */
    public enum FrameSizeMode {
        MM, Inch, Percent
    }

    /**
     * Border line styles.
     */
    public enum LineStyle {
        Solid, Dotted
    }

    /**
     * Border line widths.
     */
    public enum LineThickness {
        Bold, Standard, Thin
    }

    /**
     * Barcode types.
     */
    public enum BarcodeType {
        JAN13, JAN8, EAN13, EAN8, NW7, UPCA, ITF, UPCE, CODE39, CODE128
    }

    /**
     * Barcode width.
     */
    public enum BarcodeWidth {
        Small, Standard, Large
    }

    /**
     * Width ratio of barcode bars/background.
     */
    public enum BarcodeRatio {
        Small, Medium, Large
    }
    
    /**
     * Width/height dimensions for storing in a class.
     */
    protected class SizeF {
        public float width = 0;
        public float height = 0;
        public SizeF() {
        }
        public SizeF(SizeF size) {
            width = size.width;
            height = size.height;
        }
    }
    
    /**
     * Abstract constructor.
     */
    public ObjectData(Map<String,Object> object, Map<String,Object> params) {

        //  Object parameter
        mResolution = (Integer)params.get(Consts.ObjectParameterResolution);
        mTapeWidth = (Integer)params.get(Consts.ObjectParameterTapeWidth);
        Float maxX = (Float)params.get(Consts.ObjectParameterMaxX);
        if (maxX != null) {
            mMaxX = maxX;
        }
        // Show-frame is read from the object map rather than params, even though its key belongs
        // to the object-parameter group; absent means the default of true stays.
        Boolean showFrame = (Boolean)object.get(Consts.ObjectParameterShowFrame);
        if (showFrame != null) {
            mShowFrame = showFrame;
        }

        //  Common data
        mContentID = (String)object.get(Consts.ContentID);

        // A size mode passed down in params overrides the object's own LWFrameSizeMode, so child
        // objects share the parent's unit for content width and height.
        FrameSizeMode parentsizemode = (FrameSizeMode)params.get(Consts.ObjectParameterSizeMode);
        if (parentsizemode != null) {
            mFrameSizeMode = parentsizemode;
        } else {
            //  key=LWFrameSizeMode
            mFrameSizeMode = Utils.getEnumValue(FrameSizeMode.class,
                    (String)object.get(Consts.FrameSizeMode));
            // An unrecognised or missing mode string resolves to MM, so calcDeviceUnit always sees
            // a non-null mode.
            if (mFrameSizeMode == null) {
                // If LWFrameSizeMode is not assigned, the default is MM.
                mFrameSizeMode = FrameSizeMode.MM;
            }
        }

        // Border, line style and thickness each fall back to a fixed default, so the getters never
        // return null.
        mBorderType = Utils.getEnumValue(BorderType.class,
                (String)object.get(Consts.BorderType));
        if (mBorderType == null) {
            mBorderType = BorderType.None;
        }

        mLineStyle = Utils.getEnumValue(LineStyle.class,
                (String)object.get(Consts.LineStyle));
        if (mLineStyle == null) {
            mLineStyle = LineStyle.Solid;
        }
        
        mLineThickness = Utils.getEnumValue(LineThickness.class,
                (String)object.get(Consts.LineThickness));
        if (mLineThickness == null) {
            mLineThickness = LineThickness.Standard;
        }


        //  Character string size setting
        mContentSize = new SizeF();
        // This runs after mFrameSizeMode is set because calcDeviceUnit reads the mode; moving it
        // earlier would convert with a null mode and return the raw value.
        Float width = (Float)object.get(Consts.ContentWidth);
        Float baseWidth = (Float)params.get(Consts.ObjectParameterBaseWidth);
        // A missing base size counts as zero, which in Percent mode makes any given width resolve
        // to 0.
        if (baseWidth == null) {
            baseWidth = (float) 0;
        }
        // With no explicit width the base width is used as is, already in device dots, without
        // conversion.
        if (width == null) {
            // If LWContentWidth is not assigned, the default is ObjectParameterBaseWidth
            mContentSize.width = baseWidth;
        } else {
            mContentSize.width = calcDeviceUnit(width, baseWidth);
        }

        Float height = (Float)object.get(Consts.ContentHeight);
        Float baseHeight = (Float)params.get(Consts.ObjectParameterBaseHeight);
        if (baseHeight == null) {
            baseHeight = (float) 0;
        }
        if (height == null) {
            // If LWContentHeight is not assigned, the default is ObjectParameterBaseHeight
            mContentSize.height = baseHeight;
        } else {
            mContentSize.height = calcDeviceUnit(height, baseHeight);
        }
    }

    

    /**
     * Renders the object.
     */
    public void drawContent(Canvas canvas) {

        // Subclasses call this first, so a hidden frame also skips the border here while their own
        // content still draws.
        if (!mShowFrame) return; // Do not draw frame.
        RectF bounds = mBounds;
        // mBounds must be set through setBounds before drawing, or this throws
        // NullPointerException.
        if (bounds.width() == 0 || bounds.height() == 0) {
            return; // Do not draw one that's zero.
        }

        // Only Square draws a border; Round is accepted but draws nothing here.
        switch (mBorderType) {
            case Square:
                float width = getBorderWidth(mLineThickness, mTapeWidth);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(width);
                canvas.drawRect(bounds, paint);
                break;
            case None:
            case Round:
            default:
                break;
        }
    }

    /**
     * Sets the size of the entire object area.
     */
    protected void setBounds(RectF bounds) {
        // The rectangle is copied so later changes by the caller do not move this object.
        mBounds = new RectF(bounds);
    }

    /**
     * Sets the page to render and determines the content size for it.
     */
    public void setPage(int page) {
        mCurrentPage = page;
        // The content size is recomputed on every page change because string or bitmap data from
        // the provider can differ per page.
        mDeterminedSize = determineContentSize();
    }

    /**
     * Sets the data provider.
     */
    public final void setDataProvider(LWPrintDataProvider dataProvider) {
        mDataProvider = dataProvider;
    }

    /**
     * Acquires the object content ID.
     */
    protected final String getContentID() {
        return mContentID;
    }

    /**
     * Acquires the object area.
     */
    protected final RectF getBounds() {
        // A copy is returned so callers may inset or offset it freely, as getContentBounds does.
        return new RectF(mBounds);
    }

    /**
     * Acquires how to set the frame part size.
     */
    protected final FrameSizeMode getFrameSizeMode() {
        return mFrameSizeMode;
    }

    /**
     * Acquires the border type.
     */
    protected final BorderType getBorderType() {
        return mBorderType;
    }

    /**
     * Acquires the line type.
     */
    protected final LineStyle getLineStyle() {
        return mLineStyle;
    }

    /**
     * Acquires the line width.
     */
    protected final LineThickness getLineThickness() {
        return mLineThickness;
    }

    /**
     * Acquires the width of the tape the printing is done on.
     */
    protected final int getTapeWidth() {
        return mTapeWidth;
    }

    /**
     * Acquires the print resolution.
     */
    protected final int getResolution() {
        return mResolution;
    }

    /**
     * Acquires the size specified by the attribute.
     */
    protected final SizeF getContentSize() {
        return new SizeF(mContentSize);
    }

    /**
     * Acquires the size determined by the layout process.
     */
    protected final SizeF getDeterminedContentSize() {
        // Valid only after setPage has run at least once; before that mDeterminedSize is null and
        // the copy constructor throws.
        return new SizeF(mDeterminedSize);
    }

    /**
     * Acquires whether to show the frame part.
     */
    protected final boolean shouldShowFrame() {
        return mShowFrame;
    }

    /**
     * Acquires the maximum x when drawing.
     */
    protected float getMaxX() {
        return mMaxX;
    }

    /**
     * Acquires the character string for rendering.
     */
    protected final String getStringContent() {
        String content = null;
        if (mDataProvider != null) {
            // Returns null when no provider is set; callers must handle null content.
            content = mDataProvider.getStringContentData(getContentID(), getPage());
        }
        return content;
    }

    protected final Bitmap getBitmapContent() {
        Bitmap content = null;
        if (mDataProvider != null) {
            content = mDataProvider.getBitmapContentData(getContentID(), getPage());
        }
        return content;
    }

    /**
     * Acquires the page being rendered (0-based).
     */
    protected final int getPage() {
        return mCurrentPage;
    }

    /**
     * Converts the given length from the frame size mode unit to device dots.
     */
   private final float calcDeviceUnit(float base, float baseSize) {
        float value = base;
        if (mFrameSizeMode == FrameSizeMode.MM) {
            value = (base / 25.4f * mResolution);
        } else if (mFrameSizeMode == FrameSizeMode.Inch) {
            value = (base * mResolution);
        } else if (mFrameSizeMode == FrameSizeMode.Percent) {
            // In Percent mode a zero base size always yields 0; the millimetre value computed
            // first is overwritten.
            if (baseSize == 0) {
                value = (base / 25.4f * mResolution);
                value = 0;
            } else if (base == 0) {
                // ObjectParameterBaseWidth
                value = baseSize;
            } else {
                // Example: a base of 400 dots at 25 percent gives 400 / 100 * 25 = 100 dots.
                value = baseSize / 100f * base;
            }
        }
        return value;
    }

    /**
     * Acquires the border line width for the given thickness.
     */
    protected final float getBorderWidth(LineThickness lineSize, int tapelength) {
        float macrodotarray = 27;
        // The bold width is the printable size across the tape divided by 27, but never less than
        // 2 dots; Standard divides that by about √2, and Thin halves it.
        float width = LWPrintProductInformation.getPrintableSize(tapelength, mResolution);
        // Example: a printable size of 108 dots gives 4 dots bold, about 2.83 standard, and 2
        // thin.
        width = Math.max(width / macrodotarray, 2);
        switch (lineSize) {
            case Standard:
                width = (float) (width / 1.414213569);
                break;
            case Thin:
                width /= 2;
                break;
            case Bold:
            default:
                break;
        }
        return width;
    }

    /**
     * Acquires the width of the border area that the character string is kept out of.
     */
    protected final float getBorderArea(int tapelength) {
        // The content inset always uses the bold width, whatever thickness is drawn, so content
        // stays in the same place when the thickness changes.
        LineThickness bold = LineThickness.Bold;
        float criterion = getBorderWidth(bold, tapelength);
        return criterion;
    }

    /**
     * Acquires the maximum value of the tape length specified by the specifications (1m).
     */
    protected final float getMaxTapeLength() {
        float maxlength_m = 1;
        // 1 m is 1000 mm, so at 180 dpi this is about 7087 dots.
        return maxlength_m * 1000 / 25.4f * getResolution();
    }

    /**
     * Acquires the minimum value of the tape length specified by the specifications (10mm).
     */
    protected final float getMinTapeLength() {
        float minlength_mm = 10;
        // At 180 dpi 10 mm is about 70.9 dots.
        return minlength_mm / 25.4f * getResolution();
    }

    /**
     * Acquires the area to render the character string or image after removing
     * the border area.
     */
    protected final RectF getContentBounds() {
        RectF bounds = getBounds();
        float criterion = getBorderArea(getTapeWidth());
        // The inset comes off both sides, so each is capped at half the size, which keeps the
        // rectangle from turning negative.
        float wdiff = Math.min(criterion, bounds.width() / 2);
        float hdiff = Math.min(criterion, bounds.height() / 2);
        bounds.inset(wdiff, hdiff);
        return bounds;
    }

    /**
     * Determines the size of the rendered objects.
     */
    protected abstract SizeF determineContentSize();
}
