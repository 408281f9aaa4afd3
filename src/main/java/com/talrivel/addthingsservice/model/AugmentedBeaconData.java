/*
 * Bundles a position fix with the beacons held by a BeaconCollection into a record typed "HB". The
 * custom serializer writes the same short keys the @SerializedName annotations declare, in the
 * order T, D, U, P, A, B. Each value, including the beacon set, goes through the context, so any
 * serializer registered for BeaconData is applied to every element.
 */
package com.talrivel.addthingsservice.model;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

public class AugmentedBeaconData extends Data {

    @SerializedName(value = "B")
    public Set<BeaconData> beacons;

    public AugmentedBeaconData(Context context, long amTime, List<Object> position, List<Object> accuracy, BeaconCollection beaconCollection, String id) {
        super(context, amTime, position, accuracy, id);
        // This keeps the collection's own set rather than a copy, so beacons added or evicted
        // later also appear in this record and its serialized output.
        this.beacons = beaconCollection.getSetData();
    }

    public Set<BeaconData> getBeacons() {
        return beacons;
    }

    @Override
    protected String getType() {
        return "HB";
    }

    public static JsonSerializer<AugmentedBeaconData> getCustomSerializer() {
        JsonSerializer<AugmentedBeaconData> serializer = new JsonSerializer<AugmentedBeaconData>() {
            @Override
            public JsonElement serialize(AugmentedBeaconData data, Type typeOfSrc, JsonSerializationContext context) {
                JsonObject obj = new JsonObject();
                obj.add("T", context.serialize(data.type));
                obj.add("D", context.serialize(data.id));
                obj.add("U", context.serialize(data.amTime));
                obj.add("P", context.serialize(data.position));
                obj.add("A", context.serialize(data.accuracy));
                obj.add("B", context.serialize(data.beacons));
                return obj;
            }
        };
        return serializer;
    }

}
