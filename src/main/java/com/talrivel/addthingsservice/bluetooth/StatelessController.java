/*
 * Shared base for Bluetooth controllers: getBluetoothDevice turns a MAC string into a remote
 * device on the default adapter, and OnEvent carries control messages and device responses back to
 * callers.
 */
package com.talrivel.addthingsservice.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class StatelessController {
    public StatelessController() {
    }

    protected static BluetoothDevice getBluetoothDevice(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    public interface OnEvent{
        void onControlResponse(String msg);
        void onResponse(String response);
    }

}
