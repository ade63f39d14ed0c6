/*
 * Draws a scanning viewfinder over the camera preview surface: when the overlay is on, it shades
 * the area around a centered window in translucent blue, outlines the window in white and draws a
 * thin red line across its middle. The paints and rectangles are created once, the first time the
 * overlay is turned on, and every later onDraw reuses them.
 */
package com.MeltaRa.BarcodeScanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceView;

/**
 * Surface object for displaying preview of camera user's seeing
 */
public class VideoPreview extends SurfaceView
{
	private boolean showOverlay;
	private Paint shadePaint;
	private Paint borderPaint;
	private Rect borderRect;
	private Rect leftRect;
	private Rect rightRect;
	private Rect topRect;
	private Rect bottomRect;
	/**
	 * Guards onDraw, because the paints and rectangles stay null until the overlay is first
	 * enabled.
	 */
	private boolean drawingObjectsInitiated=false;
	private Paint linePaint;
	private Rect lineRect;
	
	public VideoPreview(Context context, boolean showOverlay)
	{
		super(context);
		setShowOverlay(showOverlay);
	}
	
	private void initDrawingObjects()
	{
		shadePaint = new Paint();
		shadePaint.setColor(Color.rgb(56, 132, 212));
		shadePaint.setAlpha(150);
		borderPaint = new Paint();
 		borderPaint.setStyle(Paint.Style.STROKE);
 		borderPaint.setColor(Color.WHITE);
 		leftRect = new Rect();
 		rightRect = new Rect();
 		topRect = new Rect();
 		bottomRect = new Rect();
 		borderRect = new Rect();
 		linePaint = new Paint();
 		linePaint.setColor(Color.RED);
 		linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
 		linePaint.setAlpha(180);
 		lineRect = new Rect();
 		drawingObjectsInitiated=true;
	}

    @Override
    protected void onDraw(Canvas canvas) 
    {
    	if (showOverlay && drawingObjectsInitiated)
    	{
	    	int width = getWidth();
	    	int height = getHeight();
	    	
	    	// take some pixels from left and right side
	    	int leftPoint = 0;
	    	int rightPoint = 0;
	    	int topPoint = 0;
	    	int bottomPoint = 0;
			// In landscape, 800x480 gives a window from 200 to 600 across and 96 to 384 down. In
			// portrait the window is about a square of side 2*width/3: 480x800 gives 80 to 400
			// across and 400-160=240 to 560 down.
			if(width > height)
			{
				leftPoint = width/4;
				rightPoint = width - leftPoint;
				topPoint = height/5;
				bottomPoint = height - topPoint;
			}
			else
			{
				leftPoint = width/6;
				rightPoint = width - leftPoint;
				topPoint = height/2-width/3;
				bottomPoint = height - topPoint;
			}    	
	    	
	    	leftRect.set(0, 0, leftPoint, height);
	    	rightRect.set(rightPoint, 0, width, height);
	    	topRect.set(leftPoint, 0, rightPoint, topPoint);
	    	bottomRect.set(leftPoint, bottomPoint, rightPoint, height);
	    	// border of the viewfinder window between the side rectangles
	    	borderRect.set(leftPoint, topPoint, rightPoint, bottomPoint);
	    	
	    	canvas.drawRect(leftRect, shadePaint);
	    	canvas.drawRect(rightRect, shadePaint);
	    	canvas.drawRect(topRect, shadePaint);
	    	canvas.drawRect(bottomRect, shadePaint);
			canvas.drawRect(borderRect, borderPaint);
	    	//Draw red line in the middle
			int lineLeftPoint = leftPoint + 7;
			int lineRightPoint = rightPoint - 7;
			int lineTopPoint = height / 2;
			int lineBottomPoint = lineTopPoint + 1;
			lineRect.set(lineLeftPoint, lineTopPoint, lineRightPoint, lineBottomPoint);
			canvas.drawRect(lineRect, linePaint);
    	}
	}
    
    public void setShowOverlay(boolean showOverlay)
    {
    	this.showOverlay=showOverlay;
    	
    	// Turning the overlay off keeps the objects, so turning it on again does not reallocate
    	// them.
    	if(this.showOverlay && !drawingObjectsInitiated)
    	{
    		initDrawingObjects();
    	}
    }
}
