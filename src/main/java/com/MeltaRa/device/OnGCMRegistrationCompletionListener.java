/*
 * Callback that receives the context, success flag, message and registration ID when GCM
 * registration ends.
 */
package com.MeltaRa.device;

import android.content.Context;

public interface OnGCMRegistrationCompletionListener {
    public void gcmRegistrationCompleted(Context context, boolean success, String errorMsg, String regid);
}
