/*
 * Uploads the collected beacon readings to the back end, gated by a rate check kept in static
 * fields shared by every instance. A run that comes sooner than 90% of the configured send
 * interval after the previous run counts as early, and repeated early runs send an errored-data
 * report instead. A successful send empties the beacon list on the main thread.
 */
package com.talrivel.addthingsservice.tasks;

import android.content.Context;
import android.util.Log;

import com.talrivel.addthingsservice.http.BeaconHttpService;
import com.talrivel.addthingsservice.model.AugmentedBeaconData;
import com.talrivel.addthingsservice.model.BeaconData;
import com.talrivel.addthingsservice.model.ErroredBeaconData;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class SendBeaconDataTask extends RestTask<Void, Boolean> {

    /**
     * The third early run in a row is the first that may send the errored report, since the
     * counter goes 0, 1, 2 before this check passes.
     */
    private static final int THRESHOLD_EARLY_TRIES = 2;
    /**
     * With an interval of 60, the limit is 60 * 1000 * 0.9 = 54000 ms, so a run 55 s after the
     * last one still counts as on time.
     */
    private static final double HYSTERESIS = 0.9;

    private AugmentedBeaconData beaconData;

    private static long lastTry;
    private static int numEarlyTries;
    private static long lastErrorSend;

    public SendBeaconDataTask(Context context, AugmentedBeaconData beaconData) {
        super(context);
        this.beaconData = beaconData;
    }


    @Override
    protected Boolean doRequest(BeaconHttpService service, Void body) {
        int sendInterval = (int) (SharedPrefHelper.getSendInterval(context) * 1000 * HYSTERESIS);
        if (System.currentTimeMillis() - lastTry < sendInterval) {
            Log.e(TAG, "Critical error- task ran before scheduled time. Force stop and restart to fix");
            // Moving lastTry here means a burst of early runs keeps each next run early until a
            // full gap passes without a run.
            lastTry = System.currentTimeMillis();
            if (numEarlyTries >= THRESHOLD_EARLY_TRIES
                    && System.currentTimeMillis() - lastErrorSend >= sendInterval) {
                numEarlyTries = 0;
                lastErrorSend = System.currentTimeMillis();
                ErroredBeaconData data = new ErroredBeaconData(beaconData, context);
                try {
                    // The counter and lastErrorSend are already reset, so an empty set still holds
                    // back the next report by a full gap.
                    if (data.getBeacons().isEmpty()) {
                        // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute,
                        // so no list is cleared.
                        cancel(false);
                        return false;
                    }
                    Response<ResponseBody> response = service.sendErroredBeaconData("in", data)
                            .execute();
                    Log.e(TAG, "Sent errored beacon data");
                    // A 200 here also makes onPostExecute clear beaconData's list.
                    return response.code() == 200;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                numEarlyTries++;
                return false;
            }
        }
        lastTry = System.currentTimeMillis();
        numEarlyTries = 0;

        try {
            if (beaconData.getBeacons().isEmpty()) {
                Log.i(TAG, "The beacon collection is empty");
                cancel(false);
                return false;
            }
            Response<ResponseBody> response = service.sendBeaconData("in", beaconData).execute();

            StringBuilder sb = new StringBuilder();
            sb.append("Sending beacons: ");
            for (BeaconData b : beaconData.getBeacons()) {
                sb.append(b.minor);
                sb.append(", ");
            }
            Log.d("SentMinors", sb.toString());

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
            beaconData.getBeacons().clear();
        } else {
            Log.i(TAG, "Sending failed");
        }
    }

}
