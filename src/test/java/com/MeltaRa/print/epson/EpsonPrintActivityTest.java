/*
 * Drives the print screen the way a user reaches it, from the card screen's print button, against
 * a StandInPrinter that setUp starts through SLPrintManagerTest after storing CARD in preferences.
 * Each test opens screens through open, which records their controllers in mScreens so tearDown
 * can take them through the rest of their lifecycle and then clear the device error and stop the
 * printer. The error is set through a static call, so clearing it keeps it out of the next test.
 * Dialog checks read whichever dialog ShadowDialog recorded last, so each check depends on the
 * click just before it having raised that dialog.
 */
package com.MeltaRa.print.epson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.MeltaRa.AppTestSupport;
import com.MeltaRa.DisplayCode;
import com.MeltaRa.R;
import com.MeltaRa.print.SLPrintManagerTest;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.view.SLLimitedEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.printer.StandInPrinter;

/** My QR card → Print: the print screen's intro, the stand-in printer found, labels printed, its errors shown. */
@RunWith(RobolectricTestRunner.class)
public class EpsonPrintActivityTest {

	/**
	 * Card data saved to preferences in setUp. openFromTheCard checks that the print intent
	 * carries exactly this string, and the printed labels are checked against it.
	 */
	private static final String CARD = "MECARD:N:Doe,Jane;TEL:+15550100;;";

