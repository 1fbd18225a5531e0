/*
 * One interpolate method with two ways of finding a point part of the way from a to b. LinearFixed
 * blends latitude and longitude in degrees, taking the shorter way in longitude. Spherical blends
 * along the great circle on a unit sphere, with a short cut for nearly equal points. Neither one
 * clamps the fraction, so values outside 0 to 1 extend past the end points.
 */
package org.ta.easy.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * Positions between two points, for moving car markers. fraction 0 gives a, 1 gives b.
 */
public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Straight in latitude and longitude, taking the short way across the 180th meridian.
     */
    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            // A difference above 180 degrees is replaced by the way round the other side: from 170
            // to -170 the difference -340 becomes 20, so the longitude runs from 170 to 190, which
            // the LatLng constructor wraps into range.
            if (Math.abs(lngDelta) > 180) {
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    /**
     * Along the great circle through both points.
     */
    class Spherical implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {
            double fromLat = Math.toRadians(from.latitude);
            double fromLng = Math.toRadians(from.longitude);
            double toLat = Math.toRadians(to.latitude);
            double toLng = Math.toRadians(to.longitude);
            double cosFromLat = Math.cos(fromLat);
            double cosToLat = Math.cos(toLat);

            // The angle between the points in radians, as if on a unit sphere.
            double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
            double sinAngle = Math.sin(angle);
            // When the sine is near zero the divisions below would blow up, so the start point is
            // returned: for equal points (angle 0), and also for points almost opposite each
            // other.
            if (sinAngle < 1E-6) {
                return from;
            }
            // Weights of the spherical blend: fraction 0 gives a = 1 and b = 0, which is the start
            // point, and fraction 1 gives the end point.
            double a = Math.sin((1 - fraction) * angle) / sinAngle;
            double b = Math.sin(fraction * angle) / sinAngle;

            double x = a * cosFromLat * Math.cos(fromLng) + b * cosToLat * Math.cos(toLng);
            double y = a * cosFromLat * Math.sin(fromLng) + b * cosToLat * Math.sin(toLng);
            double z = a * Math.sin(fromLat) + b * Math.sin(toLat);

            // The blended unit vector is turned back into a latitude from its height over the
            // equator plane and a longitude from its direction in that plane.
            double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
            double lng = Math.atan2(y, x);
            return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
        }

        private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
            double dLat = fromLat - toLat;
            double dLng = fromLng - toLng;
            // Haversine form of the central angle, 2 asin(sqrt(sin²(dLat/2) + cos fromLat cos
            // toLat sin²(dLng/2))), all in radians.
            return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(fromLat) * Math.cos(toLat) * Math.pow(Math.sin(dLng / 2), 2)));
        }
    }
}
