/*
 * TCP transport to port 9100 at the "host" address, used to send data; its receive reports success
 * without reading anything. The constructor also creates and opens a UDP connection to the same
 * printer and adopts that connection's access manager and printer info. As a result, access and
 * status exchanges travel over UDP, while send writes to the TCP socket. open creates the socket
 * only when there is none, and close drops the streams and the socket so the next open reconnects.
 */
package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintProductInformation;
import com.epson.lwprint.sdk.LWPrintUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

public class DeviceConnectionPort9100TCP extends DeviceConnectionPort9100 {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Read timeout of the socket, in ms.
     */
    private static final int TIMEOUT = 120000;

    Socket _socket;
    OutputStream _outputStream;
    InputStream _inputStream;
    boolean isResolving;

    DeviceConnectionPort9100UDP _connectionDatagram;

    @Override
    public boolean open() {
        String deviceName = printerInfo.get("name");
        String deviceType = printerInfo.get("type");
        String ipAddress = printerInfo.get("host");

        isResolving = true;
        // An existing socket is reused as is; only close makes open connect again.
        if (_socket == null) {
            try {
                _socket = new Socket(ipAddress, 9100);
                _socket.setSoTimeout(TIMEOUT);

                _inputStream = new BufferedInputStream(_socket.getInputStream());
                _outputStream = new BufferedOutputStream(_socket.getOutputStream());
            } catch (Exception e) {
                LWPrintLogger.w(TAG, "", e);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean close() {
        // Closes the output stream first, then the input stream, then the socket, ignoring errors,
        // and always returns true.
        if (_outputStream != null) {
            try { _outputStream.close(); } catch (IOException e) {}
            _outputStream = null;
        }
        if (_inputStream != null) {
            try { _inputStream.close(); } catch (IOException e) {}
            _inputStream = null;
        }
        if (_socket != null) {
            // close socket
            try { _socket.close(); } catch (IOException e) {}
            _socket = null;
        }
        return true;
    }

    public DeviceConnectionPort9100TCP(Map<String, String> aPrinterInfo) {
        super(aPrinterInfo);

        if (_connectionDatagram != null) {
            _connectionDatagram.close();
        }

        // The UDP socket is opened at construction; its manager is an AccessManagerPort9100 bound
        // to the UDP connection, so manager requests open and close that socket rather than the
        // TCP one.
        _connectionDatagram = new DeviceConnectionPort9100UDP(aPrinterInfo);
        _connectionDatagram.open();

        accessManager = _connectionDatagram.accessManager;
        printerInfo = _connectionDatagram.printerInfo;
        // statusLength is set again on the adopted manager from the same "usbmdl" entry.
        accessManager.statusLength = new LWPrintProductInformation().getStatusLengthForModel(printerInfo.get("usbmdl"));
    }

    @Override
    public boolean send(byte[] aSendBytes, int aSendLength) {
        // for debug
        byte[] send = new byte[aSendLength];
        // This copy exists only to log the sent bytes in hex.
        System.arraycopy(aSendBytes, 0, send, 0, aSendLength);
        LWPrintLogger.d(TAG, "send(TCP): "+LWPrintUtil.toHexString(send));

        // When no stream is open nothing is written, yet true is still returned.
        if (_outputStream != null) {
            try {
                _outputStream.write(aSendBytes, 0, aSendLength);
                // Flush pushes the buffered bytes out before success is reported.
                _outputStream.flush();
            } catch (IOException e) {
                LWPrintLogger.w(TAG, "", e);
                return false;
            }
        }
        LWPrintLogger.d(TAG, "send(TCP): success");
        return true;
    }

    /**
     * Returns true and leaves the caller's buffer untouched.
     */
    @Override
    public boolean receive(byte[] aDataBytes, int aSize) {
        // for p9100
        return true;

    }

}
