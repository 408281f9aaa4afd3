package com.talrivel.addthingsservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrivel.addthingsservice.alarms.AlarmHelper;
import com.talrivel.addthingsservice.connectionmanager.BleActionManager;

/**
 * Restarts the heartbeat scan periodically: Android throttles a scan that has run for 30 minutes.
 * Starting the scan arms the next restart (BleActionManager.startHeartbeatScan schedules this
 * receiver), stopping it disarms it.
 */
public class HeartBeatScannerRestarter extends BroadcastReceiver {

    /**
     * 25 minutes (1500000 ms), below the 30 minutes after which Android throttles, so the scan is
     * renewed before that point.
     */
    private static final long RESTART_INTERVAL = 25 * 60 * 1000L;

    public static void scheduleSelf(Context context) {
        AlarmHelper.scheduleExactAlarm(context, HeartBeatScannerRestarter.class, RESTART_INTERVAL);
    }

    public static void unscheduleSelf(Context context) {
        AlarmHelper.unscheduleAlarm(context, HeartBeatScannerRestarter.class);
    }

    /** A running short search is left alone; the heartbeat scan resumes when it ends. */
    @Override
    public void onReceive(Context context, Intent intent) {
        BleActionManager manager = BleActionManager.getInstance(context.getApplicationContext());
        // When a short search is running, nothing is armed here; the next alarm comes from the
        // startHeartbeatScan that follows the search.
        if (!manager.isShortBleSearching()) {
            // Stopping first makes the start a new scan, which restarts the system's 30-minute
            // count.
            manager.stopHeartbeatScan();
            manager.startHeartbeatScan();
        }
    }
}
