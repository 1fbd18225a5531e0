/*
 * Shows a taxi order that is waiting for or under way with a car, on either a Yandex MapKit map or
 * a Google map fragment, depending on the configured map type. The activity takes its order from
 * saved state, the launch intent or the shared Order singleton, then hands it to
 * PresenterMapPendingOrder. The presenter drives the screen back through the
 * iMapsWaiting.ActivityView callbacks: status changes, search stages, car and driver details, and
 * the address list. The activity lifecycle methods forward to the presenter's doStart, doPause,
 * doStop and doDestroy. When the order completes or is cancelled, the screen moves on to rating or
 * back to address pick-up.
 */
package org.ta.easy.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.wajahatkarim3.easyflipview.EasyFlipView;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.activity.dialog.PhotoPreview;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.map.PresenterMapPendingOrder;
import org.ta.easy.map.iMapsWaiting;
import org.ta.easy.service.StatusObserver;
import org.ta.easy.utils.UIUtil;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.view.CustomViewHelper;
import org.ta.easy.view.recycler.RecyclerAddressListAdapter;

public class MapPendingOrder extends BaseActivity implements iMapsWaiting.ActivityView {
    
    /**
     * Intent extra key for the order Parcelable, read both in onCreate and in onNewIntent.
     */
    public static final String BUNDLE_KEY_ORDER = "THIS_IS_WHOLE_ORDER";
    
    private LinearLayout linerOnCarArrive;
    private LinearLayout linerSearch;
    private View mCancel;
    private ImageView mPhoneButton_02;
    private ImageView mPhoneButton_01;
    
    private TextView mDriverName;
    private TextView mTime;
    private TextView mCurrentStatus;
    private TextView colorCar;
    private TextView nameCar;
    private TextView numberCar;
    private TextView searchCar;
    LinearLayout after;
    MapView mapview;
    private ImageView mPhoneButton_011;
    private ImageView photoCar;
    private ImageView photoDriver;
    /**
     * URLs from the last doUpdateTaxiCarInfo call, kept so doSwitchCurrentStateView can load the
     * same images into the second card.
     */
    String carImage1, carDriver1;
    private ImageView photoCar1;
    private ImageView photoDriver1;
    private FrameLayout mContainer;

    private RecyclerAddressListAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    private iMapsWaiting.Presenter presenterMapsWaiting;
    private Order mOrder = new Order();
    private EasyFlipView driverImage;
    /** Flips both driver cards until the screen is destroyed. */
    private final Timer mFlipTimer = new Timer();
    private EasyFlipView driverImage1;
    /**
     * Name of the configured map type enum. "YANDEX" selects the MapKit branch in every lifecycle
     * method; any other value uses the Google SupportMapFragment layout.
     */
    String Map_name;


