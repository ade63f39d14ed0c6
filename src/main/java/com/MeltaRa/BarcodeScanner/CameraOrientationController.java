package com.MeltaRa.BarcodeScanner;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Turns the camera preview with the screen, so the scanner need not be locked to landscape.
 */
public class CameraOrientationController {

	/** Null below API 9, where the back camera's mounting cannot be read; the scanner then locks landscape. */
	public static CameraOrientationController newInstance() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
			return null;
		}
		return new CameraOrientationController();
	}

	/**
	 * The preview turns by the back camera's mounting angle less the screen's rotation.
	 */
	public void setCameraDisplayOrientation(Activity activity, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Camera.open() opens camera 0, the first back-facing one.
		Camera.getCameraInfo(0, info);
		// ROTATION_0, and any value not listed below, leaves 0.
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		// Adding 360 keeps the value non-negative before the modulo. A camera mounted at 90 with
		// the screen at 270 gives (90 - 270 + 360) % 360 = 180.
		camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
	}
}
