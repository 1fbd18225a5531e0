/*
 * Presenter of the pending-order screen. The map fragment's onMapReady and doStart both call
 * drawRoute, and either one may come first, so the route is drawn on each map once that map
 * exists. doStart subscribes to StatusObserver, and each answer reaches onStatusChanged, which
 * sets the panel stage and, through showCar and drawCar, places or glides the car. A completed or
 * canceled order sets mEnded, after which later statuses and the cancel result are ignored. Pause,
 * stop and destroy unsubscribe; destroy also removes the route, markers and car from the Google
 * map.
 */
package org.ta.easy.map;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.RotationType;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.PaymentActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.OrderQuery;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.service.StatusObserver;
import org.ta.easy.utils.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

import es.dmoral.toasty.Toasty;

/**
 * The pending-order map: draws the order's route and the assigned car (Google map, or the Yandex
 * MapView for the YANDEX map type), and turns the statuses that StatusObserver gets from the server
 * into the screen's stages.
 */
public class PresenterMapPendingOrder implements iMapsWaiting.Presenter, OnMapReadyCallback,
        StatusObserver.OnStatusListener {

    private static final String TAG = "PresenterMapPending";
    /**
     * Camera zoom used when centring on the start position.
     */
    private static final float ZOOM = 15f;
    private static final int ROUTE_COLOR = Color.parseColor("#3BAAFF");
    // a route saved by the order screen is used only when its ends are this close to the order's
    private static final double ROUTE_END_TOLERANCE = 0.005;
    /**
     * Length of one car glide in milliseconds.
     */
    private static final long CAR_MOVE_DURATION = 4500;

    private final Activity mActivity;
    private final iMapsWaiting.ActivityView mView;
    private final LatLng mStartPosition;
    /**
     * Read once from the settings; it only decides whether the Yandex MapView is looked up.
     */
    private final boolean mYandex;
    private GoogleMap mGoogleMap;
    /**
     * Stays null unless the map type is YANDEX, so every Yandex branch below is then skipped.
     */
    private MapView mMapView;

    private Polyline mRoute;
    private final List<Marker> mRouteMarkers = new ArrayList<>();
    /**
     * One flag per map, because the Google map can become ready after the route was already put on
     * the Yandex map.
     */
    private boolean mRouteDrawn = false;
    private boolean mYandexRouteDrawn = false;
    private Marker mCarMarker;
    private PlacemarkMapObject mYandexCar;
    /**
     * Last heading drawn, passed to the Yandex car as its previous direction.
     */
    private float mCarVector = 0;
    private ValueAnimator mCarAnimator;

    /**
     * Null until the first answer; it gives the previous status that onStatusChanged compares
     * against.
     */
    private OrderStatus mStatus;
    /**
     * Set once the order has completed or been canceled.
     */
    private boolean mEnded = false;
    /**
     * True only while StatusObserver.observe runs inside doStart.
     */
    private boolean mReplay = false;

    public PresenterMapPendingOrder(Activity activity, iMapsWaiting.ActivityView view,
                                    SupportMapFragment mapFragment, LatLng startPosition) {
        mActivity = activity;
        mView = view;
        mStartPosition = startPosition;
        mYandex = TaxiService.getInstance().getSettings().getMapType() == MapType.YANDEX;
        if (mYandex) {
            mMapView = activity.findViewById(R.id.mapview);
        }
        if (mapFragment != null) {
            // With no fragment there is no Google map, and only the Yandex MapView is drawn on.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        new ChooserMap(googleMap, TaxiService.getInstance().getSettings()).chooserMap();
        if (mStartPosition != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(mStartPosition)
                    .zoom(ZOOM)
                    .bearing(0)
                    .tilt(0)
                    .build();
            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        // Uses the view's order because doStart may already have run while mGoogleMap was still
        // null, which left the Google route undrawn.
        drawRoute(mView.getOrder());
    }

    @Override
    public void doStart(Order order) {
        if (order == null) {
            return;
        }
        mView.onOrderAddresses(order.getRoad());
        drawRoute(order);
        if (mStatus == null) {
            // nothing known yet: the panels wait for the first answer
            mView.hideSearchingCar();
            mView.hideArrivalCar();
        }
        // the last answer for this order comes back at once
        mReplay = true;
        StatusObserver.observe(order.getIdOrder(), this);
        // Cleared right away, so answers that arrive later count as fresh.
        mReplay = false;
    }

    @Override
    public void doPause() {
        // Only the subscription ends; the route, car and mStatus stay for the next doStart.
        StatusObserver.removeListener(this);
    }

    @Override
    public void doStop() {
        StatusObserver.removeListener(this);
        // The car stays where the cancelled glide left it.
        stopCarAnimation();
    }

    @Override
    public void doDestroy() {
        StatusObserver.removeListener(this);
        stopCarAnimation();
        if (mRoute != null) {
            mRoute.remove();
            mRoute = null;
        }
        for (Marker marker : mRouteMarkers) {
            marker.remove();
        }
        mRouteMarkers.clear();
        if (mCarMarker != null) {
            mCarMarker.remove();
            mCarMarker = null;
        }
        // Later calls of drawCar or drawRoute then skip the Google part.
        mGoogleMap = null;
    }

    @Override
    public void doOrderRemove(int idOrder) {
        // Both results are posted to the UI thread before they touch the view.
        new OrderQuery(new Options(TaxiService.getInstance(), Customer.getInstance()), idOrder,
                new OrderQuery.OnCancelOrderListener() {
                    @Override
                    public void onSuccess() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An order that a status has already completed or canceled is not
                                // reported a second time.
                                if (mEnded) return;
                                mEnded = true;
                                Order order = mView.getOrder();
                                // The order itself is marked canceled, so later readers of it see
                                // the same state.
                                if (order != null) order.setStatus(OrderStatus.ORDER_CANCELED);
                                mView.onChangeState(OrderStatus.ORDER_CANCELED);
                            }
                        });
                    }

                    @Override
                    public void onError(ServerFails reason) {
                        // The server's reason is only logged; the user sees a general message.
                        Log.e(TAG, "cancel failed: " + reason);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toasty.error(mActivity, mActivity.getString(R.string.cancel_order_failed),
                                        Toast.LENGTH_LONG).show();
                                // the order goes on as it was: the screen closes its cancel progress
                                if (!mEnded) mView.onChangeState(mStatus != null ? mStatus : OrderStatus.CAR_SEARCH);
                            }
                        });
                    }
                });
    }

    @Override
    public void onStatusChanged(OrderStatus status, JSONObject answer) {
        if (mEnded) {
            return;
        }
        // Kept so that the view is switched only when the order first enters the trip.
        OrderStatus previous = mStatus;
        mStatus = status;
        // A status without a case here changes nothing on screen but still becomes mStatus.
        switch (status) {
            case CAR_SEARCH:
                mView.hideArrivalCar();
                // a pre-order waits for its time rather than for a car
                Order order = mView.getOrder();
                boolean preOrder = order != null && order.getPreOrderTime() != null
                        && order.getPreOrderTime().isPreOrder();
                // Stage numbers rise as the order goes on: 0 or 1 while searching (1 for a
                // pre-order), 2 assigned, 3 arrived, 4 in trip.
                mView.showSearchingCar(preOrder ? 1 : 0);
                break;
            case CAR_ASSIGNED:
                mView.showSearchingCar(2);
                showCar(answer);
                break;
            case CAR_ARRIVED:
                mView.showSearchingCar(3);
                showCar(answer);
                break;
            case ORDER_IN_TRIP:
                mView.showSearchingCar(4);
                showCar(answer);
                // Going from assigned to in trip switches the view once; repeated in-trip answers
                // do not switch it again.
                if (previous != OrderStatus.ORDER_IN_TRIP) {
                    mView.doSwitchCurrentStateView();
                }
                break;
            case ORDER_COMPLETE:
                // an order that ended while the screen was away is handled by the screen's onStart
                if (mReplay && TaxiService.getInstance().get_isOrderEnd()) return;
                // Set before the branch, so no later answer can start payment or end the screen a
                // second time.
                mEnded = true;
                if (answer.optInt("need_pay", 0) == 1) {
                    Intent intent = new Intent(mActivity, PaymentActivity.class);
                    // These flags clear the current task, so the back button cannot return to this
                    // screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra(PaymentActivity.BUNDLE_KEY_ORDER, mView.getOrder());
                    mActivity.startActivity(intent);
                } else {
                    mView.onChangeState(OrderStatus.ORDER_COMPLETE);
                }
                break;
            case ORDER_CANCELED:
                mEnded = true;
                mView.onChangeState(OrderStatus.ORDER_CANCELED);
                break;
        }
    }

    /**
     * The driver and car of the answer: into the order, the panel and onto the map.
     */
    private void showCar(JSONObject answer) {
        // An answer without a driver object still changes the stage, but the car panel and marker
        // stay as they were.
        JSONObject driverJson = answer.optJSONObject("driver");
        if (driverJson == null) {
            return;
        }
        Driver driver = new Driver(driverJson);
        Order order = mView.getOrder();
        if (order != null) {
            // The order carries the driver onward, for example into the order extra of the payment
            // screen.
            order.setDriverModel(driver);
        }
        mView.showArrivalCar();
        mView.doUpdateTaxiCarInfo(
                answer.optString("time_arrival"),
                answer.optString("info"),
                driver.getCar(),
                driver.getColor(),
                driver.getNumber(),
                driver.getImageCar(),
                driver.getImageDriver(),
                driver.getName());
        // The phone button shows only when the settings allow it and the driver has a phone.
        mView.doPhoneButtonVisible(TaxiService.getInstance().getSettings().isShowDriverPhone()
                && !driver.isPhoneEmpty());
        LatLng position = driver.getLatLng();
        // A position of 0,0 counts as unknown, so the car is not drawn.
        if (position != null && (position.latitude != 0 || position.longitude != 0)) {
            drawCar(position, driver.getVector());
        }
    }

    private void drawCar(LatLng position, float vector) {
        // The two maps are handled separately, and both are updated when the Yandex view and a
        // Google fragment are both present.
        if (mGoogleMap != null) {
            if (mCarMarker == null) {
                BitmapDescriptor icon = new BitmapUtil().bitmapSizeByScale(mActivity, R.drawable.car_work, 0.5f);
                MarkerOptions options = new MarkerOptions()
                        .icon(icon)
                        .position(position)
                        .rotation(vector)
                        .anchor(0.5f, 0.5f)
                        .zIndex(100f);
                mCarMarker = mGoogleMap.addMarker(options);
                // A flat marker lies on the map, so the heading stays true to north as the camera
                // turns; the centre anchor makes it turn about the car's middle.
                mCarMarker.setFlat(true);
            } else {
                // After the first fix the car glides there, and moveCar sets its heading from the
                // direction of travel rather than from vector.
                moveCar(mCarMarker, position);
            }
        }
        if (mMapView != null) {
            if (mYandexCar == null) {
                Bitmap car = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.car_work);
                mYandexCar = mMapView.getMap().getMapObjects().addPlacemark(
                        new Point(position.latitude, position.longitude),
                        ImageProvider.fromBitmap(car),
                        new IconStyle().setAnchor(new PointF(0.5f, 0.5f)).setScale(0.45f)
                                .setRotationType(RotationType.ROTATE));
                mYandexCar.setDirection(vector);
            } else {
                // The Yandex car is given its previous heading as well as the new one.
                MarkerDrawer.animateMarker(position, mYandexCar, (double) mCarVector, vector);
            }
        }
        // Stored after both maps have used the old value, so it is the previous heading on the
        // next call.
        mCarVector = vector;
    }

    /**
     * Glides the car to its new place within one polling period, nose along the way.
     */
    private void moveCar(final Marker marker, final LatLng target) {
        // The start is read after cancelling, so a glide cut short goes on from where the car
        // stands and does not jump back.
        stopCarAnimation();
        final LatLng start = marker.getPosition();
        // Moves under 0.00001 degrees in both axes, about a metre in latitude, are not animated.
        if (Math.abs(start.latitude - target.latitude) < 0.00001
                && Math.abs(start.longitude - target.longitude) < 0.00001) {
            return;
        }
        final LatLngInterpolator interpolator = new LatLngInterpolator.Spherical();
        // The heading is set once, before the glide, from the bearing between start and target.
        marker.setRotation(UtilPosition.calculateBearing(start, target));
        mCarAnimator = ValueAnimator.ofFloat(0, 1);
        mCarAnimator.setDuration(CAR_MOVE_DURATION);
        // A linear interpolator gives the car a steady speed.
        mCarAnimator.setInterpolator(new LinearInterpolator());
        mCarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                marker.setPosition(interpolator.interpolate(animation.getAnimatedFraction(), start, target));
            }
        });
        mCarAnimator.start();
    }

    private void stopCarAnimation() {
        if (mCarAnimator != null) {
            mCarAnimator.cancel();
            mCarAnimator = null;
        }
    }

    /**
     * The line through the order's points, or the road route the order screen saved for them.
     */
    private void drawRoute(Order order) {
        // Returns when the Google route is drawn and the Yandex one is either drawn or not needed;
        // with only the Google map, the second call returns here.
        if (order == null || (mRouteDrawn && (mMapView == null || mYandexRouteDrawn))) {
            return;
        }
        List<LatLng> road = new ArrayList<>();
        for (AddressPush address : order.getRoad()) {
            // Points at 0,0 are taken as having no coordinates and are left out.
            if (address != null && (address.getLatitude() != 0 || address.getLongitude() != 0)) {
                road.add(new LatLng(address.getLatitude(), address.getLongitude()));
            }
        }
        // The flags stay false, so a later call with coordinates can still draw.
        if (road.isEmpty()) {
            return;
        }
        // A matching saved road route replaces the straight line, but the pins stay on the order's
        // own first and last points.
        List<LatLng> line = getSavedRoute(road);
        if (line == null) {
            line = road;
        }

        if (mGoogleMap != null && !mRouteDrawn) {
            BitmapUtil bitmapUtil = new BitmapUtil();
            // A line needs two points; a single address gets only the start pin.
            if (line.size() > 1) {
                PolylineOptions polylineOptions = new PolylineOptions();
                for (LatLng latLng : line) {
                    polylineOptions.add(latLng);
                }
                mRoute = mGoogleMap.addPolyline(polylineOptions);
                mRoute.setZIndex(5000);
                mRoute.setColor(ROUTE_COLOR);
                mRoute.setWidth(18);
            }
            Bitmap begin = bitmapUtil.getBitmap(mActivity, R.drawable.ic_point_begin);
            BitmapDescriptor beginIcon = bitmapUtil.bitmapSizeByScale(begin, 0.7f);
            // When bitmapSizeByScale gives null, that pin is left out and the route still counts
            // as drawn.
            if (beginIcon != null) {
                mRouteMarkers.add(mGoogleMap.addMarker(new MarkerOptions().position(road.get(0)).icon(beginIcon)));
            }
            if (road.size() > 1) {
                Bitmap end = bitmapUtil.getBitmap(mActivity, R.drawable.ic_point_end);
                BitmapDescriptor endIcon = bitmapUtil.bitmapSizeByScale(end, 0.7f);
                if (endIcon != null) {
                    mRouteMarkers.add(mGoogleMap.addMarker(new MarkerOptions()
                            .position(road.get(road.size() - 1)).icon(endIcon)));
                }
            }
            mRouteDrawn = true;
        }

        if (mMapView != null && !mYandexRouteDrawn) {
            BitmapUtil bitmapUtil = new BitmapUtil();
            if (line.size() > 1) {
                ArrayList<Point> points = new ArrayList<>();
                for (LatLng latLng : line) {
                    points.add(new Point(latLng.latitude, latLng.longitude));
                }
                PolylineMapObject polyline = mMapView.getMap().getMapObjects().addCollection()
                        .addPolyline(new com.yandex.mapkit.geometry.Polyline(points));
                polyline.setStrokeWidth(10);
                polyline.setStrokeColor(ROUTE_COLOR);
                polyline.setZIndex(100f);
            }
            // Anchor 0.5, 1 puts the bottom middle of the pin image on the point.
            mMapView.getMap().getMapObjects().addPlacemark(
                    new Point(road.get(0).latitude, road.get(0).longitude),
                    ImageProvider.fromBitmap(bitmapUtil.getBitmap(mActivity, R.drawable.ic_point_begin)),
                    new IconStyle().setAnchor(new PointF(0.5f, 1f)));
            if (road.size() > 1) {
                LatLng last = road.get(road.size() - 1);
                mMapView.getMap().getMapObjects().addPlacemark(
                        new Point(last.latitude, last.longitude),
                        ImageProvider.fromBitmap(bitmapUtil.getBitmap(mActivity, R.drawable.ic_point_end)),
                        new IconStyle().setAnchor(new PointF(0.5f, 1f)));
            }
            mYandexRouteDrawn = true;
        }
    }

    /**
     * The order screen keeps the road route of the last set_route answer under "route"; it is
     * this order's only when it starts and ends at the order's first and last points.
     */
    private List<LatLng> getSavedRoute(List<LatLng> road) {
        // With fewer than two points there are no two ends to match.
        if (road.size() < 2) {
            return null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
        String json = prefs.getString("route", null);
        if (json == null) {
            return null;
        }
        List<LatLng> route = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject point = array.getJSONObject(i);
                // A point without both keys throws, and the whole saved route is rejected.
                route.add(new LatLng(point.getDouble("latitude"), point.getDouble("longitude")));
            }
        } catch (JSONException e) {
            Log.e(TAG, "saved route: " + e.getMessage());
            return null;
        }
        // Both ends must match: an order from 10.000, 20.000 accepts a saved start at 10.003,
        // 20.001, since both differences are under 0.005, but an end that is 0.006 off makes the
        // straight line be used instead.
        if (route.size() < 2
                || !isNear(route.get(0), road.get(0))
                || !isNear(route.get(route.size() - 1), road.get(road.size() - 1))) {
            return null;
        }
        return route;
    }

    private static boolean isNear(LatLng a, LatLng b) {
        // A box test in degrees, not a distance: 0.005 degrees of latitude is about 550 m.
        return Math.abs(a.latitude - b.latitude) < ROUTE_END_TOLERANCE
                && Math.abs(a.longitude - b.longitude) < ROUTE_END_TOLERANCE;
    }
}
