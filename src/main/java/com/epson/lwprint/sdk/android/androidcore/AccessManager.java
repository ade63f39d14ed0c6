/*
 * Base access manager for a DeviceConnection. Its public methods report success, return an
 * all-zero status or do nothing, and AccessManagerBluetooth overrides several of them with real
 * transport work. It also holds shared helpers: one decodes a binary status reply whose layout
 * depends on statusLength, one splits a device-information reply into two names, and one turns the
 * packed ipaddress int into bytes.
 */
package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintStatusKey;
import com.epson.lwprint.sdk.core.command.CommandFilter;
import com.epson.lwprint.sdk.core.command.PrintCoreTapeWidth;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Access manager
 * アクセスマネージャー
 *
*/
public class AccessManager {
    private final String TAG = this.getClass().getSimpleName();

    DeviceConnection deviceConnection;
    int ipaddress;
    int statusLength;
    boolean processing;

    /**
     * Maps the raw tape-width byte of a status reply to the value stored under the TapeWidth key.
     */
    CommandFilter _commandFilter;

    public AccessManager(DeviceConnection deviceConnection) {
        this.deviceConnection = deviceConnection;
        _commandFilter = new CommandFilter();
    }

    public DeviceAccessStatus requestAccess() { return DeviceAccessStatus.DeviceAccessStatusConnectionSuccess; }

    public DeviceAccessStatus releaseAccess() { return DeviceAccessStatus.DeviceAccessStatusDisconnectionSuccess; }

    public DeviceAccessStatus requestAccessForStatus() { return DeviceAccessStatus.DeviceAccessStatusConnectionSuccess; }

    public DeviceAccessStatus releaseAccessForStatus() { return DeviceAccessStatus.DeviceAccessStatusDisconnectionSuccess; }

    public boolean setRequestStatus() { return true; }

    public boolean resetRequestStatus() { return true; }

    /**
     * Returns a fresh map on each call with ST, ER and PP set to 0 and no other keys.
     */
    public Map<String, Integer> getPrinterStatus() {
        Map<String, Integer> status = new HashMap<String, Integer>();
        status.put("ST", 0);
        status.put("ER", 0);
        status.put("PP", 0);
        return status;
    }
    public Map<String, String>  getDeviceInformation()  { return null; }

    public Map<String, Integer> getPrinterStatusProcessing(Map<String, Integer> status) { return getPrinterStatus(); }
    public Map<String, Integer> getPrinterStatusForAfterPrint() { return getPrinterStatus(); }

    public void resetPrinter() { }

    public boolean getPortStatus() { return true; }

    /**
     * Passes the caller's cancel flag through unchanged; AccessManagerBluetooth adds a check of
     * the printer state.
     */
    public boolean isCancelRequest(boolean isCancelCommand, Map<String, Integer> status) { return isCancelCommand; }

    /**
     * Each byte is masked with 0xff to read 0 to 255. statusLength must be 8, 12 or 20 for any
     * reply field to be added, and any other value leaves only the zero defaults. Byte 3 is read
     * before the length check, so lwStatus needs at least 4 bytes in every case.
     */
    Map<String, Integer> parseStatusFromLwStatus(byte[] lwStatus) {

        Map<String, Integer> status = new HashMap<String, Integer>();
        PrintCoreTapeWidth tapeWidth = _commandFilter.getTapeWidthFromLWStatusTWCode(lwStatus[3]&0xff);

        status.put("ST", 0);
        status.put("ER", 0);
        status.put("PP", 0);
        status.put("ER2", 0);

        // In the 8- and 12-byte layouts ER2 repeats ER; only the 20-byte layout has its own byte
        // 14 for it.
        if(statusLength == 8) {
            status.put("ST" , lwStatus[1]&0xff);
            status.put("ER" , lwStatus[2]&0xff);
            status.put("TW" , lwStatus[3]&0xff);
            status.put("TR" , lwStatus[4]&0xff);
            status.put("EI" , lwStatus[5]&0xff);
            status.put(LWPrintStatusKey.TapeWidth, tapeWidth.getIntValue());
            status.put("ER2", lwStatus[2]&0xff);
        } else if(statusLength == 12) {
            status.put("ST" , lwStatus[1]&0xff);
            status.put("ER" , lwStatus[2]&0xff);
            status.put("TW" , lwStatus[3]&0xff);
            status.put("TR" , lwStatus[4]&0xff);
            status.put("EI" , lwStatus[5]&0xff);
            status.put("TO" , lwStatus[8]&0xff);
            status.put("IR" , lwStatus[9]&0xff);
            status.put("RR" , lwStatus[10]&0xff);
            status.put("EJ" , lwStatus[11]&0xff);
            status.put(LWPrintStatusKey.TapeWidth, tapeWidth.getIntValue());
            status.put("ER2", lwStatus[2]&0xff);
        } else if(statusLength == 20) {
            // PP is a big-endian 16-bit value, so bytes 0x01 and 0x2C give 300.
            int pp = ((lwStatus[12]&0xff)<<8)+((lwStatus[13]&0xff));
            status.put("ST" , lwStatus[1]&0xff);
            status.put("ER" , lwStatus[2]&0xff);
            status.put("TW" , lwStatus[3]&0xff);
            status.put("TR" , lwStatus[4]&0xff);
            status.put("EI" , lwStatus[5]&0xff);
            status.put("TO" , lwStatus[8]&0xff);
            status.put("IR" , lwStatus[9]&0xff);
            status.put("RR" , lwStatus[10]&0xff);
            status.put("EJ" , lwStatus[11]&0xff);
            status.put("PP" , pp);
            status.put("ER2", lwStatus[14]&0xff);
            status.put("EI2", lwStatus[15]&0xff);
            status.put("EJ2", lwStatus[16]&0xff);
            status.put(LWPrintStatusKey.TapeWidth, tapeWidth.getIntValue());
        }
        return status;
    }

    /**
     * Bytes 0 to 31 hold the model name and 32 to 63 the printer name, decoded in the platform
     * charset, and trim strips trailing zero bytes and spaces. A reply between 32 and 64 bytes is
     * zero-padded by copyOfRange, but one shorter than 32 throws.
     */
    Map<String, String>  parseDeviceInformation(byte[] response) {
        Map<String, String> deviceInfo = new HashMap<String, String>();
        final int INFO_SIZE   = 32;

        byte[] modelName   = Arrays.copyOfRange(response,0,INFO_SIZE);
        byte[] printerName = Arrays.copyOfRange(response,INFO_SIZE,INFO_SIZE*2);

        LWPrintLogger.d(TAG, "GET_LW_INFO: modelName="+(new String(modelName)).trim()+", printerName="+(new String(printerName)).trim());
        deviceInfo.put("usbmdl", (new String(modelName)).trim());
        deviceInfo.put("name",   (new String(printerName)).trim());
        return deviceInfo;
    }

    /**
     * Least significant byte comes first, so ipaddress 0x04030201 gives {1, 2, 3, 4}.
     */
    public byte[] getIPAddress() {
        byte[] byteaddr = new byte[4];
        byteaddr[0] = (byte)(ipaddress&0xff);
        byteaddr[1] = (byte)((ipaddress>>8)&0xff);
        byteaddr[2] = (byte)((ipaddress>>16)&0xff);
        byteaddr[3] = (byte)((ipaddress>>24)&0xff);
        return byteaddr;
    }
}
