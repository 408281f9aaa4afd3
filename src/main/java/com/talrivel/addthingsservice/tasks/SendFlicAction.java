/*
 * Posts a single button-click record to the back end in the background; the response is ignored
 * and any exception is only printed, so the task always finishes with a null result.
 */
package com.talrivel.addthingsservice.tasks;

import android.content.Context;
import android.util.Log;

import com.talrivel.addthingsservice.http.BeaconHttpService;
import com.talrivel.addthingsservice.model.FlicClickData;

public class SendFlicAction extends RestTask<Void, Void> {

    private FlicClickData data;

    public SendFlicAction(Context context, FlicClickData data) {
        super(context);
        this.data = data;
    }

    @Override
    protected Void doRequest(BeaconHttpService service, Void body) {
        try {
            service.sendFlicAction("in", data).execute();
            Log.d(TAG, "SendFlickAction");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
