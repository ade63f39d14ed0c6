package com.epson.lwprint.sdk;

/** LWPrint Tape Width
 * テープ幅
 *
 */
public final class LWPrintTapeWidth {

    /** Unknown width tape
     * 未知のテープ幅
     *
     */
    public static final int Unknown = -1;

    /** Non tape
     * テープなし
     *
     */
    public static final int None = 0;

    /** 4mm normal tape
     * 通常テープ 4mm
     *
     */
    public static final int Normal_4mm = 1;

    /** 6mm normal tape
    * 通常テープ 6mm
    *
    */
    public static final int Normal_6mm = 2;

    /** 9mm normal tape
    * 通常テープ 9mm
    *
    */
    public static final int Normal_9mm = 3;

    /** 12mm normal tape
    * 通常テープ 12mm
    *
    */
    public static final int Normal_12mm = 4;

    /** 18mm normal tape
    * 通常テープ 18mm
    *
    */
    public static final int Normal_18mm = 5;

    /** 24mm normal tape
    * 通常テープ 24mm
    *
    */
    public static final int Normal_24mm = 6;

    /** 36mm normal tape
    * 通常テープ 36mm
    *
    */
    public static final int Normal_36mm = 7;

    /** 24mm cable tape
    * ケーブルテープ 24mm
    *
    */
    public static final int Cable_24mm = 8;

    /** 36mm cable tape
    * ケーブルテープ 36mm
    *
    */
    public static final int Cable_36mm = 9;

    /** 50mm normal tape
    * 通常テープ 50mm
    *
    */
    public static final int Normal_50mm = 10;

    /** 100mm normal tape
    * 通常テープ 100mm
    *
    */
    public static final int Normal_100mm = 11;

    /**
     * Values double as row indexes into LWPrintProductInformation.PrintableSizeTable, so
     * renumbering shifts the printable sizes.
     */
    private LWPrintTapeWidth() {}
}
