/*
 * Keeps taxi markers and pickup-point markers on a Google map or a Yandex MapKit map in step with
 * server data. A fixed-rate timer posts a refresh to the main thread every 5 s. Each refresh asks
 * InfoCars for the cars near the camera target, or near the order's first road point on the
 * OrderActivity screen, and hands the drivers to getMoveCarMarker. That method removes cars that
 * are no longer listed, animates the ones still shown over about 5 s and adds new ones, keeping
 * the Yandex state in maps keyed by driver id. On the ChoiceCar screen a tapped car opens a driver
 * dialog whose Continue button returns the order as the activity result. InfoPoint results at zoom
 * 15 or closer become point markers, and the first point, when it is under 20 m away, is exposed
 * through getPoint and hasPoint.
 */
package org.ta.easy.map;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.RotationType;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.ModelPoint;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.InfoCars;
import org.ta.easy.queries.api.InfoPoint;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.BitmapUtil;
import org.ta.easy.utils.net.OkAsyncQuery;
import org.ta.easy.view.DriverView;

@SuppressWarnings({"ConstantConditions", "FieldCanBeLocal"})
public final class MarkerDrawer {

    private static final String TAG = "MarkerDrawer";
    // Its camera target is read by startTimer(boolean), showCars and showMapPointsInRadius even
    // when the Yandex map is selected, so those calls need it to be non-null.
    private final GoogleMap mGoogleMap;
    // Google car markers keyed by driver id. The animation frames store the marker again on every
    // step.
    private final Map<Integer, Marker> mMarkers = new HashMap<>();
    // Google point markers keyed by point id.
    private final Map<Integer, Marker> mPoints = new HashMap<>();
    // Set only when the first point of the latest list is under 20 m away. It is cleared when a
    // query starts and whenever a point marker is removed.
    private ModelPoint mPoint = null;
    // The three car icons are picked by driver status (1, 2, 3) in getCarImageByStatus. They are
    // built once in the constructor.
    private final BitmapDescriptor car_free;
    private final BitmapDescriptor car_work;
    private final BitmapDescriptor car_rest;
    private final BitmapDescriptor map_point;
    // When false, stopTimer, startTimer(boolean) and showCarsInRadius return at once.
    private boolean isNeedCarShow = true;
    // Replaced with a fresh instance before each marker is added, so no option carries over from
    // the previous marker.
    private MarkerOptions markerOptions = new MarkerOptions();
    // Holds the timer from the latest startTimer call. stopTimer cancels this one.
    private Timer myTimer;
    // Ids of markers whose rotateMarker animation is still running.
    private final Set<Integer> rotatingMarkerIds = new HashSet<>();
    Activity act;
    Context context;
    // The name of the map type from the settings. The value "YANDEX" selects the MapKit path
    // throughout.
    String Map_name;
    // Starts at -1 and is raised on each Yandex update, so the first update sees 0. A value below
    // 1 means every known driver gets a freshly created placemark.
    int updateCount=-1;
    // The latest Driver record per driver id on the Yandex path.
    Map<Integer,Driver> oldMarkers_yandex=new HashMap<>();
    // Car placemarks keyed by driver id. The map is handed to TaxiService after each Yandex
    // update.
    Map<Integer, PlacemarkMapObject> listMarker_yandex = new HashMap<>();
    // The placemark that got the ChoiceCar tap listener, by driver id.
    Map<Integer, PlacemarkMapObject> listTapMarker_yandex = new HashMap<>();
    // The decoded icon bitmap per driver id, refreshed each time the icon is set.
    Map<Integer, Bitmap> list_bitmap = new HashMap<>();
    // The heading per driver id, taken from Driver.getVector().
    Map<Integer, Double> list_vector=new HashMap<>();
    // Point placemarks keyed by point id. They are hidden by moving them, not removed, so the same
    // object can be moved back later.
    private final Map<Integer, PlacemarkMapObject> list_PlaceMarker_yandex = new HashMap<>();
    // Handed to TaxiService after each point update.
    Map<Integer, PlacemarkMapObject> listMarkerPlace_yandex=new HashMap<>();
    AlertDialog.Builder mDialog;
    // Static, so the view found by the latest Yandex instance is the one every instance uses.
    static MapView mapview;
    // Scratch fields that are overwritten on each loop pass in getMoveCarMarker.
    PlacemarkMapObject carPlacemark;
    Bitmap carBitmap;
    int carIconRes;
    public static final int REQUEST_CODE_OK=999;

