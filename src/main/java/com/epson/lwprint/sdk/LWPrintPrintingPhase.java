package com.epson.lwprint.sdk;

/**
 * Value declaring the print operation processing status. <br/>
 * This value is passed to the LWPrintCallback.onChangePrintOperationPhase() method.
 */
public final class LWPrintPrintingPhase  {
        
    /** The constants, which can only be instantiated from this class. */
    private LWPrintPrintingPhase() { }
    
    /** In the process of preparing for printing. */
    public static final int        Prepare          = 1,        
    
        /** In the process of printing. */
        Processing       = 2,

        /** Printing data has been processed. <br>
         * The printer is waiting to print or is in the process of cutting the tape.
         */
        WaitingForPrint  = 3,  
        
        /** Printing has finished. */
        Complete         = 4;         
}
