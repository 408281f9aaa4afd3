/*
 * Reports a service start event, with its trigger, to the back end. sendForReason first asks for
 * one location fix. Only once a location arrives does it build the event with an elapsed-realtime
 * timestamp and the current user id, then run the upload task. The upload counts only HTTP 200 as
 * success, and onPostExecute just logs the outcome.
 */
package com.talrivel.addthingsservice.tasks;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.talrivel.addthingsservice.http.BeaconHttpService;
import com.talrivel.addthingsservice.location.LocationHelper;
import com.talrivel.addthingsservice.model.StartEventData;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class SendStartEvent extends RestTask<Void, Boolean> {

    private StartEventData data;

    public SendStartEvent(Context context, StartEventData data) {
        super(context);
        this.data = data;
    }

    @Override
    protected Boolean doRequest(BeaconHttpService service, Void body) {
        try {
            Response<ResponseBody> response = service.sendStartEvent("in", data).execute();
            if (response.code() == 200 && response.body() != null) {
                Log.i(TAG, "Server responded: " + response.body().string());
            }
            return response.code() == 200;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            Log.i(TAG, "Send start event");
        } else {
            Log.i(TAG, "Failed sending start event");
        }
    }

    public static void sendForReason(final Context context, final StartEventData.StartTrigger trigger) {
        LocationHelper.getOneLocation(context, new LocationHelper.OnLocationCallback() {
            @Override
            public void onLocation(List<Object> location, List<Object> fallback) {
                // elapsedRealtimeNanos counts nanoseconds since boot, including deep sleep, not
                // wall-clock time.
                long timestamp = SystemClock.elapsedRealtimeNanos();
                String user = SharedPrefHelper.getCurrentUserId(context);
                StartEventData data = new StartEventData(context, timestamp, location, fallback, user, trigger);
                new SendStartEvent(context, data).execute();
            }

            @Override
            public void onNoPermission() {

            }

            @Override
            public void onNullLocation() {

            }
        });
    }

}
