package com.epson.lwprint.sdk;

/** LWPrint Status Error
 * LWPrintのErrorコード
 *
 */
public final class LWPrintStatusError {
    // Communication Error
    // 通信エラー
    public static final int ConnectionFailed = -16;	// Connection Failed | 接続失敗
    public static final int DeviceUsing = -4;           // Device Using | デバイス使用中
    public static final int FirmwareUpdating = -5;      // Firmware Updating | FW更新中
    public static final int OtherUsing = -6;            // Other Using | 他用途使用中

    // Printer Error
    // プリンターエラー
    public static final int CutterError = 1;            // CutterError | カッターエラー
    public static final int NoTapeCartridge = 6;        // No Tape Cartridge | テープカセット未装着
    public static final int HeadOverheated = 21;        // Head Overheated | ヘッド冷却中
    public static final int CoverOpen = 33;             // Cover Open | カバーオープン
    public static final int LowVoltage = 34;            // Low Voltage | 電源電圧不足
    public static final int TapeEjectError = 36;        // TapeEjectError | テープ排出不良
    public static final int TapeFeedError = 48;         // TapeFeedError | テープ送りエラー
    public static final int InkRibbonSlack = 64;        // InkRibbonSlack | リボンたるみ
    public static final int InkRibbonShort = 65;        // InkRibbonShort | リボン不足
    public static final int TapeEnd = 66;               // TapeEnd | テープ無し
    public static final int CutLabelError = 67;         // CutLabelError | カットラベル検出

    public static final int TemperatureError = 68;      // TemperatureError | 温度異常

    /**
     * Zero means no error; the negative and positive ranges above must stay clear of it.
     */
    public static final int NoError = 0;                // No Error | エラー無し
    public static final int UnknownError = -1;          // UnKnown Error | 不明エラー
    public static final int PrinterCancel = 32;        // Cancel | キャンセル
    public static final int PowerOffCancel = 35;       // Power off Cancel | 電源OFFキャンセル

    /**
     * Must differ from every printer code above, since all share one integer space.
     */
    public static final int InsufficientParameters = 69; // InsufficientParameters | 引数不足
    private LWPrintStatusError() {}
}
