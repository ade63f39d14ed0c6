package com.MeltaRa.print;

import com.epson.lwprint.sdk.LWPrint;

import java.util.List;

/**
 * Told of the printers that discovery finds. Calls come from discovery's threads, not the UI
 * thread.
 */
public interface SLFindPrinterCallback {

    /** A printer was found (or found again). */
    void printerFound(LWPrint lwPrint);

    /** All printers known now, in the order they were found; a new list on every change. */
    void listPrinters(List<LWPrint> printers);
}
