package com.epson.lwprint.sdk;

import android.graphics.Canvas;

/**
 *  Base class of the drawing functions of each page. <br/>
 *  Subclasses override the methods they need.
 *
 */
public class LWPrintDraw {
	
    /**
     * This method is invoked just before drawing start each information. 
     */
    public void beginJob() {
		// Every hook is a no-op by default, so subclasses override only the ones they need.
		return;
	}
	
    /**
     * This method is called just after drawing end each information. 
     */
	public void endJob() {
		return;
	}	
		
    /**  
     *  This method is invoked before executing drawContent() corresponding to each page.
     * @param pageIndex The current page value.
     */
	public void beginPage(int pageIndex) {
		return;
	}
	
    /**  
     *  This method is invoked after executed drawContent() corresponding to each page.
     */
	public void endPage() {
		return;
	}
	
    /** This method was called to get the total number of pages of the print job.
     * @return The total number of pages.
     */
	public int getNumberOfPages() {
		// By default the page count and every size are 0. A subclass that supplies content must
		// override these.
		return 0;
	}
	
    /** This method is called to get the width of the contents related to the current page.
     *  
     * @param pageIndex The current page value.
     * @return The width of the contents related to the current page.
     */
	public int getContentWidthForPage(int pageIndex) {
		return 0;
	}
	
    /** This method is called to get the height of the contents related to the current page.
     * @param pageIndex The current page value.
     * @return The height of the contents related to the current page.
     */
	public int getContentHeightForPage(int pageIndex) {
		return 0;
	}
	
    /** This method is called to get the margin of the contents related to the current page.
     * @param pageIndex The current page value.
     * @return The margin of the contents related to the current page.
     */
	public int getContentMarginForPage(int pageIndex) {
		return 0;
	}
	
    /**
     * This method is called to draw the content of the current page. 
     * 
     */
	public void drawContent(Canvas canvas, int pageIndex) {
		// Draws nothing by default.
		return;
	}

}
