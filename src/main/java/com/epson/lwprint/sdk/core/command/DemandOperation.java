/*
 * Names the three operations a caller can request, each carrying the int that
 * CommandFilter.getOperationFromStatus passes to native code. valueOf(int) maps a number back by
 * scanning every constant and returns null for anything outside 0 to 2.
 */
package com.epson.lwprint.sdk.core.command;

public enum DemandOperation {
    DemandOperationPrint(0),
    DemandOperationTapeFeed(1),
    DemandOperationTapeWidth(2);

    private int intValue;

    private DemandOperation(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static DemandOperation valueOf(int value) {
        for (DemandOperation item: DemandOperation.values())
            if (item.getIntValue() == value)
                return item;
        return null;
    }
}
