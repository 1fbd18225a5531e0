// Stand-in for Google Play services' LocationServices (the real fused location provider needs
// Google Play services on the device): gives the location client, which answers from the
// platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;

/**
 * Offers only the fused location client, none of the real class's settings or geofencing clients.
 */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
