package com.MeltaRa.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageUtils {
	
	/**
	 * Get a grayscale buffer from a bitmap
	 * @param buffer
	 * @param bmp
	 */
	public static void getImageBuffer (byte[] buffer, Bitmap bmp)
	{
		// The buffer must hold at least width * height bytes, one per pixel in row order; a
		// smaller buffer throws partway through.
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		int len = pixels.length;
		for( int i = 0; i < len ; i ++ )
		{
			int c = pixels[i];
			int r = (c >> 16) & 0xff;
			int g = (c >> 8) & 0xff;
			int b = c & 0xff;
			//ARGB8888
			if( r == g && g == b )
			{
				buffer[i] = (byte)r;
			}else
			{
				//approximates 0.3 * r + 0.59 * g + 0.11 * b with shifts
				buffer[i] = (byte)((r >> 2) + (r >> 5) + (g >> 1) + (g >> 4) + (b >> 3));
			}
		}
	}

	/**
	 * Resize bitmap to Max dimension required
	 * @param bmp
	 * @param maxDimension (for the longest axis)
	 * @return
	 */
	static public Bitmap resizeToMaxDimensions(Bitmap bmp, int maxDimension)
	{
		int width = bmp.getWidth(), height = bmp.getHeight();
		Bitmap ret = bmp;
		boolean resize = false;
		if( width > height )
		{
			if( width > maxDimension )
			{
				// Integer division keeps the aspect ratio, rounding down: 1000x600 with max 500
				// gives 500x300.
				height = height * maxDimension / width;
				width = maxDimension;
				resize = true;
			}
		}else
		{
			if( height > maxDimension )
			{
				width = width * maxDimension / height;
				height = maxDimension;
				resize = true;
			}
		}
		if( resize == true )
		{
			ret = Bitmap.createScaledBitmap(bmp, width , height,false);
			// The input bitmap is recycled only when a scaled copy is made, so callers must use
			// the returned bitmap and not touch the argument afterwards.
			bmp.recycle();
		}
		return ret;
	}

	/**
	 * WARNING: requires correct layout parameters
	 * Sets an ImageView source from a resource id,
	 * but doesn't load the image with its full size
	 * (will load desired size or smaller otherwise).
	 */
	public static void setImageViewSrcScaled(ImageView view, int srcId) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Without fixed positive layout sizes (WRAP_CONTENT and MATCH_PARENT are negative) there
		// is no target size, so the image loads at full size.
		if (params == null || params.width <= 0 || params.height <= 0) {
			view.setImageResource(srcId);
			return;
		}

		///first decode picture size
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(view.getResources(), srcId, option);

		int sampleSize = 1;
		int widthLimit = params.width;
		int heightLimit = params.height;
		int outwidth = option.outWidth;
		int outheight = option.outHeight;
		// Halves until both sides are below the limits, so the decoded image is strictly smaller
		// than the view; an image exactly at the limit is still halved once.
		while (outwidth >= widthLimit || outheight >= heightLimit) {
			sampleSize <<= 1;
			outwidth >>= 1;
			outheight >>= 1;
		}
		///second decode Bitmap
		option = new BitmapFactory.Options();
		option.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), srcId, option);
		view.setImageBitmap(bitmap);
	}
}
