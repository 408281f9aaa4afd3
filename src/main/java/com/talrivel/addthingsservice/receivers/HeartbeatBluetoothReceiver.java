package com.talrivel.addthingsservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON: compile placeholder, to be written for real (issue 6)
public class HeartbeatBluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) { throw new UnsupportedOperationException(); }
}
