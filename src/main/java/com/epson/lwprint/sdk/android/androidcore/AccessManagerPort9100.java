/*
 * Exchanges fixed-size request and reply packets with a printer through the device connection.
 * Every request goes through sendAndReceive, which opens the connection, sends, receives and
 * closes it on each attempt. requestAccess sends a code 2 packet and then a code 4 packet, and
 * sets _isAccessing only when both replies carry a zero result byte; releaseAccess (code 3) clears
 * the flag on success. The status, device information, reset and port-status requests pass
 * _isAccessing into createPacket, so their packets depend on whether access is currently held.
 */
package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AccessManagerPort9100 extends AccessManager {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Each request sends the first 32 bytes of its buffer, and replies place their result byte or
     * payload from offset 32 on.
     */
    private static final int PACKET_SIZE = 32;
    private static final int PORT_STATUS_RESPONSE_SIZE = 33;
    private static final int PORT_STATUS_RESPONSE_RESULT = 32;
    private static final int ENGAGE_LW_RESPONSE_SIZE = 35;
    private static final int ENGAGE_LW_RESPONSE_RESPONSENUM = 32;
    private static final int ENGAGE_LW_RESPONSE_RESULT = 33;
    private static final int ENGAGE_LW_RESPONSE_RESERVE = 34;
    private static final int DISABLE_ENGAGE_LW_RESPONSE_SIZE = 35;
    private static final int LW_STATUS_RESPONSE_SIZE = 46;
    private static final int CHECK_ENGAGE_LW_RESPONSE_SIZE = 35;

    /**
     * Attempts made by sendAndReceive for most requests; getDeviceInformation uses 3 instead.
     */
    private static final int DEFAULT_RETRY_COUNT = 10;

    /**
     * Passed unchanged as the id argument of every createPacket call.
     */
    byte[] _infoID = new byte[8];
    /**
     * Changed only by requestAccess and releaseAccess; other requests pass it to createPacket as
     * they build their packets.
     */
    boolean _isAccessing = false;

    public AccessManagerPort9100(DeviceConnection aDeviceConnection) {
        super(aDeviceConnection);
    }

    /**
     * Runs a two-step handshake and reports success only if both steps succeed; any failure,
     * including a transport failure, leaves _isAccessing false.
     */
    public DeviceAccessStatus requestAccess() {
        byte[] bytesSend = new byte[256];
        byte[] bytesSubSend = new byte[256];
        byte[] bytesRcv = new byte[256];
        boolean result = false;

        _commandFilter.createPacket(2,
                bytesSend, bytesSubSend, _infoID, false, getIPAddress());
        if (sendAndReceive(bytesSend, PACKET_SIZE, bytesRcv, ENGAGE_LW_RESPONSE_SIZE, DEFAULT_RETRY_COUNT)) {
            // Success Access Request
            if (bytesRcv[ENGAGE_LW_RESPONSE_RESULT] == 0) {
                LWPrintLogger.d(TAG, "access request success");
                // Built with the accessing flag true even though _isAccessing is not set until the
                // handshake ends.
                _commandFilter.createPacket(4, bytesSend, bytesSubSend, _infoID,
                        true, getIPAddress());
                if (sendAndReceive(bytesSend, PACKET_SIZE, bytesRcv, CHECK_ENGAGE_LW_RESPONSE_SIZE, DEFAULT_RETRY_COUNT)) {
                    LWPrintLogger.d(TAG, "access response receive");
                    // The reply to the second step is checked at the same offset 33 as the first.
                    if (bytesRcv[ENGAGE_LW_RESPONSE_RESULT] == 0) {
                        LWPrintLogger.d(TAG, "access SUCCESS");
                        result = true;
                    }
                }
            }
        }
        if (result) {
            _isAccessing = true;
            return DeviceAccessStatus.DeviceAccessStatusConnectionSuccess;
        }
        _isAccessing = false;
        return DeviceAccessStatus.DeviceAccessStatusConnectionFailure;
    }

    /**
     * Success here clears the accessing flag; after a failure the access is still held, so the
     * flag is left as it was.
     */
    public DeviceAccessStatus releaseAccess() {
        byte[] bytesSend = new byte[256];
        byte[] bytesSubSend = new byte[256];
        byte[] bytesRcv = new byte[256];
        boolean result = false;

        _commandFilter.createPacket(3, bytesSend, bytesSubSend,
                _infoID, true, getIPAddress());
        // If no reply arrives, result stays false and failure is returned with the flag untouched.
        if (sendAndReceive(bytesSend, PACKET_SIZE, bytesRcv, DISABLE_ENGAGE_LW_RESPONSE_SIZE, DEFAULT_RETRY_COUNT)) {
            if (bytesRcv[ENGAGE_LW_RESPONSE_RESULT] == 0) {
                LWPrintLogger.d(TAG, "release success");
                result = true;
            } else {
                LWPrintLogger.d(TAG, "release access failed");
                result = false;
            }
        }
        if (result) {
            _isAccessing = false;
            return DeviceAccessStatus.DeviceAccessStatusConnectionSuccess;
        }
        return DeviceAccessStatus.DeviceAccessStatusConnectionFailure;
    }

    /**
     * Reads a 32-byte header plus statusLength bytes; for example, a statusLength of 14 reads 46
     * bytes. Returns an empty map, not null, when the exchange fails.
     */
    public Map<String, Integer> getPrinterStatus() {

        Map<String, Integer> printerStatus = new HashMap<String, Integer>();
        byte[] bytesSend = new byte[256];
        byte[] bytesSubSend = new byte[256];

        _commandFilter.createPacket(1, bytesSend, bytesSubSend, _infoID, _isAccessing, getIPAddress());
        byte[] bytesRcvStatus = new byte[256];
        if (sendAndReceive(bytesSend, PACKET_SIZE, bytesRcvStatus, PACKET_SIZE + statusLength, DEFAULT_RETRY_COUNT)) {
            // Copies from offset 32 to the end of the 256-byte buffer, so the array holds 224
            // bytes; bytes past the reply are zero because sendAndReceive clears the buffer before
            // receiving.
            byte[] bytesRcvLWStatus = Arrays.copyOfRange(bytesRcvStatus, PACKET_SIZE, bytesRcvStatus.length);
            printerStatus = parseStatusFromLwStatus(bytesRcvLWStatus);
            return printerStatus;
        }
        return printerStatus;
    }

    /**
     * Reads a 96-byte reply with only 3 attempts and parses its 64 payload bytes; returns null on
     * failure, unlike getPrinterStatus.
     */
    public Map<String, String> getDeviceInformation() {
        Map<String, String> devInfo = null;
        byte[] bytesSend = new byte[256];
        byte[] bytesSubSend = new byte[256];

        _commandFilter.createPacket(5, bytesSend, bytesSubSend, _infoID, _isAccessing, getIPAddress());
        byte[] bytesRcvStatus = new byte[256];
        if (sendAndReceive(bytesSend, PACKET_SIZE, bytesRcvStatus, 96, 3)) {
            byte[] bytesRcvLWStatus = Arrays.copyOfRange(bytesRcvStatus, PACKET_SIZE, 96);
            devInfo = parseDeviceInformation(bytesRcvLWStatus);
        }
        return devInfo;
    }

    /**
     * The passed map is ignored; this gives the same result as a fresh getPrinterStatus call.
     */
    public Map<String, Integer> getPrinterStatusProcessing(Map<String, Integer> printerStatus) {
        return getPrinterStatus();
    }
    public Map<String, Integer> getPrinterStatusForAfterPrint() {
        return getPrinterStatus();
    }
    /**
     * Waits for a 32-byte reply but ignores both its content and whether it arrived.
     */
    public void resetPrinter() {
        byte[] bytesSend = new byte[256];
        byte[] bytesSubSend = new byte[256];
        byte[] bytesRcv = new byte[256];

        _commandFilter.createPacket(257, bytesSend, bytesSubSend, _infoID, _isAccessing, getIPAddress());
        sendAndReceive(bytesSend, PACKET_SIZE, bytesRcv, PACKET_SIZE, DEFAULT_RETRY_COUNT);
    }
    /**
     * Returns true only when a reply arrives and bit 0x10 of its first payload byte is set.
     */
    public boolean getPortStatus() {
        byte[] bytesSend = new byte[256];
        byte[] bytesSubSend = new byte[256];
        byte[] bytesRcv = new byte[256];

        boolean ret = false;
        _commandFilter.createPacket(256, bytesSend, bytesSubSend, _infoID, _isAccessing, getIPAddress());
        if (sendAndReceive(bytesSend, PACKET_SIZE, bytesRcv, PORT_STATUS_RESPONSE_SIZE, DEFAULT_RETRY_COUNT)) {
            if ((bytesRcv[PACKET_SIZE] & 0x10) == 0x10)  {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Each attempt opens the connection, sends, then receives; the inner loop runs once. A failed
     * send or receive costs a 100 ms pause, a close and a 1 s pause before the next attempt, so 10
     * failed attempts spend about 11 s sleeping. Interrupts during the pauses are swallowed.
     */
    private boolean sendAndReceive(byte[] send, int sendLength, byte[] rcv, int receiveLength, int retryNumber) {
        boolean ret = false;
        int curRetryNumber = 0;
        for (curRetryNumber = 0; curRetryNumber < retryNumber; curRetryNumber++) {
            if (deviceConnection.open()) {
                for (int curIndex = 0; curIndex < 1; curIndex++) {
                    LWPrintLogger.d(TAG, "sendAndReceive["+curIndex+"]: sendLength("+curRetryNumber+","+curIndex+")=" + sendLength);
                    if (deviceConnection.send(send, sendLength)) {
                        // Clears the buffer to zero so bytes left from an earlier or shorter reply
                        // can't be read as part of this one.
                        Arrays.fill(rcv, Byte.valueOf("0"));
                        if (deviceConnection.receive(rcv, receiveLength)) {
                            LWPrintLogger.d(TAG, "sendAndReceive["+curIndex+"]: receiveLength("+curRetryNumber+","+curIndex+")=" + receiveLength);
                            ret = true;
                            break;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                if (ret) {
                    deviceConnection.close();
                    break;
                } else {
                    deviceConnection.close();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                LWPrintLogger.d(TAG, "sendAndReceive["+curRetryNumber+"]: deviceConnection open error");
                // A failed open ends all attempts at once and returns false without calling close.
                return ret;
            }
        }
        LWPrintLogger.d(TAG, "sendAndReceive: Result: "+ret);
        return ret;
    }
}
