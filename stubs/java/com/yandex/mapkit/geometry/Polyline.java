// Stand-in for Yandex MapKit's Polyline geometry (MapKit is not served here): the points of a
// line.
package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

    private final List<Point> points;

    public Polyline(List<Point> points) {
        this.points = new ArrayList<>(points);
    }
}
