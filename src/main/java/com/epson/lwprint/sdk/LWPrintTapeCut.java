package com.epson.lwprint.sdk;

/** LWPrint Tape Cut
 * 印刷中のカット設定
 *
 */
public final class LWPrintTapeCut {
    /** each label
     * ラベル毎
     */
    public static final int EachLabel = 0;
    /** after job
     * Job終了後
     */
    public static final int AfterJob = 1;
    /** cut not cut
     * カインドを無効化
     */
    public static final int CutNotCut = 2;
    /**
     * Constants only; not to be instantiated.
     */
    private LWPrintTapeCut() {}
}
