package com.talrivel.addthingsservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.talrivel.addthingsservice.model.TunstallKeyData;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;
import com.talrivel.addthingsservice.tasks.SendLockKey;

/**
 * Uploads the lock keys the backend has not received yet. SendLockKey arms this receiver to retry
 * after a failed upload.
 */
public class TunstallKeySendReceiver extends BroadcastReceiver {

    /** Sends every stored key that is marked as not sent; a key removed since is dropped. */
    public static void trySendAllKeys(Context context) {
        // Read once for all keys; "" when no user is set.
        String userId = SharedPrefHelper.getCurrentUserId(context);
        // The set is a copy, so removing marks inside the loop does not disturb the iteration.
        for (String mac : SharedPrefHelper.getTunstallKeysNotSent(context)) {
            byte[] key = SharedPrefHelper.readKey(context, mac);
            if (key == null) {
                // A mark without a stored key can never be sent, so it is dropped.
                SharedPrefHelper.removeTunstallKeyNotSent(context, mac);
                continue;
            }
            TunstallKeyData data = new TunstallKeyData(context, SystemClock.elapsedRealtimeNanos(), userId, mac, key);
            // One upload task per key.
            new SendLockKey(context, data).execute();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        trySendAllKeys(context);
    }
}