    // Private. Callers go through the three-argument constructor, which sets isNeedCarShow
    // afterwards.
    private MarkerDrawer(Activity act, GoogleMap googleMap) {
        context=act.getBaseContext();
        Map_name= TaxiService.getInstance().getSettings().getMapType().name();
            this.act=act;
            // The MapKit view and the dialog builder exist only when the settings name the YANDEX
            // map type.
            if (Map_name.equals("YANDEX")) {
            mapview = act.findViewById(R.id.mapview);
            mDialog = new AlertDialog.Builder(this.act);
        }
        mGoogleMap = googleMap;
        BitmapUtil bitmapUtil = new BitmapUtil();
        // Car icons are scaled to half size. The point icon is tinted and scaled to 0.7.
        car_free = bitmapUtil.bitmapSizeByScale(context, R.drawable.car_free, 0.5f);
        car_work = bitmapUtil.bitmapSizeByScale(context, R.drawable.car_work, 0.5f);
        car_rest = bitmapUtil.bitmapSizeByScale(context, R.drawable.car_rest, 0.5f);
        map_point = bitmapUtil.bitmapSizeByScale(context, R.drawable.ic_map_marker_grey600_48dp,
                R.color.points_markers_tint_color, 0.7f);
    }

    public MarkerDrawer(Activity context, GoogleMap googleMap, boolean isNeedCarShow) {
        this(context, googleMap);
        this.isNeedCarShow = isNeedCarShow;
    }

    // Cancels the refresh timer and clears every Google car marker. Yandex placemarks are left
    // untouched, and any exception is only logged.
    public void stopTimer() {
        if (!isNeedCarShow) return;
        try {
            if (myTimer != null)
                myTimer.cancel();
            // The Runnable is invoked with run() directly, so the removal runs at once on the
            // calling thread and is not posted.
            if (mGoogleMap != null && !mMarkers.isEmpty()) new Runnable() {
                @Override
                public void run() {
                    for (Marker m : mMarkers.values()) {
                        m.remove();
                    }
                    mMarkers.clear();
                }
            }.run();
        } catch (Exception err) {
            Log.e(TAG, "StopTimer error: " + err.getMessage());
        }
    }

    public void startTimer(boolean showOnlyOrder) {
        if (!isNeedCarShow) return;
        // Centres the car query on the current camera target.
        startTimer(mGoogleMap.getCameraPosition().target, showOnlyOrder);
    }

