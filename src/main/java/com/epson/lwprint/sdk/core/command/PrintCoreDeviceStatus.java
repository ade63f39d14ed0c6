/*
 * Device error codes in sparse hex steps: 0x15, 0x20 to 0x24, 0x30, and 0x40 to 0x45. Every code
 * except NoError is copied into an OperationMode constant, so changing a value here also changes
 * that mode's value. valueOf(int) returns null for any gap, for example 2 or 0x25.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreDeviceStatus {
    PrintCoreDeviceStatusNoError(0),
    PrintCoreDeviceStatusCutterError(1),
    PrintCoreDeviceStatusNoTapeCartridge(6),
    PrintCoreDeviceStatusHeadOverheated(0x15),
    PrintCoreDeviceStatusPrinterCancel(0x20),
    PrintCoreDeviceStatusCoverOpen(0x21),
    PrintCoreDeviceStatusLowVoltage(0x22),
    PrintCoreDeviceStatusPowerOffCancel(0x23),
    PrintCoreDeviceStatusTapeEjectError(0x24),
    PrintCoreDeviceStatusTapeFeedError(0x30),
    PrintCoreDeviceStatusInkRibbonSlack(0x40),
    PrintCoreDeviceStatusInkRibbonShort(0x41),
    PrintCoreDeviceStatusTapeEnd(0x42),
    PrintCoreDeviceStatusCutLabelError(0x43),
    PrintCoreDeviceStatusTemperatureError(0x44),
    PrintCoreDeviceStatusInsufficientParameters(0x45);

    private int intValue;

    private PrintCoreDeviceStatus(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static PrintCoreDeviceStatus valueOf(int value) {
        for (PrintCoreDeviceStatus item: PrintCoreDeviceStatus.values())
            if (item.getIntValue() == value)
                return item;
        return null;
    }
}
