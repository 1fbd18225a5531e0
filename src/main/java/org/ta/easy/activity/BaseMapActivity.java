/*
 * Gives map screens two hooks. Subclasses find their views in getInitializeView, which runs after
 * BaseActivity has inflated the layout. They get a map presenter lazily from getPresenterMaps. The
 * first call builds the presenter, loads preferences, gives it the singleton Order and the
 * screen's route index, attaches it to the map fragment and starts position detection once
 * location is allowed. Car updates follow resume and pause only once a presenter exists.
 * getButtonAction writes the picked address into the route and either returns the order or opens
 * the order screen.
 */
package org.ta.easy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.map.GoogleMaps;
import org.ta.easy.map.iMap;

/**
 * Base of the map screens. The map presenter (GoogleMaps on the R.id.map fragment) is made on the
 * first getPresenterMaps call, so screens that drive their own map never get one.
 */
public abstract class BaseMapActivity extends BaseActivity {

    private GoogleMaps mPresenter;

    /**
     * @return the route point the screen works on, -1 when the presenter is given it otherwise
     */
    protected abstract int getActivityIndex();

    /**
     * @return the toolbar menu, 0 for none
     */
    protected abstract int getActivityToolbarMenu();

    protected abstract void getInitializeView(Order order);

    public abstract void setPlaceMapTitlePoint(String title);

    public abstract void setMapTitleAddress(String address);

    public abstract void useConfirmButton(boolean enable);

    public abstract void showGpsButton(boolean show);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the layout's views exist. The order passed is the
        // process-wide singleton.
        getInitializeView(Order.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getActivityToolbarMenu() != 0)
            getMenuInflater().inflate(getActivityToolbarMenu(), menu);
        return true;
    }

    /**
     * Overridable factory. MapAddressEdit returns a presenter that also knows the edited index, so
     * fields it needs must be set before the first getPresenterMaps call.
     */
    protected GoogleMaps createPresenterMaps() {
        return new GoogleMaps(this, this);
    }

    public iMap.Presenter getPresenterMaps() {
        if (mPresenter == null) {
            mPresenter = createPresenterMaps();
            mPresenter.doLoadPreferences(this);
            // Preferences, order and index are handed over before getMapAsync is requested.
            mPresenter.doAcceptUpdatedOrder(Order.getInstance(), getActivityIndex());
            SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // When the layout has no R.id.map fragment, no Google map is requested, but the
            // presenter is still created and returned.
            if (fragment != null)
                fragment.getMapAsync(mPresenter);
            // The device position is used once the location permission is there.
            getQueryPermission(PERMISSION_LOCATION).getCheckPermission(this, new PermissionApplication.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    // Runs immediately when the permission is already held, or later from the
                    // result callback. On a denial the position stays unknown and getMyPosition
                    // falls back to the service's position.
                    mPresenter.doDetectPosition();
                }

                @Override
                public void onPermissionDenied(String[] permissions) {
                }
            });
        }
        return mPresenter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first getPresenterMaps call there is nothing to start or stop.
        if (mPresenter != null)
            mPresenter.doStartCars();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPresenter != null)
            mPresenter.doStopCars();
    }

    /**
     * @return the device position, or the last position of the service when it is not known
     */
    public LatLng getMyPosition() {
        if (mPresenter != null && mPresenter.getPosition() != null)
            return mPresenter.getPosition();
        return TaxiService.getInstance().getLatLng();
    }

    /**
     * @return true when housing, entrance, room and comment are asked before going on
     */
    public boolean isExtraOptionsVisible() {
        return getCurrentSettings().isServiceRequiredAddressParams();
    }

    /**
     * Puts the address picked on the map into the route at index (after its end when index is
     * past it). An edit returns the order to the caller; otherwise the order screen opens.
     */
    public void getButtonAction(Order order, int index, boolean isEdit) {
        AddressPush temp = order.getTemp();
        // If nothing has been picked on the map yet, the route is unchanged and no screen opens.
        if (temp == null) return;
        List<AddressPush> road = order.getRoad();
        // An index equal to or beyond the size appends. For example, a 2-point route with index 5
        // gets a third point at position 2.
        if (index < road.size())
            road.set(index, temp);
        else
            road.add(temp);
        if (isEdit) {
            // In edit mode the order goes back to the caller as an extra and this screen closes.
            // Otherwise the order screen opens on top and this one stays on the stack.
            setResult(RESULT_OK, new Intent().putExtra("MapsActivityEditableResult", order));
            finish();
        } else {
            startActivity(new Intent(this, OrderActivity.class));
        }
    }
}
