package com.epson.lwprint.sdk;

/** Provides the printer parameter key. */
public final class LWPrintParameterKey {
    
    /**
     * Holds constants only. Each value is the key string itself and differs from the field name:
     * TapeWidth maps to "ParameterKeyTapeWidth".
     */
    private LWPrintParameterKey() {}
    
    /** Tape width. */
    public static final String  TapeWidth                          = "ParameterKeyTapeWidth"; 
    
    /** Half cut value. */
    public static final String  HalfCut                            = "ParameterKeyHalfCut"; 
    
    /** Tape cut value. */
    public static final String  TapeCut                            = "ParameterKeyTapeCut";
    
    /** Print density. */
    public static final String  Density                            = "ParameterKeyDensity"; 
    
    /** Number of copies. */
    public static final String  Copies                             = "ParameterKeyCopies"; 
    
    /** Print speed. */
    public static final String  PrintSpeed                         = "ParameterKeyPrintSpeed"; 
    
    /** Whether tape width check required during print. */
    public static final String  TapeWidthConfirmationRequired      = "ParameterKeyTapeWidthConfirmationRequired"; 
    
    /** Determines whether to wait or not when communicating with another device. */
    public static final String  OtherUsingWaitingRequired          = "ParameterKeyOtherUsingWaitingRequired"; 
    
}
