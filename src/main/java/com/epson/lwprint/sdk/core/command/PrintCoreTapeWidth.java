/*
 * Tape widths as codes 0 to 11, with None at 0 and Unknown at -1.
 * CommandFilter.getTapeWidthFromLWStatusTWCode turns the native result into one of these
 * constants.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreTapeWidth {
    PrintCoreTapeWidthNone(0),
    PrintCoreTapeWidth4mm(1),
    PrintCoreTapeWidth6mm(2),
    PrintCoreTapeWidth9mm(3),
    PrintCoreTapeWidth12mm(4),
    PrintCoreTapeWidth18mm(5),
    PrintCoreTapeWidth24mm(6),
    PrintCoreTapeWidth36mm(7),
    PrintCoreTapeWidth24mmCable(8),
    PrintCoreTapeWidth36mmCable(9),
    PrintCoreTapeWidth50mm(10),
    PrintCoreTapeWidth100mm(11),
    /**
     * Only -1 maps to Unknown; valueOf returns null for other unlisted codes such as 12, so
     * callers need to handle both Unknown and null.
     */
    PrintCoreTapeWidthUnknown(-1);

    private int intValue;

    private PrintCoreTapeWidth(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static PrintCoreTapeWidth valueOf(int value) {
        for (PrintCoreTapeWidth item: PrintCoreTapeWidth.values())
            if (item.getIntValue() == value)
                return item;
        return null;
    }
}
