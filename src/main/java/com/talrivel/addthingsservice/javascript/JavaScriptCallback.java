package com.talrivel.addthingsservice.javascript;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talrivel.addthingsservice.activities.BarcodeCaptureActivity;
import com.talrivel.addthingsservice.bluetooth.StatelessController;
import com.talrivel.addthingsservice.bluetooth.beacon.StatelessBeaconController;
import com.talrivel.addthingsservice.bluetooth.tunstall.StatelessTunstallController;
import com.talrivel.addthingsservice.callbacks.BeaconScanCallback;
import com.talrivel.addthingsservice.callbacks.OnBeaconFoundStatelessCallback;
import com.talrivel.addthingsservice.callbacks.OnTunstallFoundStatelessCallback;
import com.talrivel.addthingsservice.callbacks.StatelessBeaconSearchCallback;
import com.talrivel.addthingsservice.callbacks.StatelessTunstallSearchCallback;
import com.talrivel.addthingsservice.connectionmanager.BleActionManager;
import com.talrivel.addthingsservice.model.BeaconCollection;
import com.talrivel.addthingsservice.model.BeaconData;
import com.talrivel.addthingsservice.model.StartEventData;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;
import com.talrivel.addthingsservice.receivers.DataSenderWaker;
import com.talrivel.addthingsservice.services.ListenerService;
import com.talrivel.addthingsservice.tasks.SendStartEvent;
import com.talrivel.addthingsservice.tunstall.types.AceConfiguration;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;

/**
 * Entry point and interface between this library and the
 * JavaScript application that invokes this library's methods.
 * To add a function that should be called by JavaScript, add a public method and add the annotation <i>@JavascriptInterface</i>
 * <p>
 * The following is a good example:
 * <pre>
 * {@code @JavascriptInterface
 *  public String stopService() {
 *     if (ListenerService.isRunning()) {
 *         if (service != null) {
 *             context.unbindService(serviceConnection);
 *             service = null;
 *         }
 *         ListenerService.stopSelf(context);
 *         respondCallback("SERVICE_STOPPED", "AddThingsServiceInfo");
 *     } else {
 *         respondCallback("SERVICE_NOT_RUNNING", "AddThingsServiceInfo");
 *     }
 *     return METHOD_RESPONSE;
 * }}
 * </pre>
 * As you can see the only requirement for a method is that it:
 * <ul>
 * <li>Is public</li>
 * <li>Has the annotation @JavascriptInterface</li>
 * <li>Returns a String which will be passed back to the JavaScript application. <br/> If no response is needed returning <i>METHOD_RESPONSE</i> should suffice.</li>
 * </ul>
 * Additionally, if you wish to respond with a callback to your JavaScript application later on you have to use the <i>respondCallback</i> method.
 * This method will tell the JavaScript environment to invoke the NativeCallback handler and then call the callback registered for the channel you provide.
 */
@SuppressWarnings("ConstantConditions")
public class JavaScriptCallback {

    private static final String METHOD_RESPONSE = "OK";
    private static final String BAD_PARAM = "BAD_PARAMETER";
    private static final String TAG = "JavaScriptCallback";
    private static final long TRACK_BEACON_TIMEOUT = 300000L; //5min

    // package whose battery optimization exemption is requested
    private static final String APP_PACKAGE = "se.solrero.custSkanska";


    private WeakReference<WebView> webView;
    private ListenerService service;
    private Context context;
    private Activity activity;


    /**
     * The application context is kept for services and preferences. The activity is kept for
     * starting activities and showing dialogs.
     */
    public JavaScriptCallback(Activity activity, WebView webView) {
        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.webView = new WeakReference<>(webView);
    }

    /**
     * Each heartbeat is serialized with Gson and pushed on HeartbeatCallback while registered.
     */
    private BeaconScanCallback.OnHeartbeatFound heartbeatCallback = new BeaconScanCallback.OnHeartbeatFound() {
        @Override
        public void onHeartBeat(BeaconData foundBeacon) {
            String data = new Gson().toJson(foundBeacon);
            respondCallback(data, "HeartbeatCallback");
        }
    };

