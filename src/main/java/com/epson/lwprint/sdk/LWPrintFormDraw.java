/*
 * Renders form-based pages by adapting an LWPrintDataProvider to the LWPrintDraw callbacks.
 * beginPage reads the page's plist form data, builds an ObjectDataTopFrame from it with the
 * current resolution and tape width, and selects the page. The size, margin and drawing calls then
 * go to that frame, and endPage drops it. setResolution and setTapeWidth take effect only if
 * called before beginPage. Outside a beginPage/endPage pair the size calls return 0 and
 * drawContent draws nothing.
 */
package com.epson.lwprint.sdk;

import android.graphics.Canvas;

import com.epson.lwprint.sdk.formdata.ObjectDataTopFrame;
import com.epson.lwprint.sdk.formdata.PlistParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class LWPrintFormDraw extends LWPrintDraw {
	
	private LWPrintDataProvider mDataProvider;
	private ObjectDataTopFrame mTopFrame;
	private int mResolution;
	private int mTapeWidth;
	/**
	 * -1 means no page has been selected on the frame; it is reset at each beginJob.
	 */
	private int mCurrentPage = -1;

	public LWPrintFormDraw(LWPrintDataProvider dataProvider) {
		mDataProvider = dataProvider;
		mTopFrame = null;
	}
	
	public int getResolution() {
		return mResolution;
	}
	public void setResolution(int resolution) {
		mResolution = resolution;
	}
	public int getTapeWidth() {
		return mTapeWidth;
	}

	public void setTapeWidth(int tapeWidth) {
		mTapeWidth = tapeWidth;
	}

	@Override
	public void beginJob() {
		if(mDataProvider != null) {
			mDataProvider.startOfPrint();
		}
		mCurrentPage = -1;
		return;
	}

	@Override
	public void endJob() {
		if (mDataProvider != null) {
			mDataProvider.endOfPrint();
		}
		return;
	}	

	@Override
	public void beginPage(int pageIndex)
	{
		
		if (mDataProvider != null)
		{
			mDataProvider.startPage();
			InputStream inputStream = mDataProvider.getFormDataForPage(pageIndex);
			Object dictionary = null;
			
			dictionary = PlistParser.parse(inputStream, false);
			
			// On a parse failure or a root that is not a map, only a log line is written and
			// mTopFrame is left as it is. After an endPage it is null, so the page reports zero
			// size and draws nothing.
			if(dictionary == null){
				LWPrintLogger.d("Print SDK error!", "InputStream of the form data is incorrect.");
			}else if (dictionary instanceof Map<?, ?>) {
				
		        	@SuppressWarnings("unchecked")
					Map<String, Object> data = (Map<String, Object>) dictionary;
			        Map<String, Object> context = new HashMap<String, Object>();
			        // Resolution and tape width are read here, so changing them later does not
			        // affect the frame for the current page.
			        context.put("ObjectParameterResolution", mResolution);
			        context.put("ObjectParameterTapeWidth", mTapeWidth);
			        mTopFrame = new ObjectDataTopFrame(data, context, mDataProvider);
			        mCurrentPage = pageIndex;
			        mTopFrame.setPage(mCurrentPage);
			}else {
				LWPrintLogger.d("Print SDK error!", "the root object of the form data is not \"Map\".");
			}
		}
	}

	@Override
	public void endPage(){
		if (mDataProvider != null)
		{
			mDataProvider.endPage();
		}

		mTopFrame = null;

		return;
	}
	

	@Override
	public int getNumberOfPages() {
		// Without a provider the job has no pages.
		return 	(mDataProvider != null)? mDataProvider.getNumberOfPages():0;
	}

	@Override
	public int getContentWidthForPage(int pageIndex) {
		int width = 0;
	
		if (mTopFrame != null) {
			// Each query selects the page on the frame first and records it, which lets
			// drawContent skip a repeated setPage.
			mTopFrame.setPage(pageIndex);
			mCurrentPage = pageIndex;
			// The cast truncates the bounds, so a width of 120.7 becomes 120.
			width = (int) mTopFrame.getCurrentBounds().width();
		}
		
		return width;
	}
	
	@Override
	public int getContentHeightForPage(int pageIndex) {
		int height = 0;
	
		if (mTopFrame != null) {
			mTopFrame.setPage(pageIndex);	
			mCurrentPage = pageIndex;
			height = (int) mTopFrame.getCurrentBounds().height();
		}
		
	    return height;
	}
		
	@Override
	public int getContentMarginForPage(int pageIndex) {
		int margin = 0;

		if (mTopFrame != null) {
			mTopFrame.setPage(pageIndex);	
			mCurrentPage = pageIndex;
			margin = (int) mTopFrame.getMarginsValue();
		}
		
		return margin;
	}
	
	@Override
	public void drawContent(Canvas canvas, int pageIndex) {
		if (mTopFrame == null) {
			return;
		}
		
		if (pageIndex != mCurrentPage) {
			mTopFrame.setPage(pageIndex);
	        mCurrentPage = pageIndex;
		}
	    
	    mTopFrame.drawContent(canvas);
	}
}
