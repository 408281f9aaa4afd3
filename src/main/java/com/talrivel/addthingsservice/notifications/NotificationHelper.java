/*
 * Builds the ongoing notification for a foreground service and creates its low-importance channel
 * lazily on first use. A static flag records that the channel was created, so later calls skip
 * creation on Android O and above. Below O no channel is created, and NotificationCompat ignores
 * the channel id. Tapping the notification opens App through a PendingIntent.
 */
package com.talrivel.addthingsservice.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import se.solrero.custSkanska.App;
import se.solrero.custSkanska.R;

public class NotificationHelper {

    public static final int SERVICE_NOTIFICATION_ID = 123;
    public static final String CHANNEL_ID = "position_tracker_channel_id";

    /**
     * Shared across the process. It stays false below Android O, so createNotificationChannel is
     * entered on every call there and returns after its version check.
     */
    private static boolean hasChannel = false;

    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String name = "PositionServiceChannel";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
            hasChannel = true;
        }
    }

    public static Notification createServiceNotification(Context context) {
        if (!hasChannel) {
            createNotificationChannel(context);
        }
        Intent intent = new Intent(context, App.class);
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so only the one from the
        // latest call remains valid.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.service_title))
                .setContentText(context.getString(R.string.service_content))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon))
                .setSmallIcon(R.drawable.notification144)
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        return mBuilder.build();
    }
}
