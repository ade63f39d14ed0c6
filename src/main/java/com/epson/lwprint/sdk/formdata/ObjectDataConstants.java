/*
 * Defines the string keys that form-object description maps are read with, and the string values
 * that several of those keys can take. The factory and the object classes look up entries such as
 * the content type, the child list of a frame, the binarization mode and threshold, and the image
 * alignment by these keys in each object's info map. Each field is a public static String whose
 * text matches its field name, with two exceptions: several barcode types use hyphens where their
 * names use underscores, and the four flag fields all hold the same "NO".
 */
package com.epson.lwprint.sdk.formdata;

/**
 * Holds only static fields and is never instantiated in the code here.
 */
public class ObjectDataConstants {
    /**
     * Keys into an object's info map. LWContentType decides which object class the factory builds.
     * LWFrames holds the list of child object maps that a frame builds its children from.
     */
    public static String LWContentType = "LWContentType";
    public static String LWContentID = "LWContentID";
    public static String LWDivisionMethod = "LWDivisionMethod";
    public static String LWMargins = "LWMargins";
    public static String LWMarginsValue = "LWMarginsValue";
    public static String LWFrameSizeMode = "LWFrameSizeMode";
    public static String LWLength = "LWLength";
    public static String LWBorderType = "LWBorderType";
    public static String LWLineStyle = "LWLineStyle";
    public static String LWLineThickness = "LWLineThickness";
    public static String LWFrames = "LWFrames";
    public static String LWContentWidth = "LWContentWidth";
    public static String LWContentHeight = "LWContentHeight";
    public static String LWFont = "LWFont";
    public static String LWFontSize = "LWFontSize";
    public static String LWFontBold = "LWFontBold";
    public static String LWFontItalic = "LWFontItalic";
    public static String LWTextAlignment = "LWTextAlignment";
    public static String LWLineBreakMode = "LWLineBreakMode";
    public static String LWImageAlignment = "LWImageAlignment";
    public static String LWBinarizationMode = "LWBinarizationMode";
    public static String LWBinarizationThreshold = "LWBinarizationThreshold";
    public static String LWBarcodeType = "LWBarcodeType";
    public static String LWBarcodeCheckDigit = "LWBarcodeCheckDigit";
    public static String LWBarcodeShowText = "LWBarcodeShowText";
    public static String LWBarcodeWidth = "LWBarcodeWidth";
    public static String LWBarcodeRatio = "LWBarcodeRatio";

    /**
     * Values for the LWContentType key. There are five, one for each of the five cases the factory
     * switches on.
     */
    public static String LWContentTypeFrame = "LWContentTypeFrame";
    public static String LWContentTypeString = "LWContentTypeString";
    public static String LWContentTypeImage = "LWContentTypeImage";
    public static String LWContentTypeQRCode = "LWContentTypeQRCode";
    public static String LWContentTypeBarcode = "LWContentTypeBarcode";

    /**
     * Values for the LWMargins key.
     */
    public static String LWMarginsStandard = "LWMarginsStandard";
    public static String LWMarginsMinimum = "LWMarginsMinimum";
    public static String LWMarginsNumber = "LWMarginsNumber";

    /**
     * Values for the LWBorderType key, followed by value groups for line style, line thickness,
     * font size, text alignment and line break mode, each named after its key.
     */
    public static String LWBorderTypeNone = "LWBorderTypeNone";
    public static String LWBorderTypeSquare = "LWBorderTypeSquare";
    public static String LWBorderTypeRound = "LWBorderTypeRound";

    public static String LWLineStyleSolid = "LWLineStyleSolid";
    public static String LWLineStyleDotted = "LWLineStyleDotted";

    public static String LWLineThicknessBold = "LWLineThicknessBold";
    public static String LWLineThicknessStandard = "LWLineThicknessStandard";
    public static String LWLineThicknessThin = "LWLineThicknessThin";

    public static String LWFontSizeLarge = "LWFontSizeLarge";
    public static String LWFontSizeMedium = "LWFontSizeMedium";
    public static String LWFontSizeSmall = "LWFontSizeSmall";

    public static String LWTextAlignmentLeft = "LWTextAlignmentLeft";
    public static String LWTextAlignmentCenter = "LWTextAlignmentCenter";
    public static String LWTextAlignmentRight = "LWTextAlignmentRight";

    public static String LWLineBreakModeClip = "LWLineBreakModeClip";
    public static String LWLineBreakModeStrech = "LWLineBreakModeStrech";
    public static String LWLineBreakModeReducation = "LWLineBreakModeReducation";
    public static String LWLineBreakModeParagraph = "LWLineBreakModeParagraph";

    /**
     * Values for the LWImageAlignment key. ObjectDataImage falls back to its left alignment when
     * the key is missing or does not match.
     */
    public static String LWImageAlignmentLeft = "LWImageAlignmentLeft";
    public static String LWImageAlignmentCenter = "LWImageAlignmentCenter";
    public static String LWImageAlignmentRight = "LWImageAlignmentRight";
    public static String LWImageAlignmentFrame = "LWImageAlignmentFrame";

    /**
     * Values for the LWBinarizationMode key. ObjectDataImage uses threshold mode when the key is
     * absent or unmatched, and it reads LWBinarizationThreshold only in that mode.
     */
    public static String LWBinarizationModeThreshold = "LWBinarizationModeThreshold";
    public static String LWBinarizationModeDither = "LWBinarizationModeDither";
    public static String LWBinarizationModeHalftone = "LWBinarizationModeHalftone";

    /**
     * Barcode type values. The text uses hyphens where the field names use underscores, so compare
     * against these fields rather than against a string built from a field name.
     */
    public static String LWBarcodeTypeJAN_8 = "LWBarcodeTypeJAN-8";
    public static String LWBarcodeTypeJAN_13 = "LWBarcodeTypeJAN-13";
    public static String LWBarcodeTypeITF = "LWBarcodeTypeITF";
    public static String LWBarcodeTypeNW_7 = "LWBarcodeTypeNW-7";
    public static String LWBarcodeTypeUPC_A = "LWBarcodeTypeUPC-A";
    public static String LWBarcodeTypeUPC_E = "LWBarcodeTypeUPC-E";
    public static String LWBarcodeTypeCODE39 = "LWBarcodeTypeCODE39";

    /**
     * Values for the LWBarcodeWidth and LWBarcodeRatio keys.
     */
    public static String LWBarcodebtWidthSmall = "LWBarcodebtWidthSmall";
    public static String LWBarcodebtWidthStandard = "LWBarcodebtWidthStandard";
    public static String LWBarcodebtWidthLarge = "LWBarcodebtWidthLarge";

    public static String LWBarcodebtRatioSmall = "LWBarcodebtRatioSmall";
    public static String LWBarcodebtRatioMedium = "LWBarcodebtRatioMedium";
    public static String LWBarcodebtRatioLarge = "LWBarcodebtRatioLarge";

    /**
     * Values for the LWFrameSizeMode key.
     */
    public static String LWFrameSizeMM = "LWFrameSizeMM";
    public static String LWFrameSizeInch = "LWFrameSizeInch";
    public static String LWFrameSizePercent = "LWFrameSizePercent";

    /**
     * The four flag fields share the same literal, so a stored "NO" matches any of them when
     * compared by value.
     */
    public static String LWFontBoldNO = "NO";
    public static String LWFontItalicNO = "NO";
    public static String LWBarcodeCheckDigitNO = "NO";
    public static String LWBarcodeShowTextNO = "NO";
}
