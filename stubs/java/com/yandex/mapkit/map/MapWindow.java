// Stand-in for Yandex MapKit's MapWindow (MapKit is not served here): the map shown in a view;
// converts between map points and view pixels by the Web Mercator projection for the map's
// camera, drags the map with one finger and sends a tap to the map object under it.
package com.yandex.mapkit.map;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

public class MapWindow {

    /** Width of the whole world at zoom 0, in dp. */
    private static final double TILE_SIZE_DP = 256;
    /** How far from a placemark a tap still hits it, in dp. */
    private static final float TAP_RADIUS_DP = 24;

    private final View mView;
    private final Map mMap = new Map();

    public MapWindow(View view) {
        mView = view;
        mView.setOnTouchListener(new Gestures());
    }

    public Map getMap() {
        return mMap;
    }

    /** The view's width in pixels; the screen's while the view is not laid out yet. */
    public int width() {
        return mView.getWidth() > 0 ? mView.getWidth() : displayMetrics().widthPixels;
    }

    public int height() {
        return mView.getHeight() > 0 ? mView.getHeight() : displayMetrics().heightPixels;
    }

    /**
     * Ignores the camera's tilt and projects flat, while in Yandex MapKit a tilted camera changes
     * where points land on the screen.
     */
    public ScreenPoint worldToScreen(Point worldPoint) {
        CameraPosition camera = mMap.getCameraPosition();
        double size = worldSize(camera);
        double dx = (worldX(worldPoint.getLongitude()) - worldX(camera.getTarget().getLongitude())) * size;
        double dy = (worldY(worldPoint.getLatitude()) - worldY(camera.getTarget().getLatitude())) * size;
        // The map is turned so that the camera azimuth points up.
        double a = Math.toRadians(camera.getAzimuth());
        double sx = dx * Math.cos(a) + dy * Math.sin(a);
        double sy = -dx * Math.sin(a) + dy * Math.cos(a);
        return new ScreenPoint((float) (width() / 2.0 + sx), (float) (height() / 2.0 + sy));
    }

    public Point screenToWorld(ScreenPoint screenPoint) {
        CameraPosition camera = mMap.getCameraPosition();
        double size = worldSize(camera);
        double sx = screenPoint.getX() - width() / 2.0;
        double sy = screenPoint.getY() - height() / 2.0;
        double a = Math.toRadians(camera.getAzimuth());
        double dx = sx * Math.cos(a) - sy * Math.sin(a);
        double dy = sx * Math.sin(a) + sy * Math.cos(a);
        double y = worldY(camera.getTarget().getLatitude()) + dy / size;
        double x = worldX(camera.getTarget().getLongitude()) + dx / size;
        return new Point(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360.0 - 180.0);
    }

    private double worldSize(CameraPosition camera) {
        return TILE_SIZE_DP * displayMetrics().density * Math.pow(2, camera.getZoom());
    }

    private DisplayMetrics displayMetrics() {
        return mView.getResources().getDisplayMetrics();
    }

    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /**
     * Only a one-finger drag and a tap are handled. Pinch zoom, rotation and tilt gestures, which
     * Yandex MapKit's map supports, do nothing here.
     */
    private class Gestures implements View.OnTouchListener {
        private float mDownX;
        private float mDownY;
        private float mLastX;
        private float mLastY;
        private boolean mDragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = mLastX = event.getX();
                    mDownY = mLastY = event.getY();
                    mDragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    if (!mDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) <= slop) {
                        return true;
                    }
                    mDragging = true;
                    panBy(event.getX() - mLastX, event.getY() - mLastY, false);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (mDragging) {
                        panBy(event.getX() - mLastX, event.getY() - mLastY, true);
                    } else {
                        float radius = TAP_RADIUS_DP * displayMetrics().density;
                        mMap.getMapObjects().tap(MapWindow.this, event.getX(), event.getY(), radius);
                    }
                    mDragging = false;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (mDragging) {
                        panBy(0, 0, true);
                    }
                    mDragging = false;
                    return true;
                default:
                    return true;
            }
        }

        /** The point under the finger stays under it. */
        private void panBy(float dx, float dy, boolean finished) {
            CameraPosition camera = mMap.getCameraPosition();
            Point target = screenToWorld(new ScreenPoint(width() / 2f - dx, height() / 2f - dy));
            mMap.moveByGesture(new CameraPosition(target, camera.getZoom(), camera.getAzimuth(),
                    camera.getTilt()), finished);
        }
    }
}
