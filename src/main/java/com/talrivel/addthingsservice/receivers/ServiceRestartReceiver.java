package com.talrivel.addthingsservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.talrivel.addthingsservice.alarms.AlarmHelper;
import com.talrivel.addthingsservice.services.ListenerService;

/**
 * Restarts the ListenerService periodically, in case the system has killed it. The restart arms
 * the next one (ListenerService.startSelf schedules this receiver again).
 */
public class ServiceRestartReceiver extends BroadcastReceiver {

    /**
     * One hour, 3600000 ms.
     */
    private static final long RESTART_INTERVAL = 60 * 60 * 1000L;
    /** Upper bound for holding the lock, should the service never get the start command. */
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000L;

    public static void scheduleSelf(Context context) {
        AlarmHelper.scheduleExactAlarm(context, ServiceRestartReceiver.class, RESTART_INTERVAL);
    }

    public static void unscheduleSelf(Context context) {
        AlarmHelper.unscheduleAlarm(context, ServiceRestartReceiver.class);
    }

    /**
     * The wake lock keeps the device awake until the service has received the start command, which
     * releases it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps only the CPU awake. onReceive returns before the service starts,
        // and without the lock the device could sleep in between.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AddThings:ServiceRestart");
        // Not reference counted, so the service's release after the timeout is harmless.
        wakeLock.setReferenceCounted(false);
        // Released on its own after 60000 ms if the service never releases it.
        wakeLock.acquire(WAKE_LOCK_TIMEOUT);
        ListenerService.startSelf(context, wakeLock);
    }
}
