// Stand-in for Google Play services' Projection (the real maps library needs Google Play services
// on the device): converts between LatLng and view pixels for the camera and view size it was
// taken with, by the Web Mercator projection a Google map uses.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Only the two point conversions are offered; the real class also gives getVisibleRegion.
 */
public final class Projection {

    /** Width of the whole world at zoom 0, in dp. */
    static final double TILE_SIZE_DP = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = TILE_SIZE_DP * density * Math.pow(2, camera.zoom);
    }

    /**
     * Tilt is ignored, so for a tilted camera the pixel differs from the real projection's, which
     * accounts for perspective.
     */
    public Point toScreenLocation(LatLng location) {
        double dx = (worldX(location.longitude) - worldX(camera.target.longitude)) * worldSize;
        double dy = (worldY(location.latitude) - worldY(camera.target.latitude)) * worldSize;
        // The map is turned so that the camera bearing points up.
        double b = Math.toRadians(camera.bearing);
        double sx = dx * Math.cos(b) + dy * Math.sin(b);
        double sy = -dx * Math.sin(b) + dy * Math.cos(b);
        return new Point((int) Math.round(width / 2.0 + sx), (int) Math.round(height / 2.0 + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - width / 2.0;
        double sy = point.y - height / 2.0;
        double b = Math.toRadians(camera.bearing);
        double dx = sx * Math.cos(b) - sy * Math.sin(b);
        double dy = sx * Math.sin(b) + sy * Math.cos(b);
        return new LatLng(latitude(worldY(camera.target.latitude) + dy / worldSize),
                longitude(worldX(camera.target.longitude) + dx / worldSize));
    }

    /** Longitude to a world x in [0, 1). */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to a world y in [0, 1], 0 at the north edge. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
