/*
 * Uploads a lock key record and keeps a retry loop going through preferences and an alarm.
 * doRequest reports success only for HTTP 200. On success, onPostExecute clears the not-sent
 * marker for the key's MAC and cancels the retry alarm. On failure, it stores the marker and
 * schedules an exact alarm for the key-send receiver.
 */
package com.talrivel.addthingsservice.tasks;

import android.content.Context;
import android.util.Log;

import com.talrivel.addthingsservice.alarms.AlarmHelper;
import com.talrivel.addthingsservice.http.BeaconHttpService;
import com.talrivel.addthingsservice.model.TunstallKeyData;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;
import com.talrivel.addthingsservice.receivers.TunstallKeySendReceiver;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class SendLockKey extends RestTask<Void, Boolean> {

    private TunstallKeyData data;
    /**
     * Delay handed to the retry alarm after a failed send.
     */
    private static final long RETRY_INTERVAL = 5000L;

    public SendLockKey(Context context, TunstallKeyData data) {
        super(context);
        this.data = data;
    }

    @Override
    protected Boolean doRequest(BeaconHttpService service, Void body) {
        try {
            Response<ResponseBody> response = service.sendTunstallKey("in", data).execute();
            if (response.code() != 200) {
                Log.i(TAG, "Sending lock action failed");
            } else if (response.body() != null) {
                Log.i(TAG, "Server responded: " + response.body().string());
            }
            // Exceptions return false too, so network errors schedule a retry just like a bad
            // status.
            return response.code() == 200;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            SharedPrefHelper.removeTunstallKeyNotSent(context, data.mac);
            AlarmHelper.unscheduleAlarm(context, TunstallKeySendReceiver.class);
        } else {
            SharedPrefHelper.setTunstallKeyNotSent(context, data.mac);
            AlarmHelper.scheduleExactAlarm(context, TunstallKeySendReceiver.class, RETRY_INTERVAL);
        }
    }
}
