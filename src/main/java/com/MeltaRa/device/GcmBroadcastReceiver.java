package com.MeltaRa.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives push messages from the push service (declared in the manifest for its receive action)
 * and hands each one to GcmIntentService, which builds the notification off the main thread.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Every extra is copied onto the service intent. Nothing is filtered or checked here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The message's extras carry its action and text, and its type when it is not a message.
        context.startService(new Intent(context, GcmIntentService.class).putExtras(intent));
    }
}
