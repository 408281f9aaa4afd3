/*
 * Checks the service side of the page bridge: starting and stopping ListenerService through
 * JavaScriptCallback, the START report to the backend, the restart and data-sender alarms, the
 * battery optimization prompt, and the settings getters and setters. Each test starts the service
 * with PageTestBase.startService, which plays the host, and reads the page's notices from the
 * AddThingsServiceInfo channel.
 */
package com.talrivel.addthingsservice.javascript;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.talrivel.addthingsservice.receivers.DataSenderWaker;
import com.talrivel.addthingsservice.receivers.ServiceRestartReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class ServiceBridgeTest extends PageTestBase {

    @Test
    public void serviceStartsReportsTheStartAndStops() throws Exception {
        assertEquals("false", page.isServiceRunning());
        startService();
        assertEquals("true", page.isServiceRunning());
        String start = post();
        assertTrue(start, start.contains("\"R\":\"USER_EXPLICIT\",\"T\":\"START\"") && start.contains("\"P\":[18.06,59.33,"));
        assertNotNull(alarm(ServiceRestartReceiver.class));
        assertNotNull(alarm(DataSenderWaker.class));
        // A second start while the service runs only reports SERVICE_ALREADY_RUNNING; the stop
        // intent is then handed to the service, which the host destroys.
        page.startService();
        page.stopService();
        service.withIntent(started()).startCommand(0, 2).destroy();
        assertEquals("false", page.isServiceRunning());
        // A stop once the service is gone reports SERVICE_NOT_RUNNING.
        page.stopService();
        assertEquals(asList("SERVICE_STARTED", "SERVICE_ALREADY_RUNNING", "SERVICE_STOPPED", "SERVICE_NOT_RUNNING"),
                got("AddThingsServiceInfo"));
        // Stopping the service cancels both alarms it scheduled on start.
        assertNull(alarm(ServiceRestartReceiver.class));
        assertNull(alarm(DataSenderWaker.class));
    }

    @Test
    public void startAsksToExemptThisAppFromBatteryOptimization() {
        startService();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent ask = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:" + ctx.getPackageName(), ask.getDataString());
    }

    @Test
    public void restartAlarmRestartsTheServiceUnderAWakeLock() throws Exception {
        startService();
        post();
        fire(ServiceRestartReceiver.class);
        // The receiver holds a wake lock that is released only when the service has handled the
        // restart intent.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        service.withIntent(started()).startCommand(0, 2);
        assertFalse(lock.isHeld());
        assertTrue(post().contains("\"R\":\"PERIODIC_RESTART\""));
        // The restart alarm is scheduled again after it fires.
        assertNotNull(alarm(ServiceRestartReceiver.class));
    }

    @Test
    public void settingsAreKeptAndTheIntervalReschedulesTheSender() {
        page.setCurrentUserId("u7");
        assertEquals("u7", page.getCurrentUserId());
        // Setting the user id sends a USER_ID_CHANGED event to the page on the info channel.
        assertEquals(asList("{\"type\":\"USER_ID_CHANGED\",\"newUserId\":\"u7\"}"), got("AddThingsServiceInfo"));
        assertEquals(backend.url("/").toString(), page.getBackendAddress());
        assertEquals("false", page.isSendingToBackend());
        // The uppercase "TRUE" is accepted and read back as "true".
        page.setIsSendingToBackend("TRUE");
        assertEquals("true", page.isSendingToBackend());
        // The interval is 60 before it is ever set.
        assertEquals(60, page.getSendInterval());
        startService();
        page.setSendInterval(5);
        assertEquals(5, page.getSendInterval());
        // The interval is in seconds: 5 puts the next alarm 5000 ms after now, and the clock is
        // paused so the sum matches exactly.
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm(DataSenderWaker.class).triggerAtTime);
    }
}
