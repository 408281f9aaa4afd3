/*
 * Standalone record typed "KEY" that mirrors Data's T, D and U keys but has no position or
 * accuracy. It adds the device address under M and the given byte array under K, which Gson writes
 * as a JSON array of numbers.
 */
package com.talrivel.addthingsservice.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class TunstallKeyData {

    @SerializedName(value = "T")
    public final String type;
    @SerializedName(value = "U")
    public String amTime;
    @SerializedName(value = "D")
    public String id;
    @SerializedName(value = "M")
    public String mac;
    @SerializedName(value = "K")
    public byte[] key;

    public TunstallKeyData(Context context, long amTime, String id, String address, byte[] key) {
        this.type = "KEY";
        this.id = id;
        this.amTime = BeaconData.getAMTime(amTime);
        this.mac = address;
        this.key = key;
    }

}
