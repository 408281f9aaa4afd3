/*
 * Requests a single high-accuracy fix from the fused location provider and returns it in one of
 * two ways. The older overload passes it to a raw LocationCallback, while the newer one passes it
 * to an OnLocationCallback that gets the fix already packed into two lists. Both check only
 * ACCESS_FINE_LOCATION before requesting. They differ in how a missing permission is reported: one
 * throws an exception, the other calls a callback.
 */
package com.talrivel.addthingsservice.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class LocationHelper {
    /**
     * Receives the outcome of the callback-based getOneLocation: a packed fix, a result whose last
     * location was null, or a missing permission.
     */
    public static interface OnLocationCallback {
        void onLocation(List<Object> position, List<Object> accuracy);
        void onNullLocation();
        void onNoPermission();
    }

    @Deprecated
    public static void getOneLocation(Context context, LocationCallback locationCallback) throws SecurityException {
        LocationRequest request = new LocationRequest();
        // Limiting the request to one update makes it expire after the first fix, so callers do
        // not need to remove the callback themselves.
        request.setNumUpdates(1);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
            client.requestLocationUpdates(request, locationCallback, null);
        } else {
            // Here a missing permission reaches the caller as this exception, not through any
            // callback, unlike the other overload.
            throw new SecurityException("Location permission not granted!");
        }
    }

    public static void getOneLocation(Context context, OnLocationCallback locationCallback) {
        LocationRequest request = new LocationRequest();
        request.setNumUpdates(1);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
            client.requestLocationUpdates(request, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    Location location = result.getLastLocation();
                    if (location != null) {
                        List<Object> positionMessage = new ArrayList<>();
                        List<Object> accuracyMessage = new ArrayList<>();
                        // The list is positional: longitude, latitude, speed, then a boolean for
                        // whether a bearing exists (not the bearing itself). Entries must keep
                        // this order for their meaning to hold.
                        positionMessage.add(location.getLongitude());
                        positionMessage.add(location.getLatitude());
                        positionMessage.add(location.getSpeed());
                        positionMessage.add(location.hasBearing());

                        // Accuracy descriptor codes expected by the receiver
                        accuracyMessage.add(1);
                        accuracyMessage.add(8);

                        locationCallback.onLocation(positionMessage, accuracyMessage);
                    } else {
                        // A result without a last location goes to onNullLocation rather than
                        // delivering empty lists.
                        Log.e("Location", "Location was null");
                        locationCallback.onNullLocation();
                    }
                    super.onLocationResult(result);
                }
            }, null);
        } else {
            Log.i("Location", "No location permission, will ask if the app is active");
            // No request is made in this case, and asking for the permission is left to whoever
            // handles onNoPermission.
            locationCallback.onNoPermission();
        }
    }

}
