package se.solrero.custSkanska;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Whether the device runs on external power.
 */
public class PowerConnection {

	/**
	 * @return "True" when plugged in (AC, USB or wireless), "False" on battery, "NOK" when the
	 *         battery state is unknown
	 */
	public String powerConnectionStatus() {
		// With a null receiver nothing is registered. The call only returns the last sticky
		// battery broadcast, or null.
		Intent battery = App.mGap.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return "NOK";
		}
		// EXTRA_PLUGGED is 0 on battery. Any plug type gives "True".
		return battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ? "True" : "False";
	}
}
