// Stand-in for Yandex MapKit's MapObject (MapKit is not served here): an object on the map with
// its z-index and tap listeners, which hear a tap on it in the order they were added.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class MapObject {

    private final List<MapObjectTapListener> mTapListeners = new ArrayList<>();
    private float mZIndex;

    MapObject() {
    }

    /**
     * Held strongly here, while Yandex MapKit keeps tap listeners only by weak reference.
     */
    public void addTapListener(MapObjectTapListener tapListener) {
        mTapListeners.add(tapListener);
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    /** A tap at x, y (view pixels) within radius pixels: true if this object handled it. */
    boolean tap(MapWindow window, float x, float y, float radius) {
        return false;
    }

    boolean callTapListeners(Point point) {
        for (MapObjectTapListener listener : new ArrayList<>(mTapListeners)) {
            if (listener.onMapObjectTap(this, point)) {
                return true;
            }
        }
        return false;
    }
}
