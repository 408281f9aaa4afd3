/*
 * Holds one beacon sighting: its Bluetooth device, a battery level and temperature unpacked from a
 * major value, and a minor value.
 */
package com.talrivel.addthingsservice.beacons;

import android.bluetooth.BluetoothDevice;

public class AddmobileBeacon {
    private BluetoothDevice device;

    private int batteryLevel;

    private int temperature;

    private int minor;

    /**
     * @param major battery level in the high byte (the whole value when it is 1), temperature in the low byte
     */
    public AddmobileBeacon(BluetoothDevice device, int major, int minor) {
        this.device = device;
        this.minor = minor;
        // For major 0x6419 this gives battery 0x64 = 100 and temperature 0x19 = 25; for major 0x01
        // both fields become 1.
        batteryLevel =  major != 0x01 ? major>>8: major;
        temperature = major & 0xff;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    /**
     * Two readings of the same device compare equal whatever their values, so a set keeps one
     * entry per device.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof AddmobileBeacon && device.equals(((AddmobileBeacon) obj).device);
    }

}
