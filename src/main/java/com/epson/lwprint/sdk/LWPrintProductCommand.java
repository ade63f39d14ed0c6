package com.epson.lwprint.sdk;

/**
 * Protocol level. 
 */
public final class LWPrintProductCommand {

    /**
     * Holds constants only. Each level's value equals the number in its name, 1 to 3.
     */
    private LWPrintProductCommand() {}
    
    /** Protocol level 1. */
    public static final int     ProductCommandLevel1 = 1;
    
    /** Protocol level 2. */
    public static final int     ProductCommandLevel2 = 2;
    
    /** Protocol level 3. */
    public static final int     ProductCommandLevel3 = 3;
}
