package com.MeltaRa.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.MeltaRa.print.epson.SLDataProvider;
import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintCallback;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinter;
import com.epson.lwprint.sdk.LWPrintDiscoverPrinterCallback;
import com.epson.lwprint.sdk.LWPrintParameterKey;
import com.epson.lwprint.sdk.LWPrintStatusKey;
import com.epson.lwprint.sdk.LWPrintTapeWidth;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Finds Epson label printers and prints the QR card on them through the label-printer SDK.
 */
public class SLPrintManager {

    private static final String TAG = "SLPrintManager";

    /** DNS-SD type of network label printers; the SDK browses only the types it is given. */
    private static final String PRINTER_SERVICE_TYPE = "_pdl-datastream._tcp.local.";
    /** The printer takes print jobs on this TCP port (and answers status on the same UDP port). */
    private static final int PRINTER_PORT = 9100;
    /**
     * A printer that does not accept the connection within 3 s counts as unreachable.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    /** The generic print error (epson_error_*_5), for failures that bring no printer code. */
    private static final int GENERIC_ERROR = 5;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Network work of a print request: not allowed on the UI thread, where the request comes from. */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /** Printers found, by name, type and serial number, in the order they were found. */
    private final Map<String, LWPrint> mPrinters = new LinkedHashMap<String, LWPrint>();
    private LWPrintDiscoverPrinter mDiscoverPrinter;

    public SLPrintManager(Context context) {
        mContext = context;
    }

