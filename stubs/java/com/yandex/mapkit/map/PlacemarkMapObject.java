// Stand-in for Yandex MapKit's PlacemarkMapObject (MapKit is not served here): an icon on the map
// that keeps its position, direction, image and style, and hears taps near it.
package com.yandex.mapkit.map;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

public class PlacemarkMapObject extends MapObject {

    private Point mGeometry;
    private float mDirection;
    private ImageProvider mImage;
    private IconStyle mStyle;

    PlacemarkMapObject(Point geometry, ImageProvider image, IconStyle style) {
        mGeometry = geometry;
        mImage = image;
        mStyle = style;
    }

    public Point getGeometry() {
        return mGeometry;
    }

    public void setGeometry(Point geometry) {
        mGeometry = geometry;
    }

    public float getDirection() {
        return mDirection;
    }

    public void setDirection(float direction) {
        mDirection = direction;
    }

    public void setIcon(ImageProvider image, IconStyle style) {
        mImage = image;
        mStyle = style;
    }

    @Override
    boolean tap(MapWindow window, float x, float y, float radius) {
        ScreenPoint at = window.worldToScreen(mGeometry);
        if (Math.hypot(at.getX() - x, at.getY() - y) > radius) {
            return false;
        }
        return callTapListeners(mGeometry);
    }
}
