// Stand-in for Google Play services' Marker (the real maps library needs Google Play services on
// the device): a marker on the stand-in map that keeps its options and leaves the map on remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotation;
    private boolean flat;
    private boolean visible;
    /**
     * Set but never read back; the real marker also offers getTag.
     */
    private Object tag;
    final float alpha;
    final float anchorU;
    final float anchorV;
    final float zIndex;
    final boolean draggable;

    /** Made by GoogleMap.addMarker; owner is the map's marker list. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.position;
        this.icon = options.icon;
        this.rotation = options.rotation;
        this.flat = options.flat;
        this.visible = options.visible;
        this.alpha = options.alpha;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.zIndex = options.zIndex;
        this.draggable = options.draggable;
    }

    /**
     * Only leaves the map's list; no drawn marker exists to disappear, unlike the real one.
     */
    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
