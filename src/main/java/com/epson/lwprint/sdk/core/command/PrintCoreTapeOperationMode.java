/*
 * Tape operation choices: feed with code 0 and cut with code -1. valueOf(int) scans both constants
 * and returns null for any other number, including 1.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreTapeOperationMode {
    PrintCoreTapeOperationModeTapeFeed(0),
    PrintCoreTapeOperationModeTapeCut(-1);

    private int intValue;

    private PrintCoreTapeOperationMode(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static PrintCoreTapeOperationMode valueOf(int value) {
        for (PrintCoreTapeOperationMode item: PrintCoreTapeOperationMode.values())
            if (item.getIntValue() == value)
                return item;
        return null;
    }
}
