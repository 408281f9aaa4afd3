package com.talrivel.addthingsservice.preferences;

import android.content.Context;

// SKELETON: compile placeholder, to be written for real (issue 6)
public class SharedPrefHelper {
    public static boolean getShouldServiceRun(Context context) { throw new UnsupportedOperationException(); }
    public static void setShouldServiceRun(Context context, boolean run) { throw new UnsupportedOperationException(); }
    public static boolean getSendingBeaconListWebView(Context context) { throw new UnsupportedOperationException(); }
    public static void setSendingBeaconListWebView(Context context, boolean send) { throw new UnsupportedOperationException(); }
    public static String getCurrentUserId(Context context) { throw new UnsupportedOperationException(); }
    public static void setCurrentUserId(Context context, String userId) { throw new UnsupportedOperationException(); }
    public static int getSendInterval(Context context) { throw new UnsupportedOperationException(); }
    public static void setSendInterval(Context context, int seconds) { throw new UnsupportedOperationException(); }
    public static boolean getSendToServer(Context context) { throw new UnsupportedOperationException(); }
    public static void setSendToServer(Context context, boolean send) { throw new UnsupportedOperationException(); }
    public static String getServerAddress(Context context) { throw new UnsupportedOperationException(); }
    public static void setServerAddress(Context context, String address) { throw new UnsupportedOperationException(); }
    public static void writeKey(Context context, String mac, byte[] key) { throw new UnsupportedOperationException(); }
    public static byte[] readKey(Context context, String mac) { throw new UnsupportedOperationException(); }
    public static void removeKey(Context context, String mac) { throw new UnsupportedOperationException(); }
    public static void setTunstallKeyNotSent(Context context, String mac) { throw new UnsupportedOperationException(); }
    public static void removeTunstallKeyNotSent(Context context, String mac) { throw new UnsupportedOperationException(); }
}
