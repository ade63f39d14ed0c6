/*
 * Maps a printer error code to string resource IDs for an error dialog's title and message. It
 * builds a resource name from a fixed prefix plus the code and looks it up by name in the app
 * package. A code with no matching resource falls back to the resources for code 5.
 */
package com.MeltaRa.print.epson;

import android.content.Context;
import android.util.Log;

public class EpsonErrorMessage {

    private static final String TAG = "EpsonErrorMessage";
    
    public static int getTitleForError(Context ctx, String errorCode) {
        int titleid = 0;
        
        // For code "1a" the name looked up is epson_error_title_1a. If the code-5 fallback is also
        // absent, 0 is returned.
        String keyTitle = "epson_error_title_";
        keyTitle = keyTitle + errorCode;
        Log.d(TAG, keyTitle);
        titleid = getResId(keyTitle, ctx);
        Log.d(TAG, "Resource ID: " + titleid);
        
        if (titleid <= 0) { // Using default message
            Log.d(TAG, "UNKNOWN ERROR CODE! USING 5!!!");
            titleid = getResId("epson_error_title_5", ctx);
            Log.d(TAG, "Resource ID: " + titleid);
        }
        
        return titleid;
    }
    
    
    public static int getMessageForError(Context ctx, String errorCode) {
        int textid = 0;
        
        String keyMessage = "epson_error_text_";
        keyMessage = keyMessage + errorCode;
        Log.d(TAG, keyMessage);
        textid = getResId(keyMessage, ctx);
        Log.d(TAG, "Resource ID: " + textid);
        
        if (textid <= 0) { // Using default message
            Log.d(TAG, "UNKNOWN ERROR CODE! USING 5!!!");
            textid = getResId("epson_error_text_5", ctx);
            Log.d(TAG, "Resource ID: " + textid);
        }

        return textid;
    }
    
    /**
     * Resources.getIdentifier returns 0 when no string resource of that name exists, which is what
     * the callers' fallback checks test for.
     */
    public static int getResId(String variableName, Context ctx) { 
        String pkgName = ctx.getPackageName();
        return ctx.getResources().getIdentifier(variableName, "string", pkgName); 
    }

}
