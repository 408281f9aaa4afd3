package se.solrero.custSkanska;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Starts App when the device has booted, while the page has set auto startup ("AutoStartup" in
 * the "appToolbox" preferences).
 */
public class AutoStartup extends BroadcastReceiver {

	private static final String KEY = "AutoStartup";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("appToolbox", Context.MODE_PRIVATE);
	}

	/**
	 * @return "OK" / "NOK"
	 */
	public String setAutoStartup() {
		return store(true);
	}

	/**
	 * @return "OK" / "NOK"
	 */
	public String cancelAutoStartup() {
		return store(false);
	}

	private String store(boolean on) {
		try {
			// This is the same "appToolbox" file that onReceive reads, there through the
			// broadcast's context.
			prefs(App.mApp).edit().putBoolean(KEY, on).commit();
			return "OK";
		} catch (Exception e) {
			return "NOK";
		}
	}

	/**
	 * @return "True" while auto startup is set, else "False"
	 */
	public String autoStartupStatus() {
		return prefs(App.mApp).getBoolean(KEY, false) ? "True" : "False";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other broadcasts are ignored. The flag defaults to false, so nothing starts until
		// setAutoStartup has stored true.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && prefs(context).getBoolean(KEY, false)) {
			Intent start = new Intent(context, App.class);
			// A receiver has no activity task of its own, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(start);
		}
	}
}
