package com.talrivel.addthingsservice.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.talrivel.addthingsservice.callbacks.BeaconScanCallback;
import com.talrivel.addthingsservice.callbacks.OnBeaconFoundStatelessCallback;
import com.talrivel.addthingsservice.callbacks.OnTunstallFoundStatelessCallback;
import com.talrivel.addthingsservice.callbacks.StatelessBeaconSearchCallback;
import com.talrivel.addthingsservice.callbacks.StatelessTunstallSearchCallback;
import com.talrivel.addthingsservice.connectionmanager.BleActionManager;
import com.talrivel.addthingsservice.model.BeaconCollection;
import com.talrivel.addthingsservice.model.StartEventData;
import com.talrivel.addthingsservice.notifications.NotificationHelper;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;
import com.talrivel.addthingsservice.receivers.DataSenderWaker;
import com.talrivel.addthingsservice.receivers.ServiceRestartReceiver;
import com.talrivel.addthingsservice.tasks.SendStartEvent;

/**
 * This service is the core of the library - it manages all Bluetooth scans and events through {@link
 * BleActionManager}.
 */
public class ListenerService extends Service {

    private static final String TAG = ListenerService.class.getSimpleName();

    /**
     * Actions carried by the start and stop intents. onStartCommand switches on them, so the
     * senders and the switch must use these same constants.
     */
    private static final String START_SERVICE = "com.talrivel.addthingsservice.services.ListenerService.START_SERVICE";
    private static final String STOP_SERVICE = "com.talrivel.addthingsservice.services.ListenerService.STOP_SERVICE";

    /**
     * Static so callers can check it through isRunning() without binding. Only a START_SERVICE
     * intent sets it; STOP_SERVICE and onDestroy clear it. A service created by binding alone
     * leaves it false.
     */
    private static boolean isRunning = false;

    /** The manager which handles the Bluetooth scans and their results */
    private BleActionManager bleActionManager;

    /** The callback for search timeouts, i.e. when a BLE scan isn't finished fast enough */
    private BleActionManager.OnSearchTimeout timeoutCallback;

    private ServiceBinder binder = new ServiceBinder();

    /**
     * Kept from startSelf(Context, WakeLock) until the next onStartCommand, which releases it once
     * and clears the field. It is static because no service instance exists yet when it is stored.
     */
    private static PowerManager.WakeLock startWakeLock;

