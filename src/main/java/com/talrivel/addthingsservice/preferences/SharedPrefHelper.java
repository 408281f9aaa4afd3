package com.talrivel.addthingsservice.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.HashSet;
import java.util.Set;

/**
 * The library's stored settings and lock keys, in one private preferences file.
 */
public class SharedPrefHelper {

    private static final String PREFS = "addthingsservice";
    private static final String SHOULD_SERVICE_RUN = "shouldServiceRun";
    private static final String SENDING_BEACON_LIST_WEBVIEW = "sendingBeaconListWebView";
    private static final String CURRENT_USER_ID = "currentUserId";
    private static final String SEND_INTERVAL = "sendInterval";
    private static final String SEND_TO_SERVER = "sendToServer";
    private static final String SERVER_ADDRESS = "serverAddress";
    /**
     * Lock keys are stored as "key_" + MAC with the MAC as given; App.setHexKey upper-cases it, so
     * reads must use the same case.
     */
    private static final String KEY_PREFIX = "key_";
    /**
     * A string set of MACs; each MAC appears at most once.
     */
    private static final String KEYS_NOT_SENT = "keysNotSent";

    /** Seconds between two sends of the collected beacons. */
    private static final int DEFAULT_SEND_INTERVAL = 60;
    /** A base URL Retrofit accepts; the page sets the real one with setBackendAddress. */
    private static final String DEFAULT_SERVER_ADDRESS = "http://localhost/";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean getShouldServiceRun(Context context) {
        return prefs(context).getBoolean(SHOULD_SERVICE_RUN, false);
    }

    public static void setShouldServiceRun(Context context, boolean run) {
        prefs(context).edit().putBoolean(SHOULD_SERVICE_RUN, run).apply();
    }

    public static boolean getSendingBeaconListWebView(Context context) {
        return prefs(context).getBoolean(SENDING_BEACON_LIST_WEBVIEW, false);
    }

    public static void setSendingBeaconListWebView(Context context, boolean send) {
        prefs(context).edit().putBoolean(SENDING_BEACON_LIST_WEBVIEW, send).apply();
    }

    public static String getCurrentUserId(Context context) {
        // "" when no user has been set.
        return prefs(context).getString(CURRENT_USER_ID, "");
    }

    public static void setCurrentUserId(Context context, String userId) {
        prefs(context).edit().putString(CURRENT_USER_ID, userId).apply();
    }

    /** @return the send interval in seconds */
    public static int getSendInterval(Context context) {
        return prefs(context).getInt(SEND_INTERVAL, DEFAULT_SEND_INTERVAL);
    }

    public static void setSendInterval(Context context, int seconds) {
        // Stored unchecked; DataSenderWaker turns the seconds into milliseconds for the alarm.
        prefs(context).edit().putInt(SEND_INTERVAL, seconds).apply();
    }

    public static boolean getSendToServer(Context context) {
        return prefs(context).getBoolean(SEND_TO_SERVER, false);
    }

    public static void setSendToServer(Context context, boolean send) {
        prefs(context).edit().putBoolean(SEND_TO_SERVER, send).apply();
    }

    public static String getServerAddress(Context context) {
        return prefs(context).getString(SERVER_ADDRESS, DEFAULT_SERVER_ADDRESS);
    }

    public static void setServerAddress(Context context, String address) {
        prefs(context).edit().putString(SERVER_ADDRESS, address).apply();
    }

    /** Stores the fixed key a lock handed out, for later logins to that lock. */
    public static void writeKey(Context context, String mac, byte[] key) {
        // NO_WRAP keeps the text on one line, and readKey decodes with the same flag; a 16-byte
        // key becomes 24 characters.
        prefs(context).edit().putString(KEY_PREFIX + mac, Base64.encodeToString(key, Base64.NO_WRAP)).apply();
    }

    /** @return the stored key of the lock, or null when there is none */
    public static byte[] readKey(Context context, String mac) {
        String key = prefs(context).getString(KEY_PREFIX + mac, null);
        return key == null ? null : Base64.decode(key, Base64.NO_WRAP);
    }

    public static void removeKey(Context context, String mac) {
        prefs(context).edit().remove(KEY_PREFIX + mac).apply();
    }

    /** Marks the lock's key as not yet uploaded to the backend. */
    public static void setTunstallKeyNotSent(Context context, String mac) {
        Set<String> macs = getTunstallKeysNotSent(context);
        // Adding a MAC that is already marked changes nothing.
        macs.add(mac);
        // The whole set is written back each time; read and write are separate steps.
        prefs(context).edit().putStringSet(KEYS_NOT_SENT, macs).apply();
    }

    public static void removeTunstallKeyNotSent(Context context, String mac) {
        Set<String> macs = getTunstallKeysNotSent(context);
        // Removing a MAC that is not marked changes nothing.
        macs.remove(mac);
        prefs(context).edit().putStringSet(KEYS_NOT_SENT, macs).apply();
    }

    /** @return the MACs of the locks whose keys are not uploaded yet */
    public static Set<String> getTunstallKeysNotSent(Context context) {
        // The set returned by getStringSet must not be modified, so callers get a copy they can
        // change and write back.
        return new HashSet<>(prefs(context).getStringSet(KEYS_NOT_SENT, new HashSet<String>()));
    }
}
