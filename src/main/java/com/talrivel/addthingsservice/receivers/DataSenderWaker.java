/*
 * Keeps itself running on a one-shot alarm that it re-arms every time it fires. While sending to
 * the backend is enabled, it asks LocationHelper for one location and sends the current
 * BeaconCollection, the stored user id and that position through SendBeaconDataTask. Calling
 * unscheduleSelf stops the cycle.
 */
package com.talrivel.addthingsservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.talrivel.addthingsservice.alarms.AlarmHelper;
import com.talrivel.addthingsservice.location.LocationHelper;
import com.talrivel.addthingsservice.model.AugmentedBeaconData;
import com.talrivel.addthingsservice.model.BeaconCollection;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;
import com.talrivel.addthingsservice.tasks.SendBeaconDataTask;

import java.util.List;

/**
 * Wakes up once every send interval and, while sending to the backend is on, posts the collected
 * beacons together with the current location.
 */
public class DataSenderWaker extends BroadcastReceiver {

    private static final String TAG = DataSenderWaker.class.getSimpleName();

    /** Arms the next wake-up one send interval from now, replacing any pending one. */
    public static void scheduleSelf(Context context) {
        // The interval is stored in seconds and multiplied in long arithmetic, so the default of
        // 60 gives 60000 ms.
        AlarmHelper.scheduleExactAlarm(context, DataSenderWaker.class,
                SharedPrefHelper.getSendInterval(context) * 1000L);
    }

    public static void unscheduleSelf(Context context) {
        AlarmHelper.unscheduleAlarm(context, DataSenderWaker.class);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Re-armed first, because the alarm fires once; the cycle continues even when sending is
        // off or no location arrives.
        scheduleSelf(context);
        if (!SharedPrefHelper.getSendToServer(context)) {
            Log.d(TAG, "Sending to the backend is off");
            return;
        }
        LocationHelper.getOneLocation(context, new LocationHelper.OnLocationCallback() {
            @Override
            public void onLocation(List<Object> position, List<Object> accuracy) {
                // The timestamp is taken when the location arrives, not when the alarm fired.
                AugmentedBeaconData data = new AugmentedBeaconData(context, SystemClock.elapsedRealtimeNanos(),
                        position, accuracy, BeaconCollection.getInstance(), SharedPrefHelper.getCurrentUserId(context));
                new SendBeaconDataTask(context, data).execute();
            }

            @Override
            public void onNullLocation() {
                Log.e(TAG, "No location, the beacons are sent next time");
            }

            @Override
            public void onNoPermission() {
                Log.e(TAG, "No location permission, the beacons are not sent");
            }
        });
    }
}
