// Stand-in for Yandex MapKit's MapObjectTapListener (MapKit is not served here): told when the
// user taps a map object; true means the tap is handled.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public interface MapObjectTapListener {

    boolean onMapObjectTap(MapObject mapObject, Point point);
}