    /**
     * The heartbeat callback is unregistered before unbinding, so the stopped activity's WebView
     * no longer receives heartbeats. service is nulled, so bridge calls report that the service is
     * off.
     */
    public void onActivityStop() {
        if (service != null) {
            service.unregisterHeartbeatCallback();
            context.unbindService(serviceConnection);
            service = null;
        }
    }

    /**
     * A running service is always rebound. A stopped one is started only if the stored preference
     * says it should run, and that start is logged as triggered by the activity.
     */
    public void onActivityStart() {
        if (ListenerService.isRunning()) {
            ListenerService.bindSelf(context, serviceConnection);
        } else if (SharedPrefHelper.getShouldServiceRun(context)) {
            ListenerService.startSelf(context);
            SendStartEvent.sendForReason(context, StartEventData.StartTrigger.WITH_ACTIVITY);
            ListenerService.bindSelf(context, serviceConnection);
            // binding is asynchronous, so the service may not be connected yet
            if (service != null && SharedPrefHelper.getSendingBeaconListWebView(context)) {
                service.registerOnHeartbeatBeaconFound(heartbeatCallback);
            }
        } else {
            Log.d(TAG, "ListenerService not running, not binding");
        }
    }


    /**
     * Called when the barcode capture activity exits.
     * Sends back the captured barcode value if present.
     * @param barcode - can be null
     */
    public void onBarcodeCaptured(String barcode) {
        // The result always carries captured. barcode is added only when a value exists, so the
        // page must check captured first.
        JsonObject result = new JsonObject();
        if (barcode == null) {
            Log.i(TAG, "Barcode not captured");
            result.addProperty("captured", false);
        } else {
            Log.i(TAG, "Received barcode: " + barcode);
            result.addProperty("captured", true);
            result.addProperty("barcode", barcode);
        }

        respondCallback(result.toString(), "BarcodeCaptureCallback");
    }


    /**
     * This method can be invoked by any app that wishes to retrieve a barcode using the camera.
     * It starts a new activity which detects the barcode.
     * The result is sent to your JavaScript application using channel "BarcodeCaptureCallback"
     *
     * @return "OK"
     */
    @JavascriptInterface
    public String captureBarcode() {
        Intent intent = new Intent(this.context, BarcodeCaptureActivity.class);
        // These extras configure the capture activity, with autofocus on and the flash off.
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        // The result comes back through the activity's result handling, which calls
        // onBarcodeCaptured.
        activity.startActivityForResult(intent, 9002);
        return METHOD_RESPONSE;

    }

    /**
     * Determines if the internal ListenerService is running
     *
     * @return "true" or "false"
     */
    @JavascriptInterface
    public String isServiceRunning() {
        return Boolean.toString(ListenerService.isRunning());
    }

    /**
     * Sets the ID that will identify this device when it exchanges data with the provided backend.
     *
     * @param userId Is the user id
     * @return "OK"
     */
    @JavascriptInterface
    public String setCurrentUserId(String userId) {
        // The id is stored before the change notice is sent. The notice repeats the new value on
        // AddThingsServiceInfo.
        SharedPrefHelper.setCurrentUserId(context, userId);
        Log.i(TAG, "The user id is now " + userId);
        JsonObject result = new JsonObject();
        result.addProperty("type", "USER_ID_CHANGED");
        result.addProperty("newUserId", userId);
        respondCallback(result.toString(), "AddThingsServiceInfo");
        return METHOD_RESPONSE;
    }

    /**
     * Gets the ID that identifies the user which can be set by a call to "setCurrentUserId"
     *
     * @return The current user id
     */
    @JavascriptInterface
    public String getCurrentUserId() {
        return SharedPrefHelper.getCurrentUserId(context);
    }

