/*
 * Checks that a HashSet of AddmobileBeacon collapses two beacons of one device that differ only in
 * the second constructor argument, so three additions leave 2 entries.
 */
package com.talrivel.addthingsservice.beacons;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AddmobileBeaconTest {

    @Test
    public void readingsOfOneDeviceCountAsOneBeacon() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        Set<AddmobileBeacon> seen = new HashSet<>();
        seen.add(new AddmobileBeacon(device, 0x5A17, 7));
        seen.add(new AddmobileBeacon(device, 0x5916, 7));
        // This one differs in device and last argument, so it is expected to stay separate.
        seen.add(new AddmobileBeacon(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02"), 0x5A17, 8));
        assertEquals(2, seen.size());
    }
}
