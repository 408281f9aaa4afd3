/*
 * Single-method listener that AceScanner calls for each matching advertisement, passing the
 * device, its mapped state and its RSSI.
 */
package com.talrivel.addthingsservice.tunstall;

import android.bluetooth.BluetoothDevice;

import com.talrivel.addthingsservice.tunstall.types.AceState;

public interface AceScannerCallback {
    public abstract void onDeviceFound(BluetoothDevice device, AceState state, int rssi);
}
