/*
 * Operation results that CommandFilter.getOperationFromStatus builds from the native int code. The
 * error modes reuse PrintCoreDeviceStatus codes, modes of their own sit at 246 to 255, and two
 * negative values follow. valueOf(int) matches against the full int value and returns null when no
 * constant has that value.
 */
package com.epson.lwprint.sdk.core.command;

public enum OperationMode {
    OperationModeContinue(0),
    /**
     * Each of these borrows its code from PrintCoreDeviceStatus, so PrintCoreDeviceStatus is
     * initialized first; a native result of 0x21 therefore maps to OperationModeCoverOpen.
     */
    OperationModeCutterError(PrintCoreDeviceStatus.PrintCoreDeviceStatusCutterError.getIntValue()),
    OperationModeNoTape(PrintCoreDeviceStatus.PrintCoreDeviceStatusNoTapeCartridge.getIntValue()),
    OperationModeHeadOverheated(PrintCoreDeviceStatus.PrintCoreDeviceStatusHeadOverheated.getIntValue()),
    OperationModePrinterCancel(PrintCoreDeviceStatus.PrintCoreDeviceStatusPrinterCancel.getIntValue()),
    OperationModeCoverOpen(PrintCoreDeviceStatus.PrintCoreDeviceStatusCoverOpen.getIntValue()),
    OperationModeLowVoltage(PrintCoreDeviceStatus.PrintCoreDeviceStatusLowVoltage.getIntValue()),
    OperationModePowerOffCancel(PrintCoreDeviceStatus.PrintCoreDeviceStatusPowerOffCancel.getIntValue()),
    OperationModeTapeEject(PrintCoreDeviceStatus.PrintCoreDeviceStatusTapeEjectError.getIntValue()),
    OperationModeTapeFeedError(PrintCoreDeviceStatus.PrintCoreDeviceStatusTapeFeedError.getIntValue()),
    OperationModeInkRibbonSlack(PrintCoreDeviceStatus.PrintCoreDeviceStatusInkRibbonSlack.getIntValue()),
    OperationModeInkRibbonShort(PrintCoreDeviceStatus.PrintCoreDeviceStatusInkRibbonShort.getIntValue()),
    OperationModeTapeEnd(PrintCoreDeviceStatus.PrintCoreDeviceStatusTapeEnd.getIntValue()),
    OperationModeCutLabelError(PrintCoreDeviceStatus.PrintCoreDeviceStatusCutLabelError.getIntValue()),
    OperationModeTemperatureError(PrintCoreDeviceStatus.PrintCoreDeviceStatusTemperatureError.getIntValue()),
    OperationModeInsufficientParameters(PrintCoreDeviceStatus.PrintCoreDeviceStatusInsufficientParameters.getIntValue()),
    /**
     * Codes 246 to 255 lie above the highest device status code, 0x45 (69), so they cannot collide
     * with the borrowed ones.
     */
    OperationModeWithInvalid(246),
    OperationModeRibbonUnmatch(247),
    OperationModeAutoCutFailure(248),
    OperationModeRibbonNothing(249),
    OperationModeOtherUsing(250),
    OperationModeFirmwareUpdating(251),
    OperationModeDeviceUsing(252),
    OperationModeTapeWidthDiffers(253),
    OperationModeReprint(254),
    OperationModeUnknownError(255),
    /**
     * Negative codes are also outside the device status range, which starts at 0.
     */
    OperationModeDeviceTapeWidthDiffers(-3),
    OperationModeDeviceErrorReprint(-2);

    private int intValue;

    private OperationMode(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public int getValue() {
        // Narrows the code to a signed byte: 0x45 stays 69 and -3 stays -3, but 246 becomes -10
        // and 255 becomes -1.
        return (byte)intValue;
    }

    public static OperationMode valueOf(int value) {
        // Compares against getIntValue, not getValue, so valueOf(255) finds
        // OperationModeUnknownError while valueOf(-1) returns null.
        for (OperationMode item: OperationMode.values())
            if (item.getIntValue() == value)
                return item;
        return null;
    }
}