    /**
     * Starts looking for printers on the Wi-Fi network and over Bluetooth until onDestroy. A
     * printer reported again only gets its information updated, so the list handed on keeps the
     * same objects.
     */
    public void discoverPrinters(final SLFindPrinterCallback cb) {
        mDiscoverPrinter = new LWPrintDiscoverPrinter(Collections.singletonList(PRINTER_SERVICE_TYPE));
        mDiscoverPrinter.setCallback(new LWPrintDiscoverPrinterCallback() {
            @Override
            public void onFindPrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> info) {
                LWPrint printer;
                List<LWPrint> printers;
                // Discovery reports from its own threads, so every read and change of the map
                // holds this lock.
                synchronized (mPrinters) {
                    printer = mPrinters.get(key(info));
                    if (printer != null) {
                        printer.setPrinterInformation(info);
                        // A printer already known only has its information refreshed; no callback
                        // fires, as the list is unchanged.
                        return;
                    }
                    printer = new LWPrint(mContext);
                    printer.setPrinterInformation(info);
                    mPrinters.put(key(info), printer);
                    // The copy is made inside the lock, so callbacks get a list that later finds
                    // cannot change.
                    printers = new ArrayList<LWPrint>(mPrinters.values());
                }
                // Callbacks run outside the lock, so a slow callback does not hold up other
                // discovery reports.
                cb.printerFound(printer);
                cb.listPrinters(printers);
            }

            @Override
            public void onRemovePrinter(LWPrintDiscoverPrinter discoverPrinter, Map<String, String> info) {
                List<LWPrint> printers;
                synchronized (mPrinters) {
                    // Removing a printer that was never added reports nothing.
                    if (mPrinters.remove(key(info)) == null) {
                        return;
                    }
                    printers = new ArrayList<LWPrint>(mPrinters.values());
                }
                cb.listPrinters(printers);
            }
        });
        mDiscoverPrinter.startDiscover(mContext);
    }

    /**
     * Prints the label rows beside the QR code (the QR code alone when there is no text) in the
     * given number of copies. Returns once the job is under way; a failure of the job comes to cb
     * on the UI thread.
     *
     * @throws PrinterConnectionException when the printer does not answer, before anything is sent
     */
    public void printWithDefaults(LWPrint printer, String[] rows, Bitmap qr, int copies, final SLPrintStatusCallback cb) throws PrinterConnectionException {
        // Runs first and may throw, so nothing is built or sent to an unreachable printer; the
        // caller waits here until the check ends.
        int tapeWidth = checkPrinter(printer);

        SLDataProvider provider = new SLDataProvider(mContext);
        // Null rows become an empty text, which prints the QR code alone.
        provider.setPrintText(rows == null ? "" : TextUtils.join("\n", rows));
        provider.setQRCode(qr);

        // A HashMap, because doPrint stores its defaults in the map; an immutable map would not
        // take them.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(LWPrintParameterKey.Copies, copies);
        parameters.put(LWPrintParameterKey.TapeWidth, tapeWidth);

        // Set before doPrint, so a suspend or abort early in the job already reaches cb.
        printer.setCallback(new LWPrintCallback() {
            @Override
            public void onChangePrintOperationPhase(LWPrint lwPrint, int phase) {
            }

            /** Only printers that can resume suspend; the screen offers no resume, so the job ends. */
            @Override
            public void onSuspendPrintOperation(LWPrint lwPrint, int errorStatus, int deviceStatus) {
                lwPrint.cancelPrint();
                report(cb, deviceStatus);
            }

            @Override
            public void onAbortPrintOperation(LWPrint lwPrint, int errorStatus, int deviceStatus) {
                report(cb, deviceStatus);
            }

            @Override
            public void onChangeTapeFeedOperationPhase(LWPrint lwPrint, int phase) {
            }

            @Override
            public void onAbortTapeFeedOperation(LWPrint lwPrint, int feededLength, int expectedLength) {
            }
        });
        printer.doPrint(provider, parameters);
    }

    /** Stops discovery; may wait while discovery is restarting (up to 10 s). */
    public void onDestroy() {
        // The null check lets onDestroy run twice, or without discovery ever started.
        if (mDiscoverPrinter != null) {
            mDiscoverPrinter.stopDiscover();
            mDiscoverPrinter = null;
        }
        // After this no check can be submitted, so printing must not follow onDestroy.
        mExecutor.shutdown();
    }

    /**
     * Connects to the print port (network printers) and reads the printer's status, off the UI
     * thread; returns the tape width in the printer, or the SDK's default width (18 mm) when the
     * printer reports none it can print on.
     */
    private int checkPrinter(final LWPrint printer) throws PrinterConnectionException {
        Future<Integer> check = mExecutor.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws IOException {
                Map<String, String> info = printer.getPrinterInformation();
                // Only printers with a host get the socket probe; for the others the status fetch
                // alone decides.
                String host = (info == null) ? null : info.get(LWPrintDiscoverPrinter.PRINTER_INFO_HOST);
                if (!TextUtils.isEmpty(host)) {
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress(host, PRINTER_PORT), CONNECT_TIMEOUT_MS);
                    } finally {
                        // The socket only probes reachability and is closed at once, before the
                        // status is fetched.
                        socket.close();
                    }
                }
                Map<String, Integer> status = printer.fetchPrinterStatus();
                // A status without the "ST" key counts as no answer from the printer.
                if (status == null || !status.containsKey("ST")) {
                    throw new IOException("no status from the printer");
                }
                // An LWPrintTapeWidth value (the "TW" key holds the raw code).
                Integer tapeWidth = status.get(LWPrintStatusKey.TapeWidth);
                // The SDK prints on 6 to 36 mm tape (2 to 7) and takes 18 mm for anything else.
                if (tapeWidth == null || tapeWidth < LWPrintTapeWidth.Normal_6mm || tapeWidth > LWPrintTapeWidth.Normal_36mm) {
                    // For example a width code of 1 or 8 falls outside 2 to 7, so the form is laid
                    // out for 18 mm.
                    return LWPrintTapeWidth.Normal_18mm;
                }
                return tapeWidth;
            }
        });
        try {
            return check.get();
        } catch (ExecutionException e) {
            Log.w(TAG, "printer not reachable", e.getCause());
            // Integer.toHexString(5) is "5", the same form as printer codes, where 0x42 gives
            // "42".
            throw new PrinterConnectionException(Integer.toHexString(GENERIC_ERROR), e.getCause());
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so the caller's thread still sees it after the
            // exception.
            Thread.currentThread().interrupt();
            throw new PrinterConnectionException(Integer.toHexString(GENERIC_ERROR), e);
        }
    }

    /** The printer's error code when there is one, else the generic error, on the UI thread. */
    private void report(final SLPrintStatusCallback cb, int deviceStatus) {
        // Zero or a negative value means no printer code, so the generic 5 is sent instead.
        final int status = (deviceStatus > 0) ? deviceStatus : GENERIC_ERROR;
        // The SDK calls back on its own thread, while SLPrintStatusCallback promises the UI
        // thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.statusChanged(status);
            }
        });
    }

    /**
     * A name alone can match two printers, so name, type and serial together key one; a missing
     * value appears as "null" in the key.
     */
    private static String key(Map<String, String> info) {
        return info.get(LWPrintDiscoverPrinter.PRINTER_INFO_NAME) + "|" + info.get(LWPrintDiscoverPrinter.PRINTER_INFO_TYPE)
                + "|" + info.get(LWPrintDiscoverPrinter.PRINTER_INFO_SERIAL_NUMBER);
    }
}
