/*
 * Handles GCM push intents on the IntentService worker thread. For data messages it posts a
 * notification that opens Hub, passing the push's action and message as extras. Send-error and
 * deleted-message types are only logged. Nothing is handled unless IxvebexManager reports Ixvebex
 * as enabled. onCreate must run before any intent, so that the injected notification wrapper has
 * its context and the language manager is set. Notification IDs cycle through a static counter, so
 * this service reuses IDs 1 to 5.
 */
package com.MeltaRa.device;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.MeltaRa.Hub;
import com.MeltaRa.R;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.ixvebex.IxvebexManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import javax.inject.Inject;

import roboguice.service.RoboIntentService;

public class GcmIntentService extends RoboIntentService {

    private String TAG = "GcmIntentService";

    public final static String IXVEBEX_PUSH_ACTION = "ixvebexPushAction";
    public static final String IXVEBEX_PUSH_MESSAGE = "ixvebexPushMessage";

    private static final String DEFAULT_TITLE = "MeltaRa";

    //ixvebex push messages get one of those 2 values as action
    public static final String INBOX_NOTIFICATION_MESSAGE = "inbox";
    public static final String DEALS_NOTIFICATION_MESSAGE = "deals";

    /**
     * Next notification ID. It is static, so the rotation carries over between service instances
     * in the same process.
     */
    private static int collapse_key = 1;
    
    @Inject
    private NotificationManagerWrapper mNotificationManager;

    @Inject protected IxvebexManager mIxvebexManager;

    @Inject
    private SLFlurryManager mFlurryManager;
    
    private LanguageManager mLanguageManager;

    //Constructor must provide the super with a name: IntentService
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The wrapper keeps this context so it can inject its NotificationManager lazily on the
        // first notify.
        mNotificationManager.init(this);
        mLanguageManager = LanguageManager.getInstance(this);
    }

    /**
     * Upper bound of the ID rotation in sendNotification, so a sixth push replaces the first one's
     * notification.
     */
    private static final int MAX_NOTIFICATIONS = 5;

    @Override
    protected void onHandleIntent(Intent intent) {

        // Push messages are handled only while Ixvebex is enabled; otherwise the intent is
        // ignored.
        if (mIxvebexManager.isIxvebexEnabled(this)) {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // Only the data-message type leads to a notification; unrecognised types fall through
            // all branches below and are dropped.
            String messageType = gcm.getMessageType(intent);

            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                /**
                 * Filter messages based on message type; any other
                 * message types are ignored.
                 * */
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    Log.i(TAG, "GCM send error");
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    Log.i(TAG, "GCM pending messages deleted on the server");
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                    // Post notification of received message.
                    sendNotification(extras);
                    Log.i(TAG, "Received: " + extras.toString());
                }
            }
        }
    }

    private void sendNotification(Bundle receivedMsg) {

        // Either value is null when the bundle lacks that key. A null action matches neither
        // constant below, so no analytics event is logged.
        String actionStr = getAction(receivedMsg);
        String messageStr = getMessage(receivedMsg);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GcmIntentService.this)
                .setSmallIcon(R.drawable.icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageStr))
                .setContentTitle(mLanguageManager.getString(R.string.app_name, DEFAULT_TITLE))
                .setContentText(messageStr);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(notificationSound);

        Intent notifyIntent = new Intent(this, Hub.class);
        // NEW_TASK is required to start an activity from outside an activity context. Together
        // with CLEAR_TASK, any existing task is replaced, so Hub starts at the root.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			    Intent.FLAG_ACTIVITY_CLEAR_TASK);

        //these are passed back to Hub
        notifyIntent.putExtra(IXVEBEX_PUSH_ACTION, actionStr);
        notifyIntent.putExtra(IXVEBEX_PUSH_MESSAGE, messageStr);

        if (INBOX_NOTIFICATION_MESSAGE.equals(actionStr)) {
            mFlurryManager.logEvent("event_ixvebex_notification_inbox_received");
        } else if (DEALS_NOTIFICATION_MESSAGE.equals(actionStr)) {
            mFlurryManager.logEvent("event_ixvebex_notification_deals_received");
        }

        // Every notification uses request code 0 and the same target. They therefore share one
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with this message's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);

        // Example: after the fifth post the counter reads 6, so it resets and the next post reuses
        // ID 1, replacing that notification.
        if (collapse_key > MAX_NOTIFICATIONS) {
            collapse_key = 1;
        }
        // Post-increment: the current value is used as the ID and the next one is stored for the
        // following push.
        mNotificationManager.notify(collapse_key++, mBuilder.build());

    }

    private String getAction(Bundle receivedMsg) {
        // Bundle.get returns any stored type, so toString also covers values that are not strings.
        return receivedMsg.get("action") != null ? receivedMsg.get("action").toString() : null;
    }

    private String getMessage(Bundle receivedMsg) {
        return receivedMsg.get("message") != null ? receivedMsg.get("message").toString() : null;
    }
    
    protected String getStringResource(int resid){
		// Looks up the string through a fresh LanguageManager call on the application context, not
		// the field set in onCreate, with an empty-string default.
		return LanguageManager.getInstance(getApplicationContext()).getString(resid, "");
	}
}
