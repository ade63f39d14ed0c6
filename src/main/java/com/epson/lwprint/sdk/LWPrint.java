package com.epson.lwprint.sdk;

import android.content.Context;

import com.epson.lwprint.sdk.android.androidcore.PrintController;

import java.util.Map;

/**
 * One printer, as discovery reports it: the app's handle for asking the printer's status and for
 * printing a form on it. The work is done by its PrintController.
 */
public class LWPrint {

	private final Context mContext;
	private final PrintController mController;

	/**
	 * Safe off the UI thread (discovery builds printers in background tasks). The controller is
	 * told its caller first, since it reads the context when it gets the printer information.
	 */
	public LWPrint(Context context) {
		mContext = context;
		mController = new PrintController();
		mController.setCaller(this);
	}

	public Context getContext() {
		return mContext;
	}

	/** The discovery's map for this printer (name, type, host, usbmdl...); it picks the connection. */
	public void setPrinterInformation(Map<String, String> printerInfo) {
		mController.setPrinterInformation(printerInfo);
	}

	public Map<String, String> getPrinterInformation() {
		return mController.getPrinterInformation();
	}

	/** Model and printer name as the printer itself reports them; null when it does not answer. */
	public Map<String, String> getDeviceInformation() {
		return mController.getDeviceInformation();
	}

	/** The model name ("LW-600P"), the name a user picks the printer by; "" when unknown. */
	public String getModelName() {
		Map<String, String> info = mController.getPrinterInformation();
		String model = null;
		if (info != null) {
			// The USB model name wins; the name from discovery is the fallback when it is missing
			// or empty.
			model = info.get(LWPrintDiscoverPrinter.PRINTER_INFO_USBMDL);
			if (model == null || model.length() == 0) {
				model = info.get(LWPrintDiscoverPrinter.PRINTER_INFO_NAME);
			}
		}
		// Never null, so the product lookup and the screen can take it as is.
		return model == null ? "" : model;
	}

	/** Receives the print job's phases, suspension and abort, on the controller's own thread. */
	public void setCallback(LWPrintCallback callback) {
		mController.setDelegate(callback);
	}

	/**
	 * Asks the printer for its status (keys of CommandFilter, "StatusKeyTapeWidth" for the tape);
	 * blocks on the network, so not for the UI thread.
	 */
	public Map<String, Integer> fetchPrinterStatus() {
		return mController.fetchPrinterStatus();
	}

	/**
	 * Prints the provider's form in the background. The form is laid out for this model's
	 * resolution and the parameters' tape width, which the controller reads from the same map, so
	 * the drawing and the printer agree. The map must be mutable: the controller stores its
	 * defaults in it.
	 */
	public void doPrint(LWPrintDataProvider dataProvider, Map<String, Object> printParameters) {
		// A new drawer for each print, so an earlier job's resolution or tape width is not carried
		// over.
		LWPrintFormDraw draw = new LWPrintFormDraw(dataProvider);
		draw.setResolution(getResolution());
		Object tapeWidth = printParameters.get(LWPrintParameterKey.TapeWidth);
		// A missing or non-Integer tape width leaves the drawing at its own width.
		if (tapeWidth instanceof Integer) {
			draw.setTapeWidth((Integer) tapeWidth);
		}
		// The drawer is set before the job starts, so the job draws this form.
		mController.setDrawCallback(draw);
		mController.doPrint(printParameters);
	}

	/** Ends a running or suspended job; the controller then reports the abort or completion. */
	public void cancelPrint() {
		mController.cancelPrint();
	}

	/** Dots per inch of this model (180 for LW-600P, 360 for LW-1000P); 180 when unknown. */
	private int getResolution() {
		Map<String, String> product = new LWPrintProductInformation().getInformation(getModelName());
		if (product != null) {
			try {
				// A product with no resolution entry also lands here, since parseInt of null
				// throws NumberFormatException.
				return Integer.parseInt(product.get(LWPrintProductInformation.LWPrintProductResolution));
			} catch (NumberFormatException e) {
			}
		}
		// Unknown models and unreadable resolutions are all drawn at 180 dpi.
		return 180;
	}
}