    /**
     * A convenience method to bind this service to the context
     * @param context The context to bind from
     * @param connection The connection receiving the binder
     */
    public static void bindSelf(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, ListenerService.class);
        context.bindService(intent, connection, BIND_AUTO_CREATE);
        Log.i(TAG, "Bound ListenerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Heartbeat scanning starts as soon as the service is created, whether by a start intent
        // or by a bind.
        bleActionManager = BleActionManager.getInstance(this);
        bleActionManager.startHeartbeatScan();

        BeaconCollection.getInstance();

        // On API 26+ a service started with startForegroundService must call startForeground soon
        // after, or the platform stops the app. Calling it in onCreate covers both the start and
        // the stop intents.
        startForeground(NotificationHelper.SERVICE_NOTIFICATION_ID, NotificationHelper.createServiceNotification(this));

        // Schedule the periodic data sender
        DataSenderWaker.scheduleSelf(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reverses onCreate: the periodic sender is unscheduled and the heartbeat scan stopped.
        DataSenderWaker.unscheduleSelf(this);

        bleActionManager.stopHeartbeatScan();
        isRunning = false;
    }


    /**
     * Register a long-lived callback to be informed when a Bluetooth search has timed out
     * @param callback The callback to register
     */
    public void registerOnSearchTimeoutCallback(BleActionManager.OnSearchTimeout callback) {
        // Only one timeout callback is kept; a later call replaces it. Each search is given the
        // value current when it starts.
        this.timeoutCallback = callback;
    }

    /**
     * Search for beacons. The search will time out after 30s, at which point
     * the registered timeout callback (if any) is used
     * @param callback The callback to be triggered when a beacon has been found
     * @return Whether the search was set up successfully
     */
    public boolean searchForBeacons(OnBeaconFoundStatelessCallback callback) {
        return searchForBeacons(callback, BleActionManager.DEFAULT_SEARCH_TIMEOUT);
    }

    /**
     * Search for beacons. The search will time out after {@code timeout} ms,
     * at which point the registered timeout callback (if any) is used
     * @param callback The callback to be triggered when a beacon has been found
     * @param timeout The amount of ms before the search will time out
     * @return Whether the search was set up successfully
     */
    public boolean searchForBeacons(OnBeaconFoundStatelessCallback callback, long timeout) {
        // Every search wraps the caller's callback in a new stateless adapter; the result comes
        // straight from BleActionManager.
        return bleActionManager
            .startShortBleSearch(new StatelessBeaconSearchCallback(callback, this), timeout, timeoutCallback);
    }

    /**
     * Search for a Tunstall device. The search will time out after 30s.
     * @param callback The callback to run when a device is found
     * @return Whether the search was set up successfully
     */
    public boolean searchForTunstall(OnTunstallFoundStatelessCallback callback) {
        return bleActionManager
            .startShortBleSearch(new StatelessTunstallSearchCallback(callback, this),
                BleActionManager.DEFAULT_SEARCH_TIMEOUT, timeoutCallback);
    }

    /**
     * @return Whether the service is currently searching for devices
     */
    public boolean isSearching() {
        return bleActionManager.isShortBleSearching();
    }

    /**
     * Stop any in-progress scan
     * @return Whether there was a scan to stop in the first place
     */
    public boolean stopSearching() {
        return bleActionManager.stopShortBleSearch();
    }

    /**
     * @return Whether Bluetooth is currently enabled
     */
    public boolean isBluetoothEnabled() {
        return BleActionManager.isBleEnabled();
    }

    /**
     * @return Whether the relevant service is currently running
     */
    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerOnHeartbeatBeaconFound(BeaconScanCallback.OnHeartbeatFound callback) {
        bleActionManager.registerOnHeartbeatBeaconFound(callback);
    }

    public void unregisterHeartbeatCallback() {
        bleActionManager.unregisterHeartbeatCallback();
    }

    public void setScanErrorCallback(BeaconScanCallback.ErrorCallback callback) {
        bleActionManager.setScanErrorCallback(callback);
    }

    public void removeScanErrorCallback() {
        bleActionManager.removeScanErrorCallback();
    }

    /**
     * A convenience method to start the BLE scan listener service
     * @param context The context to start it from, usually the activity's
     */
    public static void startSelf(Context context) {
        Intent intent = new Intent(context, ListenerService.class);
        intent.setAction(START_SERVICE);
        // From API 26 a background app may only start a service as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        // Also schedule the automatic restart of the service
        ServiceRestartReceiver.scheduleSelf(context);
        Log.i(TAG, "ListenerService started, will also start upon bootups");
        // BootUpReceiver and UpdateReceiver check this flag, so stopSelf must clear it again.
        SharedPrefHelper.setShouldServiceRun(context, true);
    }

    /**
     * Variant for callers that hold a wake lock across the start. onStartCommand releases the
     * lock, and a periodic-restart event is reported.
     */
    public static void startSelf(Context context, PowerManager.WakeLock startWakeLock) {
        ListenerService.startWakeLock = startWakeLock;
        startSelf(context);

        SendStartEvent.sendForReason(context, StartEventData.StartTrigger.PERIODIC_RESTART);
    }

    /**
     * A convenience method to stop the BLE scan listener service
     * @param context The context to stop it from, usually the activity's
     */
    public static void stopSelf(Context context) {
        Intent intent = new Intent(context, ListenerService.class);
        // The stop intent also goes through startForegroundService. If the service was not
        // running, it is created (going foreground in onCreate) and then stops itself on
        // STOP_SERVICE.
        intent.setAction(STOP_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        // Cancel the automatic restart of the service
        ServiceRestartReceiver.unscheduleSelf(context);
        Log.i(TAG, "ListenerService stopped, will also stop starting upon bootups");
        SharedPrefHelper.setShouldServiceRun(context, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system sends a null intent when it recreates the sticky service; isRunning is then
        // left unchanged.
        if (intent != null) {
            switch (intent.getAction()) {
                case START_SERVICE:
                    isRunning = true;
                    break;
                case STOP_SERVICE:
                    isRunning = false;
                    stopForeground(true);
                    stopSelf();
                    break;
            }
        }
        // Released on every start command, whatever the action, so the lock is not held past the
        // start.
        if (startWakeLock != null) {
            startWakeLock.release();
            startWakeLock = null;
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    /**
     * Restarts the service after boot only if the last explicit call was startSelf rather than
     * stopSelf.
     */
    public static class BootUpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SharedPrefHelper.getShouldServiceRun(context)) {
                startSelf(context);
                SendStartEvent.sendForReason(context, StartEventData.StartTrigger.ON_BOOT);
            } else {
                Log.d(TAG, "Service not restarting since it was explicitly stopped last time");
            }
        }
    }

    /**
     * Same check as BootUpReceiver, for app updates; it reports ON_UPDATE instead.
     */
    public static class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SharedPrefHelper.getShouldServiceRun(context)) {
                startSelf(context);
                SendStartEvent.sendForReason(context, StartEventData.StartTrigger.ON_UPDATE);
            } else {
                Log.d(TAG, "Service not restarting since it was explicitly stopped last time");
            }
        }
    }

    /**
     * Gives bound clients in the same process direct access to this service instance.
     */
    public class ServiceBinder extends Binder {
        public ListenerService getService() {
            return ListenerService.this;
        }
    }
}
