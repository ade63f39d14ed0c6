/*
 * Bluetooth access manager that drives the printer through DeviceConnection using fixed command
 * frames and a text status reply. setRequestStatus and resetRequestStatus switch _isPrint, which
 * together with _isAfterPrint picks the receive timeout used by getPrinterStatusSub.
 * getPrinterStatus reads one reply, reopening and retrying when nothing usable arrives. Each reply
 * is a 64-byte frame from '@' to 0xff, and parseStatusFromLwStatus decodes its two-letter fields
 * into the status keys the base class uses.
 */
package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintStatusKey;
import com.epson.lwprint.sdk.LWPrintUtil;
import com.epson.lwprint.sdk.core.command.PrintCoreStatus;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Access manager for Bluetooth
 * Bluetooth用アクセスマネージャー
 *
*/
public class AccessManagerBluetooth extends AccessManager {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * True between setRequestStatus and resetRequestStatus; requestAccessForStatus and
     * releaseAccessForStatus also clear it, and while it is false reads use timeout 0.
     */
    private boolean _isPrint;
    /**
     * Set only by getPrinterStatusForAfterPrint and cleared at the end of every getPrinterStatus,
     * so it affects a single call.
     */
    private boolean _isAfterPrint;
    private static final int ACCESS_MANAGER_READ_TIMEOUT_BLUETOOTH         = 300000;
    private static final int ACCESS_MANAGER_AFTER_PRINT_TIMEOUT_BLUETOOTH  = 20000;
    public AccessManagerBluetooth(DeviceConnection deviceConnection) { super(deviceConnection); }

    public boolean setRequestStatus() {
        _isPrint = true;
        byte[] buff = {
            0x1b, 0x7b, 0x05,
            0x51,             // Status
            0x05, 0x00,
            0x56, 0x7d
        };
        return deviceConnection.send(buff, buff.length);
    }

    /**
     * After a successful send it reads one status with _isPrint already false and discards the
     * map.
     */
    public boolean resetRequestStatus() {
        _isPrint = false;
        byte[] buff = {
                0x1b, 0x7b, 0x05,
                0x51,             // Status
                0x00, 0x00,
                0x51, 0x7d
        };
        boolean ret =  deviceConnection.send(buff, buff.length);
        if (ret) {
            getPrinterStatus();
        }
        return ret;
    }

    /**
     * Reports success once the port opens, whatever send returns; clearing _isPrint also makes
     * reads after a retry use timeout 0.
     */
    public DeviceAccessStatus requestAccessForStatus() {
        if( deviceConnection.open() == false ) { return DeviceAccessStatus.DeviceAccessStatusPortOpenError; }

        _isPrint = false;
        byte[] buff = {
                0x1b, 0x7b, 0x05,
                0x51,             // Status
                0x00, 0x00,
                0x51, 0x7d
        };
        deviceConnection.send(buff, buff.length);
        return DeviceAccessStatus.DeviceAccessStatusConnectionSuccess;
    }

    public DeviceAccessStatus releaseAccessForStatus() {
        _isPrint = false;
        if( deviceConnection.close() == false ) { return DeviceAccessStatus.DeviceAccessStatusConnectionFailure; }
        return DeviceAccessStatus.DeviceAccessStatusDisconnectionSuccess;
    }

    /**
     * Retries only when the read got nothing, or an empty map outside printing. It then reopens
     * via requestAccessForStatus and reads again up to three times, stopping at the first
     * non-empty map, and can still return null after all retries.
     */
    public Map<String, Integer> getPrinterStatus() {
        Map<String, Integer> status = getPrinterStatusSub();
        if (status == null || (status.isEmpty() && !_isPrint)) {
            for (int i = 0; i<3; i++) {
                if( requestAccessForStatus() == DeviceAccessStatus.DeviceAccessStatusConnectionSuccess ) {
                    status = getPrinterStatusSub();
                    if( !(status == null || status.isEmpty()) ) {
                        break;
                    }
                }
            }
        }
        _isAfterPrint = false;
        return status;
    }
    public Map<String, Integer> getPrinterStatusForAfterPrint() {
        _isAfterPrint = true;
        return getPrinterStatus();
    }

