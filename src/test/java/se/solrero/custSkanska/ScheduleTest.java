/*
 * Exercises the scheduling commands: one-shot replication alarms that push a callback into the
 * page, and daily or hourly restart alarms that relaunch App and kill the process. Each test
 * builds App and takes NativeInterface from the shared WebView along with the AlarmManager shadow.
 * Alarms are fired by hand, and the main looper is idled so receiver work finishes before results
 * are read. fmt renders times in the unpadded Y:M:D H:M form that RestartAppStatus returns.
 */
package se.solrero.custSkanska;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * The exact URL a fired replication alarm loads while App is active. The same message text
     * arrives instead as the Message extra when App is inactive.
     */
    static final String REPLICATE = "javascript:{try{appToolbox.Native.Callback.NativeCallback('SMS',\"zzz !replicate!\");}catch(errJavaCallback){}}";
    ActivityController<App> controller;
    App app;
    ShadowWebView web;
    NativeInterface ni;
    ShadowAlarmManager alarms;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(App.class).setup();
        app = controller.get();
        web = shadowOf((WebView) App.globalView.getView());
        ni = (NativeInterface) web.getJavascriptInterface("NativeInterface");
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    String cmd(String command, String parameters) {
        return ni.nativeCommand(command, parameters);
    }

    void fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        // Idling runs what the receiver posted to the main thread, such as loading the callback
        // URL.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String fmt(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        // Calendar months start at zero, hence the +1; for example, 7 March 09:05 prints as
        // year:3:7 9:5, with no zero padding.
        return c.get(Calendar.YEAR) + ":" + (c.get(Calendar.MONTH) + 1) + ":" + c.get(Calendar.DATE) + " "
                + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    @Test
    public void replicateScheduleReachesPage() {
        // Next year keeps the alarm in the future. The parameters are year, month, day, hour and
        // minute, and the status echoes them separated by spaces.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        assertEquals("OK", cmd("ScheduleReplicate", year + ",3,7,9,5"));
        assertEquals(year + " 3 7 9 5", cmd("ScheduleReplicateStatus", ""));
        fire(alarms.peekNextScheduledAlarm());
        assertEquals(REPLICATE, web.getLastLoadedUrl());
        // Once the alarm fires, the schedule is cleared and the status reads a single space.
        assertEquals(" ", cmd("ScheduleReplicateStatus", ""));

        // A time in the past schedules no alarm and posts an Alert callback instead, yet the
        // command still answers OK.
        assertEquals("OK", cmd("ScheduleReplicate", "2000,1,1,0,0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.getLastLoadedUrl().contains("NativeCallback('Alert','Schedule Replication time ellapsed')"));
        assertNull(alarms.peekNextScheduledAlarm());

        // A fresh future schedule gives cancelReplicateSchedule something to remove.
        cmd("ScheduleReplicate", (year + 1) + ",1,1,0,0");
        assertEquals("OK", cmd("cancelReplicateSchedule", ""));
        assertEquals(" ", cmd("ScheduleReplicateStatus", ""));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /**
     * Checks one restart cycle: the repeat interval, and the status showing the trigger time.
     * After firing, there must be a new alarm for now plus the interval that relaunches App, App
     * must be finishing, and the process must have been killed.
     */
    void assertRestartsAfter(ScheduledAlarm alarm, long interval) {
        assertEquals(interval, alarm.interval);
        assertEquals(fmt(alarm.triggerAtTime), cmd("RestartAppStatus", ""));
        long before = System.currentTimeMillis();
        fire(alarm);
        String next = cmd("RestartAppStatus", ""); // now + interval, as the receiver writes it
        // The receiver's "now" falls between the two readings; both minutes are accepted, so the
        // check holds across a minute boundary.
        assertTrue(next.equals(fmt(before + interval)) || next.equals(fmt(System.currentTimeMillis() + interval)));
        Intent relaunch = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(App.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(app.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Clearing the kill record gives the next cycle a fresh check.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void dailyAndHourlyRestart() {
        assertEquals("OK", cmd("SetRestartAppDaily", "3,30"));
        // Daily parameters are hour,minute. Only the time part is checked, because the date varies
        // with when the test runs.
        assertTrue(cmd("RestartAppStatus", "").endsWith(" 3:30"));
        assertRestartsAfter(alarms.peekNextScheduledAlarm(), AlarmManager.INTERVAL_DAY);

        // Hourly parameters are hours,title,text. Only one alarm remains, so the new alarm
        // replaces the daily one, and a notification with that title and text is shown.
        assertEquals("OK", cmd("SetRestartAppHourly", "2,Restart,Every two hours"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Restart", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Every two hours", notice.extras.getString(Notification.EXTRA_TEXT));
        assertRestartsAfter(alarms.peekNextScheduledAlarm(), 2 * AlarmManager.INTERVAL_HOUR);

        assertEquals("OK", cmd("CancelRestartApp", ""));
        // After cancelling, the status is empty, not the single space that replication uses.
        assertEquals("", cmd("RestartAppStatus", ""));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void badNumbersAndInactiveApp() {
        // Hour 24, zero hours and non-numbers are refused, and a refused call schedules nothing.
        assertEquals("NOK", cmd("SetRestartAppDaily", "24,0"));
        assertEquals("NOK", cmd("SetRestartAppDaily", "x,5"));
        assertEquals("NOK", cmd("SetRestartAppHourly", "0,t,d"));
        assertEquals("NOK", cmd("SetRestartAppHourly", "two,t,d"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        cmd("ScheduleReplicate", year + ",1,1,0,0");
        cmd("SetRestartAppHourly", "1,t,d");
        String status = cmd("RestartAppStatus", "");
        // Destroying the activity clears App.activeApp, which changes what the fired alarms do.
        controller.pause().stop().destroy();
        assertFalse(App.activeApp);
        // With App inactive, the replicate alarm starts App with the message as an extra instead
        // of loading it. The restart alarm neither kills the process nor changes the status time.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            fire(alarm);
        }
        Intent started = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(App.class.getName(), started.getComponent().getClassName());
        assertEquals("zzz !replicate!", started.getStringExtra("Message"));
        assertEquals(status, cmd("RestartAppStatus", ""));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
