/*
 * Schedules, reports and cancels a one-shot replication alarm that fires AlarmReceiver, and keeps
 * the chosen time as text in the 'alarmTime' preference. schedule builds a Calendar from string
 * parts, stores the text, then passes the Calendar to setAlarm. setAlarm either registers an
 * RTC_WAKEUP alarm or, for a time already past, alerts the web page instead. The public methods
 * report 'OK' or 'NOK' rather than throwing.
 */
package se.solrero.custSkanska;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ScheduleReplicate {

    private AppPreference pref = new AppPreference();

    /**
     * app scheduled replication status
     *
     * * @return "" or scheduled date (yyyy MM dd HH mm)
     */
    public String scheduleReplicateStatus() {

        // After cancelReplicateSchedule this returns a single space, which is what that method
        // stores.
        return pref.getPreference("alarmTime");
    }

    /**
     * cancel app scheduled replication
     *
     * @return "OK" / "NOK"
     */
    public String cancelReplicateSchedule() {

        try {
            Intent intent = new Intent(App.mGap, AlarmReceiver.class);
            // The intent target and request code are the same as in setAlarm, so cancel matches
            // the PendingIntent that set the alarm.
            PendingIntent sender = PendingIntent.getBroadcast(App.mGap.getApplicationContext(), 234324243, intent, 0);
            AlarmManager alarmManager = (AlarmManager) App.mGap.getSystemService(App.ALARM_SERVICE);
            alarmManager.cancel(sender);
            pref.setPreference("alarmTime", " ");
            return "OK";
        } catch (Exception e) {
            return "NOK";
        }
    }

    /**
     * schedule app replication
     *
     * @param year
     * @param month
     * @param date
     * @param hour
     * @param minute
     *
     * @return "OK" / "NOK"
     */
    public String schedule(String year, String month, String date, String hour, String minute) {
        try {

            Calendar calendar = new GregorianCalendar();
            // Starting from now fills every field not set below; seconds and milliseconds are
            // cleared afterwards so the alarm lands on the start of the minute.
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Any part that is not an integer makes parseInt throw, which returns 'NOK' before
            // anything is stored.
            calendar.set(Calendar.YEAR, Integer.parseInt(year));
            // Calendar months are zero-based, so a month of '3' becomes 2, which is March.
            calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
            calendar.set(Calendar.DATE, Integer.parseInt(date));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
            calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // The caller's strings are stored unpadded and space-separated, with the month kept
            // 1-based.
            String scheduleTime = year + " " + month + " " + date + " " + hour + " " + minute;
            pref.setPreference("alarmTime", scheduleTime);
            // The preference is written before setAlarm runs, so a time in the past is still
            // stored although no alarm is set.
            setAlarm(calendar);
            return "OK";
        } catch (Exception e) {
            return "NOK";
        }
    }

    protected static void setAlarm(Calendar calendar) {

        // For a time already passed no alarm is registered; an alert goes to the web page instead.
        if (System.currentTimeMillis() > calendar.getTimeInMillis()) {

            // Posting to the view's queue runs loadUrl on the thread that owns the view.
            App.globalView.getView().post(new Runnable() {

                public void run() {
                    String returnValue = "javascript:{try{appToolbox.Native.Callback.NativeCallback('Alert','Schedule Replication time ellapsed');}catch(errJavaCallback){}}";

                    App.globalView.loadUrl(returnValue);

                }
            });
        } else {
            Intent intent = new Intent(App.mGap, AlarmReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(App.mGap.getApplicationContext(), 234324243, intent, 0);

            AlarmManager alarmManager = (AlarmManager) App.mGap.getSystemService(App.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock milliseconds and wakes the device; setting again with an
            // equal PendingIntent replaces the earlier alarm.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
    }
}
