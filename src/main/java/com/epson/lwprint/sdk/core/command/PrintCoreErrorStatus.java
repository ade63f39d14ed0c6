/*
 * Error results for connection and device access, as zero or negative codes. OtherUsing stands
 * apart at -1000. valueOf(int) returns null for unmatched codes, including any positive number.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreErrorStatus {
    PrintCoreErrorStatusNoError(0),
    PrintCoreErrorStatusConnectionFailed(-1),
    PrintCoreErrorStatusDisconnected(-2),
    PrintCoreErrorStatusDeviceBusy(-3),
    PrintCoreErrorStatusOutOfMemory(-4),
    PrintCoreErrorStatusDeviceError(-5),
    PrintCoreErrorStatusCommunicationError(-6),
    PrintCoreErrorStatusOtherUsing(-1000);

    private int intValue;

    private PrintCoreErrorStatus(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static PrintCoreErrorStatus valueOf(int value) {
        for (PrintCoreErrorStatus item: PrintCoreErrorStatus.values())
            if (item.getIntValue() == value)
                return item;
        return null;
    }
}
