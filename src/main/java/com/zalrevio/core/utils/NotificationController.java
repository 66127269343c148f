/*
 * Posts local notifications that open an activity when tapped. send parses the intent URI, wraps
 * it in a PendingIntent keyed by the notification id, makes sure the channel exists on Android 8
 * and later, and posts through NotificationManager. The cancel methods remove a single id or every
 * notification of the app.
 */
package com.zalrevio.core.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.net.URISyntaxException;

/** Local notifications of the app: posted under an id, opening an intent given as its URI when tapped. */
public class NotificationController {

    /**
     * Every notification is posted under this single channel. Creating a channel whose id already
     * exists does not add a second one, so send can create it on each call.
     */
    private static final String CHANNEL_ID = "local_notification";
    private static final String CHANNEL_NAME = "通知";

    /**
     * Posts (or replaces) notification id. intentUri is an Intent.toUri(0) form,
     * e.g. "scheme://host/path#Intent;launchFlags=0x24000000;end".
     */
    public static void send(Context context, String intentUri, int id, String ticker, String title, String text)
            throws URISyntaxException {
        // A malformed URI throws URISyntaxException before anything is posted.
        Intent intent = Intent.parseUri(intentUri, 0);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Using id as the request code keeps the PendingIntents of different notifications apart.
        // Two sends with the same id share one PendingIntent, whose extras FLAG_UPDATE_CURRENT
        // replaces.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, flags);

        NotificationManager manager = manager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // An application that declares no icon (0) gets the platform's default app icon.
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL);
        // Posting an id that is already showing replaces that notification.
        manager.notify(id, builder.build());
    }

    public static void cancel(Context context) {
        manager(context).cancelAll();
    }

    public static void cancel(Context context, int id) {
        manager(context).cancel(id);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
