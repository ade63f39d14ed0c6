package com.MeltaRa.BarcodeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The native decoder stand-in finds nothing, so a camera frame is decoded by the ZXing fallback. */
@RunWith(RobolectricTestRunner.class)
public class DecoderModuleTest {

	private static final int WIDTH = 640;
	private static final int HEIGHT = 480;

	/** A grey camera frame (luminance plane) with the QR code drawn black on white in its middle. */
	static byte[] frameWithQr(String text) throws Exception {
		// A YUV 4:2:0 frame: the luminance plane of 640*480 = 307200 bytes plus half that again
		// for colour, 460800 bytes in all. Only the first plane is drawn on.
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		// 300 is only the requested size, so placement uses the matrix's own width and height.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// Centred: for a 300x300 matrix, (640-300)/2 = 170 from the left and (480-300)/2 = 90 from
		// the top.
		int left = (WIDTH - matrix.getWidth()) / 2;
		int top = (HEIGHT - matrix.getHeight()) / 2;
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				frame[(top + y) * WIDTH + left + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}

	@Test
	public void qrFrameIsDecodedAndBlankFrameIsNot() throws Exception {
		DecoderModule decoder = DecoderModule.getInstance(true);

		BarcodeObject found = decoder.decode(frameWithQr("http://example.com/qr"), WIDTH, HEIGHT, 400, 400, true);
		assertEquals("ZQR_CODE", found.barcodeTypeStr);
		assertEquals("http://example.com/qr", found.barcodeValue);

		byte[] blank = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(blank, (byte) 128);
		// The same decoder must give null, not throw, for a frame that holds no code.
		assertNull(decoder.decode(blank, WIDTH, HEIGHT, 400, 400, true));
	}
}
