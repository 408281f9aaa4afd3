package se.solrero.custSkanska;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Restarts App now or on a daily / hourly schedule; the schedule's alarm fires ScheduleRestartReceiver,
 * which reads the preferences written here.
 */
public class RestartApp {

	public static RestartApp rApp;

	/**
	 * These codes keep the two PendingIntents and the notification apart. Cancelling finds the
	 * schedule only while RESTART_REQUEST stays the same.
	 */
	private static final int RESTART_REQUEST = 234324244;
	private static final int RELAUNCH_REQUEST = 234324245;
	private static final int NOTIFICATION = 234324246;

	private AppPreference pref = new AppPreference();

	/**
	 * relaunch App a moment later and end the running instance
	 *
	 * @return "OK" / "NOK"
	 */
	public String restartApp() {
		try {
			Intent intent = new Intent(App.mGap.getApplicationContext(), App.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_UPDATE_CURRENT reuses the one relaunch PendingIntent for this code and updates
			// it with this intent.
			PendingIntent relaunch = PendingIntent.getActivity(App.mGap.getApplicationContext(), RELAUNCH_REQUEST, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// The alarm is set before the process dies. It outlives the process and relaunches App
			// about 1 s later. RTC does not wake a sleeping device, so the relaunch then waits
			// until the device wakes.
			alarmManager().set(AlarmManager.RTC, System.currentTimeMillis() + 1000, relaunch);
			App.mGap.finish();
			// After this kill the return below is not reached.
			android.os.Process.killProcess(android.os.Process.myPid());
			return "OK";
		} catch (Exception e) {
			return "NOK";
		}
	}

	/**
	 * restart App every day at hourOfDay:minute
	 *
	 * @return "OK" / "NOK"
	 */
	public String setRestartAppDaily(String hourOfDay, String minute) {
		try {
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// Not lenient, so an hour or minute out of range throws instead of rolling over.
			calendar.setLenient(false);
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourOfDay));
			calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// A time already past today moves to tomorrow. For example, at 14:00 "13:30" schedules
			// tomorrow 13:30, while "14:30" schedules today.
			if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
				calendar.add(Calendar.DATE, 1);
			}
			// This uses the same PendingIntent as restartSender, so it replaces any earlier daily
			// or hourly schedule.
			alarmManager().setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					restartSender());
			// Exactly one of the two flags is "true", for ScheduleRestartReceiver to read.
			pref.setPreference("isDailyRestart", "true");
			pref.setPreference("isHourlyRestart", "false");
			pref.setPreference("restartTime", restartTime(calendar));
			return "OK";
		} catch (Exception e) {
			return "NOK";
		}
	}

	/**
	 * restart App every interval hours; the notification with title and description tells of it
	 *
	 * @return "OK" / "NOK"
	 */
	public String setRestartAppHourly(String interval, String notificationTitle, String notificationDescription) {
		try {
			int hours = Integer.parseInt(interval);
			// Zero or a negative number would give a repeat interval that is not positive.
			if (hours < 1) {
				return "NOK";
			}
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// The first restart comes one interval from now. For example, "3" at 09:15 gives 12:15
			// and then every 3 h.
			calendar.add(Calendar.HOUR_OF_DAY, hours);
			alarmManager().setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
					hours * AlarmManager.INTERVAL_HOUR, restartSender());
			pref.setPreference("isDailyRestart", "false");
			pref.setPreference("isHourlyRestart", "true");
			pref.setPreference("interval", interval);
			pref.setPreference("restartTime", restartTime(calendar));

			Notification notification = new NotificationCompat.Builder(App.mGap)
					.setContentTitle(notificationTitle)
					.setContentText(notificationDescription)
					.setSmallIcon(R.drawable.notification144)
					.build();
			// The fixed id lets cancelRestartApp remove this notification.
			notificationManager().notify(NOTIFICATION, notification);
			return "OK";
		} catch (Exception e) {
			return "NOK";
		}
	}

	/**
	 * @return the next scheduled restart (y:m:d h:m), or "" when none is set
	 */
	public String restartAppStatus() {
		return pref.getPreference("restartTime");
	}

	/**
	 * cancel the scheduled restart
	 *
	 * @return "OK" / "NOK"
	 */
	public String cancelRestartApp() {
		try {
			// Cancel matches the alarm by the equal PendingIntent that restartSender builds.
			alarmManager().cancel(restartSender());
			notificationManager().cancel(NOTIFICATION);
			pref.setPreference("isDailyRestart", "false");
			pref.setPreference("isHourlyRestart", "false");
			pref.setPreference("interval", "");
			// The value is left empty so that restartAppStatus reports that no schedule is set.
			pref.setPreference("restartTime", "");
			return "OK";
		} catch (Exception e) {
			return "NOK";
		}
	}

	private static AlarmManager alarmManager() {
		return (AlarmManager) App.mGap.getSystemService(Context.ALARM_SERVICE);
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) App.mGap.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Set and cancel must build the same PendingIntent. */
	private static PendingIntent restartSender() {
		Intent intent = new Intent(App.mGap, ScheduleRestartReceiver.class);
		// With flags 0, an existing PendingIntent for this code and intent is returned, so set and
		// cancel refer to the same one.
		return PendingIntent.getBroadcast(App.mGap.getApplicationContext(), RESTART_REQUEST, intent, 0);
	}

	/** The unpadded y:m:d h:m form ScheduleRestartReceiver writes. */
	private static String restartTime(Calendar calendar) {
		// MONTH is 0-based, hence the + 1. For example, March 5 at 9:05 gives "<year>:3:5 9:5".
		return calendar.get(Calendar.YEAR) + ":" + (calendar.get(Calendar.MONTH) + 1) + ":" + calendar.get(Calendar.DATE)
				+ " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
	}
}
