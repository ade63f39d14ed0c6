/*
 * Base for the port 9100 transports. It drops the manager the base constructor created, so each
 * subclass must supply its own, and it returns the "host" entry as the address (null for a null
 * map).
 */
package com.epson.lwprint.sdk.android.androidcore;

import java.io.InputStream;
import java.util.Map;

public class DeviceConnectionPort9100 extends DeviceConnection {

    public DeviceConnectionPort9100(Map<String, String> aPrinterInfo) {
        super(aPrinterInfo);
        accessManager = null;
    }

    public int openStream(InputStream inputStream) {
        return 0;
    }
    public String getIpAddress(Map<String, String> aPrinterInfo) {
        String ipAddress = null;
        if (aPrinterInfo != null) {
            ipAddress = aPrinterInfo.get("host");
        }
        return ipAddress;
    }
}
