/*
 * Runs the MeltaRa scanner screen under Robolectric against ResolverServer, whose recorded
 * requests show what each scan sent. setUp resets the app, registers a back camera and a GPS fix,
 * then builds the screen through mController so tests can pause and resume it. The camera test
 * hands the preview a surface, pulls the opened Camera out of the decoder view by reflection and
 * feeds it a grey frame with a QR code drawn in. The search and gallery tests go through the
 * options menu, its dialogs and an activity result. Each test then waits for the started screen or
 * the error dialog.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.MeltaRa.BarcodeScanner.MeltaRaDecoderView;
import com.MeltaRa.lists.ScanListDBManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.ResolverServer;

/** Every way of scanning reaches the resolver and runs its reply: camera, manual search, gallery. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	/**
	 * Kept so the gallery helper can pause and resume the screen around the delivered result.
	 */
	private ActivityController<MeltaRa> mController;
	private MeltaRa mScanner;

	@Before
	public void setUp() {
		AppTestSupport.reset();
		addBackCamera();
		// ... and a location fix.
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled before the fix is simulated; the fix is current and accurate
		// to 10 m, and its 52.5 and 13.25 reappear as latitude and longitude at the end of the
		// manual search request.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.25);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		mController = Robolectric.buildActivity(MeltaRa.class).setup();
		mScanner = mController.get();
	}

	/** The device: a back camera mounted at 90 degrees. */
	static void addBackCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// The camera test later expects this 90 back as the preview's display orientation.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
	}

	/**
	 * Returns ZXing's module matrix, where get(x, y) is true for a dark module; callers read the
	 * real size back from getWidth and getHeight.
	 */
	static BitMatrix code(String text, BarcodeFormat format, int width, int height) throws Exception {
		return new MultiFormatWriter().encode(text, format, width, height);
	}

	/** The window hands the preview its surface, as a phone does once the screen shows; returns the opened camera. */
	private Camera startPreview() throws Exception {
		// The first SurfaceView in the window's tree is taken as the preview, and its parent is
		// read below as the MeltaRaDecoderView.
		SurfaceView preview = (SurfaceView) find(mScanner.getWindow().getDecorView(), SurfaceView.class);
		ShadowSurfaceView.FakeSurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return new Surface();
			}
		};
		// Each callback registered on the view's own holder is told the surface changed to 640 by
		// 480, through a holder whose getSurface returns a non-null Surface.
		for (android.view.SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(surface, 0, 640, 480);
		}
		// The private fields mCameraManager and mCameraDevice are read by reflection, so renaming
		// either makes this helper throw NoSuchFieldException.
		Field manager = MeltaRaDecoderView.class.getDeclaredField("mCameraManager");
		manager.setAccessible(true);
		Object cameraManager = manager.get(preview.getParent());
		Field device = cameraManager.getClass().getDeclaredField("mCameraDevice");
		device.setAccessible(true);
		return (Camera) device.get(cameraManager);
	}

	/**
	 * Depth-first search that returns the first view of the type, the given view included, or null
	 * when none matches.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private Intent waitForStartedScreen() throws Exception {
		// The next screen starts later than the action that caused it, so the test waits for a
		// queued start and only then takes it off the queue.
		AppTestSupport.waitFor(() -> shadowOf(mScanner).peekNextStartedActivity() != null);
		return shadowOf(mScanner).getNextStartedActivity();
	}

	@Test
	public void cameraFrameWithQrCodeRunsItsWebAction() throws Exception {
		Camera camera = startPreview();
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A 4:2:0 preview frame is width*height luma bytes plus half as many chroma bytes, e.g.
		// 640 by 480 gives 307200 + 153600 = 460800; filling with 128 leaves the chroma neutral
		// and the luma mid grey.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		BitMatrix qr = code("http://example.com/coffee", BarcodeFormat.QR_CODE, 200, 200);
		// The code is centred: with a 640-wide frame and a 200-wide code, left is (640 - 200) / 2
		// = 220; only luma bytes at row (top + y) of the frame are written, 0 for dark modules and
		// 255 otherwise.
		int left = (size.width - qr.getWidth()) / 2, top = (size.height - qr.getHeight()) / 2;
		for (int y = 0; y < qr.getHeight(); y++) {
			for (int x = 0; x < qr.getWidth(); x++) {
				frame[(top + y) * size.width + left + x] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		// The frame goes through the camera's preview callback, the same route a real preview
		// frame takes to the decoder.
		shadowOf(camera).invokePreviewCallback(frame);

		Intent web = waitForStartedScreen();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getDataString().startsWith("http://example.com/coffee"));
		assertTrue(ResolverServer.requests().get(0).contains("btype=ZQR_CODE"));
	}

	@Test
	public void manualSearchSendsTheTypedTextAndAnEmptyEntryNothing() throws Exception {
		mScanner.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		Dialog search = ShadowDialog.getLatestDialog();
		// Confirming the empty dialog must close it without sending anything, so the request list
		// stays empty.
		search.findViewById(R.id.dialog_positive).performClick();
		AppTestSupport.waitFor(() -> !search.isShowing());
		assertTrue(ResolverServer.requests().isEmpty());

		mScanner.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		Dialog again = ShadowDialog.getLatestDialog();
		((EditText) find(again.findViewById(R.id.dialog_content), EditText.class)).setText("4006381333931");
		again.findViewById(R.id.dialog_positive).performClick();

		Intent menu = waitForStartedScreen();
		assertEquals(Menu.class.getName(), menu.getComponent().getClassName());
		String request = ResolverServer.requests().get(0);
		// The request must carry the typed text with btype=text and end with the fix from setUp
		// and source=textentry, so this check depends on parameter order.
		assertTrue(request, request.contains("barcode=4006381333931&btype=text") && request.endsWith("&latitude=52.5&longitude=13.25&source=textentry"));
	}

	private void pickFromGallery(Bitmap picture) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The quality of 100 does not matter for PNG, which is lossless.
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		pickFromGallery(png.toByteArray());
	}

	private void pickFromGallery(byte[] content) throws Exception {
		// Both overloads write the same picked.png in the cache directory, so each pick overwrites
		// the last one.
		File file = new File(mScanner.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		mScanner.onOptionsItemSelected(new RoboMenuItem(R.id.gallery));
		Intent pick = shadowOf(mScanner).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Pausing before the result and resuming after follows the order in which Android delivers
		// a result to an activity coming back to the front.
		mController.pause();
		// The result Intent carries a file Uri pointing at the bytes just written, in place of a
		// gallery's chosen item.
		shadowOf(mScanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		mController.resume();
	}

	@Test
	public void galleryImageIsDecodedAndAnUnreadableOneShowsTheError() throws Exception {
		// An all-white 300 by 300 picture holds no code, so the read error dialog must appear.
		Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		pickFromGallery(blank);
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
		assertEquals("Could Not Read Barcode", title.getText().toString());
		// A file that is no picture at all shows the same error.
		Dialog blankError = ShadowDialog.getLatestDialog();
		pickFromGallery("not a picture".getBytes(StandardCharsets.US_ASCII));
		// Comparing identity shows that the second pick opened a new dialog instead of leaving the
		// first on top; its title must match the first one's.
		assertFalse(ShadowDialog.getLatestDialog() == blankError);
		assertEquals(title.getText().toString(),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());

		BitMatrix ean = code("4006381333931", BarcodeFormat.EAN_13, 400, 150);
		// Each matrix cell becomes one pixel, black when set, and the bitmap takes the matrix's
		// own width and height.
		Bitmap picture = Bitmap.createBitmap(ean.getWidth(), ean.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < ean.getHeight(); y++) {
			for (int x = 0; x < ean.getWidth(); x++) {
				picture.setPixel(x, y, ean.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		pickFromGallery(picture);
		assertEquals(Menu.class.getName(), waitForStartedScreen().getComponent().getClassName());
		String request = ResolverServer.requests().get(0);
		// A picked image must be sent as btype=ZEAN_13 with a request ending in source=image,
		// unlike the text type of manual entry.
		assertTrue(request, request.contains("barcode=4006381333931") && request.contains("btype=ZEAN_13") && request.endsWith("&source=image"));
	}

	@Test
	public void failedLookupIsStoredAsPendingScan() throws Exception {
		// With ResolverServer down the lookup fails, and the scan must land in the scan list
		// database as exactly one pending record.
		ResolverServer.setDown(true);
		mScanner.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) find(search.findViewById(R.id.dialog_content), EditText.class)).setText("4006381333931");
		search.findViewById(R.id.dialog_positive).performClick();

		ScanListDBManager db = ScanListDBManager.getInstance(mScanner);
		AppTestSupport.waitFor(() -> db.getTypeRecordCount(ScanListDBManager.TYPE_PENDING) == 1);
		// The search dialog must then be replaced by another one; only that the new dialog exists
		// and differs is checked, not its text.
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != search);
		assertNotNull(ShadowDialog.getLatestDialog());
		assertFalse(ShadowDialog.getLatestDialog() == search);
	}
}
