package com.epson.lwprint.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Class providing bitmap binarization function for black/white printing.
 */
public class LWPrintBitmapBinarizer {
	
	static {
		// Loads the native library once, when the class is first used, before any native method
		// below can run. If it is missing, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("LWPrint");
	}
	
	/**
	 * Function the converted to binary print data by threshold value of input bitmap data.<br>
	 * Set the size you want to print on the width and height parameter. Tape width is ignored.<br/>
	 * You can set -1 to print on the white. <br/>
	 *  <table border="1">
	 *  <tr>
	 *  <th>
	 *  Bitmap(input)
	 *  </th>
	 *  <th>
	 *  Bitmap(after binarize)
	 *  </th>
	 *  </tr>
	 *  <tr>
	 *  <td>
	 *  <img src="color.png"  alt="input" />
	 *  </td> 
	 *  <td>
	 *  <img src="convertByThreshold.png" alt="threshold" />
	 *  </td>
	 *  </tr>
	 *  </table>
	 * @param bitmap  Bitmap to be printed.
	 * @param width  Print width.
	 * @param height  Print height.
	 * @param color Background color(Color.TRANSPARENT, Color.WHITE, Color.RED, Color.MAGENTA, Color.YELLOW).
	 * @param threshold Threshold value.
	 * @return  Binary bitmap color is  Color.BLACK or Color.WHITE or Color.TRANSPARENT.<br/>
	 *          Return null if the conversion fails.
	 */
	public static Bitmap convertByThreshold(Bitmap bitmap, int width, int height, int color, int threshold) {
		// When width or height is 0, this is null and null is what the native call receives.
		Bitmap binaryBitmap = convertBitmapSize(bitmap, width, height);
		boolean result = nativeConvertByThreshold(binaryBitmap, color, threshold);
		// On failure the result is dropped, so callers get null rather than a bitmap the native
		// step reported as failed.
		if(!result){
			binaryBitmap = null;
		}
		return binaryBitmap;
	}
	
	/**
	 * Function the converted to binary print data by dither method value of input bitmap data.<br/>
	 * Set the size you want to print on the width and height parameter. Tape width is ignored.<br/>
	 * You can set -1 to print on the white. <br/>
	 * 
	 *  <table border="1">
	 *  <tr>
	 *  <th>
	 *  Bitmap(input)
	 *  </th>
	 *  <th>
	 *  Bitmap(after binarize)
	 *  </th>
	 *  </tr>
	 *  <tr>
	 *  <td>
	 *  <img src="color.png" alt="input" />
	 *  </td>
	 *  <td>
	 *  <image  src="convertByDither.png" alt="Dither" />
	 *  </td>
	 *  </tr>
	 *  </table>
	 * @param bitmap  Bitmap to be printed.
	 * @param width  Print width.
	 * @param height  Print height.
	 * @param color Background color(Color.TRANSPARENT, Color.WHITE, Color.RED, Color.MAGENTA, Color.YELLOW).
	 * @return  Binary bitmap color Color.BLACK or Color.WHITE or Color.TRANSPARENT.<br/>
	 * 			Return null if the conversion fails.
	 */
	public static Bitmap convertByDither(Bitmap bitmap, int width, int height, int color) {
		Bitmap binaryBitmap = convertBitmapSize(bitmap, width, height);
		boolean result = nativeConvertByDither(binaryBitmap, color);
		if(!result){
			binaryBitmap = null;
		}
		return binaryBitmap;
	}
	
	/**
	 * Function the converted to binary print data by screen method value of input bitmap data.<br/>
	 * Set the size you want to print on the width and height parameter. Tape width is ignored.<br/>
	 * You can set -1 to print on the white<br/>
	 * 
	 *  <table border="1">
	 *  <tr>
	 *  <th>
	 *  Bitmap(input)
	 *  </th>
	 *  <th>
	 *  Bitmap(after binarize)
	 *  </th>
	 *  </tr>
	 *  <tr>
	 *  <td>
	 *  <img src="color.png"  alt="input" />
	 *  </td> 
	 *  <td>
	 *  <img src="convertByScreen.png"  alt="screen" />
	 *  </td>
	 *  </tr>
	 *  </table>
	 * @param bitmap  Bitmap to be printed.
	 * @param width  Print width.
	 * @param height  Print height.
	 * @param color Background color(Color.TRANSPARENT, Color.WHITE, Color.RED, Color.MAGENTA, Color.YELLOW).
	 * @return  Binary bitmap color Color.BLACK or Color.WHITE or Color.TRANSPARENT.<br/>
	 * 			Return null if the conversion fails.
	 */
	public static Bitmap convertByScreen(Bitmap bitmap, int width, int height, int color) {
		Bitmap binaryBitmap = convertBitmapSize(bitmap, width, height);
		boolean result = nativeConvertByScreen(binaryBitmap, color);
		if(!result){
			binaryBitmap = null;
		}
		return binaryBitmap;
	}
	
	
	/**
	 * Scales the bitmap to the given size on a white background.
	 * @param bitmap  Bitmap to be printed.
	 * @param width  Print width.
	 * @param height  Print height.
	 * @return  The scaled bitmap, or null if width or height is 0.
	 */
	private static Bitmap convertBitmapSize(Bitmap bitmap, int width, int height) {
		Bitmap newBitmap=null;
		// Only zero is screened. Negative sizes reach Bitmap.createBitmap, which throws
		// IllegalArgumentException for non-positive dimensions.
		if(width!=0&&height!=0){
			RectF bitmapRect = new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());
			RectF viewRect = new RectF(0.0f, 0.0f, width, height);
			Matrix m = new Matrix();
			// FILL scales each axis on its own, so the aspect ratio is not kept. A 200x100 source
			// drawn into 100x100 is scaled 0.5 across and 1.0 down.
			m.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.FILL);

			// Always ARGB_8888, so the native step gets 32-bit pixels whatever the source config
			// was.
			newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);
			// White goes down first so transparent source pixels end up white, not transparent,
			// before binarization.
			canvas.drawColor(Color.WHITE);
			Paint paint = new Paint();
			canvas.drawBitmap(bitmap, m, paint);
		}
		
		return newBitmap;
	}
	
	/**
	 * This method is a native method.
	 * @param bitmap  Bitmap to be binarized.
	 * @param color Background color(Color.TRANSPARENT, Color.WHITE, Color.RED, Color.MAGENTA, Color.YELLOW).
	 * @param threshold Threshold.
	 * @return  whether the conversion succeeded.
	 */
	private static native boolean nativeConvertByThreshold(Bitmap bitmap, int color, int threshold);
	
	/**
	 * This method is a native method.
	 * @param bitmap  Bitmap to be binarized.
	 * @param color Background color(Color.TRANSPARENT, Color.WHITE, Color.RED, Color.MAGENTA, Color.YELLOW).
	 * @return  whether the conversion succeeded.
	 */
	private static native boolean nativeConvertByDither(Bitmap bitmap, int color);
	
	
	/**
	 * This method is a native method.
	 * @param bitmap  Bitmap to be binarized.
	 * @param color Background color(Color.TRANSPARENT, Color.WHITE, Color.RED, Color.MAGENTA, Color.YELLOW).
	 * @return  whether the conversion succeeded.
	 */
	private static native boolean nativeConvertByScreen(Bitmap bitmap, int color);
	
}
