/*
 * Tape cut timing with the same codes as PrintCoreParameterTapeCut: 0 for each label, 1 after the
 * job, 2 for no cut. valueOf(int) returns null for other numbers.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreTapeCut {
    PrintCoreTapeCutEachLabel(0),
    PrintCoreTapeCutAfterJob(1),
    PrintCoreTapeCutNotCut(2);

    private int intValue;

    private PrintCoreTapeCut(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static PrintCoreTapeCut valueOf(int value) {
        for (PrintCoreTapeCut item: PrintCoreTapeCut.values())
            if (item.getIntValue() == value)
                return item;
        return null;
    }
}
