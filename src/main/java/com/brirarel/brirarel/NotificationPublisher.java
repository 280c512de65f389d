/*
 * Takes the alarm's broadcast and posts the Notification carried in its extras, under the id
 * carried beside it.
 */
package com.brirarel.brirarel;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Posts the notification that WebAppInterface.scheduleLocalNotification put in its alarm */
public class NotificationPublisher extends BroadcastReceiver {

    /**
     * Extra keys the sender must use when it fills the alarm's intent.
     */
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // With no id extra the id falls back to 0, so such notifications all share id 0 and each
        // replaces the last.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }
}
