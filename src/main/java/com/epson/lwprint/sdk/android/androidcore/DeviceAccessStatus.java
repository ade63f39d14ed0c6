/*
 * Result codes for access operations, each tied to a fixed integer; valueOf(int) maps an integer
 * back to its constant and returns null when no constant has it.
 */
package com.epson.lwprint.sdk.android.androidcore;

public enum DeviceAccessStatus {
    DeviceAccessStatusConnectionSuccess(0),
    DeviceAccessStatusDisconnectionSuccess(1),
    DeviceAccessStatusPortOpenError(-2),
    DeviceAccessStatusConnectionFailure(-1);
    private int intValue;

    private DeviceAccessStatus(int intValue) {
        this.intValue = intValue;
    }
    public int getIntValue() {
        return intValue;
    }
    public static  DeviceAccessStatus valueOf(int i) {
        for (DeviceAccessStatus r : values()){
            if(r.getIntValue() == i) {return r;}
        }
        return null;
    }
}
