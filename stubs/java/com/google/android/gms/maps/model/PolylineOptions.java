// Stand-in for Google Play services' PolylineOptions (the real maps library needs Google Play
// services on the device): the points a polyline is added to the map with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }
}
