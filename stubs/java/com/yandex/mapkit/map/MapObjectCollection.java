// Stand-in for Yandex MapKit's MapObjectCollection (MapKit is not served here): the objects on
// the map, kept in the order added; placemarks, polylines and nested collections are added and
// removed here, and a tap goes to the last added object under it.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection extends MapObject {

    private final List<MapObject> mObjects = new ArrayList<>();

    MapObjectCollection() {
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image, IconStyle style) {
        PlacemarkMapObject placemark = new PlacemarkMapObject(point, image, style);
        mObjects.add(placemark);
        return placemark;
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        PolylineMapObject line = new PolylineMapObject(polyline);
        mObjects.add(line);
        return line;
    }

    public MapObjectCollection addCollection() {
        MapObjectCollection collection = new MapObjectCollection();
        mObjects.add(collection);
        return collection;
    }

    public void remove(MapObject mapObject) {
        mObjects.remove(mapObject);
    }

    public void clear() {
        mObjects.clear();
    }

    @Override
    boolean tap(MapWindow window, float x, float y, float radius) {
        List<MapObject> objects = new ArrayList<>(mObjects);
        for (int i = objects.size() - 1; i >= 0; i--) {
            if (objects.get(i).tap(window, x, y, radius)) {
                return true;
            }
        }
        return false;
    }
}
