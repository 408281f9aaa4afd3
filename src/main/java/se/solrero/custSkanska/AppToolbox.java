package se.solrero.custSkanska;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * The page's information and app commands.
 */
public class AppToolbox {

	/**
	 * @return the app's version name, or "NOK"
	 */
	public String nativeVersion() {
		try {
			// This looks up the versionName of this app's own package. Any exception, such as the
			// package not being found, gives "NOK".
			return App.mApp.getPackageManager().getPackageInfo(App.mApp.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "NOK";
		}
	}

	/**
	 * Ends App and keeps appToolboxService from starting it again ("startAppToolbox" false).
	 *
	 * @return "OK" / "NOK"
	 */
	public String quit() {
		try {
			// The flag is stored before App ends, so it is already false by the time App is gone.
			setStartAppToolbox(false);
			// finish() has to run on the UI thread. This call only queues it, so "OK" means
			// queued, not finished.
			App.mGap.runOnUiThread(new Runnable() {
				public void run() {
					App.mGap.finish();
				}
			});
			return "OK";
		} catch (Exception e) {
			return "NOK";
		}
	}

	/**
	 * Undoes quit: appToolboxService may start App again ("startAppToolbox" true).
	 *
	 * @return "OK" / "NOK"
	 */
	public String noQuit() {
		try {
			setStartAppToolbox(true);
			return "OK";
		} catch (Exception e) {
			return "NOK";
		}
	}

	private void setStartAppToolbox(boolean start) {
		App.mApp.getSharedPreferences("appToolbox", Context.MODE_PRIVATE).edit().putBoolean("startAppToolbox", start).commit();
	}

	/**
	 * Shows message in a Toast.
	 *
	 * @return "OK" / "NOK"
	 */
	public String ShowNotification(final String message) {
		try {
			// A Toast must be shown on the UI thread. "OK" only means it was queued, and a failure
			// inside run() is not reported.
			App.mGap.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(App.mGap, message, Toast.LENGTH_LONG).show();
				}
			});
			return "OK";
		} catch (Exception e) {
			return "NOK";
		}
	}

	/**
	 * @return "True" when a network is connected, else "False"
	 */
	public String networkConnectivityStatus() {
		ConnectivityManager cm = (ConnectivityManager) App.mGap.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo() returns null when no network is active.
		if (info != null && info.isConnected()) {
			return "True";
		}
		return "False";
	}

	/**
	 * @return when the device booted, in milliseconds since 1970
	 */
	public String bootupTime() {
		// This is the wall clock minus the time since boot, sleep included. For example,
		// 1,000,000,000,000 - 3,600,000 places boot one hour before now. The result moves if the
		// clock is changed.
		return String.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime());
	}

	/**
	 * @return when App started, in milliseconds since 1970
	 */
	public String appStartupTime() {
		return String.valueOf(App.startupTime);
	}

	/**
	 * Asks the virtual machine to collect garbage.
	 *
	 * @return "OK"
	 */
	public String gc() {
		System.gc();
		return "OK";
	}
}
