/*
 * Three ways to get the heading from one position to another: a spherical great-circle formula,
 * the platform Location's ellipsoid calculation, and a flat-plane approximation. They differ in
 * range and precision, so a caller must use the one whose range it expects.
 */
package org.ta.easy.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Headings between two positions, in degrees clockwise from north, for turning car markers.
 */
public final class UtilPosition {

    /**
     * Only static methods, so no instances are made.
     */
    private UtilPosition() {
    }

    /**
     * Initial great-circle heading from begin to end, 0 to 360.
     */
    public static float calculateBearing(LatLng begin, LatLng end) {
        double lat1 = Math.toRadians(begin.latitude);
        double lat2 = Math.toRadians(end.latitude);
        double dLng = Math.toRadians(end.longitude - begin.longitude);
        // Forward-azimuth terms: y is the east part and x the north part of the starting
        // direction.
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        // atan2 returns -180 to 180; adding 360 and taking the remainder maps that to 0 to 360, so
        // -90 (west) becomes 270.
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    /**
     * Heading as the platform's Location measures it on the WGS84 ellipsoid, -180 to 180.
     */
    public static float bearingTo(LatLng begin, LatLng end) {
        // The Location objects exist only to reach bearingTo; only their latitude and longitude
        // are set.
        Location from = new Location("");
        from.setLatitude(begin.latitude);
        from.setLongitude(begin.longitude);
        Location to = new Location("");
        to.setLatitude(end.latitude);
        to.setLongitude(end.longitude);
        // Unlike the other two methods, west comes back negative, as -90 rather than 270.
        return from.bearingTo(to);
    }

    /**
     * Heading on the flat map plane (longitude shrunk by the cosine of the latitude), good for the
     * short steps of an animation; 0 to 360, and 0 when both positions are the same.
     */
    public static float getBearing(LatLng begin, LatLng end) {
        double dLat = end.latitude - begin.latitude;
        // A degree of longitude shrinks with latitude; at 60° the cosine 0.5 halves the east step,
        // so 0.002° east and 0.001° north give 45°.
        double dLng = (end.longitude - begin.longitude) * Math.cos(Math.toRadians(begin.latitude));
        // Math.atan2(0, 0) is 0, which gives the 0 heading for equal positions.
        return (float) ((Math.toDegrees(Math.atan2(dLng, dLat)) + 360) % 360);
    }
}