    @Override
    public int setResourceLayout() {
        TaxiService _service = TaxiService.getInstance();
        Map_name = _service.getSettings().getMapType().name();
        if(Map_name.equals("YANDEX")) {
            MapKitFactory.setApiKey(_service.getYandex_key());
            MapKitFactory.initialize(this);
        }
        if(!Map_name.equals("YANDEX")){
            return R.layout.activity_maps_waiting3;
        }else {
            return R.layout.activity_maps_waiting3_yandex;
        }
    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(BUNDLE_KEY_ORDER)) {
            setOrder(extras.getParcelable(BUNDLE_KEY_ORDER));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Map_name is read right after super.onCreate, so this relies on setResourceLayout having
        // run by this point.
        if (Map_name.equals("YANDEX")) {
            mapview = findViewById(R.id.mapview);
        }
        // Clears the end flag so onStart does not redirect at once; StatusObserver can set it
        // again while this screen is stopped.
        TaxiService.getInstance().set_isOrderEnd(false);
        StatusObserver.loadService(this, StatusObserver.class);
        Bundle extras = getIntent().getExtras();
        // Source order: saved state first, then the intent extra, which also refreshes the
        // singleton, then the singleton itself. A null extra leaves mOrder null, and the check
        // below then centres on the company location.
        if (savedInstanceState != null && savedInstanceState.containsKey("our_order_is")) {
            setOrder(savedInstanceState.getParcelable("our_order_is"));
        } else if (extras != null && extras.containsKey(BUNDLE_KEY_ORDER)) {
            Order major = extras.getParcelable(BUNDLE_KEY_ORDER);
            setOrder(major);
            if (major != null)
                Order.updateOrderInstance(major);
        } else {
            setOrder(Order.getInstance());
        }

        SupportMapFragment supportMapFragment =
            (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mContainer = findViewById(R.id.container);
        initView();
        BaseHelper helper = new BaseHelper(getApplicationContext());
        TaxiService localService = helper.getCompanies(getCurrentIdTaxi());
        // The presenter is centred on the first route address when one exists. For example, a
        // first address at latitude 0, longitude 0 uses localService.getLatLng() instead.
        if (mOrder != null && mOrder.isRoadExist(0)) {
            final LatLng latLng = mOrder.getRoad(0).getLatitudeLongitude();
            // An empty first address falls back to the company location
            LatLng taxiLatLng = latLng.latitude == 0 && latLng.longitude == 0 ?
                                localService.getLatLng() : latLng;
            presenterMapsWaiting =
                new PresenterMapPendingOrder(this, this, supportMapFragment, taxiLatLng);

            // CameraPosition takes target, zoom, azimuth and tilt, so this is zoom 15 with no
            // rotation or tilt, aimed at the first route point's raw coordinates.
            if (Map_name.equals("YANDEX")) {
                mapview.getMap().move(
                        new CameraPosition(new Point(mOrder.getRoad().get(0).getLatitude(), mOrder.getRoad().get(0).getLongitude()), 15, 0, 0));
            }
        } else {
            // With no order or no first address, both maps start at the company location.
            presenterMapsWaiting = new PresenterMapPendingOrder(this, this, supportMapFragment,
                                                                localService.getLatLng());

            if (Map_name.equals("YANDEX")) {
            mapview.getMap().move(
                    new CameraPosition(new Point(localService.getLatLng().latitude, localService.getLatLng().longitude), 15, 0, 0));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate checks first on recreation.
        outState.putParcelable("our_order_is", mOrder);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The observer added here is removed in both onPause and onStop.
        new UIUtil().addViewTreeObserver(this, mContainer);
        presenterMapsWaiting.doStart(mOrder);
        // The MapView is looked up again here, and both the view and MapKitFactory must get
        // onStart for the Yandex map to render.
        if (Map_name.equals("YANDEX")) {
            mapview = findViewById(R.id.mapview);
            mapview.onStart();
            MapKitFactory.getInstance().onStart();
        }
        // Handles an order that ended while the screen was stopped. Without driver rating, it
        // clears the order and restarts at pick-up. Otherwise it opens EvaluateActivity.
        // NEW_TASK|CLEAR_TASK removes this screen from the back stack.
        if (TaxiService.getInstance().get_isOrderEnd()) {
            if (!getCurrentSettings().isUseDriverRate()) {
                Order.getInstance().cleanAll();
                Intent intent = new Intent(getBaseContext(), MapAddressPickUp.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return;
            }
            // The id is read before cleanAll because mOrder may be the singleton instance itself
            // (see onCreate).
            int oId = mOrder.getIdOrder();
            Intent intent = new Intent(getBaseContext(), EvaluateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("evaluate_order_id", oId);
            startActivity(intent);
            Order.getInstance().cleanAll();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // doStart is also called in onStart, so a normal start calls it twice.
        presenterMapsWaiting.doStart(mOrder);
    }

    @Override
    protected void onStop() {
        super.onStop();
        new UIUtil().removeViewTreeObserver(this, mContainer);
        // The presenter's doStop is called only for the Google map; the Yandex branch stops the
        // MapView and MapKit instead.
        if(!Map_name.equals("YANDEX")) {
            presenterMapsWaiting.doStop();
        }
        if (Map_name.equals("YANDEX")) {
            mapview.onStop();
            MapKitFactory.getInstance().onStop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        new UIUtil().removeViewTreeObserver(this, mContainer);
        presenterMapsWaiting.doPause();
        // Prevents the cancel progress dialog from outliving the visible window; onChangeState
        // dismisses it too.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenterMapsWaiting.doDestroy();
        // Stops both flip tasks, which share this Timer. A cancelled java.util.Timer cannot
        // schedule again.
        mFlipTimer.cancel();
    }

    /**
     * Binds the views and wires the listeners. The three call buttons each get their own listener
     * from getWhenWantToCall, tinted with the brand colour. The progress dialog is created after
     * the cancel listener is set, but the listener only uses it on a later click.
     */
    private void initView() {
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setHasFixedSize(false);
        mAdapter = new RecyclerAddressListAdapter(this);
        recyclerView.setLayoutManager(mAdapter.getLayoutManager());
        recyclerView.setAdapter(mAdapter);

        linerOnCarArrive = findViewById(R.id.linerOnCarArrive);
        linerSearch = findViewById(R.id.linerSearch);
        searchCar = findViewById(R.id.searchCar);
        mCurrentStatus = findViewById(R.id.timeArrival);
        mTime = findViewById(R.id.waiting);
        mDriverName = findViewById(R.id.driver);
        nameCar = findViewById(R.id.nameCar);
        colorCar = findViewById(R.id.colorCar);
        numberCar = findViewById(R.id.numberCar);
        mPhoneButton_01 = findViewById(R.id.callImage011);
        mPhoneButton_011 = findViewById(R.id.callImage01);
        int color = TaxiService.getInstance().getBrandColor();
        mPhoneButton_01.setColorFilter(color);
        mPhoneButton_011.setColorFilter(color);
        mPhoneButton_01.setOnClickListener(getWhenWantToCall());
        mPhoneButton_011.setOnClickListener(getWhenWantToCall());
        mPhoneButton_02 = findViewById(R.id.callImage02);
        mPhoneButton_02.setColorFilter(color);
        // The company-phone button is hidden when the company lists no phones; showSearchingCar
        // stage 2 sets it visible again.
        if (getCurrentInfo().isPhonesEmpty()) {
            mPhoneButton_02.setVisibility(View.GONE);
        }
        mPhoneButton_02.setOnClickListener(getWhenWantToCall());

        after = findViewById(R.id.linear_driver111);
        photoCar = findViewById(R.id.photo_car);
        photoDriver = findViewById(R.id.photo_driver);
        photoCar1 = findViewById(R.id.photo_car1);
        photoDriver1 = findViewById(R.id.photo_driver1);
        mCancel = findViewById(R.id.cancel);
        mCancel.setEnabled(true);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                showMessageCancelOrder(new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        // Asks the presenter to remove the order by id and shows progress until
                        // onChangeState or onPause dismisses it.
                        presenterMapsWaiting.doOrderRemove(mOrder.getIdOrder());
                        mProgressDialog.show();
                        dialogInterface.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });
        driverImage = findViewById(R.id.driver_image);
        driverImage1 = findViewById(R.id.driver_image1);
        mProgressDialog = new ProgressDialog(MapPendingOrder.this, R.style.DialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.cancel_order));
        // Starts both card flips immediately, on the shared timer.
        setFlippable();
        setFlippable1();
        // Only the first card opens the photo preview, passing the order's driver model under
        // "DRIVER_KEY".
        driverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), PhotoPreview.class ).putExtra("DRIVER_KEY",mOrder.getDriverModel()));
            }
        });
    }

    /**
     * Index 0 is the "yes" listener and index 1 the "no" listener; fewer than two arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private void showMessageCancelOrder(DialogInterface.OnClickListener... onClickListener) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.cancel_order))
            .setMessage(R.string.ask_cancel_content)
            .setPositiveButton(android.R.string.yes, onClickListener[0])
            .setNegativeButton(android.R.string.no, onClickListener[1])
            .show();
    }

    @Override
    public void setOrder(Order thisOrder) {
        this.mOrder = thisOrder;
    }

    @Override
    public Order getOrder() {
        return mOrder;
    }

    @Override
    public void onChangeState(OrderStatus status) {

        switch (status) {
            case ORDER_CANCELED:
                if (mProgressDialog != null) mProgressDialog.dismiss();
                finish();
                Intent i = new Intent(MapPendingOrder.this, MapAddressPickUp.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            case ORDER_COMPLETE:
                if (!getCurrentSettings().isUseDriverRate()) {
                    Order.getInstance().cleanAll();

                    Intent intent = new Intent(getBaseContext(), MapAddressPickUp.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
                }
                // Read before cleanAll for the same reason as in onStart.
                int oId = mOrder.getIdOrder();
                Intent intent = new Intent(getBaseContext(), EvaluateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("evaluate_order_id", oId);
                startActivity(intent);
                Order.getInstance().cleanAll();
                break;
            default:
                if (mProgressDialog != null) mProgressDialog.dismiss();
                break;
        }
    }

    @Override
    public void onOrderAddresses(List<AddressPush> mListAddresses) {
        mAdapter.setDataChanged(mListAddresses);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showSearchingCar(int stage) {
        LinearLayout.LayoutParams llp;
        switch (stage) {
            case 0:
                llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                after.setLayoutParams(llp);
                mPhoneButton_02.setVisibility(View.INVISIBLE);
                mPhoneButton_01.setVisibility(View.INVISIBLE);
                mPhoneButton_011.setVisibility(View.INVISIBLE);
                searchCar.setText(getString(R.string.searching_car));
                break;
            case 1:
                llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                after.setLayoutParams(llp);
                mPhoneButton_01.setVisibility(View.INVISIBLE);
                mPhoneButton_011.setVisibility(View.INVISIBLE);
                mPhoneButton_02.setVisibility(View.INVISIBLE);
                searchCar.setText(getString(R.string.order_in_process));
                break;
            case 2:
                llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                after.setLayoutParams(llp);
                mPhoneButton_01.setVisibility(View.VISIBLE);
                mPhoneButton_02.setVisibility(View.VISIBLE);
                mPhoneButton_011.setVisibility(View.VISIBLE);
                searchCar.setText(getString(R.string.car_is_assigned));
                break;
            case 3:
                llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mPhoneButton_01.setVisibility(View.VISIBLE);
                mPhoneButton_011.setVisibility(View.VISIBLE);
                after.setLayoutParams(llp);
                searchCar.setText(getString(R.string.car_arrived));
                break;
            case 4:
                llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mPhoneButton_01.setVisibility(View.VISIBLE);
                mPhoneButton_011.setVisibility(View.VISIBLE);
                after.setLayoutParams(llp);
                searchCar.setText(getString(R.string.nice_trip));

        }
        // Stage 4 (trip under way) does not re-enable cancel, so a cancel button disabled by
        // doSwitchCurrentStateView stays disabled during the trip.
        if (stage < 4) {
            mCancel.setEnabled(true);
        }
        linerSearch.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSearchingCar() {
        linerSearch.setVisibility(View.GONE);
    }

    @Override
    public void showArrivalCar() {
        mCancel.setEnabled(true);
        linerOnCarArrive.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideArrivalCar() {
        linerOnCarArrive.setVisibility(View.GONE);
    }

    @Override
    public void doUpdateTaxiCarInfo(String timeArrived, String comInfo, String carDescription, String carTitleColor,
                                    String carTitleNumber, String urlImage, String urlDriver, String driverName) {
        mCurrentStatus.setText(timeArrived);
        mTime.setText(comInfo);
        nameCar.setText(carDescription);
        colorCar.setText(carTitleColor);
        numberCar.setText(carTitleNumber);

        if (urlImage != null && !urlImage.equals("")) {
            Glide.with(getApplicationContext()).load(
                    TaxiService.getInstance().getUrlString(urlImage)).apply(new RequestOptions()
                    .placeholder(R.drawable.title_car_taxi_list)).into(photoCar);
        }
        if (urlDriver != null && !urlDriver.equals("")) {
            Glide.with(getApplicationContext()).load(
                    TaxiService.getInstance().getUrlString(urlDriver)).apply(new RequestOptions()
                    .placeholder(R.drawable.ic_user)).into(photoDriver);
        }

        mDriverName.setText(driverName);
        carDriver1 = urlDriver;
        carImage1 = urlImage;
    }

    @Override
    public void doPhoneButtonVisible(boolean isVisible) {
        // Affects only the first driver call button, and uses GONE rather than INVISIBLE when
        // hidden.
        mPhoneButton_01.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void doSwitchCurrentStateView() {
        mCancel.setEnabled(false);
        mCancel.setVisibility(View.INVISIBLE);
        findViewById(R.id.before).setVisibility(View.GONE);
        findViewById(R.id.after).setVisibility(View.VISIBLE);
        TextView dN = findViewById(R.id.driver1);
        dN.setText(mDriverName.getText().toString());
        if (carImage1 != null && !carImage1.equals("")) {
            Glide.with(getApplicationContext()).load(
                    TaxiService.getInstance().getUrlString(carImage1)).apply(new RequestOptions()
                    .placeholder(R.drawable.title_car_taxi_list)).into(photoCar1);
        }
        if (carDriver1 != null && !carDriver1.equals("")) {
            Glide.with(getApplicationContext()).load(
                    TaxiService.getInstance().getUrlString(carDriver1)).apply(new RequestOptions()
                    .placeholder(R.drawable.ic_user)).into(photoDriver1);
        }
    }

    @Override public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    /**
     * Runs at a fixed rate every 4500 ms from time 0 on the Timer's background thread, so the flip
     * is posted to the UI thread.
     */
    private void setFlippable() {
        mFlipTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        driverImage.flipTheView(true);
                    }
                });
            }
        }, 0, 4500);
    }

    /**
     * Same schedule as setFlippable for the second card, sharing the same Timer thread.
     */
    private void setFlippable1() {
        mFlipTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        driverImage1.flipTheView(true);
                    }
                });
            }
        }, 0, 4500);
    }

    /**
     * On click, it first checks the phone-call permission. If granted, it adds the driver's phone
     * only when the order has a driver, settings allow showing it and it is non-empty; otherwise
     * it passes "". CustomViewHelper then gets the company phones plus that driver phone. If the
     * permission is denied, nothing happens.
     */
    private View.OnClickListener getWhenWantToCall() {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The company info is read at click time, not when the listener is created.
                final TaxiServiceInfo taxiServiceInfo = getCurrentInfo();
                getQueryPermission(PERMISSION_PHONE_CALL).getCheckPermission(MapPendingOrder.this, new PermissionApplication.OnPermissionListener() {
                    @Override public void onPermissionGranted() {
                        String curPhone = "";
                        if (mOrder.getDriverModel() != null && getCurrentSettings().isShowDriverPhone()) {

                            Driver curDriver = mOrder.getDriverModel();
                            if ((curDriver != null) && !curDriver.isPhoneEmpty()) {

                                curPhone = curDriver.getPhone();
                            }
                        }
                        CustomViewHelper helper = new CustomViewHelper(MapPendingOrder.this);
                        helper.getCallTo(taxiServiceInfo.getPhones(), curPhone);
                    }

                    @Override public void onPermissionDenied(String[] perm) {

                    }
                });

            }
        };
    }
}
