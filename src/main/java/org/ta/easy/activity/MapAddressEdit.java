/*
 * Moves one point of the order's route on the map. The index extra is read before super.onCreate
 * so that createPresenterMaps can build the presenter with it. The drawer is locked closed, and
 * the continue button writes the picked address into the route through getButtonAction in edit
 * mode. The presenter drives the screen back through setPlaceMapTitlePoint, setMapTitleAddress,
 * useConfirmButton and showGpsButton. Yandex MapKit is initialised in setResourceLayout and
 * started and stopped with the activity.
 */
package org.ta.easy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.mapview.MapView;

import es.dmoral.toasty.Toasty;

import org.ta.easy.R;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.map.GoogleMaps;

/**
 * Edits the route point "index" of the order on the pick-up map (request 888 of the order
 * screen); an index past the route's end adds a point. The edited order goes back as
 * "MapsActivityEditableResult".
 */
public class MapAddressEdit extends BaseMapActivity {
    private String Map_name;
    private int mIndex;
    private MapView mapview;
    private TextView placeMapTitlePoint, mapTitleAddress;
    private Button mAction;
    private ImageView gpsButton;

    @Override
    protected int getActivityIndex() {
        // The presenter takes the point from its editable index instead.
        return -1;
    }

    @Override
    public int setResourceLayout() {
        TaxiService instance = TaxiService.getInstance();
        Map_name = instance.getSettings().getMapType().name();
        if (Map_name.equals("YANDEX")) {
            MapKitFactory.setApiKey(instance.getYandex_key());
            MapKitFactory.initialize(this);
            return R.layout.activity_main_map_pick_yandex;
        }
        return R.layout.activity_main_map_pick;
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
    protected GoogleMaps createPresenterMaps() {
        // Overrides the factory so the first getPresenterMaps call builds the presenter around
        // mIndex, which must already be set.
        return new GoogleMaps(this, this, mIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is read first because super.onCreate and getPresenterMaps below both lead to code
        // that needs mIndex. A missing extra edits point 0, the start.
        mIndex = getIntent().getIntExtra("index", 0);
        super.onCreate(savedInstanceState);
        getPresenterMaps();
    }

    @Override
    protected void getInitializeView(final Order order) {
        DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
        // Layouts without a drawer skip this step. Where a drawer exists, it stays shut so the
        // menu cannot be opened while editing.
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mapTitleAddress = findViewById(R.id.mapTitleAddress);
        placeMapTitlePoint = findViewById(R.id.PlaceMapTitlePoint);
        mAction = findViewById(R.id.btnAction);
        mAction.setText(R.string.do_continue);
        set_buttons(mAction, TaxiService.getInstance().getBrandColor());
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An undetected address is refused, as on the pick-up screen.
                if (getString(R.string.address_not_detect).equals(placeMapTitlePoint.getText().toString())
                        || order.getTemp() == null) {
                    Toasty.error(getBaseContext(), R.string.please_add_address, Toast.LENGTH_LONG).show();
                    return;
                }
                // With a 3-point route, index 1 replaces the second point and index 3 adds a
                // fourth.
                getButtonAction(order, mIndex, true);
            }
        });
        gpsButton = findViewById(R.id.gpsButton);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through getPresenterMaps, so the tap reaches the presenter that was created
                // in onCreate.
                getPresenterMaps().doDetectPosition();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop expects mapview to have been set here.
        if (Map_name.equals("YANDEX")) {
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

    @Override
    public void setPlaceMapTitlePoint(String title) {
        placeMapTitlePoint.setText(title);
    }

    @Override
    public void setMapTitleAddress(String address) {
        // The address is set as the hint, so it shows only while the field has no text.
        mapTitleAddress.setHint(address);
    }

    @Override
    public void useConfirmButton(boolean enable) {
        mAction.setEnabled(enable);
    }

    @Override
    public void showGpsButton(boolean show) {
        gpsButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
