/*
 * Common envelope for outgoing records: the subclass's type code, an id, a UTC time string, and
 * the position and accuracy lists, under keys T, D, U, P and A.
 */
package com.talrivel.addthingsservice.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public abstract class Data {

    @SerializedName(value = "T")
    public final String type;
    @SerializedName(value = "U")
    public String amTime;
    @SerializedName(value = "D")
    public String id;
    @SerializedName(value = "P")
    public List<Object> position;
    @SerializedName(value = "A")
    public List<Object> accuracy;

    protected abstract String getType();

    public Data(Context context, long amTime, List<Object> position, List<Object> accuracy, String id) {
        // getType runs here, before subclass field initialisers, so overrides must return a
        // constant and must not read subclass fields.
        this.type = getType();
        this.id = id;
        this.amTime = BeaconData.getAMTime(amTime);
        this.position = position;
        this.accuracy = accuracy;
    }

}
