package com.epson.lwprint.sdk;

import java.util.Map;

/**
 * LWPrintDiscoverPrinterCallback.
 */
public interface LWPrintDiscoverPrinterCallback {

    /**
     * Called if a printer is found that matches the specified conditions.<br>
     * 
     * @param discoverPrinter Class instance used for discovering printers.
     * @param info ConnectionType, TCPPort, IPAddress, PrinterName properties and values. 
     */
    public void onFindPrinter(final LWPrintDiscoverPrinter discoverPrinter, final Map<String, String> info);
    
    /**
     * Called when a previously found printer is removed.<br>
     * 
     * @param discoverPrinter Class instance used for discovering printers.
     * @param info ConnectionType, TCPPort, IPAddress, PrinterName properties and values. 
     */
    public void onRemovePrinter(final LWPrintDiscoverPrinter discoverPrinter, final Map<String, String> info);
}
