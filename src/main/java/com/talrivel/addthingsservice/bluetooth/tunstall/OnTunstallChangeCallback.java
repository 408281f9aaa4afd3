package com.talrivel.addthingsservice.bluetooth.tunstall;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talrivel.addthingsservice.tunstall.types.AceError;

/**
 * Used by {@link StatelessTunstallController} as a callback to notify the controller of various
 * state changes, for Tunstall lock specific operations.
 *
 */
public interface OnTunstallChangeCallback {

    /**
     * Called when the connection to the lock is established, before services are discovered.
     */
    void onConnect();

    /**
     * See {@link android.bluetooth.BluetoothGattCallback#onConnectionStateChange(BluetoothGatt, int, int)}}.
     */
    void onDisconnect();

    /**
     * See {@link android.bluetooth.BluetoothGattCallback#onCharacteristicWrite(BluetoothGatt, BluetoothGattCharacteristic, int)}.
     */
    void onWriteFailed();

    /**
     * See {@link android.bluetooth.BluetoothGattCallback#onCharacteristicChanged(BluetoothGatt, BluetoothGattCharacteristic)}.
     */
    void onTXChange(String result,BluetoothGatt gatt);

    /**
     * Called when the lock reports the value of a configuration parameter.
     */
    void onConfigGet(int config, int value, BluetoothGattCharacteristic data, BluetoothGatt gatt);

    /**
     * Called after a a configuration operation has succeeded.
     */
    void onConfigSet(int config, int value, BluetoothGattCharacteristic data, BluetoothGatt gatt);

    /**
     * See {@link android.bluetooth.BluetoothGattCallback#onServicesDiscovered(BluetoothGatt, int)}.
     */
    void onCharsFound(BluetoothGattCharacteristic auth, BluetoothGattCharacteristic data, BluetoothGatt gatt);

    /**
     * Called after authentication has succeeded.
     */
    void onAuthenticated(BluetoothGattCharacteristic auth, BluetoothGattCharacteristic data, BluetoothGatt gatt);

    /**
     * See {@link AceError} for a description on each value
     */
    void onConnectionFailed(AceError result);
}
