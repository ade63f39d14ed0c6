/*
 * Reads the platform API level from Build.VERSION.SDK and returns 0 if it cannot be parsed.
 */
package com.MeltaRa.coresdk;

import android.os.Build;

public class AndroidVersionHelper {

	public static int getAndroidVesion() {
		
		int sdkInt = 0;

		try {
			sdkInt = Integer.parseInt(Build.VERSION.SDK);

		} catch (Exception e) {
		}
		
		return sdkInt;
	}

}
