/*
 * Printer activity codes whose int value CommandFilter.getOperationFromStatus sends to native
 * code. valueOf(int) scans the constants and returns null for any code not listed.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreStatus {
    PrintCoreStatusIdle(0),
    PrintCoreStatusFeeding(1),
    PrintCoreStatusPrinting(2),
    PrintCoreStatusDataSending(3),
    PrintCoreStatusFeedEnd(4),
    PrintCoreStatusPrintEnd(5),
    /**
     * Codes after 5 are sparse: 0x10 to 0x13, then 0x48 to 0x4B, so for example valueOf(6) and
     * valueOf(0x14) return null.
     */
    PrintCoreStatusDemoPrinting(0x10),
    PrintCoreStatusDeviceFeeding(0x11),
    PrintCoreStatusDevicePrinting(0x12),
    PrintCoreStatusFirmwareUpdating(0x13),
    PrintCoreStatusEngraving(0x48),
    PrintcoreStatusEngravingEnd(0x49),
    PrintCoreStatusEngravingFeed(0x4A),
    PrintCoreStatusEngravingFeedEnd(0x4B);

    private int intValue;

    private PrintCoreStatus(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static PrintCoreStatus valueOf(int value) {
        for (PrintCoreStatus item: PrintCoreStatus.values())
            if (item.getIntValue() == value)
                return item;
        return null;
    }
}
