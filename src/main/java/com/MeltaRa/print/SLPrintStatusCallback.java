package com.MeltaRa.print;

/**
 * Told how a print ended when it did not succeed. Called on the UI thread, since the screen shows
 * a dialog for it.
 */
public interface SLPrintStatusCallback {

    /**
     * status &gt; 0 is the printer's error code (e.g. 0x42 tape end), whose hex form names the
     * epson_error_* strings; 5 when the job failed without one.
     */
    void statusChanged(int status);
}