    // Get status; returns null when nothing is received
    private Map<String, Integer> getPrinterStatusSub() {
        Map<String, Integer> status = new HashMap<String, Integer>();
        final boolean isWaffle = false;
        byte[] buff = new byte[1024];

        if (isWaffle) {
            status.put("ST", 0);
            status.put("ER", 0);
            status.put("PP", 0);
        } else {
            byte[] allData = new byte[0];
            boolean hit = false;
            byte[] data;
            ByteBuffer byteBuf;

            while(true) {
                // Timeout is 0 outside printing, 20000 after printing and 300000 while printing; a
                // null or empty read ends the method with null and drops the bytes gathered so
                // far.
                data = deviceConnection.receiveAll(_isPrint?( _isAfterPrint ?ACCESS_MANAGER_AFTER_PRINT_TIMEOUT_BLUETOOTH:ACCESS_MANAGER_READ_TIMEOUT_BLUETOOTH):0);
                if (data == null || data.length == 0) {
                    return null;
                }

                // Chunks are appended to allData so that a frame split across several reads can
                // still be found.
                byteBuf = ByteBuffer.allocate( allData.length + data.length );
                byteBuf.put( allData );
                byteBuf.put( data );
                allData = byteBuf.array();

                if (data.length == 64 && data[0] == 0x40 && data[63] == (byte)0xff) {
                    buff = Arrays.copyOfRange( allData, 0, allData.length);
                }
                // Scans back for the last '@' that still has 64 bytes after it. If the byte 63
                // places on is 0xff, that frame is taken; otherwise scanning stops and another
                // chunk is read. Example: 70 bytes with '@' at index 6 and 0xff at 69 yield bytes
                // 6 to 69.
                for(int i=allData.length - 1; i>=0; i--) {
                    if (allData[i] == 0x40 && allData.length - i >= 64) { // data[i] == '@'
                        if (allData[i+63] == (byte)0xff) {
                            buff = Arrays.copyOfRange( allData, i, i+64);
                            hit = true;
                        }
                        break;
                    }
                }
                if (hit == true) {
                    LWPrintLogger.d(TAG, "receive data("+buff.length+"):"+new String(allData)+"[ "+LWPrintUtil.toHexString(buff)+" ]");
                    status = parseStatusFromLwStatus(buff);
                    break;
                }
            }
        }

        LWPrintLogger.d(TAG, "PrinterStatus:" + status.toString());
        return status;
    }

    public void resetPrinter() {
        byte[] buff = {
            0x1b, 0x7b, 0x03,
            0x21,	// INITIALIZE
            0x21, 0x7d
        };
        deviceConnection.send(buff, buff.length);
    }

    /**
     * Cancels only when the caller asked and ST equals the feeding or printing status; a null
     * status or a map without ST gives false.
     */
    public boolean isCancelRequest(boolean isCancelCommand, Map<String, Integer> status) {
        boolean ret = isCancelCommand;

        if (status == null || status.containsKey("ST") == false) {
            ret = false;
        } else {
            int st = status.get("ST");

            if (!(st == PrintCoreStatus.PrintCoreStatusFeeding.getIntValue() ||
                  st == PrintCoreStatus.PrintCoreStatusPrinting.getIntValue())) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Overwrites the trailing 0xff at index 63 with 0 in the caller's array before decoding it as
     * UTF-8. Missing fields read as 0, ER is copied to ER2, and the TW code also gives the
     * TapeWidth value.
     */
    Map<String, Integer> parseStatusFromLwStatus(byte[] lwStatus) {
        final boolean bAscii = true;
        Map<String, Integer> status;

        if (bAscii) {
            status = new HashMap<String, Integer>();
            status.put("PP", 0);
            status.put("ER2", 0);

            lwStatus[63] = 0;
            String s = null;
            try {
                s = new String( lwStatus, "UTF-8");
            } catch (Exception e) {
                LWPrintLogger.w(TAG, "", e);
                // If decoding throws, the map returned holds only PP and ER2, both 0.
                return status;
            }

            int dt;
            status.put("ST", parseStatusCode(s, "ST"));
            status.put("ER", dt=parseStatusCode(s, "ER"));
            status.put("ER2", dt);
            status.put("TW", dt=parseStatusCode(s, "TW"));
            status.put(LWPrintStatusKey.TapeWidth, _commandFilter.getTapeWidthFromLWStatusTWCode(dt).getIntValue());
            status.put("TR", parseStatusCode(s, "TR"));
            status.put("EI", parseStatusCode(s, "EI"));
            status.put("TO", parseStatusCode(s, "TO"));
            status.put("IR", parseStatusCode(s, "IR"));
            status.put("RR", parseStatusCode(s, "RR"));
            status.put("EJ", parseStatusCode(s, "EJ"));
            status.put("WR", parseStatusCode(s, "WR"));
            status.put("RV", parseStatusCode(s, "RV"));
            status.put("CT", parseStatusCode(s, "CT"));
            status.put("OP", parseStatusCode(s, "OP"));
        } else {
            status = new HashMap<String, Integer>();
            status.put("PP", 0);
            status.put("ER2", 0);

            lwStatus[64] = 0;
            String s = null;
            try {
                s = new String( lwStatus, "UTF-8");
            } catch (Exception e) {
                LWPrintLogger.w(TAG, "", e);
            }

            status.put("ST", Integer.parseInt(s.substring(11,13),16));
            status.put("ER", Integer.parseInt(s.substring(13,15),16));

            int dt = Integer.parseInt(s.substring(15,17),16);
            status.put("TW", dt);
            status.put(LWPrintStatusKey.TapeWidth, _commandFilter.getTapeWidthFromLWStatusTWCode(dt).getIntValue());
            status.put("TW", Integer.parseInt(s.substring(17,19),16));
            status.put("TR", Integer.parseInt(s.substring(19,21),16));
            status.put("EI", Integer.parseInt(s.substring(21,23),16));
        }
        return status;
    }

    // Reads the two hex digits that follow the last occurrence of identifier and one separator; 0 if absent
    private int parseStatusCode(String data, String identifier)
    {
        // The digits sit 3 and 4 characters after the match start, so the text needs 5 characters
        // from there or substring throws, and non-hex digits throw NumberFormatException. Example:
        // "ST=1F" gives 31.
        int offset = data.lastIndexOf(identifier);
        int ret = 0;
        if (offset != -1)
        {
            ret = Integer.parseInt(data.substring(offset+3, offset+3+2),16);
        }
        return ret;
    }
}
