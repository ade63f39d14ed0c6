/*
 * Builds a small HTML page from localized strings for display in a WebView. The constructor picks
 * a header by language and fills its color placeholders from color resources once. The append
 * methods then add html-encoded paragraphs to a content buffer, and toHTMLString wraps that buffer
 * in the header and footer. clearContent empties only the buffer, so one builder can render
 * several pages in turn with the same colors and direction.
 */
package com.MeltaRa;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.MeltaRa.formats.SLColorFormatter;
import com.MeltaRa.language.LanguageManager;

public class HTMLBuilder{
    /**
     * TEXTCOLOR, LINKCOLOR and LINKPRESSCOLOR are placeholders replaced in the constructor; this
     * header also embeds a font from the app's assets.
     */
    private static final String HTML_HEADER  = "<html><head><style type=\"text/css\">@font-face {font-family: 'MyFont'; src: url(\"file:///android_asset/fonts/Quicksand_Bold.otf\")}body {font-family: 'MyFont';}</style></head><body text=\"TEXTCOLOR\" link=\"LINKCOLOR\" alink=\"LINKPRESSCOLOR\" vlink=\"LINKCOLOR\" >";
    /**
     * Header for languages starting with "es": same placeholders, no embedded font.
     */
    private static final String HTML_HEADER_ES  = "<html><body text=\"TEXTCOLOR\" link=\"LINKCOLOR\" alink=\"LINKPRESSCOLOR\" vlink=\"LINKCOLOR\" >";

    private static final String HTML_FOOTER = "</body></html>";
    private static final String PARAGRAPH_BEGIN_TAG_BOLD = "<p><font size=\"4\"><b>";
    private static final String PARAGRAPH_END_TAG_BOLD = "</b></font></p>";
    private static final String PARAGRAPH_BEGIN_TAG_NORMAL = "<p><font size=\"3\">";
    private static final String PARAGRAPH_END_TAG_NORMAL = "</font></p>";
    
    private static final String PARAGRAPH_BEGIN_TAG_BOLD_RTL = "<p dir=\"rtl\"><font size=\"4\"><b>";
    private static final String PARAGRAPH_BEGIN_TAG_NORMAL_RTL = "<p dir=\"rtl\"><font size=\"3\">";

    private static final String LINE_BREAK_TAG = "<br/>";
    private static int[] STATE_PRESSED = new int[] {android.R.attr.state_pressed};
    
    private LanguageManager mLanguageManager;
    private String mHTMLheader;
    private String content = "";
    /**
     * True for languages starting with "he"; every append then uses the dir="rtl" paragraph tags.
     */
    private boolean isRTL ;
    
    public HTMLBuilder(Context context) {
    	mLanguageManager = LanguageManager.getInstance(context);
    	String language = mLanguageManager.getLanguage();
    	isRTL = language.startsWith("he");
    	mHTMLheader = language.startsWith("es") ? HTML_HEADER_ES : HTML_HEADER;
        Resources res = context.getResources();
        String textcolorString =
            SLColorFormatter.formatHexColorStringRGB(res.getColor(R.color.text_color_text));
        int link_color = res.getColor(R.color.link_color);
        String linkcolorString = SLColorFormatter.formatHexColorStringRGB(link_color);
        // The pressed link color is read from the color state list for the pressed state, falling
        // back to the plain link color when no pressed entry matches.
        String linkpressedcolorString =
            SLColorFormatter.formatHexColorStringRGB(
                res.getColorStateList(R.color.link_color).getColorForState(STATE_PRESSED, link_color));
        this.mHTMLheader = this.mHTMLheader.replaceAll("TEXTCOLOR", textcolorString);
        this.mHTMLheader = this.mHTMLheader.replaceAll("LINKCOLOR", linkcolorString);
        this.mHTMLheader = this.mHTMLheader.replaceAll("LINKPRESSCOLOR", linkpressedcolorString);
        
    }
    
    public String toHTMLString(){
        return mHTMLheader + content + HTML_FOOTER;
    }

    public void clearContent(){
        content = "";
    }
    
    /**
     * Each string is encoded and followed by a line break, so ids for "A" and "B" give
     * "A<br/>B<br/>" inside one paragraph; no ids give an empty paragraph.
     */
    public void appendNormalParagraph(int... resids){
    	String paraString = "";
    	for(int resid : resids){
    		paraString += TextUtils.htmlEncode(mLanguageManager.getString(resid, "")) + LINE_BREAK_TAG;
        }
       String paragraphTag = isRTL ? PARAGRAPH_BEGIN_TAG_NORMAL_RTL : PARAGRAPH_BEGIN_TAG_NORMAL;
        content += paragraphTag + paraString + PARAGRAPH_END_TAG_NORMAL;
    }
    
    public void appendNormalParagraphWithLink(String str_before_link, String link, String str_after_link){
    	String paragraphTag = isRTL ? PARAGRAPH_BEGIN_TAG_NORMAL_RTL : PARAGRAPH_BEGIN_TAG_NORMAL;
    	// The encoded link is used both as the href and as the visible text.
    	String link_encode = TextUtils.htmlEncode(link);
    	String para_content = TextUtils.htmlEncode(str_before_link) + LINE_BREAK_TAG +
    				"<a href = \"" + link_encode + "\">" + link_encode + "</a>" +
    				LINE_BREAK_TAG + TextUtils.htmlEncode(str_after_link);
        content += paragraphTag + para_content + PARAGRAPH_END_TAG_NORMAL;
    }

    public void appendBoldParagraph(String para){
    	String paragraphTag = isRTL ? PARAGRAPH_BEGIN_TAG_BOLD_RTL : PARAGRAPH_BEGIN_TAG_BOLD;
        content += paragraphTag + TextUtils.htmlEncode(para) + PARAGRAPH_END_TAG_BOLD;
    }
    
    public void appendBoldParagraph(int resid){
    	// A missing string resolves to "", giving an empty bold paragraph.
    	appendBoldParagraph(mLanguageManager.getString(resid, ""));
    }
}
