/*
 * Record typed "L" carrying Data's envelope plus a fixed action string under key C, set to the
 * same value for every instance.
 */
package com.talrivel.addthingsservice.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TunstallActionData extends Data {

    @SerializedName(value = "C")
    public String action = "OPENED_OR_CLOSED";

    public TunstallActionData(Context context, long amTime, List<Object> position, List<Object> accuracy, String id) {
        super(context, amTime, position, accuracy, id);
    }

    @Override
    protected String getType() {
        return "L";
    }

}
