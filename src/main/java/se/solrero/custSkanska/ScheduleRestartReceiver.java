/*
 * Handles a broadcast that restarts the app while App.activeApp is true and ignores it otherwise.
 * Before restarting, it records the next restart time in the 'restartTime' preference. With
 * 'isDailyRestart' set to 'true' that time is one day ahead; with 'isHourlyRestart' set to 'true'
 * it is 'interval' hours ahead. When both are set, the hourly value overwrites the daily one.
 */
package se.solrero.custSkanska;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ScheduleRestartReceiver extends BroadcastReceiver {

    private AppPreference pref;

    @Override
    public void onReceive(Context context, Intent intent) {

        pref = new AppPreference();

        if (App.activeApp == true) {

            if (pref.getPreference("isDailyRestart").equals("true") == true) {
                Calendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.DATE, 1); // Adding date with 1

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                // Calendar months are zero-based, so January is stored as 1.
                month += 1;
                int date = calendar.get(Calendar.DATE);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                // Fields are unpadded, so 9:05 is written as '9:5'.
                String restartTime = year + ":" + month + ":" + date + " " + hour + ":" + minute;
                pref.setPreference("restartTime", restartTime);
            }

            if (pref.getPreference("isHourlyRestart").equals("true")) {
                Calendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // 'interval' must parse as a whole number of hours, or parseInt throws out of
                // onReceive. For example, '3' at 22:10 gives 1:10, and Calendar.add rolls the date
                // forward.
                calendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt(pref.getPreference("interval"))); // Adding the interval in hours

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                month += 1;
                int date = calendar.get(Calendar.DATE);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                String restartTime = year + ":" + month + ":" + date + " " + hour + ":" + minute;
                pref.setPreference("restartTime", restartTime);
            }

            // The restart runs whether or not either restart flag is set.
            RestartApp.rApp.restartApp();
        }
    }

}
