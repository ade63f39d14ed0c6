/*
 * Lays out and draws multi-line text inside a label rectangle. The constructor reads font size,
 * bold, italic, alignment, line-break mode and typeface from objectInfo, with a default for each.
 * drawContent splits the text on line breaks and picks a layout. Paragraph wraps lines and shrinks
 * the text to fit the height. Reduction shrinks it until the longest line and the total height
 * fit. Stretch and Clip only divide the base size by the line count. getTextPaint derives the base
 * size from the content height, getTextBounds narrows the area for italic and bold, and
 * drawTextLines spaces lines evenly inside a clip.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ObjectDataString extends ObjectData {
    private ObjectData.FontSize mFontSize;    // フォントサイズ
    private boolean mIsBold;      // 太字?
    private boolean mIsItalic;   // 斜体?
    private ObjectData.TextAlignment mTextAlignment; // 横方向のテキスト配置
    private ObjectData.LineBreakMode mLineBreakMode; // 折り返しモード
    private Typeface mTypeface;    // DEFAULT, DEFAULT_BOLD, SANS_SERIF, SERIF or MONOSPACE

    /**
     * Used as the paint skew for italic; its absolute value of 0.25 also sizes the extra width
     * reserved for slanted glyphs.
     */
    private static final float ItalicTextSkew = -0.25f;

    /**
     * A CRLF pair counts as one break because "\n" cannot match at the "\r". String.split drops
     * trailing empty strings, so "a\n\n" yields one line while "" yields one empty line.
     */
    private static final String NewLineExpression = "\n|\r\n|\r";

    public ObjectDataString(Map<String, Object> objectInfo,
                            Map<String, Object> contextInfo) {
        super(objectInfo, contextInfo);

        // フォントサイズ
        String fontSizeStr = (String) objectInfo.get("LWFontSize");
        // A null lookup result falls back to Large, and each enum field below has a similar
        // default.
        mFontSize = Utils.getEnumValue(ObjectData.FontSize.class, fontSizeStr);
        if (mFontSize == null)
            mFontSize = ObjectData.FontSize.Large;  // defaultValue

        // Absent italic and bold entries leave both flags false.
        Boolean isItalic = (Boolean) objectInfo.get("LWFontItalic");
        if (isItalic != null)
            mIsItalic = isItalic;

        Boolean isBold = (Boolean) objectInfo.get("LWFontBold");
        if (isBold != null)
            mIsBold = isBold;

        //テキスト揃え
        String textAlignmentStr = (String) objectInfo.get("LWTextAlignment");
        mTextAlignment = Utils.getEnumValue(ObjectData.TextAlignment.class, textAlignmentStr);
        if (mTextAlignment == null)
            mTextAlignment = ObjectData.TextAlignment.Left;

        //折り返し
        String lineBreakModeStr = (String) objectInfo.get("LWLineBreakMode");
        mLineBreakMode = Utils.getEnumValue(ObjectData.LineBreakMode.class, lineBreakModeStr);
        if (mLineBreakMode == null)
            mLineBreakMode = ObjectData.LineBreakMode.Reduction;

        // フォント種類
        String typeFaceStr = (String) objectInfo.get("LWTypeFace");
        ObjectData.TypeFace typeFace = Utils.getEnumValue(ObjectData.TypeFace.class, typeFaceStr);
        if (typeFace == null)
            typeFace = ObjectData.TypeFace.DEFAULT;    // defaultValue

        switch (typeFace) {
            case DEFAULT:
                mTypeface = Typeface.DEFAULT;
                break;
            case SANSSERIF:
                mTypeface = Typeface.SANS_SERIF;
                break;
            case SERIF:
                mTypeface = Typeface.SERIF;
                break;
            case MONOSPACE:
                mTypeface = Typeface.MONOSPACE;
                break;
            case DEFAULTBOLD:
                mTypeface = Typeface.DEFAULT_BOLD;
                break;
        }
    }

    @Override
    public void drawContent(Canvas canvas) {
        super.drawContent(canvas);

        RectF bounds = getContentBounds();
        // Text is skipped once either side of the content area is smaller than the 7.2pt minimum.
        if (bounds.width() < getMinTextSize() || bounds.height() < getMinTextSize()) {
            // 小さすぎる場合はテキストを描かない
            return;
        }

        String text = getStringContent();
        if (text == null)
            return;

        List<String> textLines = Arrays.asList(text.split(NewLineExpression));

        // Stretch and Clip draw identically; they differ only in determineContentSize, which
        // widens the content for Stretch.
        switch (mLineBreakMode) {
            case Paragraph:
                drawParagraphText(canvas, textLines);
                break;
            case Reduction:
                drawReductionText(canvas, textLines);
                break;
            case Stretch:
            case Clip:
                drawSimpleText(canvas, textLines);
                break;
        }
    }

    @Override
    protected ObjectData.SizeF determineContentSize() {
        ObjectData.SizeF size = getContentSize();
        if (mLineBreakMode == ObjectData.LineBreakMode.Stretch) {
            String text = getStringContent();
            if (text != null) {
                Paint paint = getTextPaint();

                String[] texts = text.split(NewLineExpression);
                // Same per-line size as drawSimpleText, but without the minimum clamp.
                float textSize = paint.getTextSize() / texts.length;
                paint.setTextSize(textSize);

                float border = getBorderArea(getTapeWidth());
                float descentAscent = paint.descent() - paint.ascent();
                float skewAdd = descentAscent * getSkewOffsetRate();
                // The width allowance is the border on both sides plus skew plus twice the bold
                // allowance, whereas getTextWidth adds bold only once.
                float boldAdd = descentAscent * getBoldOffsetRate() * 2;

                for (String s : texts) {
                    float stringWidth = paint.measureText(s) + border * 2 + skewAdd + boldAdd;
                    size.width = Math.max(size.width, stringWidth);
                }
            }
        }
        return size;
    }

    private Paint getTextPaint() {
        float border = getBorderArea(getTapeWidth());

        ObjectData.SizeF size = getContentSize();
        // Font height is the content height minus the border at the top and bottom, never below 0.
        // Medium divides it by √2 and Small halves it. Height 100 with border 10 gives 80, about
        // 56.6 for Medium, or 40 for Small.
        float fontSize = Math.max(size.height - (border * 2), 0);

        switch (mFontSize) {
            case Medium:
                fontSize /= (float) Math.sqrt(2.0f);
                break;
            case Small:
                fontSize /= 2.0f;
                break;
            case Large:
                break;
        }

        // 描画用の描画オブジェクト
        fontSize = getTextSize(fontSize, mIsBold, mTypeface);

        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setTextSkewX(mIsItalic ? ItalicTextSkew : 0.0f);
        paint.setFakeBoldText(mIsBold);
        paint.setTypeface(mTypeface);

        return paint;
    }

    private float getTextSize(float height, boolean isFakeBold, Typeface typeface) {

        Paint paint = new Paint();
        paint.setFakeBoldText(isFakeBold);
        paint.setTypeface(typeface);

        // 初期サイズを引数の高さに設定
        float fontSize = height;
        paint.setTextSize(fontSize);

        // 引数サイズになるまで文字の大きさを調整する
        float descentAscent = paint.descent() - paint.ascent();
        // Each pass multiplies the size by 0.975, so after n passes a start of 80 becomes 80 ×
        // 0.975^n. A height of 0 exits at once because the span at size 0 is not greater than 0.
        while (descentAscent > height) {
            // 文字の大きさを小さくする
            final float shrinkRatio = 0.975f;
            fontSize *= shrinkRatio;

            // フォントの大きさを再設定
            paint.setTextSize(fontSize);
            descentAscent = paint.descent() - paint.ascent();
        }

        return fontSize;
    }

    private void drawSimpleText(Canvas canvas, List<String> textLines) {
        Paint paint = getTextPaint();

        // Three lines at a base size of 60 give 20 each, which is then raised to the minimum if it
        // falls below it.
        float textSize = paint.getTextSize() / textLines.size();
        textSize = Math.max(textSize, getMinTextSize());   // 最小値はクランプします
        paint.setTextSize(textSize);

        drawTextLines(canvas, textLines, paint);
    }

    private void drawParagraphText(Canvas canvas, List<String> textLines) {
        float fontSize;

        Paint paint = getTextPaint();

        int lineCount = textLines.size();
        float textSize = paint.getTextSize() / lineCount;
        paint.setTextSize(textSize);
        fontSize = textSize;

        float textHeight = getParagraphTextHeight(textLines, paint);
        // The bounds are measured once at the starting size and are not recomputed as the size
        // shrinks.
        RectF bounds = getTextBounds(paint);
        float minSize = getMinTextSize();

        // The loop also stops once the size drops below the minimum. The clamp that follows raises
        // it back to the minimum, so the paragraph can still overflow the height.
        while ((textHeight > bounds.height()) && fontSize >= minSize) {
            float shrinkRatio = 0.975f;
            fontSize *= shrinkRatio;
            paint.setTextSize(fontSize);

            textHeight = getParagraphTextHeight(textLines, paint);
        }

        fontSize = Math.max(fontSize, minSize);
        paint.setTextSize(fontSize);

        // Lines are wrapped at the final size, so drawTextLines receives one entry per wrapped
        // segment.
        List<String> paragraphText = splitParagraphText(textLines, paint);
        drawTextLines(canvas, paragraphText, paint);
    }

    private void drawReductionText(Canvas canvas, List<String> textLines) {
        Paint paint = getTextPaint();

        int lineCount = textLines.size();
        float textSize = paint.getTextSize() / lineCount;
        paint.setTextSize(textSize);

        ObjectData.SizeF reductionSize = getReductionTextSize(textLines, paint);

        float minTextSize = getMinTextSize();
        RectF bounds = getTextBounds(paint);

        // Shrinks until both the total height (size × line count) and the widest line fit, or
        // until the minimum is passed.
        while ((reductionSize.height > bounds.height() || reductionSize.width > bounds.width())
                && textSize >= minTextSize) {
            float shrinkRatio = 0.975f;
            textSize *= shrinkRatio;
            paint.setTextSize(textSize);

            reductionSize = getReductionTextSize(textLines, paint);
        }

        textSize = Math.max(textSize, minTextSize);
        paint.setTextSize(textSize);

        drawTextLines(canvas, textLines, paint);
    }

    private float getMinTextSize() {
        final float minFontPoint = 7.2f;   // 7.2pt

        // Converts 7.2pt using the resolution: a resolution of 360 gives 7.2 × 360 / 72 = 36.
        float minTextSize = minFontPoint * getResolution() / 72.0f;
        return minTextSize;
    }

    private float getParagraphTextHeight(List<String> textLines, Paint paint) {
        float totalTextHeight = 0.0f;

        RectF bounds = getTextBounds(paint);
        for (String textLine : textLines) {
            // Each source line counts at least one text-size row, even when empty. Each further
            // wrapped segment adds another row. A segment holds at least one character, even one
            // wider than the bounds.
            int pos = Math.max(paint.breakText(textLine, true, bounds.width(), null), 1);
            totalTextHeight += paint.getTextSize();

            while (pos < textLine.length()) {
                String text = textLine.substring(pos);
                int advance = Math.max(paint.breakText(text, true, bounds.width(), null), 1);
                pos += advance;
                totalTextHeight += paint.getTextSize();
            }
        }

        return totalTextHeight;
    }

    private List<String> splitParagraphText(List<String> textLines, Paint paint) {
        List<String> splitText = new ArrayList<String>();

        RectF bounds = getTextBounds(paint);
        for (String textLine : textLines) {
            String s = textLine;
            // Empty source lines add no entry here, although the height measurement above counts a
            // row for them. As there, a segment holds at least one character.
            while (s.length() > 0) {
                int splitPos = Math.max(paint.breakText(s, true, bounds.width(), null), 1);
                String t = s.substring(0, splitPos);
                splitText.add(t);
                s = s.substring(splitPos);
            }
        }

        return splitText;
    }

    private void drawTextLines(Canvas canvas, List<String> textLines, Paint paint) {
        RectF bounds = getTextBounds(paint);
        float textStartX = bounds.left;
        float textStartY;

        canvas.save();
        canvas.clipRect(getContentBounds());

        float lineCount = textLines.size();
        // The area is split evenly among the lines, but each slot is at least the text size. A
        // height of 90 with 3 lines and size 36 gives slots of 36, and the overflow is cut by the
        // clip.
        float lineHeight = bounds.height() / lineCount;
        lineHeight = Math.max(lineHeight, paint.getTextSize());
        // ascent is negative, so this is the offset from the baseline to the glyph middle.
        // Subtracting it centres each line in its slot: ascent -28 and descent 8 give -10, putting
        // the baseline 10 below the slot's middle.
        float lineOffset = (paint.ascent() + paint.descent()) / 2;
        textStartY = bounds.top + lineHeight / 2 - lineOffset;

        float y = textStartY;
        float totalTapeLength = getMaxTapeLength();
        for (String s : textLines) {
            // x is relative to bounds.left. Left alignment uses 0, and a line wider than the
            // bounds gets a negative x when centred or right-aligned.
            float x = 0;
            float stringWidth = getTextWidth(s, paint);
            if (mTextAlignment == ObjectData.TextAlignment.Center) {
                // 中央揃
                x = (bounds.width() - stringWidth) / 2.0f;
            } else if (mTextAlignment == ObjectData.TextAlignment.Right) {
                // 右揃
                x = bounds.width() - stringWidth;
            }

            // 最大テープ長を超える部分は表示しない
            int charCount = paint.breakText(s, true, totalTapeLength, null) + 1;
            if (charCount > s.length()) {
                charCount = s.length();
            }

            canvas.drawText(s, 0, charCount, textStartX + x, y, paint);
            y += lineHeight;
        }
        canvas.restore();
    }

    private RectF getTextBounds(Paint textPaint) {

        RectF textBounds = getContentBounds();
        if (textPaint != null) {
            // 斜体分、左は広げて右は狭めます
            float skewRate = getSkewOffsetRate();
            // With descent 8, ascent -28 and italic on: left moves in by 2 and right by 7, then
            // both shift right by 4.5. The net effect is left +6.5 and right -2.5.
            float leftOffset = textPaint.descent() * skewRate;
            textBounds.left += leftOffset;
            float rightOffset = -textPaint.ascent() * skewRate;
            textBounds.right -= rightOffset;

            // 中心位置もずらします
            float centerOffset = (leftOffset + rightOffset) / 2;
            textBounds.offset(centerOffset, 0);

            // 太字分、左右を狭めます
            float boldOffset = (textPaint.descent() - textPaint.ascent()) * getBoldOffsetRate();
            textBounds.inset(boldOffset, 0);
        }

        return textBounds;
    }

    private ObjectData.SizeF getReductionTextSize(List<String> textLines, Paint paint) {
        // 文字幅をチェック
        ObjectData.SizeF size = new ObjectData.SizeF();

        // Height counts text size per line and ignores the font's actual ascent and descent.
        size.height = paint.getTextSize() * textLines.size();
        for (String s : textLines) {
            float stringWidth = getTextWidth(s, paint);
            size.width = Math.max(size.width, stringWidth);
        }
        return size;
    }

    private float getTextWidth(String text, Paint paint) {
        float descentAscent = paint.descent() - paint.ascent();
        // Adds a skew allowance of 25% of the line span when italic, and 4% when bold.
        float skewOffset = descentAscent * getSkewOffsetRate();
        float boldOffset = descentAscent * getBoldOffsetRate();
        float textWidth = paint.measureText(text) + skewOffset + boldOffset;

        return textWidth;
    }

    private float getSkewOffsetRate() {
        float skewRate = Math.abs(ItalicTextSkew);
        if (!mIsItalic) {
            skewRate = 0.0f;
        }
        return skewRate;
    }

    private float getBoldOffsetRate() {
        float boldRate = mIsBold ? 0.04f : 0.00f;
        return boldRate;
    }
}
