/*
 * Stand-in for Google Play services' fused location service, which Robolectric, the host, lacks.
 * LocationServices.getFusedLocationProviderClient returns the client library's implementation class
 * (obfuscated as com.google.android.gms.internal.location.zzbi in play-services-location 21.3.0),
 * which would ask that service for updates. This shadow answers requestLocationUpdates itself, once,
 * with the newest position Android's LocationManager knows (a run sets it with
 * ShadowLocationManager.simulateLocation); with none, the result holds no location. The answer comes
 * on the given looper, or the calling thread's when none is given, as the service's would.
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package com.talrivel.addthingsservice.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.google.android.gms.internal.location.zzbi", isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient {

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        final List<Location> locations = new ArrayList<>();
        if (newest != null) {
            locations.add(newest);
        }
        new Handler(looper != null ? looper : Looper.myLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLocationResult(LocationResult.create(locations));
            }
        });
        return Tasks.forResult(null);
    }
}
