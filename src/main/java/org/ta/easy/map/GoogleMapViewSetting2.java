/*
 * Abstract presenter base that is also a Context, so getSystemService works on the context it
 * wraps. setSettingsMap keeps the connection callbacks, registers this object for camera move and
 * idle events, lets ChooserMap apply the tiles from the service settings and then connects.
 * setGoogleApiConnect and setGoogleApiDisconnect switch mConnected. Connecting registers for
 * location fixes from the providers that the granted permissions allow and posts onConnected to
 * the main thread, while disconnecting cancels a pending post and removes the updates. The map,
 * camera and location listener methods are left to subclasses.
 */
package org.ta.easy.map;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.ta.easy.instances.TaxiService;

/**
 * Base of a map presenter: sets the map up once it is ready (tiles of the service's map type,
 * camera move and idle events to this object) and runs the location connection: while connected,
 * position fixes arrive in onLocationChanged, and each connect reports onConnected to the
 * callbacks given with the map.
 */
public abstract class GoogleMapViewSetting2 extends ContextWrapper
        implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener,
        LocationListener {

    private static final String TAG = "GoogleMapViewSetting2";
    /**
     * Each provider sends a fix at most every 5000 ms and only after a move of 10 m or more.
     */
    private static final long LOCATION_MIN_TIME = 5000;
    private static final float LOCATION_MIN_DISTANCE = 10;

    /**
     * Tied to the main looper, so onConnected always runs on the UI thread whatever thread called
     * connect.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks;
    /**
     * Keeps connect and disconnect from running twice in a row.
     */
    private boolean mConnected = false;

    private final Runnable mConnect = new Runnable() {
        @Override
        public void run() {
            // Checked when the post runs, so callbacks cleared by a disconnect, or not yet given,
            // get no onConnected.
            if (!mConnected || mConnectionCallbacks == null) {
                return;
            }
            // A null bundle is passed because there are no connection hints to give.
            mConnectionCallbacks.onConnected(null);
        }
    };

    public GoogleMapViewSetting2(Context context) {
        super(context);
    }

    /**
     * Applies the tiles of the current service's map type, sends camera events here and connects.
     * onConnected follows on the main thread after the caller has taken the returned map.
     */
    protected GoogleMap setSettingsMap(GoogleMap map, GoogleApiClient.ConnectionCallbacks callbacks) {
        mConnectionCallbacks = callbacks;
        map.setOnCameraMoveListener(this);
        map.setOnCameraIdleListener(this);
        new ChooserMap(map, TaxiService.getInstance().getSettings()).chooserMap();
        // Must come after the callbacks are stored, since setGoogleApiConnect returns at once
        // while they are null.
        setGoogleApiConnect();
        return map;
    }

    protected void setSettingsCamera(GoogleMap map, LatLng point, float zoom) {
        if (map == null || point == null) {
            return;
        }
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(point)
                .zoom(zoom)
                .bearing(0)
                .tilt(0)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Does nothing before the map is set up or while connected.
     */
    protected void setGoogleApiConnect() {
        if (mConnectionCallbacks == null || mConnected) {
            return;
        }
        // Set even when no provider or permission lets updates start, so onConnected is still
        // posted and later connects are skipped until a disconnect.
        mConnected = true;
        requestLocationUpdates();
        mHandler.post(mConnect);
    }

    protected void setGoogleApiDisconnect() {
        if (!mConnected) {
            return;
        }
        mConnected = false;
        // Drops an onConnected that is posted but has not run yet.
        mHandler.removeCallbacks(mConnect);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // One removeUpdates call unregisters this listener from every provider it was
            // registered with.
            locationManager.removeUpdates(this);
        }
    }

    private void requestLocationUpdates() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        boolean fine = ActivityCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ActivityCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        try {
            // GPS needs fine permission, and the network provider takes either: with only coarse
            // permission, fixes come from the network; with neither permission, no updates are
            // registered.
            if (fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, this, Looper.getMainLooper());
            }
            if ((fine || coarse) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // The exception is only logged, so the connection still reports onConnected without
            // any location updates.
            Log.e(TAG, "location updates: " + e.getMessage());
        }
    }
}