    /**
     * Sets whether or not to send the found beacons to the webview when a heartbeat beacon is found. The HeartbeatCallback channel will then receive a callback for every heartbeat.
     *
     * @param shouldSend Should the beacons found be sent
     * @return "OK"
     */
    @JavascriptInterface
    public String setSendBeaconListWebView(String shouldSend) {
        Log.i(TAG, "Beacon heartbeats will now be sent to the webview = " + shouldSend);
        // Any string other than a case-insensitive "true" disables heartbeat sending.
        SharedPrefHelper.setSendingBeaconListWebView(context, Boolean.parseBoolean(shouldSend));
        // The preference is stored even without a service, so it takes effect in onActivityStart
        // on the next start.
        if (service == null) {
            feedbackServiceOff();
        } else if (Boolean.parseBoolean(shouldSend)) {
            service.registerOnHeartbeatBeaconFound(heartbeatCallback);
            feedbackInfo("SENDING_HEARTBEATS_WEBVIEW");
        } else {
            service.unregisterHeartbeatCallback();
            feedbackInfo("NOT_SENDING_HEARTBEATS_WEBVIEW");
        }

        return METHOD_RESPONSE;
    }

    /**
     * Defines the amount of nearby beacons allowed to exist before data transmission from/to that beacon is halted.
     *
     * @param cap Is the cap of beacon connections.
     * @return "OK"
     */
    @JavascriptInterface
    public String setBeaconCap(int cap) {
        // The cap is applied to the shared BeaconCollection singleton, so it affects every user of
        // that collection.
        BeaconCollection.getInstance().setCap(cap);
        return METHOD_RESPONSE;
    }

    /**
     * Sets various properties for a Tunstall lock (like clockwise turning, etc)
     *
     * @param mac        Is the lock's MAC to configure
     * @param configName Is the configuration to set. It can be either:
     *                   CLOCKWISE_TURN_DIRECTION(true/false) or BUTTON_ACTION, both with the value set as a string in configValue
     * @param configValue Is the value to set
     * @return "OK", or "BAD_PARAMETER" if the configuration is unknown
     */
    @JavascriptInterface
    public String configureTunstall(String mac, String configName, String configValue) {

        if (service != null) {
            // An unknown name returns BAD_PARAMETER synchronously, and nothing is sent on any
            // channel.
            StatelessTunstallController.Config configField = StatelessTunstallController.Config.fromString(configName);
            if (configField == null) {
                return BAD_PARAM;
            }

            Object configRealValue;
            switch (configField) {
                case CLOCKWISE_TURN_DIRECTION:
                    // Boolean.valueOf yields false for anything other than a case-insensitive
                    // "true", including null.
                    configRealValue = Boolean.valueOf(configValue);
                    break;
                case BUTTON_ACTION:
                    configRealValue = AceConfiguration.ButtonAction.fromString(configValue);
                    break;
                default:
                    return BAD_PARAM;
            }

            // A new controller is created per call. The connect result is reported right away on
            // TunstallCommandCallback, and responses follow on the same channel prefixed with
            // RESPONSE: or CONTROL:.
            StatelessTunstallController lock = new StatelessTunstallController(mac);
            BleActionManager.ConnectionResult result = lock.configure(configField, configRealValue, context, new StatelessController.OnEvent() {
                @Override
                public void onResponse(String response) {
                    // The prefix lets the page tell lock responses apart from the initial
                    // mac/connecting object sent on the same channel.
                    respondCallback("RESPONSE:" + response, "TunstallCommandCallback");
                }

                @Override
                public void onControlResponse(String response) {
                    respondCallback("CONTROL:" + response, "TunstallCommandCallback");
                }
            });

            JsonObject object = new JsonObject();
            object.addProperty("mac", mac);
            object.addProperty("connecting", result.toString());
            respondCallback(object.toString(), "TunstallCommandCallback");

        } else {
            feedbackServiceOff();
        }

        return METHOD_RESPONSE;
    }

