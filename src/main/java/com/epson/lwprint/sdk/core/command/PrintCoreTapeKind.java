/*
 * One tape kind, Normal, with code 0, so valueOf(int) returns a constant only for 0 and null for
 * every other code.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreTapeKind {
    PrintCoreTapeKindNormal(0);

    private int intValue;

    private PrintCoreTapeKind(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static PrintCoreTapeKind valueOf(int value) {
        for (PrintCoreTapeKind item: PrintCoreTapeKind.values())
            if (item.getIntValue() == value)
                return item;
        return null;
    }
}
