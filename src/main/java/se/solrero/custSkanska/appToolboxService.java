/*
 * Runs a sticky background service that posts a notification and, depending on flags in the
 * "appToolbox" shared preferences, relaunches the App activity after a short delay. onStartCommand
 * loads the flags into fields, which startThread then reads to build its launch intent. When the
 * app should not keep focus, startThread also starts a goBackThread that calls App.mApp.goBack. On
 * a first run, a separate thread clears "isFirstTime" after twelve seconds. MyThread broadcasts a
 * tick count every ten seconds while isRunning is true.
 */
package se.solrero.custSkanska;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class appToolboxService extends Service {
	private NotificationManager mNM;
	/**
	 * The string resource id doubles as the notification id, so onDestroy cancels the same
	 * notification that showNotification posted.
	 */
	private int NOTIFICATION = R.string.appToolboxService_Started;
	private boolean isRunning = false;
	private boolean StartAppToolbox = true;
	private boolean isKioskMode = false;
	private boolean isFocus = false;
	private boolean isFirstTime = false;
	private boolean UseAppProtect = true;

	static final String MY_ACTION = "MY_ACTION";

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder {
		appToolboxService getService() {
			return appToolboxService.this;
		}
	}

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		showNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		try {
			// Errors while reading are swallowed and the field defaults stay. The UseAppProtect
			// field defaults to true, but the preference defaults to false, so a missing key turns
			// protection off.
			SharedPreferences prefs = getApplication().getSharedPreferences("appToolbox", MODE_PRIVATE);
			StartAppToolbox = prefs.getBoolean("startAppToolbox", true);
			isKioskMode = prefs.getBoolean("KioskMode", false);
			isFocus = prefs.getBoolean("isFocus", false);
			isFirstTime = prefs.getBoolean("isFirstTime", true);
			UseAppProtect = prefs.getBoolean("UseAppProtect", false);
		} catch (Exception e) {
		}
		
		// Without app protection, the app counts as focused and no relaunch is scheduled.
		if (!UseAppProtect) {
			isFocus = true;
			try {
				StartAppToolbox = false;
			} catch (Exception e) {
			}
		}
		
		// A first run forces focus, so the relaunched app is not sent back, and schedules the
		// reset of the flag.
		if (isFirstTime) {
			isFocus = true;
			try {
				isFirstTimeThread It = new isFirstTimeThread();
				It.start();
			} catch (Exception e) {
			}
		}
		
		try {
			if (StartAppToolbox) {
				SharedPreferences.Editor prefeditor = getApplication().getSharedPreferences("appToolbox", MODE_PRIVATE).edit();
				
				// These writes mirror the extras that startThread puts on its intent.
				prefeditor.putBoolean("fromService", true);
				prefeditor.commit();
				
				if (!isFocus) {
					prefeditor.putBoolean("isFrontApp", false);
				}
				prefeditor.commit();
				
				if (isKioskMode) {
					prefeditor.putBoolean("isKioskMode", true);
				}
				prefeditor.commit();
				
				startThread st = new startThread();
				st.start();
			}
		} catch (Exception e) {
		}

		// START_STICKY lets the system recreate the service after it is killed. A recreated start
		// may pass a null intent, which this method never reads.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		mNM.cancel(NOTIFICATION);
	}

	private void showNotification() {
		CharSequence text = getText(R.string.appToolboxService_Started);
		Notification notification = new Notification(R.drawable.icon, text,System.currentTimeMillis());
		Intent intent = new Intent(this, App.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Set the info for the views that show in the notification panel.
		
		notification = new NotificationCompat.Builder(this)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setContentTitle(getText(R.string.appToolboxService_Label))
				.setSmallIcon(R.drawable.notification144)
				.setContentText(text)
				.build();
				
		mNM.notify(NOTIFICATION, notification);
	}

	private final IBinder mBinder = new LocalBinder();

	public class startThread extends Thread {
		public void run() {
			try {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

				Intent msgIntent = new Intent(getBaseContext(), App.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
				// application context, not from an activity.
				msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				msgIntent.putExtra("fromService", true);
				
				if (!isFocus) {
					msgIntent.putExtra("isFrontApp", false);
				}
				
				if (isKioskMode) {
					msgIntent.putExtra("isKioskMode", true);
				}
				
				getApplication().startActivity(msgIntent);
				// An unfocused launch brings the app up and then, about 200 ms later, sends it
				// back.
				if (!isFocus) {
					goBackThread Gb = new goBackThread();
					Gb.start();
				}
			} catch (Exception E) {
			}
		}
	}

	public class goBackThread extends Thread {
		public void run() {
			try {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}

				// Any exception is ignored, so a failed goBack leaves the app in front.
				App.mApp.goBack();
			} catch (Exception E) {
			}
		}
	}

	public class MyThread extends Thread {
		
		public void run() {
			long ticks = 0;
			while (isRunning) {
				try {
					Thread.sleep(10000);
					ticks++;
					Intent intent = new Intent();
					intent.setAction(MY_ACTION);
					// ticks counts ten-second ticks, so a value of 6 means about one minute has
					// passed.
					intent.putExtra("DATAPASSED", ticks);
					sendBroadcast(intent);
				} catch (InterruptedException e) {
				}

			}
			// The service stops itself once the loop ends because isRunning became false, for
			// example in onDestroy.
			stopSelf();
		}

	}

	public class isFirstTimeThread extends Thread {
		public void run() {
			try {
				// The preference is cleared only after this delay, so a restart within those
				// twelve seconds still counts as a first run.
				Thread.sleep(12000);
			} catch (InterruptedException e) {
			}

			try {
				SharedPreferences.Editor prefeditor = getApplication().getSharedPreferences("appToolbox", MODE_PRIVATE).edit();
				
				prefeditor.putBoolean("isFirstTime", false);
				prefeditor.commit();
			} catch (Exception e) {
			}
		}
	}

}
