/*
 * TCP port 9100 connection, with its UDP side channel, that adds lookups of the "Serial Number"
 * and "Device Status" entries in a given printer info map; each lookup returns null for a null
 * map.
 */
package com.epson.lwprint.sdk.android.androidcore;

import java.util.Map;

public class DeviceConnectionWifiDirect extends DeviceConnectionPort9100TCP {
    private final String TAG = this.getClass().getSimpleName();

    public DeviceConnectionWifiDirect(Map<String, String> aPrinterInfo) {
        super(aPrinterInfo);
    }

    public String getDeviceAddress(Map<String, String> aPrinterInfo) {
        // s/n
        String deviceAddress = null;
        if (aPrinterInfo != null) {
            deviceAddress = aPrinterInfo.get("Serial Number");
        }
        return deviceAddress;
    }

    public String getDeviceStatus(Map<String, String> aPrinterInfo) {
        // device status
        String deviceStatus = null;
        if (aPrinterInfo != null) {
            deviceStatus = aPrinterInfo.get("Device Status");
        }
        return deviceStatus;
    }
}
