/*
 * Saves a bitmap to the gallery, first through MediaStore and, if that returns no URL, by writing
 * a JPEG into a qrcard folder on external storage. After a save, it notifies the media scanner. On
 * KitKat and later it scans the single file path through MediaScannerConnection. On older versions
 * it broadcasts ACTION_MEDIA_MOUNTED for the whole external storage root. The constructor picks
 * the route by whether it creates AdvancedImageSaver.
 */
package com.MeltaRa.device;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.MeltaRa.coresdk.AndroidVersionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

public class ImageUtil {
	private class AdvancedImageSaver {
	    public void scanNewFile(final String filePath) {		    	    
			// The scan runs asynchronously; the callback only logs, and its result never reaches
			// saveImageInGallery.
			MediaScannerConnection.scanFile(mContext, new String[] { filePath
			.toString() }, null,
			new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					Log.d("ExternalStorage", "Scanned " + path + ":");
					Log.d("ExternalStorage", "-> uri=" + uri);
				}
			});	 	    
	    }
	}
	
	private static final String QRCARD_FILE_TITLE = "QRCard";
	private Context mContext;
	private AdvancedImageSaver advancedImageSaver;
	
	public ImageUtil(Context context)
	{
		// Below KitKat, advancedImageSaver stays null, which saveImageInGallery checks to choose
		// the broadcast route.
		if(AndroidVersionHelper.getAndroidVesion() >= Build.VERSION_CODES.KITKAT)
		{
			advancedImageSaver = new AdvancedImageSaver();
		}
		mContext = context;
	}
	
	
	public boolean saveImageInGallery(Bitmap imageBitmap, ContentResolver mContentResolver)
	{	
		String url = MediaStore.Images.Media.insertImage(mContentResolver, imageBitmap, QRCARD_FILE_TITLE, QRCARD_FILE_TITLE);
		Random generator = new Random();
		// The suffix is in 0 to 9999; for example, 437 gives QRCard-437.jpg. Two saves can draw
		// the same number, and saveImage then deletes and replaces the earlier file.
		int n = 10000;
		n = generator.nextInt(n);
		String fName = "QRCard-"+ n +".jpg";
		// Starts true, so a MediaStore insert that returned a URL counts as saved without writing
		// any file.
		boolean success = true;
		if (url == null ){
			success = saveImage(imageBitmap, fName);
		}
		
		if(success)
		{
			if(advancedImageSaver != null ){			
				// This path must match the folder and file name that saveImage writes.
				String fPath = Environment.getExternalStorageDirectory().toString() + "/qrcard/" + fName;
				advancedImageSaver.scanNewFile(fPath );
			}
			else{								
				this.mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory() )));
			}
		}
		return success;
	}
	
	private boolean saveImage(Bitmap finalBitmap, String fName) {

	    String root = Environment.getExternalStorageDirectory().toString();
	    File myDir = new File(root + "/qrcard");    
	    // The mkdirs result is ignored. If the folder cannot be created, the FileOutputStream
	    // constructor throws, and the catch below returns false.
	    myDir.mkdirs();
	    File file = new File (myDir, fName);
	    if (file.exists ()) file.delete (); 
	    boolean saved = false;
	    try (FileOutputStream out = new FileOutputStream(file)) {
	       // JPEG at quality 90; any exception leaves saved false, closes the stream and removes
	       // the partly written file.
	       finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	       out.flush();
	       out.close();
	       saved = true;

	    } catch (Exception e) {
	       file.delete();
	    }
	    return saved;
	 }
}
