package se.solrero.custSkanska;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings of the page, kept in the same "appToolbox" preferences as the rest of the app.
 */
public class AppPreference {

	private SharedPreferences prefs() {
		return App.mApp.getApplication().getSharedPreferences("appToolbox", Context.MODE_PRIVATE);
	}

	/**
	 * @return the stored value, or "" when none is stored
	 */
	public String getPreference(String key) {
		return prefs().getString(key, "");
	}

	public void setPreference(String key, String value) {
		// commit() writes before returning, so a following getPreference, or any other reader of
		// "appToolbox", already sees the value.
		prefs().edit().putString(key, value).commit();
	}
}
