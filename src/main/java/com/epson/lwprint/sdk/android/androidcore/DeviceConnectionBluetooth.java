/*
 * Bluetooth transport to the device named by the "Serial Number" entry, with reads and writes
 * delegated to a DeviceManager and access handled by an AccessManagerBluetooth. While
 * printProcessing is true, open reuses a live link and close does nothing, so requests that open
 * and close on every exchange share one session during a print; compulsionClose clears the flag
 * and really closes. _lastSessionDate makes an open that comes soon after the last close wait
 * first, and _disconnected ends receiveAll's polling.
 */
package com.epson.lwprint.sdk.android.androidcore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.Map;

public class DeviceConnectionBluetooth extends DeviceConnection {
    private final String TAG = this.getClass().getSimpleName();

    private BluetoothAdapter btAdapter;
    private DeviceManager deviceManager;
    // BT切断が起こった時に記録
    boolean _disconnected;
    long _lastSessionDate;
    int _connectionID;

    private static final int DEVICE_CONNECTION_OPEN_INTERVAL = 500;     // ms
    private static final int DEVICE_CONNECTION_STATUS_TIMEOUT_BLUETOOTH = 60000;        // ms
    private static final int READ_TIMEOUT = 20000;                        // ms
    private static final int WRITE_TIMEOUT = 20000;                       // ms

    public DeviceConnectionBluetooth(Map<String, String> aPrinterInfo) {
        super(aPrinterInfo);
        // Replaces the plain manager made by the base constructor.
        accessManager = new AccessManagerBluetooth(this);
        accessManager.statusLength = new LWPrintProductInformation().getStatusLengthForModel(printerInfo.get("usbmdl"));
        // Starts as disconnected, so receiveAll gives up at once until an open succeeds.
        _disconnected = true;
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        deviceManager = new DeviceManager(this);
        // Set at construction so an open right after creation also waits out the interval.
        _lastSessionDate = System.currentTimeMillis();
    }

    @Override
    public boolean open() {
        String device = printerInfo.get("Serial Number");

        // getDefaultAdapter gives null on a device without Bluetooth, and open then fails.
        if (btAdapter == null) {
            return false;
        }
        else if (printProcessing && deviceManager.isConnected()) {
            LWPrintLogger.d(TAG, "Bluetooth socket is already open, but does not open.");
            _disconnected = false;

            return true;
        }

        // Sleeps the full 500 ms, not the remainder: an open 200 ms after close returns to connect
        // 700 ms after that close.
        if (System.currentTimeMillis() - _lastSessionDate < DEVICE_CONNECTION_OPEN_INTERVAL) {
            try { Thread.sleep(DEVICE_CONNECTION_OPEN_INTERVAL); } catch (Exception ex) {}
        }

        BluetoothDevice bluetoothDevice = btAdapter.getRemoteDevice(device);
        boolean ret = deviceManager.connect(bluetoothDevice);
        if (ret) {
            _disconnected = false;
        }
        return ret;
    }

    @Override
    public boolean close() {
        // Reported as closed while the link stays up, so the next open during printing reuses it.
        if (printProcessing) {
            LWPrintLogger.d(TAG, "It is not closed during printing.");
            return true;
        }

        if (deviceManager != null) {
            deviceManager.close();
        }

        // Records the close time that open measures its wait from.
        _lastSessionDate = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean compulsionClose() {
        printProcessing = false;
        return this.close();
    }

    @Override
    public boolean send(byte[] aSendBytes, int aSendLength) {
        boolean ret = false;
        try {
            // Copies exactly aSendLength bytes; a length larger than the array throws inside the
            // try and yields false, and an empty array sends nothing and yields false.
            if (aSendBytes.length > 0) {
                byte[] writeBytes = new byte[aSendLength];
                System.arraycopy(aSendBytes, 0, writeBytes, 0, aSendLength);

                ret = deviceManager.write(writeBytes, WRITE_TIMEOUT);
            }
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "", e);
        }
        return ret;
    }

    @Override
    public boolean receive(byte[] aReceiveBytes, int aReceiveLength) {
        boolean ret = false;
        // Any non-empty read counts as success, even if it is shorter than aReceiveLength; its
        // bytes go to the front of the caller's buffer.
        byte[] data = deviceManager.read(aReceiveLength, DEVICE_CONNECTION_STATUS_TIMEOUT_BLUETOOTH);
        if (data.length > 0)  {
            System.arraycopy(data, 0, aReceiveBytes, 0, data.length);
            ret = true;
        }
            return ret;
    }

    @Override
    public byte[] receiveAll(int aTimeOut) {
        byte[] result = null;
        byte[] data;

        // A timeout of 0 means the 60 s default.
        int timeout = aTimeOut;
        if (aTimeOut == 0) {
            timeout = DEVICE_CONNECTION_STATUS_TIMEOUT_BLUETOOTH;
        }
        long startDate = System.currentTimeMillis();

        // Polls until a non-empty chunk arrives, readAll returns null, the overall timeout passes,
        // or the link is marked disconnected. Each readAll may block for up to 20 s, so with the
        // 60 s default the loop can run past 60 s before the timeout check is reached.
        do {
            data = deviceManager.readAll(READ_TIMEOUT);
            if (data == null) {
                break;
            }
            if (data.length > 0) {
                result = data;
                break;
            }
            if (System.currentTimeMillis() - startDate > timeout) {
                // expired !!!
                result = null;
                break;
            }
            // Between empty reads it pauses 100 ms while connected and stops at once if
            // disconnected.
            if (_disconnected == false) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } else {
                result = null;
                break;
            }
        } while (true);

        return result;
    }
}
