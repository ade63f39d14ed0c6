package com.epson.lwprint.sdk;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * DataProvider interface
 *
 */
public interface LWPrintDataProvider {
    
    /**
     * Calling at the start of printing.
     */
    public void startOfPrint();
    
    /**
     * Calling at the end of printing.
     */
    public void endOfPrint();
    
    /**
     * It is called at the start of the print page.
     */
    public void startPage();
    
    /**
     * It is called at end of the printed page.
     */
    public void endPage();
    
    /**
     * Get InputStream of form data.<br/>
     * The LWPrint class will use this InputStream to parse the plist file.<br/><br/>
     * <b>Warning</b> InputStream must implement the reset() method. 
     * @return InputStream of the form data.
     */
    public InputStream getFormDataForPage(int pageIndex);
    
    /**
     * Gets the total number of pages for printing.
     * @return The total number of pages.
     */
    public int getNumberOfPages();
    
    /**
     * Get string content data object by key.
     * @param key The value of "ContentKey" in plist file.
     * @param pageIndex The current page number.
     * @return A string corresponding to the key.
     */
    public String getStringContentData(String key, int pageIndex);
    
    /**
     * Gets the Bitmap data object by key.
     * @param key The value of "ContentKey" in plist file.
     * @param pageIndex The current page number.
     * @return A Bitmap corresponding to the key.
     */
    public Bitmap getBitmapContentData(String key, int pageIndex);
}
