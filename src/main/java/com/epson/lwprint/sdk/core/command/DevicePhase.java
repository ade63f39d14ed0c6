/*
 * Device phases with the int codes that are passed to native code when an operation is chosen.
 * valueOf(int) scans the constants and returns null for an unmatched code.
 */
package com.epson.lwprint.sdk.core.command;

public enum DevicePhase {
    DevicePhaseIdle(0),
    DevicePhasePrinting(1),
    DevicePhaseTapeFeeding(2),
    DevicePhaseOccupation(3),
    /**
     * The codes jump from 3 to 10, so valueOf(4) through valueOf(9) return null.
     */
    DevicePhasePrintProcessing(10);

    private int intValue;

    private DevicePhase(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static DevicePhase valueOf(int value) {
        for (DevicePhase item: DevicePhase.values())
            if (item.getIntValue() == value)
                return item;
        return null;
    }
}
