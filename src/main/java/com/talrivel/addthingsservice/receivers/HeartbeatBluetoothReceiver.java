package com.talrivel.addthingsservice.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrivel.addthingsservice.connectionmanager.BleActionManager;

/**
 * Registered by BleActionManager.startHeartbeatScan after it has asked Bluetooth to turn on: starts
 * the heartbeat scan once the adapter is on, and unregisters itself.
 */
public class HeartbeatBluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other states, such as turning on, are ignored and the receiver stays registered. A
        // missing extra reads as ERROR and never matches.
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
            // Unregistered before the scan starts, so a repeated STATE_ON cannot start it twice.
            context.getApplicationContext().unregisterReceiver(this);
            BleActionManager.getInstance(context.getApplicationContext()).startHeartbeatScan();
        }
    }
}
