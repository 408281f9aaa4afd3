package com.talrivel.addthingsservice.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * One-shot wake-up alarms that broadcast to one of the library's receivers. A receiver has at most
 * one alarm: scheduling again replaces the pending one.
 */
public class AlarmHelper {

    /**
     * Fires the receiver once, delayMs from now, waking the device (also in Doze from API 23).
     */
    public static void scheduleExactAlarm(Context context, Class<? extends BroadcastReceiver> receiver, long delayMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime keeps counting in deep sleep and ignores wall clock changes, as
        // ELAPSED_REALTIME_WAKEUP expects.
        long triggerAt = SystemClock.elapsedRealtime() + delayMs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 setExact is deferred in Doze; this variant fires anyway.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent(context, receiver));
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent(context, receiver));
        }
    }

    public static void unscheduleAlarm(Context context, Class<? extends BroadcastReceiver> receiver) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(context, receiver));
    }

    private static PendingIntent pendingIntent(Context context, Class<? extends BroadcastReceiver> receiver) {
        Intent intent = new Intent(context, receiver);
        // Same receiver and request code 0 give the same PendingIntent, so a new schedule replaces
        // the pending one and cancel finds it.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
