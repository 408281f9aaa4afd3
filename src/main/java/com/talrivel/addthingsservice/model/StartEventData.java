/*
 * Start record typed "START" that stores, under key R, which trigger caused the start, as the enum
 * constant's name such as "ON_BOOT".
 */
package com.talrivel.addthingsservice.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StartEventData extends Data {

    public enum StartTrigger {
        USER_EXPLICIT,
        ON_BOOT,
        ON_UPDATE,
        PERIODIC_RESTART,
        WITH_ACTIVITY;
    }

    @SerializedName(value = "R")
    public String trigger;

    public StartEventData(Context context, long amTime, List<Object> position, List<Object> accuracy, String id, StartTrigger trigger) {
        super(context, amTime, position, accuracy, id);
        // trigger must be non-null. The enum does not override toString, so this yields the
        // constant's name.
        this.trigger = trigger.toString();
    }

    @Override
    protected String getType() {
        return "START";
    }
}
