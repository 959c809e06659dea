/*
 * Posts one auto-cancelling notification with the app's icon. On API 26 and later it first creates
 * a channel named after the app's label, because builders need a channel id there.
 */
package com.fenmero.app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Posts the app's notifications, on Android 8 and later on the app's own channel.
 */
public class BaseAppNotification {
    public static final String CHANNEL_ID = "alerts";

    private static final BaseAppNotification instance = new BaseAppNotification();

    public static BaseAppNotification getInstance() {
        return instance;
    }

    public void showNotification(Context context, PendingIntent intent, String title, String text, long when, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed and only updates its name, so this
            // runs before every notification.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(when)
                .setShowWhen(true)
                .setContentIntent(intent)
                .setAutoCancel(true);
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        manager.notify(id, builder.build());
    }
}
