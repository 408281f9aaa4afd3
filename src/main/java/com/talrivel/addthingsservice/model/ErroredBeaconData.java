/*
 * Re-issues an AugmentedBeaconData as type "ERR_INTERVAL". It keeps the original position,
 * accuracy, id and time string, but takes its beacons from the shared collection's current set.
 */
package com.talrivel.addthingsservice.model;

import android.content.Context;

public class ErroredBeaconData extends AugmentedBeaconData {

    public ErroredBeaconData(AugmentedBeaconData value, Context context) {
        super(context, 0, value.position, value.accuracy, BeaconCollection.getInstance(), value.id);
        // The 0 passed above only fills the constructor argument; the original formatted time
        // replaces it here.
        this.amTime = value.amTime;
    }

    @Override
    protected String getType() {
        return "ERR_INTERVAL";
    }
}
