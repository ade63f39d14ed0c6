/*
 * UDP transport to port 9100 at the "host" address, used by AccessManagerPort9100 for its request
 * and reply packets. open creates a datagram socket on any free local port with a 3 s receive
 * timeout and resolves the host once; close discards the socket so the next open rebuilds it. send
 * and receive return true without any I/O when no socket is open, and both log the bytes in hex.
 */
package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintProductInformation;
import com.epson.lwprint.sdk.LWPrintUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

public class DeviceConnectionPort9100UDP extends DeviceConnectionPort9100 {

    private final String TAG = this.getClass().getSimpleName();
    private static final int TIMEOUT = 3000;

    DatagramSocket _datagramSocket;
    InetAddress _inetAddress;

    public DeviceConnectionPort9100UDP(Map<String, String> aPrinterInfo) {
        super(aPrinterInfo);
        // The manager is bound to this connection, so each of its requests opens and closes this
        // datagram socket.
        accessManager = new AccessManagerPort9100(this);
        accessManager.statusLength = new LWPrintProductInformation().getStatusLengthForModel(printerInfo.get("usbmdl"));

        _datagramSocket = null;
    }

    @Override
    public boolean open() {
        // An existing socket and its resolved address are reused.
        if (_datagramSocket == null) {

            String deviceName = printerInfo.get("name");
            String deviceType = printerInfo.get("type");
            String ipAddress = printerInfo.get("host");

            try {
                _datagramSocket = new DatagramSocket();
                _datagramSocket.setSoTimeout(TIMEOUT);
                // Resolving may need a name lookup; a failure throws and is caught below.
                _inetAddress = InetAddress.getByName(ipAddress);

            } catch (Exception e) {
                LWPrintLogger.w(TAG, "", e);
                // Closed again, so the next open tries anew instead of using a socket with no
                // address.
                close();
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean close() {
        if (_datagramSocket != null) {
            // close socket
            _datagramSocket.close();
            _datagramSocket = null;
        }
        return true;
    }

    @Override
    public boolean send(byte[] aSendBytes, int aSendLength) {

        // for debug
        byte[] send = new byte[aSendLength];
        System.arraycopy(aSendBytes, 0, send, 0, aSendLength);
        LWPrintLogger.d(TAG, "send(UDP): "+LWPrintUtil.toHexString(send));

        if (_datagramSocket != null) {
            try {
                // Each call sends one datagram of aSendLength bytes.
                DatagramPacket sendPacket = new DatagramPacket(aSendBytes, aSendLength, _inetAddress, 9100);
                _datagramSocket.send(sendPacket);

            } catch (IOException e) {
                LWPrintLogger.w(TAG, "", e);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean receive(byte[] aDataBytes, int aSize) {

        if (_datagramSocket != null) {
            try {
                // Blocks until a datagram arrives or 3 s pass; a timeout is an IOException and
                // returns false, which sendAndReceive treats as a failed attempt. A longer
                // datagram is cut to aSize, and a shorter one leaves the rest of the buffer as it
                // was.
                DatagramPacket receivePacket = new DatagramPacket(aDataBytes, aSize);
                _datagramSocket.receive(receivePacket);

            } catch (IOException e) {
                LWPrintLogger.w(TAG, "", e);
                return false;
            }
        }

        // for debug
        byte[] receive = new byte[aSize];
        System.arraycopy(aDataBytes, 0, receive, 0, aSize);
        LWPrintLogger.d(TAG, "receive(UDP): "+LWPrintUtil.toHexString(receive));

        return true;
    }
}