	/**
	 * Controllers of the screens opened through open, kept so tearDown can pause, stop and destroy
	 * each one.
	 */
	private final List<ActivityController<?>> mScreens = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Runs before the printer is started and the card is saved, so nothing it resets can undo
		// those two steps.
		AppTestSupport.reset();
		Context context = RuntimeEnvironment.getApplication();
		SLPrintManagerTest.startPrinter(context);
		// The card screen reads its data from this preference, which is how the intent checked in
		// openFromTheCard comes to carry CARD.
		SLPreferenceManager.getInstance(context).setQRCardData(CARD);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : mScreens) {
			// Runs the reverse of setup's create, start and resume, so each screen's leaving code
			// runs before the printer stops.
			screen.pause().stop().destroy();
		}
		StandInPrinter.setDeviceError(0);
		StandInPrinter.stop();
	}

	@Test
	public void cardPrintsTwoLabelsWithItsQrAndText() throws Exception {
		EpsonPrintActivity screen = openFromTheCard();
		// The intro shows on the first open, and its negative button both closes it and records it
		// as shown, as the next assertion checks.
		dialogButton(R.id.dialog_negative); // Try it now
		assertTrue(SLPreferenceManager.getInstance(screen).getEpsonPrintIntroShown());
		Spinner printers = waitForPrinter(screen);
		// The spinner's selected entry is compared with the model string that StandInPrinter
		// reports.
		assertEquals(StandInPrinter.MODEL, printers.getSelectedItem());

		((EditText) screen.findViewById(R.id.qr_card_label_edit_text)).setText("Jane Doe\n+1 555 0100");
		EditText copies = (EditText) screen.findViewById(R.id.qr_card_copies_text);
		copies.setText("99999999999"); // more than an int holds: set back to one, nothing printed
		screen.findViewById(R.id.epson_print_button).performClick();
		// The rejected count is written back into the field as 1, so the test has to set the count
		// again before the second tap.
		assertEquals("1", copies.getText().toString());
		copies.setText("2");
		screen.findViewById(R.id.epson_print_button).performClick();
		// Two copies of the card must give two labels, each checked against CARD.
		SLPrintManagerTest.assertLabelsPrinted(2, CARD);
		// A print that succeeds leaves the latest dialog closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A label set to fewer rows than the card's three takes its lines in order. */
	@Test
	public void labelOfFewerRowsTakesItsLinesInOrder() {
		SLLimitedEditText label = new SLLimitedEditText(RuntimeEnvironment.getApplication());
		// In both halves the row limit is set before the text that must fit it.
		label.setMaxNumOfRows(2);
		label.setText("Jane Doe\n+1 555 0100");
		assertArrayEquals(new String[] { "Jane Doe", "+1 555 0100" }, label.getTextByRows());
		label.setMaxNumOfRows(1);
		label.setText("Jane Doe");
		assertArrayEquals(new String[] { "Jane Doe" }, label.getTextByRows());
	}

	@Test
	public void introOffersLearnMoreOnceOnly() {
		// Opened directly with an intent shaped like the card's, bypassing the card screen. The
		// width extra only needs to be some positive number.
		EpsonPrintActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), EpsonPrintActivity.class)
				.putExtra("QRCARD_DATA", CARD).putExtra("QRCARD_WIDTH", 300));
		assertEquals(screen.getString(R.string.epsonprint_intro_title), dialogTitle());
		// Learn more starts a view intent for the URL from SLBuildConfigManager and finishes the
		// print screen.
		dialogButton(R.id.dialog_positive); // Learn more
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(SLBuildConfigManager.getInstance(screen).getEpsonlearnMoreUrl(), page.getDataString());
		assertTrue(screen.isFinishing());

		// Reopening with the same intent creates no new dialog now that the flag is set. The
		// latest dialog is therefore still this intro, and it is closed.
		Dialog intro = ShadowDialog.getLatestDialog();
		open(screen.getIntent());
		assertTrue(intro == ShadowDialog.getLatestDialog() && !intro.isShowing());
	}

	/** A device error shows its own dialog; a printer gone since it was found shows the connection error. */
	@Test
	public void tapeEndThenAnUnreachablePrinterShowTheirErrors() throws Exception {
		// Marking the intro as shown first keeps it from covering the screen, so the first dialog
		// after printing is the error one.
		SLPreferenceManager.getInstance(RuntimeEnvironment.getApplication()).setEpsonPrintIntroShown();
		// The device error is set before the screen opens. The print should then show the title
		// from epson_error_title_42.
		StandInPrinter.setDeviceError(0x42);
		EpsonPrintActivity screen = openFromTheCard();
		waitForPrinter(screen);

		screen.findViewById(R.id.epson_print_button).performClick();
		// The error dialog follows the print's result, which arrives off the click's call, so the
		// test waits until it is showing.
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(screen.getString(R.string.epson_error_title_42), dialogTitle());
		dialogButton(R.id.dialog_positive);
		// No label is stored while the device error is set.
		assertEquals(0, StandInPrinter.labels().size());

		// Switched off: the screen still lists it (the looper has not run since), the print finds it gone.
		StandInPrinter.stop();
		screen.findViewById(R.id.epson_print_button).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(screen.getString(R.string.epson_error_title_5), dialogTitle());
	}

	/** My QR card → Print, then the print screen it opens. */
	private EpsonPrintActivity openFromTheCard() {
		// The card screen is built with full setup, and the intent its print button starts is
		// captured from its shadow rather than launched.
		DisplayCode card = Robolectric.buildActivity(DisplayCode.class).setup().get();
		card.findViewById(R.id.qrcard_print).performClick();
		Intent intent = shadowOf(card).getNextStartedActivity();
		assertEquals(EpsonPrintActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(CARD, intent.getStringExtra("QRCARD_DATA"));
		// Only checks that the width is positive, not any particular value.
		assertTrue(intent.getIntExtra("QRCARD_WIDTH", 0) > 0);
		return open(intent);
	}

	private EpsonPrintActivity open(Intent intent) {
		// setup takes the screen to resumed and visible, so any intro dialog is already up when
		// the caller gets the screen.
		ActivityController<EpsonPrintActivity> screen = Robolectric.buildActivity(EpsonPrintActivity.class, intent).setup();
		mScreens.add(screen);
		return screen.get();
	}

	private static Spinner waitForPrinter(EpsonPrintActivity screen) throws Exception {
		Spinner printers = (Spinner) screen.findViewById(R.id.printer_select_spinner);
		// Printer discovery is not finished when setup returns, so the spinner is polled until it
		// holds exactly one entry.
		AppTestSupport.waitFor(() -> printers.getCount() == 1);
		return printers;
	}

	private static String dialogTitle() {
		// Reads the title of the last dialog shown, so it fails if no dialog has been shown yet.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString();
	}

	private static void dialogButton(int id) {
		// Clicks by view id on the latest dialog. The intro and the error dialogs both use
		// dialog_positive and dialog_negative.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}
}