    /**
     * Sends an operation to a Tunstall lock
     *
     * @param mac         Is the lock's MAC to act on
     * @param commandName Is the name of the operation to be sent.
     * @return "OK", or "BAD_PARAMETER" if the operation is unknown
     */
    @JavascriptInterface
    public String sendCommandToLock(String mac, String commandName) {

        if (service != null) {
            StatelessTunstallController.Operation operation = StatelessTunstallController.Operation.fromString(commandName);
            // An unknown operation returns BAD_PARAMETER without connecting and without any
            // callback.
            if (operation == null) return BAD_PARAM;

            StatelessTunstallController lock = new StatelessTunstallController(mac);
            BleActionManager.ConnectionResult result = lock.performOperation(operation, context, new StatelessController.OnEvent() {
                @Override
                public void onResponse(String response) {
                    respondCallback("RESPONSE:" + response, "TunstallCommandCallback");
                }

                @Override
                public void onControlResponse(String response) {
                    respondCallback("CONTROL:" + response, "TunstallCommandCallback");
                }
            });

            JsonObject object = new JsonObject();
            object.addProperty("mac", mac);
            object.addProperty("connecting", result.toString());
            respondCallback(object.toString(), "TunstallCommandCallback");

        } else {
            feedbackServiceOff();
        }

        return METHOD_RESPONSE;
    }


    /**
     * Searches for nearby Tunstall locks.
     * When any matching device is found the web app will be notified using the "TunstallSearchCallback" channel.
     *
     * @return "OK"
     */
    @JavascriptInterface
    public String searchForTunstall() {

        if (this.service != null) {

            //use a simple set to avoid returning the same address twice
            final Set<String> uniqueAddresses = new HashSet<>();

            //try to search for Tunstall locks
            boolean searchStarted = this.service.searchForTunstall(new OnTunstallFoundStatelessCallback() {
                @Override
                public void onFound(StatelessTunstallController foundTunstall) {
                    //only respond back on unique Tunstalls found
                    if (uniqueAddresses.add(foundTunstall.getMac())) {
                        JsonObject result = new JsonObject();
                        result.addProperty("address", foundTunstall.getMac());
                        respondCallback(result.toString(), "TunstallSearchCallback");
                    }
                }
            });

            // Whether the search started is reported only on the info channel. The return value is
            // always OK.
            if (searchStarted) {
                respondCallback("SEARCH_STARTED", "AddThingsServiceInfo");
            } else {
                respondCallback("SEARCH_NOT_STARTED", "AddThingsServiceInfo");
            }
        } else {
            feedbackServiceOff();
        }

        return METHOD_RESPONSE;
    }

    /**
     * Stops searching if a search was started before.
     *
     * @return "OK"
     */
    @JavascriptInterface
    public String stopSearching() {

        if (this.service != null) {

            // SEARCH_NOT_STOPPED is sent when the service reports it did not stop a search.
            boolean stopped = service.stopSearching();
            if (stopped) {
                respondCallback("SEARCH_STOPPED", "AddThingsServiceInfo");
            } else {
                respondCallback("SEARCH_NOT_STOPPED", "AddThingsServiceInfo");
            }
        } else {
            feedbackServiceOff();
        }

        return METHOD_RESPONSE;
    }

    /**
     * Checks if the ListenerService is currently searching for beacons/tunstalls.
     * Responds back with a call to the channel "AddThingsSearch" with either "true" or "false"
     *
     * @return "OK"
     */
    @JavascriptInterface
    public String isSearching() {

        if (this.service != null) {
            boolean isSearching = service.isSearching();
            // The answer comes asynchronously on AddThingsSearch, not in the return value.
            respondCallback(Boolean.toString(isSearching), "AddThingsSearch");
        } else {
            feedbackServiceOff();
        }

        return METHOD_RESPONSE;
    }


