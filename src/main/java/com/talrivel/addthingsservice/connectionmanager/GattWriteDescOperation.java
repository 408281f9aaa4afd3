/*
 * Queued descriptor write that, on the main thread, sets the descriptor's value and reports
 * whether the current link accepted the write request.
 */
package com.talrivel.addthingsservice.connectionmanager;

import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

public class GattWriteDescOperation extends GattOperation<Boolean> {
    private byte[] data;
    private BluetoothGattDescriptor descriptor;

    public GattWriteDescOperation(BleActionManager manager, byte[] data, BluetoothGattDescriptor descriptor, OperationResult<Boolean> onResultCallback) {
        super(manager, onResultCallback);
        this.data = data;
        this.descriptor = descriptor;
    }
    public void perform() {
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            // Skipped with no result reported when no connection object exists; otherwise
            // onResultCallback must be non-null, as it is called unchecked.
            if(manager.currentConnection != null) {
                descriptor.setValue(data);
                boolean value = manager.currentConnection.gatt.writeDescriptor(descriptor);
                onResultCallback.onResult(value);
            }
        }});
    }
    public void cancel() {

    }
    public String toString () { return "GattWriteDesc"; }
}
