/*
 * Lists the cars around the order's start. It first replaces the Order singleton with the order
 * from the intent, then lets BaseActivity choose a Yandex or Google layout from the service's map
 * type. It creates the map presenter and requests the car list from the server for the begin
 * position. Each returned Driver becomes a DriverView row with car and driver photos. Its continue
 * button puts the car id on the order and returns it. The Yandex MapKit view is started and
 * stopped together with the activity.
 */
package org.ta.easy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.mapview.MapView;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.InfoCars;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.view.DriverView;

/**
 * The cars near the order's first point (request 999 of the order screen): on the map, and listed
 * from the server. Picking one returns the order with that car as "ChoiceCarActivityResult", and
 * the order screen creates the order with it.
 */
public class ChoiceCar extends BaseMapActivity {
    private String Map_name;
    private MapView mapview;
    private LinearLayout mList;
    private TextView mState;

    @Override
    protected int getActivityIndex() {
        return 0;
    }

    @Override
    public int setResourceLayout() {
        TaxiService instance = TaxiService.getInstance();
        // setResourceLayout is called from BaseActivity.onCreate, so Map_name is set before
        // onStart and onStop read it.
        Map_name = instance.getSettings().getMapType().name();
        if (Map_name.equals("YANDEX")) {
            // MapKit gets its key before initialize, and both happen before the Yandex layout with
            // its MapView is inflated.
            MapKitFactory.setApiKey(instance.getYandex_key());
            MapKitFactory.initialize(this);
            return R.layout.activity_choice_car_yandex;
        }
        return R.layout.activity_choice_car;
    }

    @Override
    protected int getActivityToolbarMenu() {
        return 0;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // The order must be in place before super.onCreate, because getInitializeView and the
        // presenter read Order.getInstance(). The extras bundle is required here.
        Order.updateOrderInstance((Order) extras.getParcelable("THIS_IS_OUR_ORDER"));
        super.onCreate(savedInstanceState);
        // The map draws the cars too; on the Yandex map a tapped car is chosen the same way.
        getPresenterMaps();
        LatLng begin = extras.getParcelable("THIS_IS_BEGIN_PLACE");
        // mState was found in getInitializeView during super.onCreate, so it exists by this point.
        mState.setText(R.string.choice_car_loading);
        new InfoCars(new Options(TaxiService.getInstance(), Customer.getInstance()), begin, new InfoCars.OnCarPositionListener() {
            @Override
            public void onError(ServerFails error) {
                mState.setText(R.string.choice_car_empty);
            }

            @Override
            public void onSuccess(List<Driver> carList) {
                showCars(carList);
            }
        });
    }

    @Override
    protected void getInitializeView(Order order) {
        mList = findViewById(R.id.choice_car_list);
        mState = findViewById(R.id.choice_car_state);
    }

    private void showCars(List<Driver> cars) {
        mList.removeAllViews();
        // The state text stays visible only when the list is empty, and it then reads
        // choice_car_empty.
        mState.setVisibility(cars.isEmpty() ? View.VISIBLE : View.GONE);
        mState.setText(R.string.choice_car_empty);
        for (final Driver driver : cars) {
            DriverView driverView = new DriverView(this);
            driverView.setDriverInfo(driver);
            // Photos are loaded only for non-empty paths, which TaxiService turns into full URLs.
            // The placeholder shows while loading or when the load fails.
            if (!driver.getImageCar().isEmpty())
                Glide.with(this)
                        .load(TaxiService.getInstance().getUrlString(driver.getImageCar()))
                        .apply(new RequestOptions().placeholder(R.drawable.title_car_taxi_list))
                        .into(driverView.viewCarPhoto());
            if (!driver.getImageDriver().isEmpty())
                Glide.with(this)
                        .load(TaxiService.getInstance().getUrlString(driver.getImageDriver()))
                        .apply(new RequestOptions().placeholder(R.drawable.ic_user))
                        .into(driverView.viewDriverPhoto());
            driverView.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(driver);
                }
            });
            mList.addView(driverView);
        }
    }

    private void choose(Driver driver) {
        // This is the singleton filled from the intent in onCreate. Only the car id is changed
        // before it is returned.
        Order order = Order.getInstance();
        order.setIdCar(driver.getId());
        setResult(RESULT_OK, new Intent().putExtra("ChoiceCarActivityResult", order));
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Map_name.equals("YANDEX")) {
            // The map view is looked up here rather than in getInitializeView, and onStop relies
            // on onStart having set it.
            mapview = findViewById(R.id.mapview);
            mapview.onStart();
            MapKitFactory.getInstance().onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Map_name.equals("YANDEX")) {
            mapview.onStop();
            MapKitFactory.getInstance().onStop();
        }
    }

    // The screen has no address titles or confirm button.
    @Override
    public void setPlaceMapTitlePoint(String title) {
    }

    @Override
    public void setMapTitleAddress(String address) {
    }

    @Override
    public void useConfirmButton(boolean enable) {
    }

    @Override
    public void showGpsButton(boolean show) {
    }
}
