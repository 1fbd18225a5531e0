// Stand-in for Google Play services' CameraUpdate (the real maps library needs Google Play
// services on the device): a camera change made by CameraUpdateFactory, worked out against the
// map's current camera and size when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition resolve(GoogleMap map);
}
