// Stand-in for Google Play services' Polyline (the real maps library needs Google Play services
// on the device): a line on the stand-in map that keeps its points and style and leaves the map on
// remove().
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> owner;
    private final List<LatLng> points;
    private float zIndex;
    private int color = 0xff000000;
    private float width = 10f;

    /** Made by GoogleMap.addPolyline; owner is the map's polyline list. */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
    }

    public void remove() {
        owner.remove(this);
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
