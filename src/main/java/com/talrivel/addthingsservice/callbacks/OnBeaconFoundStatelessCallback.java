/*
 * Receives each matching beacon with a controller, its minor, major and received signal strength.
 */
package com.talrivel.addthingsservice.callbacks;

import com.talrivel.addthingsservice.bluetooth.beacon.StatelessBeaconController;

public interface OnBeaconFoundStatelessCallback {

    void onFound(StatelessBeaconController beacon, int minor, int major, int rssi);
}
