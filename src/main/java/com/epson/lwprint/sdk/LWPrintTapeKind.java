package com.epson.lwprint.sdk;

/** LWPrint Tape Kind
 * テープ種類
 *
 */
public final class LWPrintTapeKind {
    /** normal tape
     * 通常テープ
     */
    public static final int Normal = 0;
    /**
     * Constants only; not to be instantiated.
     */
    private LWPrintTapeKind() {}
}
