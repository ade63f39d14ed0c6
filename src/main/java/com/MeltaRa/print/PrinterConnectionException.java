package com.MeltaRa.print;

/**
 * The printer could not be reached, so nothing was sent to it.
 */
public class PrinterConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String mErrorCode;

    /**
     * errorCode is in the form of the print status codes (lower-case hex without padding), so it
     * picks the epson_error_* strings the same way.
     */
    public PrinterConnectionException(String errorCode, Throwable cause) {
        super("printer not reachable, code " + errorCode, cause);
        // Kept as the string form, so it matches the epson_error_* names as is; GENERIC_ERROR 5
        // gives "5".
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