    /**
     * Keeps the service searching for a single beacon for a limited time.
     * Every time the beacon is found the web app is notified using the "TrackBeaconCallback" channel.
     *
     * @param beaconAddress the MAC address of the beacon to track
     * @return "OK"
     */
    @JavascriptInterface
    public String trackBeacon(final String beaconAddress) {

        if (this.service != null) {


            //try to search for beacons, using a beacon found callback and a timeout
            boolean searchStarted = this.service.searchForBeacons(new OnBeaconFoundStatelessCallback() {
                @Override
                public void onFound(StatelessBeaconController foundBeacon, int beaconId, int onOffBitmap, int rssi) {

                    // The search reports every nearby beacon, so only the requested address is
                    // forwarded. The comparison ignores case, so "aa:bb" and "AA:BB" both match.
                    // Repeated sightings are sent every time, unlike searchForBeacons.
                    if (foundBeacon.getMac().equalsIgnoreCase(beaconAddress)) {
                        JsonObject result = new JsonObject();
                        result.addProperty("address", foundBeacon.getMac());
                        result.addProperty("minor", beaconId);
                        // The low byte carries the temperature. The value 0xFF in that byte marks
                        // the sensor as inactive. For example, a bitmap of 0x12FF gives
                        // enabled=false and temperature 255, while 0x1234 gives enabled=true and
                        // temperature 52.
                        boolean tempActive = (onOffBitmap & 0xFF) != 0xFF;
                        result.addProperty("enabled", tempActive);
                        result.addProperty("rssi", rssi);
                        // Everything above the low byte is reported as battery. For example,
                        // 0x1234 >> 8 gives 18. The single value 1 is passed through unchanged
                        // instead of becoming 0.
                        int battery = onOffBitmap != 1 ? (onOffBitmap >> 8) : onOffBitmap; //for some reason 0x0001 returns 1 as battery
                        result.addProperty("battery", battery);
                        result.addProperty("temperature", onOffBitmap & 0xFF);
                        respondCallback(result.toString(), "TrackBeaconCallback");
                    }
                }
            }, TRACK_BEACON_TIMEOUT);

            if (searchStarted) {
                respondCallback("SEARCH_STARTED", "AddThingsServiceInfo");
            } else {
                respondCallback("SEARCH_NOT_STARTED", "AddThingsServiceInfo");
            }
        } else {
            feedbackServiceOff();
        }

        return METHOD_RESPONSE;
    }


    /**
     * Searches for nearby beacons.
     * When any matching device is found the web app will be notified using the "BeaconSearchCallback" channel.
     *
     * @return "OK"
     */
    @JavascriptInterface
    public String searchForBeacons() {

        if (this.service != null) {

            //use a simple set to avoid returning the same address twice
            final Set<String> uniqueAddresses = new HashSet<>();

            //try to search for beacons, using a beacon found callback
            boolean searchStarted = this.service.searchForBeacons(new OnBeaconFoundStatelessCallback() {
                @Override
                public void onFound(StatelessBeaconController foundBeacon, int beaconId, int onOffBitmap, int rssi) {

                    //only respond back on unique beacons found
                    if (uniqueAddresses.add(foundBeacon.getMac())) {
                        JsonObject result = new JsonObject();
                        result.addProperty("address", foundBeacon.getMac());
                        result.addProperty("minor", beaconId);
                        boolean tempActive = (onOffBitmap & 0xFF) != 0xFF;
                        result.addProperty("enabled", tempActive);
                        result.addProperty("rssi", rssi);
                        // Same decoding as in trackBeacon: the low byte is temperature, and 0xFF
                        // there means disabled. The higher bits are battery, so 0x1234 gives
                        // battery 18 and temperature 52.
                        int battery = onOffBitmap != 1 ? (onOffBitmap >> 8) : onOffBitmap; //for some reason 0x0001 returns 1 as battery
                        result.addProperty("battery", battery);
                        result.addProperty("temperature", onOffBitmap & 0xFF);
                        respondCallback(result.toString(), "BeaconSearchCallback");
                    }
                }
            });

            if (searchStarted) {
                respondCallback("SEARCH_STARTED", "AddThingsServiceInfo");
            } else {
                respondCallback("SEARCH_NOT_STARTED", "AddThingsServiceInfo");
            }
        } else {
            feedbackServiceOff();
        }

        return METHOD_RESPONSE;
    }


