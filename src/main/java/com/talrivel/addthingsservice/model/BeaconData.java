/*
 * Represents one beacon reading, identified by its minor value for equality and hashing, so sets
 * keep at most one reading per minor. The constructor stores the raw timestamp for age comparisons
 * and a formatted UTC string derived from it. The custom serializer writes a compact JSON array
 * instead of an object.
 */
package com.talrivel.addthingsservice.model;

import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BeaconData  {

    public String time;
    public int rssi;
    public int minor;
    public double lat;
    public double lan;
    public int batt;
    public long timestamp;
    public int temperature;

    public BeaconData(int batt, int minor, double lat, double lan, int rssi, long timestamp, int temperature) {
        this.minor = minor;
        this.batt = batt;
        this.lat = lat;
        this.lan = lan;
        this.rssi = rssi;
        this.timestamp = timestamp;
        this.time = getAMTime(timestamp);
        this.temperature = temperature;
    }

    /**
     * Output is UTC "yyMMdd HHmmss", precise to the second. For example, a timestamp of
     * 5,000,000,000 ns adds 5,000 ms to the boot moment estimated below, and the sum is printed to
     * the second. Data and TunstallKeyData also use this for their U field.
     */
    public static String getAMTime(long nanoTime) {
        long millis = moveNanoTimeToAMTime(nanoTime);
        Date date = new Date(millis);
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd HHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Converts an elapsed-realtime timestamp in nanoseconds into wall-clock milliseconds,
     * using the difference between currentTimeMillis and the device uptime.
     *
     * @param nanoTime nanoTime to be adjusted
     * @return the wall-clock time in milliseconds
     */
    private static long moveNanoTimeToAMTime(long nanoTime) {
        // Current wall time minus uptime estimates the boot moment in wall-clock milliseconds. The
        // offset is read at each call, and dividing by 1,000,000 truncates to whole milliseconds.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime() + nanoTime / 1000000;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof BeaconData) {
            BeaconData otherBeacon = (BeaconData) other;
            return this.minor == otherBeacon.minor;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new Integer(minor).hashCode();
    }

    public static JsonSerializer<BeaconData> getCustomSerializer() {
        JsonSerializer<BeaconData> serializer = new JsonSerializer<BeaconData>() {
            @Override
            public JsonElement serialize(BeaconData src, Type typeOfSrc, JsonSerializationContext context) {
                JsonArray array = new JsonArray();
                // Array positions are fixed as minor, lan, lat, time, batt, temperature, rssi. The
                // raw timestamp is not written.
                array.add(src.minor);
                array.add(src.lan);
                array.add(src.lat);
                array.add(src.time);
                array.add(src.batt);
                array.add(src.temperature);
                array.add(src.rssi);
                return array;
            }
        };
        return serializer;
    }

}
