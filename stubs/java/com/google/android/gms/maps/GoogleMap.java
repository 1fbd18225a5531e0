// Stand-in for Google Play services' GoogleMap (the real map needs Google Play services on the
// device): keeps its camera, markers, polylines, tile overlays and map type, applies camera
// updates, pans with a finger on its view, and calls the camera listeners as a map would.
package com.google.android.gms.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private ValueAnimator mAnimator;
    private OnCameraMoveListener mMoveListener;
    private OnCameraIdleListener mIdleListener;

    GoogleMap(View view) {
        mView = view;
        mView.setOnTouchListener(new PanGesture());
    }

    public final CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** Jumps to the new camera; the listeners hear of it on the main thread right after. */
    public final void moveCamera(CameraUpdate update) {
        CameraPosition target = update.resolve(this);
        cancelAnimation();
        mCamera = clamp(target);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyMove();
                notifyIdle();
            }
        });
    }

    /** Moves the camera over durationMs, telling the listeners on each step, then the callback. */
    public final void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        final CameraPosition from = mCamera;
        final CameraPosition to = clamp(update.resolve(this));
        cancelAnimation();
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // A zero duration is accepted here, while the real map requires a strictly positive one
        // and throws IllegalArgumentException otherwise.
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                mCamera = new CameraPosition(
                        new LatLng(from.target.latitude + (to.target.latitude - from.target.latitude) * t,
                                from.target.longitude + (to.target.longitude - from.target.longitude) * t),
                        from.zoom + (to.zoom - from.zoom) * t,
                        from.tilt + (to.tilt - from.tilt) * t,
                        from.bearing + (to.bearing - from.bearing) * t);
                notifyMove();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
                if (callback != null) callback.onCancel();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animator) mAnimator = null;
                if (!mCancelled) {
                    mCamera = to;
                    if (callback != null) callback.onFinish();
                }
                notifyIdle();
            }
        });
        mAnimator = animator;
        animator.start();
    }

    /**
     * The map only keeps the marker in its list, and this class draws nothing on its view, unlike
     * the real map.
     */
    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(mPolylines, options);
        mPolylines.add(polyline);
        return polyline;
    }

    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(mTileOverlays, options);
        mTileOverlays.add(overlay);
        return overlay;
    }

    /**
     * Only stored; nothing reads it to change what the view shows, while the real map switches its
     * base tiles.
     */
    public final void setMapType(int type) {
        mMapType = type;
    }

    /**
     * Only stores the flag; the real map draws a my-location layer and throws SecurityException
     * when location permission is missing.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public final Projection getProjection() {
        return new Projection(mCamera, getViewWidth(), getViewHeight(), getDensity());
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mMoveListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mIdleListener = listener;
    }

    /** The view's width; the screen's while the view is not laid out yet. */
    int getViewWidth() {
        return mView.getWidth() > 0 ? mView.getWidth() : displayMetrics().widthPixels;
    }

    int getViewHeight() {
        return mView.getHeight() > 0 ? mView.getHeight() : displayMetrics().heightPixels;
    }

    float getDensity() {
        return displayMetrics().density;
    }

    private DisplayMetrics displayMetrics() {
        return mView.getResources().getDisplayMetrics();
    }

    private static CameraPosition clamp(CameraPosition camera) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom));
        return new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing);
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
    }

    private void notifyMove() {
        if (mMoveListener != null) mMoveListener.onCameraMove();
    }

    private void notifyIdle() {
        if (mIdleListener != null) mIdleListener.onCameraIdle();
    }

    /** One finger drags the map: the point under the finger stays under it. */
    private class PanGesture implements View.OnTouchListener {
        private float mLastX;
        private float mLastY;
        private boolean mDragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only one-finger panning is handled; the real map also zooms, rotates and tilts with
            // gestures and keeps moving after a fling.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    mDragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!mDragging) {
                        cancelAnimation();
                        mDragging = true;
                    }
                    Projection projection = getProjection();
                    android.graphics.Point center = new android.graphics.Point(
                            Math.round(getViewWidth() / 2f - (event.getX() - mLastX)),
                            Math.round(getViewHeight() / 2f - (event.getY() - mLastY)));
                    mCamera = new CameraPosition(projection.fromScreenLocation(center),
                            mCamera.zoom, mCamera.tilt, mCamera.bearing);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    notifyMove();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mDragging) {
                        mDragging = false;
                        notifyIdle();
                    }
                    return true;
                default:
                    return true;
            }
        }
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
