package com.epson.lwprint.sdk;

/** connected status values.*/
public final class LWPrintConnectionStatus {

    /**
     * Holds constants only and is never instantiated. NoError is 0 and every failure code is
     * negative.
     */
    private LWPrintConnectionStatus() {}
    
    /** Status codes when the connect to the printer is successful. */
    public static final int  NoError = 0;  

    /** Status codes when the connect to the printer has failed.<br>
     * This code may be returned due to a specified printer not existing or a communication error.
     */
    public static final int  ConnectionFailed = -1; 

    /** Status codes when the printer has suddenly disconnected while it was connected.  */
    public static final int  Disconnected = -2;     
    
    /** Status codes when the found printer is busy due to processing some other task.  */
    public static final int  DeviceBusy = -3;       
        
    /** Status codes when the printing process has not yet begun even if a print
     *   operation has been started due to argument information required for the
     *   process being insufficient.
     */
    public static final int  OutOfMemory = -4;      
    
    /** Status codes when an error has occurred in the printer. */
    public static final int  DeviceError = -5;      
    
    /** Status codes when an unexpected communication error has occurred.  */
    public static final int  CommunicationError = -6; 

}
