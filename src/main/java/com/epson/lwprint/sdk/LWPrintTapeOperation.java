package com.epson.lwprint.sdk;

/** LWPrint Tape Operation
 * テープ送り・排出
 *
 */
public final class LWPrintTapeOperation {
    /** Feed
     * テープ送りのみ
     */
    public static final int Feed = 0;
    /** FeedAndCut
     * テープ送りとカット
     */
    public static final int FeedAndCut = -1;
    /**
     * Constants only; not to be instantiated.
     */
    private LWPrintTapeOperation() {}
}
