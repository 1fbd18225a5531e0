// Stand-in for Google Play services' CameraUpdateFactory (the real maps library needs Google Play
// services on the device): makes the camera updates GoogleMap.moveCamera/animateCamera apply.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only three of the real factory's updates exist here; newLatLng, zoomIn, zoomTo and scrollBy are
 * absent.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition resolve(GoogleMap map) {
                return cameraPosition;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition resolve(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    /**
     * The camera that shows the whole bounds inside the map's view less padding pixels on each
     * side, with bearing and tilt 0, as the real factory gives.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition resolve(GoogleMap map) {
                // Before layout the screen size is used for the view, while the real update of
                // this kind fails on a map that has not been laid out.
                int width = map.getViewWidth() - 2 * padding;
                int height = map.getViewHeight() - 2 * padding;
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("View size is too small after padding is applied.");
                }
                double west = Projection.worldX(bounds.southwest.longitude);
                double east = Projection.worldX(bounds.northeast.longitude);
                double north = Projection.worldY(bounds.northeast.latitude);
                double south = Projection.worldY(bounds.southwest.latitude);
                double worldSize = Projection.TILE_SIZE_DP * map.getDensity();
                double zoomX = east > west ? log2(width / ((east - west) * worldSize)) : Double.MAX_VALUE;
                double zoomY = south > north ? log2(height / ((south - north) * worldSize)) : Double.MAX_VALUE;
                LatLng center = new LatLng(Projection.latitude((north + south) / 2),
                        Projection.longitude((west + east) / 2));
                return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0f, 0f);
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
