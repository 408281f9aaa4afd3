package com.talrivel.addthingsservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON: compile placeholder, to be written for real (issue 6)
public class HeartBeatScannerRestarter extends BroadcastReceiver {
    public static void scheduleSelf(Context context) { throw new UnsupportedOperationException(); }
    public static void unscheduleSelf(Context context) { throw new UnsupportedOperationException(); }

    @Override
    public void onReceive(Context context, Intent intent) { throw new UnsupportedOperationException(); }
}
