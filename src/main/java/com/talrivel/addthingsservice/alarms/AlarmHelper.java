package com.talrivel.addthingsservice.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;

// SKELETON: compile placeholder, to be written for real (issue 6)
public class AlarmHelper {
    public static void scheduleExactAlarm(Context context, Class<? extends BroadcastReceiver> receiver, long delayMs) { throw new UnsupportedOperationException(); }
    public static void unscheduleAlarm(Context context, Class<? extends BroadcastReceiver> receiver) { throw new UnsupportedOperationException(); }
}
