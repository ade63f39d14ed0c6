package com.epson.lwprint.sdk;

/**
 * Provides the printer model identifiers of supported products. 
 */
public final class LWPrintModelNumber {

    /**
     * Holds constants only. The values are identifiers, not model digits: LW-600P is 1001.
     */
    private LWPrintModelNumber() { }
    
    /** LW-1000P printer identifiers. */
    public static final int ModelNumberLW1000P = 1000;
    
    /** LW-600P printer identifiers. */
    public static final int ModelNumberLW600P = 1001;
    
}
