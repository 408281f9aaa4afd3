/*
 * Checks that GattQueue issues the next queued write when the stack refuses the one before it,
 * even though no write callback arrives for the refused write.
 */
package com.talrivel.addthingsservice.tunstall;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GattQueueTest {

    @Test
    public void aWriteTheStackRefusesDoesNotHoldUpTheNext() {
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() { });
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        // The test relies on the shadow GATT refusing a write to a characteristic that has no
        // service.
        BluetoothGattCharacteristic refused = new BluetoothGattCharacteristic(UUID.randomUUID(), write, 0); // in no service
        BluetoothGattCharacteristic accepted = new BluetoothGattCharacteristic(UUID.randomUUID(), write, 0);
        // Adding the characteristic to a service is what makes the shadow accept writes to it.
        new BluetoothGattService(UUID.randomUUID(), 0).addCharacteristic(accepted);
        GattQueue queue = new GattQueue();
        queue.writeCharacteristic(gatt, refused, new byte[] {1});
        queue.writeCharacteristic(gatt, accepted, new byte[] {2});
        // If the queue waited on the refused write, nothing would be written and this check would
        // fail.
        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());
    }
}
