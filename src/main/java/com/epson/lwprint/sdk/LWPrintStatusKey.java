package com.epson.lwprint.sdk;

/** LWPrint Status Key
 * LWPrintのエラー通知Stringキー
 */
public final class LWPrintStatusKey {
    /** Tape Width
     * テープ幅(LWPrintTapeWidth)
     */
    public static final String TapeWidth = "StatusKeyTapeWidth";
    /** Tape Kind
     * テープ種別(LWPrintTapeKind)
     */
    public static final String TapeKind = "StatusKeyTapeKind";
    /** Device error
     * プリンターエラー(LWPrintStatusError)
     */
    public static final String DeviceError = "StatusKeyDeviceError";
    /**
     * Constants only; not to be instantiated.
     */
    private LWPrintStatusKey() {}
}
