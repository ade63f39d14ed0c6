/*
 * Base connection whose I/O does nothing: open, send, receive, close and the port check return
 * true, while receiveAll and getPrinterStatus return null. The constructor keeps the printer info
 * map and creates a plain AccessManager with a statusLength looked up from the "usbmdl" entry;
 * subclasses replace that manager.
 */
package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.Map;

public class DeviceConnection {
    public static final int DEVICE_CONNECTION_SEND_TIMEOUT = 120000;        // ms
    public static final int DEVICE_CONNECTION_OPEN_TIMEOUT = 15000;         // ms
    // 印刷中判定
    boolean printProcessing;

    Map<String, String> printerInfo;
    AccessManager accessManager;
    public DeviceConnection(Map<String, String> aPrinterInfo) {
        this.printerInfo = aPrinterInfo;
        accessManager = new AccessManager(this);
        // A null printer info map fails here with a NullPointerException.
        accessManager.statusLength = new LWPrintProductInformation().getStatusLengthForModel(printerInfo.get("usbmdl"));
    }
    public boolean open() {
        return true;}
    public boolean send(byte[] aBytes, int aLength) {
        return true;
    }
    public boolean receive(byte[] aBytes, int aLength) {
        return true;}
    public byte[] receiveAll(int aTimeOut) {
        return null;
    }
    public boolean close() { return true;
    }
    /**
     * Clears printProcessing, which the Bluetooth subclass checks to keep its link open during
     * printing.
     */
    public boolean compulsionClose() {
        printProcessing = false;
        return true;
    }

    public void resetPrinter(){}
    public boolean getPortStatus(){return true;}

    public Map<String, String> getPrinterStatus(){return null;}
}
