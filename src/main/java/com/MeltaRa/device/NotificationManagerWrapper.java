/*
 * Holds Android's NotificationManager in a Guice singleton. When field injection has not supplied
 * the manager, it is injected lazily on the first notify. That lazy injection uses the context
 * given to init, so init must be called before the first notify. setNotificationManager sets the
 * manager directly.
 */
package com.MeltaRa.device;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;

import com.google.inject.Inject;

import javax.inject.Singleton;

import roboguice.RoboGuice;

@Singleton
public class NotificationManagerWrapper {

    @Inject
    private NotificationManager notificationManager;
    private ContextWrapper wrapper;

    public void init(ContextWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void notify(int id, Notification notification) {
        getNotificationManager().notify(id, notification);
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            RoboGuice.injectMembers(wrapper, this);
        }
        return notificationManager;
    }

    public void setNotificationManager(NotificationManager notificationManager){
        this.notificationManager = notificationManager;
    }
}
