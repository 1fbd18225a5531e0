// Stand-in for Yandex MapKit's Map (MapKit is not served here): keeps its camera and map objects,
// and tells its camera listeners of each change as a map would: an application move once, with
// finished true, on the main thread right after; a drag on every step, finished on release.
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class Map {

    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> mCameraListeners = new ArrayList<>();
    private final MapObjectCollection mMapObjects = new MapObjectCollection();
    private CameraPosition mCamera = new CameraPosition(new Point(0, 0), MIN_ZOOM, 0f, 0f);
    private boolean mRotateGesturesEnabled = true;

    Map() {
    }

    public void move(CameraPosition cameraPosition) {
        final CameraPosition moved = clamp(cameraPosition);
        mCamera = moved;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyCamera(moved, CameraUpdateSource.APPLICATION, true);
            }
        });
    }

    /**
     * Holds the listener strongly and skips a second add of the same one; Yandex MapKit keeps only
     * a weak reference, so there a listener held by nothing else can stop being called.
     */
    public void addCameraListener(CameraListener cameraListener) {
        if (!mCameraListeners.contains(cameraListener)) {
            mCameraListeners.add(cameraListener);
        }
    }

    /**
     * Only stored, since this stub has no rotate gesture to turn off.
     */
    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }

    public MapObjectCollection getMapObjects() {
        return mMapObjects;
    }

    CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** A camera change made by the user's finger. */
    void moveByGesture(CameraPosition cameraPosition, boolean finished) {
        mCamera = clamp(cameraPosition);
        notifyCamera(mCamera, CameraUpdateSource.GESTURES, finished);
    }

    private void notifyCamera(CameraPosition position, CameraUpdateSource source, boolean finished) {
        for (CameraListener listener : new ArrayList<>(mCameraListeners)) {
            listener.onCameraPositionChanged(this, position, source, finished);
        }
    }

    private static CameraPosition clamp(CameraPosition camera) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.getZoom()));
        return new CameraPosition(camera.getTarget(), zoom, camera.getAzimuth(), camera.getTilt());
    }
}
