package com.talrivel.addthingsservice.callbacks;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.talrivel.addthingsservice.bluetooth.advertisement.AdStructure;
import com.talrivel.addthingsservice.bluetooth.advertisement.AdStructureParser;
import com.talrivel.addthingsservice.bluetooth.advertisement.IBeaconStructure;
import com.talrivel.addthingsservice.location.LocationHelper;
import com.talrivel.addthingsservice.model.BeaconCollection;
import com.talrivel.addthingsservice.model.BeaconData;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * This has the purpose of listening to newly discovered nearby beacons, and retrieving their
 * heartbeat together with the current location.
 */

public class BeaconScanCallback extends ScanCallback {

    private static final String TAG = "BeaconScan";

    private OnHeartbeatFound heartbeatCallback;

    /**
     * Advertisements whose iBeacon proximity UUID differs from this value are skipped, so only
     * this beacon family produces heartbeats.
     */
    private static final UUID BEACON_SERVICE_UUID = UUID.fromString("6956bb1b-69df-4680-81e5-ed0e2b541481");

    private ErrorCallback errorCallback;

    private Context context;

    /**
     * Initialise the callback with the given context
     */
    public BeaconScanCallback(final Context context) {
        this.context = context;
    }

    /**
     * Register an error callback
     */
    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * Remove the error callback
     */
    public void removeErrorCallback() {
        this.errorCallback = null;
    }

    /**
     * Remove the Heartbeat callback
     */
    public void unregisterHeartbeatCallback() {
        this.heartbeatCallback = null;
    }

    /**
     * Register a heartbeat callback
     */
    public void registerHeartbeatCallback(OnHeartbeatFound callback) {
        this.heartbeatCallback = callback;
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        Log.e(TAG, "Scan failed with error " + ErrorCallback.Error.fromOrdinal(errorCode).toString());
        if(errorCallback != null) {
            errorCallback.onScanFailed(ErrorCallback.Error.fromOrdinal(errorCode));
        }
    }

    @Override
    public void onScanResult(int callbackType, final ScanResult result) {
        try {
            // A result with several AD structures may hold more than one iBeacon entry; each
            // matching one triggers its own location request.
            List<AdStructure> list = AdStructureParser.parseScanRecord(result.getScanRecord().getBytes());
            for (AdStructure ad : list) {
                if (ad instanceof IBeaconStructure) {
                    IBeaconStructure iBeacon = (IBeaconStructure) ad;

                    if (BEACON_SERVICE_UUID.equals(iBeacon.getProximityUuid())) {
                        // Captured once per matching advertisement and shared by the location
                        // callback, which runs later on whatever thread LocationHelper uses.
                        final BeaconCollection beaconCollection = BeaconCollection.getInstance();
                        LocationHelper.getOneLocation(context, new LocationHelper.OnLocationCallback() {
                            @Override
                            public void onLocation(List<Object> location, List<Object> alt) {
                                // Elapsed realtime nanos is monotonic and includes deep sleep, so
                                // timestamps stay comparable even if the wall clock changes.
                                long timestamp = SystemClock.elapsedRealtimeNanos();
                                int beaconMinor = iBeacon.getMinor();
                                int beaconMajor = iBeacon.getMajor();

                                // The advertised major carries the battery level in its high byte and the temperature in
                                // its low byte; a temperature of 0xFF marks an inactive beacon
                                int battery = beaconMajor != 1 ? beaconMajor >> 8 : beaconMajor;
                                int temperature = beaconMajor & 0xFF;
                                // The location list is read as longitude at index 0 and latitude
                                // at index 1; both must be Double or the cast throws.
                                double lon = (Double)location.get(0);
                                double lat = (Double)location.get(1);
                                // The RSSI comes from the scan result captured when the
                                // advertisement arrived, not from when the location fix came in.
                                int strength = result.getRssi();

                                if(temperature != 0xFF) {

                                    BeaconData beaconData = new BeaconData(battery, beaconMinor, lat, lon, strength, timestamp, temperature);
                                    // The heartbeat is reported and logged only when the
                                    // collection accepts the entry, so entries it rejects produce
                                    // no callback.
                                    if (beaconCollection.add(beaconData)) {
                                        if (heartbeatCallback != null) {
                                            heartbeatCallback.onHeartBeat(beaconData);
                                        }
                                        Log.i(TAG, "Beacon " + beaconMinor + " found during scan");
                                    }
                                }
                                else
                                {
                                    Log.i(TAG, "Inactive beacon " + beaconMinor + " found during scan. Ignored");
                                }
                            }

                            @Override
                            public void onNullLocation() {
                                // The timestamp marks when the missing location was reported, not
                                // when the advertisement was seen.
                                long timestamp = SystemClock.elapsedRealtimeNanos();
                                int beaconMinor = iBeacon.getMinor();
                                Log.e(TAG, "Couldn't get location for beacon " +
                                        beaconMinor);

                                if(errorCallback != null) {
                                    errorCallback.onLocationNull(timestamp, beaconMinor);
                                }
                            }

                            @Override
                            public void onNoPermission() {
                                Log.e(TAG, "Permission for location not granted!");

                                if(errorCallback != null) {
                                    errorCallback.onNoLocationPermission();
                                }
                            }
                        });
                    }
                }
            }
        } catch (IOException e) {
            // Parse failures only print a stack trace; the scan result is dropped and no error
            // callback fires.
            e.printStackTrace();
        }
    }

    public interface ErrorCallback {

        /**
         * Provides information as to wether there has been a (BLE) low level error while scanning for beacons
         */
        void onScanFailed(Error error);

        /**
         * Provides information as to wether the permission for accessing location has not been granted
         */
        void onNoLocationPermission();

        /**
         * Provides information as to wether the current location of the user couldn't be retrieved
         * @param timeStamp the time when this happened in ns
         * @param beaconMinor the minor of the beacon that was trying to be scanned
         */
        void onLocationNull(long timeStamp, int beaconMinor);

        enum Error {
            SCAN_FAILED_ALREADY_STARTED,
            SCAN_FAILED_APPLICATION_REGISTRATION_FAILED,
            SCAN_FAILED_INTERNAL_ERROR,
            SCAN_FAILED_FEATURE_UNSUPPORTED,
            SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES,
            SCAN_FAILED_SCANNING_TOO_FREQUENTLY;

            public static Error fromOrdinal(int value) {
                // The scan error codes start at 1 (SCAN_FAILED_ALREADY_STARTED), so code n is the
                // constant at position n - 1.
                return Error.values()[value - 1];
            }
        }
    }

    public interface OnHeartbeatFound {

        /**
         * Provides the heartbeat of a beacon.
         */
        void onHeartBeat(BeaconData beaconData);
    }
}
