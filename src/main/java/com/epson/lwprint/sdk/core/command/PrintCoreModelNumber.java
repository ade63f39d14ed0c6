/*
 * The two models with their numeric codes, 1000 and 1001; CommandFilter.getOperationFromStatus
 * passes that code to native code. valueOf(int) returns null for any other number.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreModelNumber {
    PrintCoreModelNumberLW1000P(1000),
    PrintCoreModelNumberLW600P(1001);

    private int intValue;

    private PrintCoreModelNumber(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static PrintCoreModelNumber valueOf(int value) {
        for (PrintCoreModelNumber item: PrintCoreModelNumber.values())
            if (item.getIntValue() == value)
                return item;
        return null;
    }
}
