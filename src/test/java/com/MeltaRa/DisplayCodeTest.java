/*
 * Tests DisplayCode, the screen that makes a MECARD QR card from a form. The first test fills the
 * form and clicks make, then checks the card stored in SLPreferenceManager, that the image decodes
 * back to it, and that a reopened screen shows it again. The second seeds the preference, then
 * checks that save inserts an image into the gallery and share opens ShareDialog. decode reads the
 * image back through DecoderModule, the decoder the scanner uses.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.MeltaRa.BarcodeScanner.BarcodeObject;
import com.MeltaRa.BarcodeScanner.DecoderModule;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.sharing.ShareDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The user's own QR card: made from the form, shown as a QR code that reads back, saved and shared. */
@RunWith(RobolectricTestRunner.class)
public class DisplayCodeTest {

	/**
	 * What the form's fields produce: last name, comma, first name under N, the phone under TEL,
	 * closed by two semicolons.
	 */
	private static final String CARD = "MECARD:N:Doe,Jane;TEL:+15550100;;";

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	@Test
	public void cardIsMadeFromTheFormAndItsQrReadsBack() {
		DisplayCode screen = Robolectric.buildActivity(DisplayCode.class).setup().get();
		EditText name = (EditText) screen.findViewById(R.id.qrcard_fname);

		// Without a name nothing is made and the name is asked for.
		((EditText) screen.findViewById(R.id.qrcard_phone)).setText("+15550100");
		screen.findViewById(R.id.qrcard_make).performClick();
		// A phone alone isn't enough: the first-name field gets an error, nothing is stored and
		// save stays disabled.
		assertNotNull(name.getError());
		assertEquals("", SLPreferenceManager.getInstance(screen).getQRCardData());
		assertFalse(screen.findViewById(R.id.qrcard_save).isEnabled());

		name.setText("Jane");
		((EditText) screen.findViewById(R.id.qrcard_lname)).setText("Doe");
		screen.findViewById(R.id.qrcard_make).performClick();
		// The stored card and the QR image read back must match the same string.
		assertEquals(CARD, SLPreferenceManager.getInstance(screen).getQRCardData());
		assertEquals(CARD, decode(screen));

		// The card is kept: the screen opened again shows it and fills the form.
		DisplayCode again = Robolectric.buildActivity(DisplayCode.class).setup().get();
		// A new screen reads the stored card on creation: it shows the same code and fills the
		// first-name field.
		assertEquals(CARD, decode(again));
		assertEquals("Jane", ((EditText) again.findViewById(R.id.qrcard_fname)).getText().toString());
	}

	@Test
	public void saveInsertsTheCardIntoTheGalleryAndShareOffersIt() {
		// Stored before the screen is built, so it opens already holding a card.
		SLPreferenceManager.getInstance(RuntimeEnvironment.getApplication()).setQRCardData(CARD);
		DisplayCode screen = Robolectric.buildActivity(DisplayCode.class).setup().get();

		screen.findViewById(R.id.qrcard_save).performClick();
		ShadowContentResolver resolver = shadowOf(screen.getContentResolver());
		// Saving inserts a row into external MediaStore images named QRCard and reports it with a
		// toast.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
		assertEquals("QRCard", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals(screen.getString(R.string.msg_qrcard_saved), ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.qrcard_share).performClick();
		// Share shows the app's ShareDialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The card's QR image read back by the app's own decoder. */
	static String decode(DisplayCode screen) {
		// The card is drawn as a BitmapDrawable; the cast fails if the view holds anything else.
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qrcard_image)).getDrawable()).getBitmap();
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] luminance = new byte[w * h];
		for (int i = 0; i < pixels.length; i++) {
			// The low byte of an ARGB pixel is its blue channel, equal to grey in a
			// black-and-white image: black 0xFF000000 gives 0, white 0xFFFFFFFF gives 0xFF.
			luminance[i] = (byte) (pixels[i] & 0xff);
		}
		// The whole bitmap serves as both the frame and the area given; no code found gives null,
		// passed on as a null value.
		BarcodeObject code = DecoderModule.getInstance(true).decode(luminance, w, h, w, h, true);
		return code == null ? null : code.barcodeValue;
	}
}
