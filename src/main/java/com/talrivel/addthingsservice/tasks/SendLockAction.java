/*
 * Sends one lock action record to the back end and only logs the outcome: a non-200 status, the
 * server's reply text on 200, or a printed exception.
 */
package com.talrivel.addthingsservice.tasks;

import android.content.Context;
import android.util.Log;

import com.talrivel.addthingsservice.http.BeaconHttpService;
import com.talrivel.addthingsservice.model.TunstallActionData;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class SendLockAction extends RestTask<Void, Void> {

    private TunstallActionData data;

    public SendLockAction(Context context, TunstallActionData data) {
        super(context);
        this.data = data;
    }

    @Override
    protected Void doRequest(BeaconHttpService service, Void body) {
        try {
            Response<ResponseBody> response = service.sendTunstallAction("in", data).execute();
            Log.d(TAG, "SendLockAction " + data.action);
            // Non-200 responses are logged but not retried, and the task result is always null, so
            // callers get no success signal.
            if (response.code() != 200) {
                Log.i(TAG, "Sending lock action failed");
            } else if (response.body() != null) {
                Log.i(TAG, "Server responded: " + response.body().string());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
