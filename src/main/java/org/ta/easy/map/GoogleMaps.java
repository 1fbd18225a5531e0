/*
 * Runs a taxi-order map screen on a Google map, with a Yandex MapKit view on top when the
 * configured map type name is "YANDEX". onMapReady applies the map settings and then calls
 * initializeVars, doDetectPosition, settingCamera and overrideTiles in that order. Camera events
 * from either map lead to detectAddress, which writes the two title levels of the activity (point,
 * then address) and stores the result as the order's temporary address. Two shared flags steer
 * this: accessTitleEdit is false just after the user picks an address and suppresses one round of
 * title updates, and doGeoCoding is false after the camera is put on a stored road point, so the
 * next lookup shows that point instead of querying. doAcceptUpdatedOrder must supply the order
 * before any method that reads or writes its temporary address.
 */
package org.ta.easy.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.location.GnssStatusCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.yandex.mapkit.MapKit;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraUpdateSource;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.user_location.UserLocationLayer;

import java.util.ArrayList;
import java.util.Locale;

import org.ta.easy.R;
import org.ta.easy.activity.BaseMapActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.ModelPoint;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.GeoCoding;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Acts as the map presenter for the activity and as the Yandex camera listener; map settings and
 * the API connect and disconnect helpers come from the superclass.
 */
