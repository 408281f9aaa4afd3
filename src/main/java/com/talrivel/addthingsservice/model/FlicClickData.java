/*
 * Click event record typed "K", carrying Data's envelope fields plus a buttonDown flag that starts
 * as true for every instance.
 */
package com.talrivel.addthingsservice.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FlicClickData extends Data {

    @SerializedName("buttonDown")
    public boolean buttonDown = true;

    public FlicClickData(Context context, long amTime, List<Object> position, List<Object> accuracy, String id) {
        super(context, amTime, position, accuracy, id);
    }

    @Override
    protected String getType() {
        return "K";
    }
}
