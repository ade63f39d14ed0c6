/*
 * Job phases numbered 1 to 4 in the order the names suggest a job runs. No constant has 0, so
 * valueOf(0) returns null, as it does for any code outside 1 to 4.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreJobPhase {
    PrintCoreJobPhasePrepare(1),
    PrintCoreJobPhaseProcessing(2),
    PrintCoreJobPhaseWaitingForPrint(3),
    PrintCoreJobPhaseComplete(4);

    private int intValue;

    private PrintCoreJobPhase(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static PrintCoreJobPhase valueOf(int value) {
        for (PrintCoreJobPhase item: PrintCoreJobPhase.values())
            if (item.getIntValue() == value)
                return item;
        return null;
    }
}
