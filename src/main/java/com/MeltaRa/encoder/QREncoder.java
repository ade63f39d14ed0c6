/*
 * Renders a string as a QR code bitmap. The text is encoded through zxing with UTF-8 and error
 * correction level M, then each module is scaled to a square block of pixelsize pixels, surrounded
 * by a white quiet zone PADDING_MODULES modules wide. Returns null when encoding fails or the
 * bitmap cannot be allocated.
 */
package com.MeltaRa.encoder;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Hashtable;

public class QREncoder 
{
	/**
	 * Width of the white border, in modules, added on each side of the code.
	 */
	private static final int PADDING_MODULES = 2;
	/**
	 * Smallest module size in pixels, applied when enable_upscale is false; the bitmap can then be
	 * larger than maxsize.
	 */
	private static final int MIN_MODULE_SIZE = 10;

	public static Bitmap encodeQRCode(String QRContent, int maxsize, boolean enable_upscale)
    {  
        //try to generate a matrix 
    	QRCode qrcode = new QRCode();
        try 
        {
            Hashtable<EncodeHintType,String> hints = new Hashtable<EncodeHintType,String>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            qrcode = Encoder.encode(QRContent, ErrorCorrectionLevel.M, hints);
        }
        catch (WriterException e) 
        {
            e.printStackTrace();
            return null;
        } 

        ByteMatrix mat = qrcode.getMatrix();
        final int width = mat.getWidth();
        final int height = mat.getHeight();

        final int width_padded = width + PADDING_MODULES * 2;
        final int height_padded = height + PADDING_MODULES * 2;

        //get pixel size
        int pixelsize = maxsize / width_padded;

        if (enable_upscale == false)
        {
        	//keep modules at least MIN_MODULE_SIZE pixels wide
        	if (pixelsize < MIN_MODULE_SIZE)
        		pixelsize = MIN_MODULE_SIZE;
        }

        //the code is wider than the requested size, fall back to one pixel per module
        if (pixelsize < 1) 
        {
            // Reached only when upscaling is enabled and maxsize is below the padded module count,
            // so the bitmap is larger than maxsize.
            pixelsize = 1;
        }
        
        final int outWidth = pixelsize * width_padded;
        final int outHeight = pixelsize * height_padded;

        Bitmap outputBitmap = null;
        try
        {
        	outputBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError er) 
        {
            return null;
        }

        int padmetric = PADDING_MODULES * pixelsize; 
        
        //make line image
        int[] bits = new int[outWidth];
        for (int x = 0; x < outWidth; x++)
        {
        	bits[x] = Color.WHITE;
        }     

        // Fills the top quiet zone.
        for (int y = 0; y < padmetric; y++) 
        {
        	outputBitmap.setPixels(bits, 0, outWidth, 0, y, outWidth, 1);
        }

        // Fills the bottom quiet zone.
        for (int y = outHeight - padmetric; y < outHeight; y++) 
        {
        	outputBitmap.setPixels(bits, 0, outWidth, 0, y, outWidth, 1);
        }
        
        //output to square bitmap
        int offset_y = padmetric; 
        for (int y = 0; y < height; y++) 
        {
            int offset_x = padmetric; 
            for (int x = 0; x < width; x++) 
            {
            	int color;

                // A matrix value of 0 is a light module; any other value is drawn black.
                if (mat.get(x, y) == 0)
                    color = Color.WHITE;
                else
                    color = Color.BLACK;
                
                for (int mx = 0; mx < pixelsize; mx++)
                {
                	bits[offset_x] = color;
                    offset_x++;
                }
            }//for x

            // The finished row is copied pixelsize times, which makes each module a square and
            // advances offset_y past it.
            for (int my = 0; my < pixelsize; my++) 
         	{
           		outputBitmap.setPixels(bits, 0, outWidth, 0, offset_y, outWidth, 1);
           		offset_y++;
	        }
        }
            
        return outputBitmap;
    }  
}
