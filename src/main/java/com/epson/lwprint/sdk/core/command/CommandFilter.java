/*
 * Java front for the native LWPrint library. Each public method forwards its arguments to a
 * matching native method, and where the result is a code it is turned into one of this package's
 * enums. The constructor calls nativeInit and finalize calls nativeTerm, so any native state tied
 * to this object is set up on creation and released only on finalization. Status and
 * print-parameter maps are handed to the native side through setLwStatus and setPrintParameters,
 * and the other calls run on that same native side.
 */
package com.epson.lwprint.sdk.core.command;

import java.util.Map;

public class CommandFilter {
    public static final String ParameterKeyHalfCut = "ParameterKeyHalfCut";
    /**
     * The constant's name says LowSpeed but its string is "ParameterKeyPrintSpeed". Code that
     * matches keys by string has to use that value.
     */
    public static final String ParameterKeyLowSpeed = "ParameterKeyPrintSpeed";
    public static final String ParameterKeyDensity = "ParameterKeyDensity";
    public static final String ParameterKeyTapeCut = "ParameterKeyTapeCut";
    public static final String ParameterKeyTapeWidth = "ParameterKeyTapeWidth";
    public static final String ParameterKeyCopies = "ParameterKeyCopies";
    public static final String CommandFilterParameterKeyTapeWidthConfirmRequired = "ParameterKeyTapeWidthConfirmationRequired";

    /**
     * Status keys are short codes; the Remain variants add a "2" to the base code, for example
     * "EI" and "EI2".
     */
    public static final String StatusKeyStatus = "ST";
    public static final String StatusKeyErrorDetail = "EI";
    public static final String StatusKeyErrorDetailRemain = "EI2";
    public static final String StatusKeyError = "ER";
    public static final String StatusKeyErrorRemain = "ER2";
    public static final String StatusKeyErrorDetail2 = "EJ";
    public static final String StatusKeyErrorDetail2Remain = "EJ2";
    public static final String StatusKeyTapeKind = "TR";
    public static final String StatusKeyTapeWidth = "TW";
    public static final String StatusKeyInkRibbon = "IR";
    public static final String StatusKeyTapeOption = "TO";
    public static final String StatusKeyPrintPage = "PP";
    public static final String StatusKeyOperationStatus = "Operation";
    public static final String StatusKeyRibbonRest = "RR";

    public static final int CMD_GET_LW_STATUS = 1;
    public static final int CMD_ENGAGE_LW = 2;
    public static final int CMD_DISENGAGE_LW = 3;
    public static final int CMD_CHECK_ENGAGE_LW = 4;
    public static final int CMD_GET_LW_INFO = 5;
    public static final int CMD_GET_PORT_STATUS = 256;
    public static final int CMD_SORT_RESET = 257;

    public static final int HEADER_VERSION = 1;

    /**
     * No Java code here reads or writes this field; it is left to the native side.
     */
    private long mNativeObject;

    static {
        // Runs once when the class is initialized, before any native method can be reached. If the
        // library cannot be found, class initialization fails with an UnsatisfiedLinkError.
        System.loadLibrary("LWPrint");
    }

    public CommandFilter() {
        nativeInit();
    }

    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            // In a finally block so that nativeTerm runs even if super.finalize throws. The
            // garbage collector decides when finalize runs, so the release can come late or not at
            // all.
            nativeTerm();
        }
    }

    public OperationMode getOperationFromStatus(DemandOperation demandOperation, DevicePhase devicePhase, PrintCoreStatus printStatus, PrintCoreDeviceStatus deviceStatus, PrintCoreModelNumber modelNumber) {
        // Each enum is reduced to its int code before the native call, so the native side sees
        // only numbers such as 1000 for PrintCoreModelNumberLW1000P.
        int operation = nativeOperationFromStatus(demandOperation.getIntValue(),
                devicePhase.getIntValue(),
                printStatus.getIntValue(),
                deviceStatus.getIntValue(),
                modelNumber.getIntValue());
        // OperationMode.valueOf returns null for a code no constant holds, so callers must be
        // ready for a null mode.
        return OperationMode.valueOf(operation);
    }

    public void setLwStatus(Map<String, Integer> status) {
        nativeSetLWStatus(status);
    }

    public int createJobEnvironmentCommand(byte[] control) {
        return nativeMakeJobEnvironmentCommand(control);
    }

    public int createPageEnvironmentCommand(byte[] control, int tapeKind, int tapeWidth, int tapeCut, int priorityLevel) {
        return nativeMakePageEnvironmentCommand(control, tapeKind, tapeWidth, tapeCut, priorityLevel);
    }

    public void setPrintParameters(Map<String, Integer> parameters) {
        nativeSetPrintParameter(parameters);
    }

    public int convertBitmapToRaster(int width, int height, byte[] bitmap, byte[] pixelMask) {
        return nativeBitmapToRaster(width, height, bitmap, pixelMask);
    }

    public PrintCoreTapeWidth getTapeWidthFromLWStatusTWCode(int TWCode) {
        int tapeWidth = nativeTapeWidthFromLWStatusTWCode(TWCode);
        // Returns null if the native code has no PrintCoreTapeWidth constant. That null is
        // separate from PrintCoreTapeWidthUnknown, which maps only from -1.
        return PrintCoreTapeWidth.valueOf(tapeWidth);
    }

    public int createPacket(int cmdType, byte[] header, byte[] body, byte[] option, boolean isLittle, byte[] packet) {
        return nativeMakePacket(cmdType, header, body, option, isLittle, packet);
    }

    private native void nativeInit();
    private native void nativeTerm();
    private native int nativeOperationFromStatus(int operation, int devicePhase, int printStatus, int deviceStatus, int modelNumber);
    private native int nativeMakeJobEnvironmentCommand(byte[] control);
    private native int nativeMakePageEnvironmentCommand(byte[] control, int tapeKind, int tapeWidth, int tapeCut, int priorityLevel);
    private native void nativeSetLWStatus(Map<String, Integer> status);
    private native void nativeSetPrintParameter(Map<String, Integer> parameters);
    private native int nativeBitmapToRaster(int width, int height, byte[] bitmap, byte[] pixelMask);
    private native int nativeTapeWidthFromLWStatusTWCode(int TWCode);
    private native int nativeMakePacket(int cmdType, byte[] header, byte[] body, byte[] option, boolean isLittle, byte[] packet);
}
