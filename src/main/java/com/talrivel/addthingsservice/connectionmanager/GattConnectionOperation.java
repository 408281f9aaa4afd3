/*
 * Queue entry for a GATT connect whose perform BleActionManager supplies; cancel only disarms the
 * manager's connection timeout and does not close a link.
 */
package com.talrivel.addthingsservice.connectionmanager;

import android.bluetooth.BluetoothGatt;

public abstract class GattConnectionOperation extends GattOperation<BluetoothGatt> {
    public GattConnectionOperation(BleActionManager manager) {
        super(manager, null);
    }

    public void cancel() {
        manager.handler.removeCallbacks(manager.cancelConnectionTask);
    }
    public String toString () { return "GattConnect"; }
}