    /**
     * Starts the system activity that allows to enable the GPS service
     *
     * @return "OK"
     */
    @JavascriptInterface
    public String setGPSEnabled() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
        return METHOD_RESPONSE;
    }

    /**
     * Method to check if GPS is enabled
     *
     * @return "true" or "false"
     */
    @JavascriptInterface
    public String isGPSEnabled() {
        LocationManager mngr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked. Network-based location being on still gives "false".
        boolean locEnabled = mngr.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return Boolean.toString(locEnabled);
    }

    /**
     * Sets the interval of data sending
     *
     * @param timeSeconds Is the interval in seconds between data transmission.
     * @return "OK"
     */
    @JavascriptInterface
    public String setSendInterval(int timeSeconds) {
        // The interval is stored first and rescheduled only while the service runs. Otherwise the
        // stored value is picked up when the service is next started.
        SharedPrefHelper.setSendInterval(context, timeSeconds);

        if (ListenerService.isRunning()) {
            DataSenderWaker.scheduleSelf(context);
        }

        return METHOD_RESPONSE;
    }

    /**
     * Sets whether or not to send the collected data from the beacons/tunstalls to a web server
     *
     * @param shouldSend True or false
     * @return "OK"
     */
    @JavascriptInterface
    public String setIsSendingToBackend(String shouldSend) {
        // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false.
        SharedPrefHelper.setSendToServer(context, Boolean.parseBoolean(shouldSend));
        return METHOD_RESPONSE;
    }

    /**
     * Returns true if collected data will be sent to a backend
     *
     * @return "true" or "false"
     */
    @JavascriptInterface
    public String isSendingToBackend() {
        return Boolean.toString(SharedPrefHelper.getSendToServer(context));
    }

    /**
     * Sets the backend address
     *
     * @param address https://address:port/etc
     * @return "OK"
     */
    @JavascriptInterface
    public String setBackendAddress(String address) {
        SharedPrefHelper.setServerAddress(context, address);
        return METHOD_RESPONSE;
    }

    /**
     * Returns the current data sending interval in seconds
     *
     * @return Amount of seconds
     */
    @JavascriptInterface
    public int getSendInterval() {
        // This returns an int rather than a String. The bridge passes it to JavaScript as a
        // number.
        return SharedPrefHelper.getSendInterval(context);
    }

    /**
     * Returns the current address of the data sending backend
     *
     * @return e.g. https://address:port/etc
     */
    @JavascriptInterface
    public String getBackendAddress() {
        return SharedPrefHelper.getServerAddress(context);
    }

    /**
     * Stops the hardware of the phone from using BLE - turns off Bluetooth
     *
     * @return "OK"
     */
    @JavascriptInterface
    public String stopBLE() {
        // disable() is asynchronous. true means only that the request was accepted, not that
        // Bluetooth is already off.
        boolean result = BluetoothAdapter.getDefaultAdapter().disable();
        respondCallback(result ? "BLE_STOPPED" : "BLE_NOT_STOPPED", "AddThingsServiceInfo");
        return METHOD_RESPONSE;
    }

    /**
     * Starts the hardware of the phone for using BLE - turns on Bluetooth
     *
     * @return "OK"
     */
    @JavascriptInterface
    public String startBLE() {
        // enable() is asynchronous. true means only that the request was accepted, not that
        // Bluetooth is already on.
        boolean result = BluetoothAdapter.getDefaultAdapter().enable();
        respondCallback(result ? "BLE_STARTED" : "BLE_NOT_STARTED", "AddThingsServiceInfo");
        return METHOD_RESPONSE;
    }


    /**
     * Stops the internal ListenerService.
     *
     * @return "OK"
     */
    @JavascriptInterface
    public String stopService() {
        // The service is unbound before stopSelf, so the bound connection does not keep it alive
        // after the stop request.
        if (ListenerService.isRunning()) {
            if (service != null) {
                context.unbindService(serviceConnection);
                service = null;
            }
            ListenerService.stopSelf(context);
            respondCallback("SERVICE_STOPPED", "AddThingsServiceInfo");
        } else {
            respondCallback("SERVICE_NOT_RUNNING", "AddThingsServiceInfo");
        }

        return METHOD_RESPONSE;
    }

    /**
     * Starts the ListenerService and binds to it.
     *
     * @return "OK"
     */
    @JavascriptInterface
    public String startService() {
        // The start is logged as user triggered. The battery prompt is shown only on this first
        // start, not when the service is already running.
        if (!ListenerService.isRunning()) {
            ListenerService.startSelf(context);
            SendStartEvent.sendForReason(context, StartEventData.StartTrigger.USER_EXPLICIT);

            ListenerService.bindSelf(context, serviceConnection);
            respondCallback("SERVICE_STARTED", "AddThingsServiceInfo");
            // This is passed the activity rather than the application context because showing the
            // dialog needs an activity window; the page calls in on its own thread, so the dialog
            // is made on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    askRemoveBatteryOptimization(activity);
                }
            });
        } else {
            respondCallback("SERVICE_ALREADY_RUNNING", "AddThingsServiceInfo");
        }

        return METHOD_RESPONSE;
    }

    private static void askRemoveBatteryOptimization(Context context) {
        // Battery optimization exemptions exist only from API 23 (M), so older versions return
        // without prompting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isIgnoringBatteryOptimizations(APP_PACKAGE)) {
            AlertDialog alertDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(context, R.style.Theme_AppCompat)).create();
            alertDialog.setTitle("Kör app i bakgrunden");
            alertDialog.setMessage("För att fungera korrekt behöver appen kunna köras i bakgrunden. Klicka [Tillåt] på kommande fråga");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + APP_PACKAGE));
                            // This opens the system exemption dialog for APP_PACKAGE once the user
                            // confirms the explanatory dialog.
                            context.startActivity(intent);
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Nej",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }


    /***
     * Connect to a beacon and send any of the built in commands to it.
     * Response + control responses will be sent back on the channel "BeaconCommandCallback"
     * @param beaconAddress - the MAC address of the beacon to connect to
     * @param command - the name of the command to send
     * @return "OK"
     */
    @JavascriptInterface
    public String sendCommandToBeacon(String beaconAddress, String command) {

        if (this.service != null) {

            // Unlike the Tunstall methods, the command is passed on without a null check here.
            StatelessBeaconController.Command internalCommand = StatelessBeaconController.Command.fromString(command);

            StatelessBeaconController beacon = new StatelessBeaconController(beaconAddress);
            BleActionManager.ConnectionResult result = beacon.sendCommand(internalCommand, context, new StatelessController.OnEvent() {
                @Override
                public void onResponse(String response) {
                    respondCallback("RESPONSE:" + response, "BeaconCommandCallback");
                }

                @Override
                public void onControlResponse(String response) {
                    respondCallback("CONTROL:" + response, "BeaconCommandCallback");
                }
            });

            JsonObject object = new JsonObject();
            object.addProperty("mac", beaconAddress);
            // The first message on BeaconCommandCallback is the connect attempt result. Later
            // messages are prefixed with RESPONSE: or CONTROL:.
            object.addProperty("connecting", result.toString());
            respondCallback(object.toString(), "BeaconCommandCallback");
        } else {
            feedbackServiceOff();
        }

        return METHOD_RESPONSE;
    }


    /**
     * Sends a response back to the javascript interface on channel. For example, a call back can be sent on the channel "fruits" with the payload "orange"
     * and in the presentation layer they can choose to listen on that channel and execute some code once something comes in on that channel.
     * You choose what to do on your own.
     *
     * @param payload the string to send to the WebView
     * @param channel the channel to listen to in the JavaScript
     */
    private void respondCallback(final String payload, String channel) {
        // The payload and channel are placed inside single-quoted JavaScript literals. The payload
        // is escaped below, but the channel is not, so channel names must never contain a quote,
        // backslash or line break.
        final String COMMAND_FORMAT = "javascript:{try{ window.setTimeout(function(){ appToolbox.Native.Callback.NativeCallback('%s', '%s'); }, 10); }catch(errJavaCallback){}}";
        // escape the payload so it stays inside the single-quoted JavaScript string literal
        String escapedPayload = String.valueOf(payload)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
        final String message = String.format(COMMAND_FORMAT, channel, escapedPayload);
        // The WebView is held only weakly. Once it has been collected, every callback is silently
        // dropped and nothing is queued for later.
        final WebView view = webView.get();
        if (view != null) {
            // WebView methods must run on the thread that owns the view, while JavaScript
            // interface methods and BLE callbacks arrive on other threads, so loadUrl is posted.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl(message);
                }
            });
        }
    }

    /**
     * Sends feedback why the call failed
     */
    private void feedbackServiceOff() {
        // Sent by every bridge method that needs the bound service when none is connected.
        feedbackInfo("SERVICE_REQUIRED_TO_USE_THIS");
    }

    /**
     * Sends an informational notice on the "AddThingsServiceInfo" channel
     *
     * @param notice the message to send
     */
    private void feedbackInfo(String notice) {
        respondCallback(notice, "AddThingsServiceInfo");
    }

    /**
     * Nearly every bridge method checks service, which stays null until this connection fires and
     * is cleared again on disconnect, unbind or stopService. Calls made before binding completes
     * get SERVICE_REQUIRED_TO_USE_THIS.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // A binder of any other type is ignored, which leaves service null and no callbacks
            // registered.
            if (iBinder instanceof ListenerService.ServiceBinder) {
                //noinspection ConstantConditions
                service = ((ListenerService.ServiceBinder) iBinder).getService();
                if (SharedPrefHelper.getSendingBeaconListWebView(context)) {
                    service.registerOnHeartbeatBeaconFound(heartbeatCallback);
                }
                // The timeout, scan-error and connect-timeout listeners are registered again on
                // every connection. This happens after each onActivityStart rebind, so they always
                // point at this instance's WebView.
                service.registerOnSearchTimeoutCallback(new BleActionManager.OnSearchTimeout() {
                    @Override
                    public void onTimeout(ScanCallback callback) {
                        // The search kind is told apart by the class of the scan callback. Any
                        // other callback type is reported as an unknown timeout.
                        if (callback instanceof StatelessBeaconSearchCallback) {
                            respondCallback("BEACON_SEARCH_TIMED_OUT", "AddThingsServiceInfo");
                        } else if (callback instanceof StatelessTunstallSearchCallback) {
                            respondCallback("TUNSTALL_SEARCH_TIMED_OUT", "AddThingsServiceInfo");
                        } else {
                            respondCallback("UNKNOWN_SEARCH_TIMED_OUT", "AddThingsServiceInfo");
                        }

                    }
                });
                service.setScanErrorCallback(new BeaconScanCallback.ErrorCallback() {
                    @Override
                    public void onScanFailed(BeaconScanCallback.ErrorCallback.Error error) {
                        feedbackInfo(error.toString());
                    }

                    @Override
                    public void onLocationNull(long abandonedTimestamp, int beaconId) {
                        JsonObject res = new JsonObject();
                        res.addProperty("errorType", "LOCATION_UNAVAILABLE");
                        res.addProperty("minor", beaconId);
                        res.addProperty("timestamp", abandonedTimestamp);
                        feedbackInfo(res.toString());
                    }

                    @Override
                    public void onNoLocationPermission() {
                        feedbackInfo("NO_LOCATION_PERMISSION");
                    }
                });

                // Connections to locks and beacons give up after 120000 ms, which is 2 minutes.
                // The MAC is reported on the info channel with connecting=TIMED_OUT.
                BleActionManager.getInstance(context).setConnectionTimeout(BleActionManager.DEFAULT_CONNECTION_TIMEOUT, new BleActionManager.OnConnectTimeout() {
                    @Override
                    public void onTimeout(String mac) {
                        JsonObject object = new JsonObject();
                        object.addProperty("connecting", "TIMED_OUT");
                        object.addProperty("mac", mac);
                        respondCallback(object.toString(), "AddThingsServiceInfo");
                    }
                });

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called only when the service process dies unexpectedly, not on unbind. Afterwards
            // all service-dependent calls answer SERVICE_REQUIRED_TO_USE_THIS until the next bind.
            service = null;
            Log.e(TAG, "ListenerService was killed!!!");
        }
    };


}