public class GoogleMaps
        extends GoogleMapViewSetting2
        implements iMap.Presenter, CameraListener
{
    // constants ==================================================`==========
    private final FusedLocationProviderClient mFusedLocationClient;
    /**
     * Receives every title, confirm-button and GPS-button update, and is also where the Yandex map
     * view is looked up.
     */
    private final BaseMapActivity mMapsActivityView;
    /**
     * Set in onMapReady from the value setSettingsMap returns; it is null before that, which
     * getPositionOnMap, doDetectPosition and doChooseAddress check for.
     */
    protected GoogleMap mGoogleMap;
    /**
     * Created only on the Yandex path of onMapReady and shows the user's position with heading.
     */
    private UserLocationLayer userLocationLayer;
    // vars =======================================================`==========
    private int editableActivity = -1;
    /**
     * Road index passed in by doAcceptUpdatedOrder; on a reconnect the camera moves to this point,
     * and detectAddress shows it when geocoding is off.
     */
    private int mActIndex = -1;
    /**
     * Rebuilt on every API connection, so it is null until the first onConnected; onCameraIdle,
     * doStopCars and detectAddress check for that.
     */
    private MarkerDrawer mMarkerDrawer;
    /**
     * While non-null, detectAddress returns without starting a new lookup; detectAddress sets it
     * back to null before it returns.
     */
    private GeoCoding geoCoding;
    public boolean doGeoCoding = true;
    /**
     * doChooseAddress sets it to false and the next onCameraIdle sets it back to true; while it is
     * false, onCameraMove, doDetectPosition and the Yandex camera handler do nothing.
     */
    private boolean accessTitleEdit = true; // если true then доходит до сервера
    /**
     * The first onConnected only sets this flag; every later connection also moves the camera to
     * the road point at mActIndex.
     */
    private boolean isInit = false; // true после первого подключения
    /**
     * Fallback camera target for settingCamera when no device position is known yet.
     */
    private LatLng currentCity;
    /**
     * Filled from the last known location or from onLocationChanged; getPosition returns it and
     * may return null.
     */
    private LatLng myPosition;
    // data =======================================================`==========
    private Order mOrder;
    /**
     * Yandex map view; it is looked up only when the map type is YANDEX and stays null otherwise.
     */
    MapView mapview;
    /**
     * Name of the configured map type enum; it is set in onMapReady and again in doDetectPosition,
     * and is null before onMapReady, which doChooseAddress allows for.
     */
    String Map_name;
    // init =======================================================`==========

    public GoogleMaps(
            Context context,
            BaseMapActivity activity
    ) {
        super(context);
        // this activity
        mMapsActivityView = activity;
        // init api
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * Same as the two-argument constructor, but it also picks the road point that settingCamera
     * and detectAddress should show.
     */
    public GoogleMaps(
            Context context,
            BaseMapActivity activity,
            int editableActivity
    ) {
        this(context, activity);
        this.editableActivity = editableActivity;
    }

    /**
     * The location lookup started by doDetectPosition finishes asynchronously, so settingCamera
     * does not wait for it; if the lookup returns a location, its listener moves the camera again.
     * initializeVars runs first so that currentCity is set before settingCamera falls back to it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        Log.i("GoogleMaps", "onMapReady -> GoogleMap COMPLETE");

        // The connection callbacks capture the activity settings as they are at this moment; the
        // MarkerDrawer built on each connection reads them.
        mGoogleMap = setSettingsMap(
                googleMap, this.getConnectionCallbacks(mMapsActivityView.getCurrentSettings())
        );


        // Must be set before settingCamera, which compares it without a null check.
        Map_name = TaxiService.getInstance().getSettings().getMapType().name();
        if(Map_name.equals("YANDEX")) {
            MapKit mapKit = MapKitFactory.getInstance();
            mapview = mMapsActivityView.findViewById(R.id.mapview);
            userLocationLayer  = mapKit.createUserLocationLayer(mapview.getMapWindow());
            // Registers this object so that onCameraPositionChanged receives Yandex camera moves.
            mapview.getMap().addCameraListener(this);
            userLocationLayer.setVisible(true);
            userLocationLayer.setHeadingEnabled(true);
            // Yandex rotation is turned off, so the camera copy in onCameraPositionChanged can
            // keep the bearing at 0.
            mapview.getMap().setRotateGesturesEnabled(false);
        }
        initializeVars();
        doDetectPosition();
        settingCamera();
        overrideTiles();
    }

    /**
     * Builds the callbacks that run on each API connection and reconnection; the reconnection
     * happens through doStartCars.
     */
    private GoogleApiClient.ConnectionCallbacks getConnectionCallbacks(
            final TaxiServiceSettings settings
    ) {
        return new GoogleApiClient.ConnectionCallbacks()
        {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // On the first connection isInit is false, so only the flag is set; after
                // doStopCars and doStartCars the camera and titles go back to the road point at
                // mActIndex, unless a chosen address is being kept.
                if (isInit) {
                    if (accessTitleEdit) {
                        updateCameraPosition(mActIndex);
                    }
                }


                isInit = true;



                // старт автомобилей
                mMarkerDrawer = new MarkerDrawer(mMapsActivityView, mGoogleMap, settings.isShowCarsOnMap());
                mMarkerDrawer.startTimer(false);

                // Passes a null finish callback, so no address lookup follows this first load of
                // map points.
                mMarkerDrawer.showMapPointsInRadius(settings.isServiceAllowPlacesOnMap(), null);
            }

            @Override
            public void onConnectionSuspended(int i) {
            }
        };
    }

    /**
     * map types
     */
    protected void overrideTiles()
    {
        {  // normal
            // The Google map type is always set to normal here, whatever map type is configured.
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Sets the fallback city from the stored service position and registers the GNSS status
     * callback that shows or hides the GPS button.
     */
    private void initializeVars() {
        if (TaxiService.getInstance().getLatLng() != null) {
            currentCity = TaxiService.getInstance().getLatLng();
        } else {
            currentCity = new LatLng(46.975994, 31.988948); // Николаев
        }
        // settings
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Without fine-location permission it returns before registering the GNSS callback;
        // currentCity has already been set by then.
        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // listener for gps button
        if (locationManager != null) {
            // GpsStatus listeners are refused from Android 12 on; the GNSS status gives the same
            // started and stopped events. Other events, such as first fix or satellite status, are
            // ignored.
            LocationManagerCompat.registerGnssStatusCallback(locationManager, new GnssStatusCompat.Callback() {
                // A GNSS start shows the GPS button and a stop hides it; the callbacks run on the
                // main looper, so they can touch views directly.
                @Override
                public void onStarted() {
                    mMapsActivityView.showGpsButton(true); // TRUE
                }

                @Override
                public void onStopped() {
                    mMapsActivityView.showGpsButton(false); // FALSE
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Needs either fine or coarse location permission; it does nothing while a chosen address is
     * being kept.
     */
    @Override
    public void doDetectPosition() {
        if (!accessTitleEdit) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat
                .checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Read again here because this method can also be called from outside onMapReady.
        Map_name = TaxiService.getInstance().getSettings().getMapType().name();
        if (mGoogleMap != null) {
            // Turns on the Google map's my-location layer.
            mGoogleMap.setMyLocationEnabled(true);
        }

        // The activity-scoped listener is removed when the activity stops, so a late result does
        // not reach a stopped screen.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(mMapsActivityView, new OnSuccessListener<Location>()
                {
                    @Override
                    public void onSuccess(Location location)
                    {
                        // A null last location leaves the camera, the titles and the confirm
                        // button as they are.
                        if (location != null) {
                            myPosition = new LatLng(location.getLatitude(), location.getLongitude());
                            // обновляем позицию камеры
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(myPosition)
                                    .zoom(15)
                                    .bearing(0)
                                    .tilt(0)
                                    .build();
                            // Moves the Google camera at once (no animation) to zoom 15, facing
                            // north, with no tilt.
                            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            // детектируем адресс
                            detectAddress(
                                    new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude)
                            );
                            if(Map_name.equals("YANDEX")) {
                                mapview.getMap().move(
                                        new com.yandex.mapkit.map.CameraPosition(new Point(cameraPosition.target.latitude, cameraPosition.target.longitude), 15, 0.0f, 0.0f));
                            }
                            mMapsActivityView.showGpsButton(true);
                            // Stores the position on the shared service, so a later initializeVars
                            // uses it as currentCity.
                            TaxiService.getInstance().setLatLng(
                                    new LatLng(
                                            cameraPosition.target.latitude, cameraPosition.target.longitude
                                    )
                            );
                            mMapsActivityView.useConfirmButton(true);
                        }
                    }
                });
    }


    /**
     * Нужно загрузить сохраненные данные с диска
     */
    @Override
    public void doLoadPreferences(BaseMapActivity activity) {
        // Loads only when the shared service is empty: the company and its customer are read from
        // local storage by the activity's current taxi id, and both singletons are replaced.
        if (TaxiService.getInstance().isEmpty()) {
            int idCompany = activity.getCurrentIdTaxi();
            TaxiService company = new BaseHelper(getApplicationContext()).getCompanies(idCompany);
            TaxiService.getInstance().changeTaxi(company);
            Customer customer = new BaseHelper(getApplicationContext()).getCustomer(idCompany);
            Customer.getInstance().changeClient(customer);
        }
    }


    @Override
    public AddressPush doGetAddress()
    {
        // Returns the temporary address last written by detectAddress, doChooseAddress or
        // updateCameraPosition.
        return mOrder.getTemp();
    }


    @Override
    public LatLng getPositionOnMap()
    {

        // Before the map is ready it returns (0, 0) instead of a camera target.
        if (mGoogleMap != null) {
            return mGoogleMap.getCameraPosition().target;
        }
        return new LatLng(0,0);
    }


    @Override
    public LatLng getPosition()
    {
        // Null until a location has been received.
        return myPosition;
    }

    @Override
    public void onCameraMove()
    {
        // Keeps the titles of a chosen address while the camera moves to it.
        if (!accessTitleEdit) {
            return; // если подставили адресс то мы не подписываем его заголовок
        }
        mMapsActivityView.useConfirmButton(false); // - блочим кнопку пока пользователь двигает карту
        mMapsActivityView.setMapTitleAddress(getString(R.string.searching_for_address));
    }

    /**
     * The first idle after doChooseAddress only restores accessTitleEdit, so the chosen titles
     * stay. Otherwise it reloads map points around the camera and starts the address lookup when
     * they have loaded. The confirm button is enabled at once and does not wait for the lookup.
     */
    @Override
    public void onCameraIdle()
    {
        if (!accessTitleEdit) {
            accessTitleEdit = true;
            return;
        }
        final TaxiServiceSettings settings = mMapsActivityView.getCurrentSettings();

        // Before the first connection there is no drawer, so no lookup happens on this idle.
        if (mMarkerDrawer != null) {
            mMarkerDrawer.showMapPointsInRadius(
                    settings.isServiceAllowPlacesOnMap(),
                    new OkAsyncQuery.OnFinallyQuery() {
                        @Override
                        public void onFinish()
                        {
                            // Reads the Google camera target when the points have finished
                            // loading, not when the camera went idle.
                            detectAddress(mGoogleMap.getCameraPosition().target);
                        }
                    }
            );
        }
        mMapsActivityView.useConfirmButton(true); // - разблочим кнопку

    }

    @Override
    public void onLocationChanged(Location location)
    {
        // -- save current locations -- //
        if (location != null) {
            // Only stores the position; the camera does not follow it.
            myPosition = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void doAcceptUpdatedOrder(Order order, int actIndex)
    {
        // Stores the order and the index only; the camera and titles change on the next reconnect
        // or lookup.
        mOrder = order;
        mActIndex = actIndex;
    }

    @Override
    public void doChooseAddress(AddressPush address)
    {
        // Makes the next camera idle keep these titles instead of looking up the address again.
        accessTitleEdit = false;
        // обновляем level 2
        mMapsActivityView.setPlaceMapTitlePoint(
                address.placeConstructor(AddressPush.Place.POINT)
        );
        // обновляем level 1
        mMapsActivityView.setMapTitleAddress(
                address.placeConstructor(AddressPush.Place.ADDRESS)
        );
        // отдаем в камеру
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(address.getLatitudeLongitude())
                .zoom(15)
                .bearing(0)
                .tilt(0)
                .build();

        // Null before onMapReady; the Yandex map is moved only once the map type is known.
        if(Map_name!=null) {
            if (Map_name.equals("YANDEX")) {
                mapview.getMap().move(
                        new com.yandex.mapkit.map.CameraPosition(new Point(cameraPosition.target.latitude, cameraPosition.target.longitude), 15, 0.0f, 0.0f));
                // On the Yandex path the chosen position is also stored on the shared service.
                TaxiService.getInstance().setLatLng(new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude));
            }
        }

        if (mGoogleMap != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // помечаем в темпорари
        mOrder.setTemp(address);
    }

    @Override
    public void doStopCars()
    {
        // остготавливаем все что может сформировать запросы с сервера
        if (mMarkerDrawer != null) {
            // Stops the car timer and disconnects the API only when a drawer exists, that is,
            // after at least one connection.
            mMarkerDrawer.stopTimer();
            this.setGoogleApiDisconnect();
        }
    }
    @Override
    public void doStartCars()
    {
        // A new connection runs onConnected again; because isInit is already true, the camera also
        // goes back to the point at mActIndex.
        this.setGoogleApiConnect();
    }


    /**
     * Fills both title levels for a position from one of three sources: a stored road point when
     * geocoding is off, the marker point under the centre, or the geocoder.
     */
    private void detectAddress(final LatLng position)
    {
        // A null position leaves the titles as they are.
        if (position == null) {
            return;
        }

        // While a lookup object is held, no new lookup starts.
        if (geoCoding != null) {
            // мы уже запрашиваем адресс
            (new Address(Locale.US)).setAddressLine(0, getString(R.string.searching_for_address));
            return;
        }

        // doGeoCoding is false when the camera was just put on a stored order point by
        // settingCamera or updateCameraPosition. That stored address is shown instead of querying,
        // and geocoding is switched back on for the next call. With mActIndex at -1 the road index
        // comes from editableActivity. For example, with 3 road points and editableActivity 2, the
        // check 3 - 1 >= 2 passes and point 2 is shown; an editableActivity of -1 shows nothing.
        if (!doGeoCoding) {
            doGeoCoding = true;

            // если дейтвительно нужно взять адресс (nullable)
            if (mActIndex == -1) {
                if (mOrder != null) {
                    if (editableActivity > -1 && mOrder.getRoad().size() - 1 >= editableActivity) {
                        AddressPush address = mOrder.getRoad().get(editableActivity);
                        // обновляем level 2
                        mMapsActivityView.setPlaceMapTitlePoint(
                                getString(R.string.map_point)
                        );
                        // The generic map-point label stays in the title unless the road point has
                        // non-empty point text.
                        String point = address.placeConstructor(AddressPush.Place.POINT);
                        if (point != null && !point.isEmpty()) {
                            mMapsActivityView.setPlaceMapTitlePoint(point);
                        }
                        // обновляем level 1
                        mMapsActivityView.setMapTitleAddress(
                                address.placeConstructor(AddressPush.Place.ADDRESS)
                        );
                        // говорим кому надо
                        mOrder.setTemp(address);
                    }
                }

            } else if (mActIndex > -1 && mOrder.getRoad().size() > mActIndex) {
                // For example, with mActIndex 1 and a road of 2 points, point 1 is shown; an index
                // at or past the road size shows nothing.
                AddressPush address = mOrder.getRoad().get(mActIndex);
                // обновляем level 2
                mMapsActivityView.setPlaceMapTitlePoint(
                        getString(R.string.map_point)
                );
                String point = address.placeConstructor(AddressPush.Place.POINT);
                if (point != null && !point.isEmpty()) {
                    mMapsActivityView.setPlaceMapTitlePoint(point);
                }
                // обновляем level 1
                mMapsActivityView.setMapTitleAddress(
                        address.placeConstructor(AddressPush.Place.ADDRESS)
                );
                // говорим кому надо
                mOrder.setTemp(address);
            }
            // Returns in every case, so no geocoder query is made on this call.
            return;
        }

        // маленько по-хитрому, если есть точка, то мы для начала
        // проверяем, видим ли мы сейчас маркер в вёрд центрее
        if (mMarkerDrawer != null && mMarkerDrawer.hasPoint()) {
            //
            // если входим сюда - ничего не запрашаем с сервера
            // значит нежно самим "придумать" наш аддресс. вьюшки 1-го уровня буквенные
            // а считаем и отображаем заголовок 2-ого уровня аддреса = ибо точка
            //

            AddressPush addressPush = new AddressPush();
            // не пугаем через геокодинг, ставим точку
            addressPush.setDataType(4);
            // The one-line address is left empty, so the title text comes from the point name.
            addressPush.setOneStr("");
            addressPush.setPoint(mMarkerDrawer.getPoint().getName());
            addressPush.setLongitude(mMarkerDrawer.getPoint().getLatLng().longitude);
            addressPush.setLatitude(mMarkerDrawer.getPoint().getLatLng().latitude);
            // обновляем level 2
            mMapsActivityView.setPlaceMapTitlePoint(
                    addressPush.placeConstructor(AddressPush.Place.POINT)
            );
            // обновляем level 1
            mMapsActivityView.setMapTitleAddress(
                    addressPush.placeConstructor(AddressPush.Place.ADDRESS)
            );
            // помечаем в темпорари
            mOrder.setTemp(addressPush);

            ArrayList<AddressPush> addressPushes = new ArrayList<>();

            // Any stored place within 0.0004 degrees of the position in both latitude and
            // longitude replaces the point title, and the last match in the list wins. For
            // example, latitudes 46.9760 and 46.9763 differ by 0.0003, which passes.
            for (ModelPoint point : TaxiService.getInstance().getListPlace_yandex()) {
                if (Math.abs(position.latitude - point.getLatLng().latitude) < 0.0004
                            && Math.abs(position.longitude - point.getLatLng().longitude) < 0.0004
                            ) {
                    // обновляем level 2
                    mMapsActivityView.setPlaceMapTitlePoint(
                            point.getName()
                    );
                }
            }
        } else {

            // - высчитывем адресс с помощью геокодер апи ----- ----- ---- -- - //

            this.geoCoding = new GeoCoding(position, new GeoCoding.GeoCodingListener() {
                // The geocoder result fills both titles and becomes the temporary address before
                // stored places are checked.
                @Override
                public void onSuccess(AddressPush addressPush)
                {
                    // обновляем level 2
                    mMapsActivityView.setPlaceMapTitlePoint(
                            addressPush.placeConstructor(AddressPush.Place.POINT)
                    );
                    // обновляем level 1
                    mMapsActivityView.setMapTitleAddress(
                            addressPush.placeConstructor(AddressPush.Place.ADDRESS)
                    );
                    // помечаем в темпорари
                    mOrder.setTemp(addressPush);

                    ArrayList<AddressPush> addressPushes = new ArrayList<>();

                    for (ModelPoint point : TaxiService.getInstance().getListPlace_yandex()) {

                    // This check is tighter than the other branches: a difference of 0.0003
                    // degrees fails here, while 0.00005 passes.
                    if (Math.abs(position.latitude - point.getLatLng().latitude) < 0.0001
                                        && Math.abs(position.longitude - point.getLatLng().longitude) < 0.0001
                                ) {
                                    // обновляем level 2
                                    mMapsActivityView.setPlaceMapTitlePoint(
                                            point.getName()
                                    );
                    }
                    }
                }

                // For an empty result any point text is cleared and the generic map-point label is
                // shown; here mOrder is checked for null before the temporary address is stored.
                @Override
                public void onEmpty(AddressPush addressPush)
                {
                    if(addressPush.isPointExist())
                        addressPush.setPoint("");
                    // обновляем level 2
                    mMapsActivityView.setPlaceMapTitlePoint(
                            getString(R.string.map_point)
                    );
                    // обновляем level 1
                    mMapsActivityView.setMapTitleAddress(
                            addressPush.placeConstructor(AddressPush.Place.ADDRESS)
                    );
                    // помечаем в темпорари
                    if(mOrder!=null) {
                        mOrder.setTemp(addressPush);
                    }

                    ArrayList<AddressPush> addressPushes = new ArrayList<>();

                    for (ModelPoint point : TaxiService.getInstance().getListPlace_yandex()) {

                        // Uses the same 0.0004-degree window as the marker branch.
                        if (Math.abs(position.latitude - point.getLatLng().latitude) < 0.0004
                                    && Math.abs(position.longitude - point.getLatLng().longitude) < 0.0004
                                    ) {
                                        // обновляем level 2
                                        mMapsActivityView.setPlaceMapTitlePoint(
                                                point.getName()
                                        );
                        }
                    }
                }

                // Shows fixed prompt texts and leaves the temporary address unchanged.
                @Override
                public void onError(ServerFails fails)
                {
                    // обновляем level 1
                    mMapsActivityView.setMapTitleAddress(
                            getString(R.string.move_the_map_or_enter_the_address_manually)
                    );
                    // обновляем level 2
                    mMapsActivityView.setPlaceMapTitlePoint(
                            getString(R.string.address_not_detect)
                    );
                }
            });
        }
        // анулируем для порядка
        geoCoding = null;
    }

    /**
     * Chooses the camera target in rising priority: device position, else the fallback city; then
     * the first road point; then the road point at editableActivity.
     */
    private void settingCamera()
    {
        LatLng point = myPosition != null ? myPosition : currentCity;

        if (mOrder != null && mOrder.getRoad() != null && mOrder.getRoad().size() != 0 && mOrder.getRoad().get(0) != null) {
            // A latitude of 0 counts as an unset point, so the camera stays on the device or city
            // position and geocoding stays on.
            if (mOrder.getRoad().get(0).getLatitude() != 0) {
                point = new LatLng(mOrder.getRoad().get(0).getLatitude(), mOrder.getRoad().get(0).getLongitude());
                doGeoCoding = false;
            }
        }

        // если указан номер адреса из заказа то ставим камеру на него
        if (editableActivity > -1) {
            // For example, with a 3-point road and editableActivity 5, the check 2 >= 5 fails and
            // point 0 is used; with an empty road the earlier choice stays.
            if (mOrder != null && mOrder.getRoad().size() > 1) {
                if (mOrder.getRoad().size() - 1 >= editableActivity) {
                    point = new LatLng(mOrder.getRoad().get(editableActivity).getLatitude()
                            , mOrder.getRoad().get(editableActivity).getLongitude());
                } else {
                    point = new LatLng(mOrder.getRoad().get(0).getLatitude()
                            , mOrder.getRoad().get(0).getLongitude());
                }
            } else if (mOrder != null && mOrder.getRoad().size() == 1) {
                point = new LatLng(mOrder.getRoad().get(0).getLatitude()
                        , mOrder.getRoad().get(0).getLongitude());
            }
        }
        // The Yandex map opens at zoom 15, while the Google map opens at zoom 17.
        if(Map_name.equals("YANDEX")) {
            mapview.getMap().move(
                    new com.yandex.mapkit.map.CameraPosition(new Point(point.latitude, point.longitude), 15, 0.0f, 0.0f));
        }else{
        setSettingsCamera(mGoogleMap, point, 17.0f);
        }
    }

    /**
     * The parameter hides the field of the same name; onConnected passes the field in.
     */
    private void updateCameraPosition(int mActIndex)
    {
        LatLng newPos = null;

        if (mOrder != null) {
            if (mOrder.getRoad().size() > 0) {
                if (mActIndex > -1 && mOrder.getRoad().size() > mActIndex) {
                    AddressPush addressPush = mOrder.getRoad().get(mActIndex);
                    if (addressPush != null) {
                        // обновляем level 2
                        mMapsActivityView.setPlaceMapTitlePoint(
                                addressPush.placeConstructor(AddressPush.Place.POINT)
                        );
                        // обновляем level 1
                        mMapsActivityView.setMapTitleAddress(
                                addressPush.placeConstructor(AddressPush.Place.ADDRESS)
                        );
                        // помечаем позицию камеры
                        newPos = new LatLng(addressPush.getLatitude(), addressPush.getLongitude());
                        // помечаем в темпорари
                        mOrder.setTemp(addressPush);
                    }
                }
                // Set whenever the road is non-empty, even when the index gives no point, so the
                // next lookup shows a stored point instead of querying.
                doGeoCoding = false;
            }
        }

        // Without a valid road point neither camera moves.
        if (newPos == null) return;

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(newPos)
                .zoom(15)
                .bearing(0)
                .tilt(0)
                .build();

        // Stores the road point on the shared service before any camera moves.
        TaxiService.getInstance().setLatLng(
                new LatLng(
                        cameraPosition.target.latitude, cameraPosition.target.longitude
                )
        );

        // The Google camera is moved even on the Yandex path, so getPositionOnMap returns this
        // point.
        mGoogleMap.moveCamera(
                CameraUpdateFactory.newCameraPosition(cameraPosition)
        );
        if (Map_name.equals("YANDEX")) {
            mapview.getMap().move(
                    new com.yandex.mapkit.map.CameraPosition(new Point(newPos.latitude, newPos.longitude), 15, 0.0f, 0.0f));
        }
    }

    /**
     * MapKit calls this on every change of the Yandex camera, including partway through a move.
     */
    @Override
    public void onCameraPositionChanged(Map map, com.yandex.mapkit.map.CameraPosition cameraPosition, CameraUpdateSource cameraUpdateSource, boolean finished) {
        if(Map_name.equals("YANDEX")) {
            // The last flag is MapKit's "finished" flag, so this only runs once the Yandex camera
            // stops. The hidden GoogleMap camera is then moved to the same target, because
            // getPositionOnMap and the idle lookup read the Google camera, not the Yandex one.
            // Skipped after a move to an address the user chose: doChooseAddress has moved the
            // Google camera too, and its idle event keeps the chosen titles.
            if (finished && accessTitleEdit) {
                TaxiService.getInstance().setLatLng(new LatLng(cameraPosition.getTarget().getLatitude(), cameraPosition.getTarget().getLongitude()));
                // onCameraIdle runs before the Google camera is moved, so the point reload it
                // starts begins while the Google camera still holds the old target.
                onCameraIdle();

                mapview = mMapsActivityView.findViewById(R.id.mapview);
                // The confirm button is blocked while the Google camera is moved to match, and
                // unblocked right after.
                mMapsActivityView.useConfirmButton(false);

                // Copies the Yandex zoom, and keeps bearing and tilt at 0.
                CameraPosition cameraPositionG = new CameraPosition.Builder()
                        .target(new LatLng(cameraPosition.getTarget().getLatitude(), cameraPosition.getTarget().getLongitude()))
                        .zoom(cameraPosition.getZoom())
                        .bearing(0)
                        .tilt(0)
                        .build();
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPositionG));
                mMapsActivityView.useConfirmButton(true);
                // Looks up the address at the Yandex target directly, without waiting for the
                // point reload that onCameraIdle started.
                detectAddress(new LatLng(cameraPosition.getTarget().getLatitude(),cameraPosition.getTarget().getLongitude()));
            }
        }
    }
}
