// Stand-in for Google Play services' FusedLocationProviderClient (the real one needs Google Play
// services on the device): answers getLastLocation from the platform LocationManager, the newest
// last known fix of the GPS, network and fused providers (null when there is none).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER
    };

    private final Context mContext;

    FusedLocationProviderClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Location> getLastLocation() {
        // The result is set before the task is returned, while the real client's task completes
        // later from Google Play services.
        Task<Location> task = new Task<>();
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            task.setResult(null);
            return task;
        }
        try {
            List<String> existing = manager.getAllProviders();
            Location best = null;
            for (String provider : PROVIDERS) {
                if (!existing.contains(provider)) continue;
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            task.setResult(best);
        } catch (SecurityException e) {
            // No location permission: the task fails, as the real client's does.
            Log.w("FusedLocation", "getLastLocation: " + e.getMessage());
            task.setFailed();
        }
        return task;
    }
}