    public void startTimer(@NonNull final LatLng latLng, final boolean showOnlyOrder) {
        // Each call creates its own Timer and overwrites myTimer.
        myTimer = new Timer();
        Log.i("infoCars", "startTimer");
        // First tick at 0 ms, then every 5000 ms. Each tick is posted to the main looper, so the
        // map calls run on the UI thread.
        myTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Takes the simple class name by splitting on dots. Example:
                        // "org.ta.easy.OrderActivity" splits into four parts, and the last one,
                        // "OrderActivity", is used.
                        String activityName = act.getClass().getName();
                        String[] activityPars = activityName.split("\\.");
                        String activitySelfName = activityPars[activityPars.length - 1];
                        // The OrderActivity screen queries around the order's first road point.
                        // Every other screen queries around the camera target.
                        if (!activitySelfName.equals("OrderActivity")) {
                        showCars(latLng, showOnlyOrder);}
                        else {
                        showCarsOrderActivity(latLng, showOnlyOrder);   
                        }
                    }
                });
            }
        }, 0, 5000);
    }

    // An empty list changes nothing, so the markers already drawn stay. A non-empty list is
    // reconciled exactly as a timer tick would be.
    public void showCarsInRadius(List<Driver> carList) {
        if (!isNeedCarShow) return;
        if (!carList.isEmpty()) {
            getMoveCarMarker(carList);
        }
    }

    // Runs whatever isNeedCarShow is set to. It touches only the Google markers, not the Yandex
    // placemarks.
    public void clearCarsInRadius() {
        if (mGoogleMap != null) {
            for (Marker m : mMarkers.values()) {
                m.remove();
            }
            mMarkers.clear();
        }
    }

    public void showMapPointsInRadius(final boolean addOnMap, OkAsyncQuery.OnFinallyQuery query) {
        // Reset first, so a point from the previous query is not reported while this one is in
        // flight.
        mPoint = null;
        new InfoPoint(new Options(TaxiService.getInstance(), Customer.getInstance()),
                mGoogleMap.getCameraPosition().target, new InfoPoint.OnPointMapListener() {
            @Override
            public void onError(ServerFails error) {
            }

            @Override
            public void onPointsFound(List<ModelPoint> points) {
                // Below zoom 15 every point is cleared. At 15 or closer a non-empty list is drawn,
                // and a null or empty list leaves the markers as they are. Errors are ignored.
                if (mGoogleMap.getCameraPosition().zoom >= 15 ) {

                if (points != null && points.size() > 0)
                    getPlaceMarker(points, addOnMap);
                }else {
                    clearMapPointsInRadius();
                }
            }

            @Override
            public void onPointsEmpty() {
                mPoint = null;
            }
        }, query);
    }

    public ModelPoint getPoint() {
        return this.mPoint;
    }

    public boolean hasPoint() {
        // True only when a point is set and that point itself reports that it is not empty.
        return this.mPoint != null && !this.mPoint.isEmpty();
    }

    public void clearMapPointsInRadius() {
        // The Yandex loop sits inside this check, so point placemarks are hidden only when there
        // is at least one Google point marker.
        if (mPoints != null && !mPoints.isEmpty()) {
            // The loop walks a copy because it removes entries from mPoints while iterating, which
            // a live key set would not allow.
            Map<Integer, Marker> tmpMap = new HashMap<>(mPoints);
            for (int i : tmpMap.keySet()) {
                mPoints.get(i).remove();
                mPoints.remove(i);
                mPoint = null;
            }
            // Yandex placemarks are moved out of view instead of being removed
            for (int e:list_PlaceMarker_yandex.keySet()) {
                // The placemark stays in the map, so getPlaceMarker later moves this same object
                // back with setGeometry.
                list_PlaceMarker_yandex.get(e).setGeometry(new Point(-89.3, 0));
            }

            tmpMap.clear();
        }

    }

    // With showInOrder set, the markers are updated only when exactly one car comes back.
    // Otherwise every list is drawn. Errors leave the markers as last drawn.
    private void showCars(final LatLng testLatLng, final boolean showInOrder) {
        new InfoCars(new Options(TaxiService.getInstance(), Customer.getInstance()),
                mGoogleMap.getCameraPosition().target, new InfoCars.OnCarPositionListener() {
            @Override
            public void onError(ServerFails error) {
            }

            @Override
            public void onSuccess(List<Driver> carList) {
                if (showInOrder) {
                    if (carList.size() == 1) {
                        getMoveCarMarker(carList);
                    }
                } else
                    getMoveCarMarker(carList);
            }
        });
    }
    // Same as showCars, but the query is centred on the order's first road point. Order must
    // therefore hold at least one road entry.
    private void showCarsOrderActivity(final LatLng testLatLng, final boolean showInOrder) {
        new InfoCars(new Options(TaxiService.getInstance(), Customer.getInstance()),
                new LatLng(Order.getInstance().getRoad(0).getLatitude(),
        Order.getInstance().getRoad(0).getLongitude()), new InfoCars.OnCarPositionListener() {
            @Override
            public void onError(ServerFails error) {
            }

            @Override
            public void onSuccess(List<Driver> carList) {

                if (showInOrder) {
                    if (carList.size() == 1) {
                        getMoveCarMarker(carList);
                    }
                } else
                    getMoveCarMarker(carList);
            }
        });
    }



    // Makes two passes. The first removes markers whose id is missing from pointList. The second
    // adds a marker for each listed id that has none, or whose marker is hidden. Markers are added
    // only when addOnMap is true.
    private void getPlaceMarker(final List<ModelPoint> pointList, final boolean addOnMap) {
        try {
            Map<Integer, Marker> tmpPoint = new HashMap<>(mPoints);
            for (int id : tmpPoint.keySet()) {
                boolean isReplace = true;
                // A linear scan of pointList for each existing id. Any match keeps that marker.
                for (ModelPoint tmp : pointList) if (id == tmp.getId()) {
                    isReplace = false;
                }
                if (isReplace) {
                    mPoints.get(id).remove();
                    mPoints.remove(id);
                    mPoint = null;
                }

            }
            tmpPoint.clear();
            for (ModelPoint point : pointList) {
                Marker oldPointMarker = mPoints.get(point.getId());
                if (oldPointMarker != null && oldPointMarker.isVisible()) {
                    continue;
                } else {
                    markerOptions = new MarkerOptions();
                    markerOptions.icon(map_point);
                    markerOptions.alpha(0.8f);
                    markerOptions.position(point.getLatLng());
                    markerOptions.draggable(false);
                    // The bottom-centre anchor puts the pin tip on the point. z-index 50 is used
                    // for every point marker.
                    markerOptions.anchor(0.5f, 1f);
                    markerOptions.zIndex(50f);
                    if (addOnMap) {
                        Marker marker = mGoogleMap.addMarker(markerOptions);
        marker.setFlat(true);
        mPoints.put(point.getId(), marker);
        // On Yandex a separate red placemark at scale 0.4 is created once per point id. Later
        // updates only move it, which also brings back one hidden by clearMapPointsInRadius.
        if (Map_name.equals("YANDEX")) {
        TaxiService.getInstance().addElementlistPlace_yandex(point);

            if (!list_PlaceMarker_yandex.containsKey(point.getId()))
            {
                list_PlaceMarker_yandex.put(point.getId(),
                        mapview.getMap().getMapObjects().addPlacemark(new Point(point.getLatLng().latitude, point.getLatLng().longitude),
                                ImageProvider.fromResource(context, R.drawable.ic_map_marker_grey600_48dp_red),
                                new IconStyle().setAnchor(new PointF(0.5f, 0.9f)).setScale(0.4f)));
            }
            else
                list_PlaceMarker_yandex.get(point.getId()).setGeometry(new Point(point.getLatLng().latitude, point.getLatLng().longitude));
        }
    }
	}
            }
            TaxiService.getInstance().setListMarkerPlace_yandex(listMarkerPlace_yandex);
            // The only caller passes a non-empty list, so index 0 exists. Example: a distance of
            // 12 m sets mPoint, while 25 m leaves it as it was, which is null after
            // showMapPointsInRadius.
            ModelPoint nearestPoint = pointList.get(0);
            if (nearestPoint != null && !nearestPoint.isEmpty()
                    && nearestPoint.getDistanceInMeter() < 20) {
                mPoint = nearestPoint;
            }
        } catch (Exception err) {
            // Any failure while drawing, such as an exception from the map library, is logged, and
            // the markers drawn so far stay.
            Log.e("infoPoints", "Ups error: " + err.getMessage());
        }
    }

    // Reconciles the car markers with carList. The Google branch removes, updates and adds Marker
    // objects. The Yandex branch does the same with placemarks and keeps its own driver, bitmap
    // and heading maps.
    private void getMoveCarMarker(List<Driver> carList) {
        if(!Map_name.equals("YANDEX"))
        {  BitmapDescriptor carImage = car_work;
            try {
// A copy is iterated because mMarkers shrinks inside the loop.
Map<Integer, Marker> tmpMap = new HashMap<>(mMarkers);
                for (int id : tmpMap.keySet()) {
                    boolean isReplace = true;
                    for (Driver tmp : carList) if (id == tmp.getId()) {
                        isReplace = false;
                    }
                    if (isReplace) {
                mMarkers.get(id).remove();
                mMarkers.remove(id);
            }
        }

        tmpMap.clear();
                for (Driver car : carList) {
        Marker oldCarMarker = mMarkers.get(car.getId());
        carImage = getCarImageByStatus(car.getStatus());

		// A marker that exists but is hidden goes to the add branch, and the new marker takes its
		// place in mMarkers.
		if (oldCarMarker != null && oldCarMarker.isVisible()) {
        oldCarMarker.setIcon(carImage);
        // Non-transfer cars move linearly and turn toward the server heading. Transfer cars are
        // turned to face their own direction of travel.
        if (!car.isTransfer())
           animateMarker2_1(oldCarMarker, car.getId(), car.getLatLng(), car.getVector(), false);
        else
            animateByBearing(oldCarMarker, car.getId(), car.getLatLng(), false);
        } else {
        markerOptions = new MarkerOptions();
        markerOptions.icon(carImage);
        // A new marker starts at the server heading, centred on the car's position.
        markerOptions.rotation(car.getVector());
        markerOptions.position(car.getLatLng());
        markerOptions.anchor(0.5f, 0.5f);
        // The z-index is the driver id, so a car with a higher id draws above a car with a lower
        // one.
        markerOptions.zIndex(car.getId());
        Marker marker = mGoogleMap.addMarker(markerOptions);
        marker.setFlat(true);
        // The Driver is stored as the tag, so marker listeners can read the car record back.
        marker.setTag(car);
        mMarkers.put(car.getId(), marker);
        }

        }
            } catch (Exception err) {
                Log.e("infoCars", "Ups error: " + err.getMessage());
            }
        }
        else {
            updateCount++;
            try {

                // Only on the first Yandex update, and only off the ChoiceCar screen, are the
                // stored drivers and point placemarks dropped.
                if (updateCount == 0) {
                    String activityName = act.getClass().getName();
                    String[] activityPars = activityName.split("\\.");
                    String activitySelfName = activityPars[activityPars.length - 1];
                    if (!activitySelfName.equals("ChoiceCar")) {
                        oldMarkers_yandex.clear();
                        list_PlaceMarker_yandex.clear();
                    }
                }

                // Iterates a copy, since entries may be removed inside the loop.
                for (int e:new HashMap<>(oldMarkers_yandex).keySet()
                     ) {
                    boolean isListed = false;
                    for (Driver car : carList) {
                        // The match is by toString() text, not by id. A stored driver counts as
                        // listed only when its text equals that of some incoming driver.
                        if (oldMarkers_yandex.get(e).toString().equals(car.toString())) {
                            isListed = true;
                        }
                    }
                    if (!isListed) {
                        String activityName = act.getClass().getName();
                        String[] activityPars = activityName.split("\\.");
                        String activitySelfName = activityPars[activityPars.length - 1];
                        // On the ChoiceCar screen unlisted cars are kept, so the car the user is
                        // choosing from does not vanish.
                        if (!activitySelfName.equals("ChoiceCar")) {
                            oldMarkers_yandex.remove(e);
                            mapview.getMap().getMapObjects().remove(listMarker_yandex.get(e));
                            listMarker_yandex.remove(e);
                            list_vector.remove(e);
                        }

                    }

                }

                // Incoming drivers overwrite the stored record with the same id.
                for (Driver car : carList) {
                    oldMarkers_yandex.put(car.getId(),car);
                }

                for (final int drv_int:oldMarkers_yandex.keySet()
                ) {
                // First update: a placemark is created for every stored driver.
                if (updateCount<1){
                    carIconRes=1;
                    // The same status-to-icon rule as getCarImageByStatus, but as a resource id
                    // decoded into a Bitmap for MapKit.
                    switch (oldMarkers_yandex.get(drv_int).getStatus()) {
                        case 1:
                            carIconRes = R.drawable.car_free;
                            break;
                        case 2:
                            carIconRes = R.drawable.car_work;
                            break;
                        case 3:
                            carIconRes = R.drawable.car_rest;
                            break;
                        default:
                            carIconRes = R.drawable.car_work;
                            break;
                    }

                    carBitmap = BitmapFactory.decodeResource(context.getResources(),
                            carIconRes);
                    list_bitmap.put(drv_int, carBitmap);

                        // Centre anchor at scale 0.45. The ROTATE type makes setDirection turn the
                        // icon.
                        carPlacemark = mapview.getMap().getMapObjects().addPlacemark(
                                new Point(oldMarkers_yandex.get(drv_int).getLatLng().latitude, oldMarkers_yandex.get(drv_int).getLatLng().longitude),
                                ImageProvider.fromBitmap(list_bitmap.get(drv_int)), new IconStyle().setAnchor(new PointF(0.5f, 0.5f)).setScale(0.45f)
                                        .setRotationType(RotationType.ROTATE));
                        // Random whole-degree start direction: Math.random() * 360 - 180 lies in
                        // [-180, 180), and the int cast truncates it to -180..179. animateMarker
                        // later turns it toward the heading.
                        carPlacemark.setDirection((int) ((Math.random() * 360) - 180));
                        listMarker_yandex.put(drv_int, carPlacemark);

                    list_vector.put(drv_int, (double) oldMarkers_yandex.get(drv_int).getVector());
                }
                else
                {
                    // On later updates only drivers without a placemark get one. Drivers that
                    // already have a placemark skip straight to the update below.
                    if(Map_name.equals("YANDEX")&&!listMarker_yandex.containsKey(drv_int)) {
                        carIconRes=1;
                        switch (oldMarkers_yandex.get(drv_int).getStatus()) {
                            case 1:
                                carIconRes = R.drawable.car_free;
                                break;
                            case 2:
                                carIconRes = R.drawable.car_work;
                                break;
                            case 3:
                                carIconRes = R.drawable.car_rest;
                                break;
                            default:
                                carIconRes = R.drawable.car_work;
                                break;
                        }

                        carBitmap = BitmapFactory.decodeResource(context.getResources(),
                                carIconRes);
                        list_bitmap.put(drv_int, carBitmap);

                        carPlacemark = mapview.getMap().getMapObjects().addPlacemark(
                                new Point(oldMarkers_yandex.get(drv_int).getLatLng().latitude, oldMarkers_yandex.get(drv_int).getLatLng().longitude),
                                ImageProvider.fromBitmap(list_bitmap.get(drv_int)), new IconStyle().setAnchor(new PointF(0.5f, 0.5f)).setScale(0.45f)
                                        .setRotationType(RotationType.ROTATE));
                        carPlacemark.setDirection((int) ((Math.random()*360)-180));
                        listMarker_yandex.put(drv_int, carPlacemark);
                        list_vector.put(drv_int, (double) oldMarkers_yandex.get(drv_int).getVector());
                    }
                    if(listMarker_yandex.get(drv_int)!=null) {

                        // run() is called directly at the end, so this body executes synchronously
                        // on the current thread and no new thread is started.
                        Thread thr = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                carIconRes = 1;
                                switch (oldMarkers_yandex.get(drv_int).getStatus()) {
                                    case 1:
                                        carIconRes = R.drawable.car_free;
                                        break;
                                    case 2:
                                        carIconRes = R.drawable.car_work;
                                        break;
                                    case 3:
                                        carIconRes = R.drawable.car_rest;
                                        break;
                                    default:
                                        carIconRes = R.drawable.car_work;
                                        break;
                                }
                                carBitmap = BitmapFactory.decodeResource(context.getResources(),
                                        carIconRes);
                                list_bitmap.put(drv_int, carBitmap);
                                // Re-applies the icon on every update, so a change of status shows
                                // at once.
                                listMarker_yandex.get(drv_int).setIcon(ImageProvider.fromBitmap(list_bitmap.get(drv_int)), new IconStyle().setAnchor(new PointF(0.5f, 0.5f)).setScale(0.45f)
                                        .setRotationType(RotationType.ROTATE));
                                String activityName = act.getClass().getName();
                                String[] activityPars = activityName.split("\\.");
                                String activitySelfName = activityPars[activityPars.length - 1];
                                // Only the ChoiceCar screen makes cars tappable, each placemark
                                // once. A tap opens the driver card, and its Continue button
                                // returns the choice to the caller.
                                if (activitySelfName.equals("ChoiceCar") && listTapMarker_yandex.put(drv_int,
                                        listMarker_yandex.get(drv_int)) != listMarker_yandex.get(drv_int)) {
                                    // The put above returns the placemark recorded before. The
                                    // test therefore passes for a new id or a replaced placemark
                                    // and fails on later ticks that find the same object.
                                    listMarker_yandex.get(drv_int).addTapListener(new MapObjectTapListener() {
                                        @Override
                                        public boolean onMapObjectTap(@NonNull MapObject mapObject, @NonNull Point point) {
                                            Order order;
                                            boolean hasBeginPlace,hasOurOrder;
                                            order=Order.getInstance();
                                            Bundle bundle=act.getIntent().getExtras() ;
                                            if (bundle != null) {
                                                hasBeginPlace = bundle.containsKey("THIS_IS_BEGIN_PLACE");
                                                hasOurOrder = bundle.containsKey("THIS_IS_OUR_ORDER");

                                                if (hasBeginPlace &&hasOurOrder ) {
                                                    Order newOrder = bundle.getParcelable("THIS_IS_OUR_ORDER");
                                                }
                                            }
                                            // The driver is looked up when the tap happens, so the
                                            // dialog shows the record from the latest update.
                                            // Returning true marks the tap as handled.
                                            showDriverAlert(act,oldMarkers_yandex.get(drv_int));
                                            return true;
                                        }

                                    });
                                }
                                // Animates only when the placemark is more than 0.00001 degrees
                                // off in latitude or longitude. Example: a latitude gap of 0.00002
                                // animates, while gaps of 0.000005 in both stay put.
                                if (((Math.abs(listMarker_yandex.get(drv_int).getGeometry().getLatitude() -
                                        oldMarkers_yandex.get(drv_int).getLatLng().latitude)) > 0.00001) ||
                                        ((Math.abs(listMarker_yandex.get(drv_int).getGeometry().getLongitude() -
                                                oldMarkers_yandex.get(drv_int).getLatLng().longitude)) > 0.00001)) {
                                    // The stored heading is updated before the call, so the
                                    // placemark turns toward the new server heading.
                                    list_vector.put(drv_int, (double) oldMarkers_yandex.get(drv_int).getVector());
                                    animateMarker(new LatLng(oldMarkers_yandex.get(drv_int).getLatLng().latitude,
                                                    oldMarkers_yandex.get(drv_int).getLatLng().longitude),
                                            listMarker_yandex.get(drv_int), (list_vector.get(drv_int)), oldMarkers_yandex.get(drv_int).getVector());

                                }
                            }
                        });
                        thr.run();
                    }
                }

                }
                // Shares the current placemark map with TaxiService after every Yandex update.
                if(Map_name.equals("YANDEX"))
                {TaxiService.getInstance().setListMarker_yandex(listMarker_yandex);}

            }
            catch (Exception err) {
                Log.e("infoCars", "Ups error: " + err.getMessage());
            }

        }
    }

	// Maps status 1, 2 and 3 to the free, work and rest icons. Any other value, such as 7, falls
	// back to the work icon.
	private BitmapDescriptor getCarImageByStatus(int status) {
	switch (status) {
		case 1:
			return car_free;
		case 2:
			return car_work;
		case 3:
			return car_rest;
	}
		return car_work;
}


    // Moves the marker linearly to toPosition over 4998 ms, just under the 5000 ms timer period,
    // and points it along the bearing from the start. The Handler is bound to the calling thread's
    // looper.
    private void animateByBearing(final Marker marker, final int id, final LatLng toPosition, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mGoogleMap.getProjection();
        android.graphics.Point startPoint = proj.toScreenLocation(marker.getPosition());
        // The start position goes through a screen round trip, so it is snapped to the pixel the
        // marker occupies.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 4998;
        final LinearInterpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // skip the animation when the car has barely moved
                if ((Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003) &&
                        (Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003)) return;

                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                // Plain linear blend of latitude and longitude. Example: at t = 0.5, a move from
                // 10.0 to 10.002 puts the marker at 10.001.
                double lng = (toPosition.longitude - startLatLng.longitude) * t + startLatLng.longitude;
                double lat = (toPosition.latitude - startLatLng.latitude) * t + startLatLng.latitude;
                LatLng toPointP = new LatLng(lat, lng);
                marker.setPosition(toPointP);
                // The bearing is always measured from the fixed start, not from the previous
                // frame.
                marker.setRotation(UtilPosition.calculateBearing(startLatLng,toPointP));
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                    // Stores the same marker again on every frame, so the id stays mapped while it
                    // moves.
                    mMarkers.put(id, marker);
                } else {
                    // Callers pass false, so the marker remains visible when the move ends.
                    marker.setVisible(!hideMarker);
                }
            }
        });

    }

    // Same linear move as animateByBearing. The heading comes from rotateMarker, which turns to
    // new_rotation over 500 ms, instead of from the bearing of travel.
    private void animateMarker2_1(final Marker marker, final int id, final LatLng toPosition, final float new_rotation, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mGoogleMap.getProjection();
        android.graphics.Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 4998;
        final LinearInterpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // skip the animation when the car has barely moved
                if ((Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003) &&
                        (Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003)) return;

                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = (toPosition.longitude - startLatLng.longitude) * t + startLatLng.longitude;
                double lat = (toPosition.latitude - startLatLng.latitude) * t + startLatLng.latitude;
                LatLng toPointP = new LatLng(lat, lng);
                marker.setPosition(toPointP);

                if (t < 1.0) {
                    // Called on every frame. Because of the marker's flag, only the first call
                    // starts a 500 ms rotation, and later calls do nothing until it ends.
                    rotateMarker(marker, id, new_rotation);
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }

    // Turns the marker from its current rotation to toRotation over 500 ms, with frames about 10
    // ms apart.
    private void rotateMarker(Marker marker, int id, float toRotation) {
    // One flag per marker id. While a marker's rotation is running, further calls for it are
    // ignored.
    if (rotatingMarkerIds.add(id)) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        float startRotation = marker.getRotation();
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);

                // Blends the raw angles directly. Example: from 350 to 10, t = 0.5 gives 180, so
                // the marker swings through 180 rather than through 0.
                float rot = t * toRotation + (1 - t) * startRotation;

                // Any interpolated angle below -180 is wrapped before it is applied. Example: -200
                // is set as 160.
                marker.setRotation((-rot > 180) ? rot + 360 : rot);

                if (t < 1.0) {
                    // Post again 10ms later.
                    handler.postDelayed(this, 10);
                    // Keeps the id mapped while the marker turns.
                    mMarkers.put(id, marker);
                } else {
                    // Clears the flag, so the next call for this id can start a new rotation.
                    rotatingMarkerIds.remove(id);
                }
            }
        });
    }
}
    // Public variant driven by a ValueAnimator over 4995 ms. Position blends linearly, the heading
    // follows UtilPosition.bearingTo from the start, and the marker is stored again in mMarkers
    // when the animation ends.
    public void animateMarker3(final Marker marker, final int id, final LatLng toPosition) {
        if (marker != null) {
            Projection proj = mGoogleMap.getProjection();
            android.graphics.Point startPoint = proj.toScreenLocation(marker.getPosition());
            final LatLng startLatLng = proj.fromScreenLocation(startPoint);
            LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();
            final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(4995);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    float v = animation.getAnimatedFraction();
                        // The same 0.00003-degree threshold as the handler-based animations. Below
                        // it, every frame returns without touching the marker.
                        if ((Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003) &&
                                (Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003)) return;
                    double lngTmp = (toPosition.longitude - startLatLng.longitude) * v + startLatLng.longitude;
                    double latTmp = (toPosition.latitude - startLatLng.latitude) * v + startLatLng.latitude;
                    LatLng toPointP = new LatLng(latTmp, lngTmp);
                    marker.setPosition(toPointP);
                    marker.setRotation(UtilPosition.bearingTo(startLatLng, toPointP));
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator p1) {

                }

                @Override
                public void onAnimationEnd(Animator p1) {
                    mMarkers.put(id, marker);
                }

                @Override
                public void onAnimationCancel(Animator p1) {

                }

                @Override
                public void onAnimationRepeat(Animator p1) {

                }

            });
            animator.start();
        }
    }
    // Moves the marker linearly over 4998 ms while turning it by the signed shortest angle to
    // final_Rotation.
    private void animateMarker4(final Marker marker, final int id, final LatLng final_point, final float final_Rotation, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        float startRotation = marker.getRotation();

        // shortest turn towards the target rotation
        float delta = final_Rotation - startRotation;
        float divider = Math.abs(delta) % 360;
        // Example: from 350 to 10, delta is -340, divider is 340 and side is 1, so delta becomes
        // 360 - 340 = 20, a 20-degree clockwise turn through 0. From 10 to 350, side is -1 and the
        // turn is -20.
        int side = ((delta >= 0 && delta <= 180) || (delta <= -180 && delta >= -360)) ? 1 : -1;
        delta = (divider > 180) ? 360 - divider : divider;
         delta = side * delta;
        Projection proj = mGoogleMap.getProjection();
        android.graphics.Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);

        final float finalStartRotation = startRotation;
        final float finalDelta1 = delta;
        final LinearInterpolator interpolator = new LinearInterpolator();
        final long duration = 4998;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if ((Math.abs(startLatLng.latitude - final_point.latitude) < 0.00003) &&
                        (Math.abs(startLatLng.longitude - final_point.longitude) < 0.00003)) return;

                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = (final_point.longitude - startLatLng.longitude) * t + startLatLng.longitude;
                double lat = (final_point.latitude - startLatLng.latitude) * t + startLatLng.latitude;
                LatLng toPointP = new LatLng(lat, lng);

                // Java's % keeps the sign of the dividend. Example: a start of 5 with delta -20
                // gives -15 at t = 1, not 345.
                float setRot = (finalStartRotation + (t * finalDelta1)) % 360;
                marker.setPosition(toPointP);
                marker.setRotation(setRot);

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }


    // Same as animateByBearing, except that the heading comes from UtilPosition.bearingTo.
    private void animateMarkerTest(final Marker marker, final int id, final LatLng toPosition, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mGoogleMap.getProjection();
        marker.getRotation();
        android.graphics.Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 4998;
        final LinearInterpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // skip the animation when the car has barely moved
                if ((Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003) &&
                        (Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003)) return;

                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = (toPosition.longitude - startLatLng.longitude) * t + startLatLng.longitude;
                double lat = (toPosition.latitude - startLatLng.latitude) * t + startLatLng.latitude;
                LatLng toPointP = new LatLng(lat, lng);

                marker.setPosition(toPointP);
                marker.setRotation(UtilPosition.bearingTo(startLatLng,toPointP));
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });

    }

    // Position comes from LatLngInterpolator.LinearFixed and the heading from
    // UtilPosition.getBearing. Dividing by duration - 20 makes t reach 1 at 4978 ms.
    private void animateMarker1(final Marker marker, final int id, final LatLng toPosition,
                                final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mGoogleMap.getProjection();
        android.graphics.Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 4998;
        final LinearInterpolator interpolator = new LinearInterpolator();
        final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // skip the animation when the car has barely moved
                if ((Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003) &&
                        (Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003)) return;

                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / (
                        duration - 20)
                );

                LatLng intermediatePosition =
                        latLngInterpolator.interpolate(t, startLatLng,
                                toPosition);
                marker.setPosition(intermediatePosition);
                marker.setRotation(UtilPosition.getBearing(startLatLng, intermediatePosition));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }

    // Moves a MapKit placemark to endPosition over 4975 ms and turns it toward new_vector along
    // the shorter arc. Any exception in a frame is swallowed, so a failing frame leaves the
    // placemark where it was.
    public static void animateMarker(final LatLng endPosition, final PlacemarkMapObject marker, final Double old_vector,final float new_vector) {
        if (marker != null) {
            // The start is the placemark's current geometry, so a move begins from wherever the
            // previous animation left off.
            LatLng start = new LatLng(marker.getGeometry().getLatitude(), marker.getGeometry().getLongitude());
            LatLng target = new LatLng(endPosition.latitude, endPosition.longitude);
            LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(4975);
            valueAnimator.setInterpolator(new LinearInterpolator());

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    try {
                        float v = valueAnimator.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, start, target);
                        LatLng rotationPart = latLngInterpolator.interpolate(v, new LatLng(old_vector,0),
                                new LatLng(new_vector,0));

                        marker.setGeometry(new Point(newPosition.latitude, newPosition.longitude));
                        // computeRotation starts from the direction set on the previous frame,
                        // which eases the turn. Example: from 0 toward 90, v = 0.1 gives 9, then v
                        // = 0.2 gives 9 + 0.2 * 81 = 25.2, and v = 1 lands exactly on 90.
                        marker.setDirection(computeRotation(v,marker.getDirection(),new_vector));
                    }
                    catch (Exception err) {
                    }
                }
            });
            valueAnimator.start();
        }
    }

    // Shows a dialog with the driver's details and photos. Continue writes the driver id into the
    // shared Order and ends the activity with it as the result.
    @SuppressWarnings("ConstantConditions")
    private void showDriverAlert(Context context, final Driver driver) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        DriverView driverView = new DriverView(context);
        driverView.setDriverInfo(driver);
        // Photos load only for a non-empty path, with a placeholder shown until the image arrives.
        // A null path would throw here.
        if (!driver.getImageCar().isEmpty()) {
            Glide.with(context)
                    .load(TaxiService.getInstance().getUrlString(driver.getImageCar()))
                    .apply(new RequestOptions().placeholder(R.drawable.title_car_taxi_list))
                    .into(driverView.viewCarPhoto());
        }
        if (!driver.getImageDriver().isEmpty()) {
            Glide.with(context)
                    .load(TaxiService.getInstance().getUrlString(driver.getImageDriver()))
                    .apply(new RequestOptions().placeholder(R.drawable.ic_user))
                    .into(driverView.viewDriverPhoto());
        }
        alertDialog.setView(driverView);
        alertDialog.show();
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.i(TAG, "this is canceled");
            }
        });


        driverView.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Order order=Order.getInstance();
                // The shared Order is changed before it is put into the result Intent.
                order.setIdCar(driver.getId());
                // The caller reads the order back under the key "ChoiceCarActivityResult" with
                // RESULT_OK.
                act.setResult(
                        Activity.RESULT_OK,
                        new Intent().putExtra("ChoiceCarActivityResult", order));
                // Dismissed before finish(), and only while it is still showing.
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
                act.finish();

            }
        });
    }

    // Counts Google car markers only. Yandex placemarks are not included.
    public int getDriverSize() {
        return mMarkers.size();
    }

    // Returns the angle a fraction of the way from start to end along the shorter arc, normalised
    // to [0, 360) for results of -360 and above.
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        // Example: start 350 and end 10 give normalizeEnd -340, which becomes 20 here. So the
        // direction is clockwise and the rotation is 20, and fraction 0.5 yields 360 % 360 = 0.
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            // Example: start 10 and end 350 give 340, which is above 180, so the rotation is -20
            // and fraction 0.5 returns 0.
            rotation = normalizedEndAbs - 360;
        }

        float result = fraction * rotation + start;
        return (result + 360) % 360;
    }
}
