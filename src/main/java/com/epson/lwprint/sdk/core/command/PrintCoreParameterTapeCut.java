/*
 * Tape cut choices given as a parameter: cut each label (0), cut after the job (1) or do not cut
 * (2). PrintCoreTapeCut uses the same three numbers. valueOf(int) returns null outside 0 to 2.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreParameterTapeCut {
    PrintCoreParameterTapeCutEachLabel(0),
    PrintCoreParameterTapeCutAfterJob(1),
    PrintCoreParameterTapeCutDontCut(2);

    private int intValue;

    private PrintCoreParameterTapeCut(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static PrintCoreParameterTapeCut valueOf(int value) {
        for (PrintCoreParameterTapeCut item: PrintCoreParameterTapeCut.values())
            if (item.getIntValue() == value)
                return item;
        return null;
    }
}
