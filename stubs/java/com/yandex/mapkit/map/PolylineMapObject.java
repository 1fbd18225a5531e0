// Stand-in for Yandex MapKit's PolylineMapObject (MapKit is not served here): a line on the map
// that keeps its geometry, stroke width and colour.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

/**
 * Never hit by a tap here, unlike Yandex MapKit polylines.
 */
public class PolylineMapObject extends MapObject {

    private final Polyline mGeometry;
    private float mStrokeWidth = 5f;
    private int mStrokeColor = 0xff0066ff;

    PolylineMapObject(Polyline geometry) {
        mGeometry = geometry;
    }

    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
    }

    public void setStrokeColor(int strokeColor) {
        mStrokeColor = strokeColor;
    }
}
