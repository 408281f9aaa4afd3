/*
 * Queued characteristic write that, on the main thread, loads the data into the characteristic and
 * asks the current link to write it, then reports whether the request was accepted.
 */
package com.talrivel.addthingsservice.connectionmanager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

public class GattWriteCharOperation extends GattOperation<Boolean> {
    private byte[] data;
    private BluetoothGattCharacteristic characteristic;
    public GattWriteCharOperation(BleActionManager manager, byte[] data, BluetoothGattCharacteristic characteristic, GattOperation.OperationResult<Boolean> onResultCallback) {
        super(manager, onResultCallback);
        this.data = data;
        this.characteristic = characteristic;
    }
    public void perform() {
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            // When no connection object exists the write is skipped and no result is reported.
            if(manager.currentConnection != null) {
                characteristic.setValue(data);
                boolean result = manager.currentConnection.gatt.writeCharacteristic(characteristic);
                // onResultCallback is dereferenced without a null check, so callers that need no
                // result pass IgnoreResult.
                onResultCallback.onResult(result);
                if (result && manager.onWriteTimeoutCallback != null) {
                    // Armed only when the request was accepted and a write-timeout callback is
                    // set.
                    manager.handler.postDelayed(manager.disconnectOnWriteTimeout, manager.writeTimeout);
                }
            }
        }});
    }
    public void cancel() { }
    public String toString () { return "GattWriteChar to " +characteristic.getUuid().toString(); }
}
