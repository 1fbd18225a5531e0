/*
 * Chooses the current taxi service. When launched with a stored id, it only forwards to the
 * pick-up map. Otherwise it requests the services near a position from the server and lists them
 * by name and city. Picking one sends get_settings to that service. On the answer it rewrites the
 * TaxiService and Customer singletons, the database and the UserInfo preferences, then restarts
 * the task on the pick-up map. The id preference is written after the other data, so a stored id
 * always comes with saved settings.
 */
package org.ta.easy.activity.menu;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import es.dmoral.toasty.Toasty;

import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.CommandQuery;
import org.ta.easy.queries.api.TaxiServices;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.base.BaseHelper;

/**
 * The taxi services near a position (the "GoogleMapLatLngCoordinates" extra, or the device's last
 * known position). The chosen one is saved with its settings, tariffs and info and becomes the
 * current one, then the pick-up map opens. This is also the launcher: with a service already
 * chosen it opens the pick-up map straight away.
 */
public class ActivityTaxiServiceList extends BaseActivity {
    private static final String TAG = "ActivityTaxiServiceList";
    private static final String EXTRA_POSITION = "GoogleMapLatLngCoordinates";

    private final List<TaxiService> mServices = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mState;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_taxi_service_list;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        // The up button appears only when another screen opened this one with a position. As the
        // launcher there is nothing to go back to.
        return getIntent().hasExtra(EXTRA_POSITION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started as the launcher with a service already chosen.
        if (getCurrentIdTaxi() != 0 && !getIntent().hasExtra(EXTRA_POSITION)) {
            startActivity(new Intent(this, MapAddressPickUp.class));
            finish();
            return;
        }
        mState = findViewById(R.id.taxi_list_state);
        ListView list = findViewById(R.id.taxi_list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mServices and the adapter rows are filled together in onSuccess in the same
                // order, so list positions match.
                chooseService(mServices.get(position));
            }
        });

        LatLng position = getIntent().getParcelableExtra(EXTRA_POSITION);
        // Without the extra, the last known device position is used. It can still be null, and it
        // is passed to TaxiServices unchanged.
        if (position == null)
            position = getLastPosition();
        mState.setText(R.string.taxi_list_loading);
        new TaxiServices(position, new TaxiServices.OnTaxiServiceTaskListener() {
            @Override
            public void onSuccess(List<TaxiService> taxiService) {
                mServices.clear();
                mServices.addAll(taxiService);
                mAdapter.clear();
                for (TaxiService service : taxiService)
                    mAdapter.add(service.getCity().isEmpty() ? service.getName()
                            : String.format("%s (%s)", service.getName(), service.getCity()));
                mState.setVisibility(View.GONE);
                // The drawer shows the list item only when there is a choice.
                getPreferences().edit().putBoolean("services", taxiService.size() > 1).apply();
            }

            @Override
            public void onError(ServerFails reason) {
                mState.setText(R.string.taxi_list_error);
            }

            @Override
            public void onCacheRead() {
            }
        });
    }

    private LatLng getLastPosition() {
        // Only the fine location permission is checked, and without it no position is sought.
        // Enabled providers are tried in the order returned, and the first one with a last fix
        // wins.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return null;
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null)
                return new LatLng(location.getLatitude(), location.getLongitude());
        }
        return null;
    }

    /**
     * Asks the service's server for its settings, tariffs and info (get_settings), then saves the
     * service with them, makes it current and opens the pick-up map.
     */
    private void chooseService(final TaxiService service) {
        final BaseHelper helper = new BaseHelper(getApplicationContext());
        // The customer stored for the new service's id is looked up before the request, because
        // the request options carry it.
        final Customer customer = helper.getCustomer(service.getId());
        mState.setVisibility(View.VISIBLE);
        mState.setText(R.string.taxi_list_loading);

        // No fields are sent. The answer's version, settings, tariffs and info are read with opt,
        // so a missing part reaches its constructor as null.
        CommandQuery.send(new Options(service, customer), "get_settings", null, new CommandQuery.OnAnswerListener() {
            @Override
            public void onAnswer(JSONObject answer) {
                TaxiService current = TaxiService.getInstance();
                // The singletons change only after the server answers, so a failed request leaves
                // the previous service current.
                current.changeTaxi(service);
                helper.addCompany(service.getContentValues());
                Customer.getInstance().changeClient(customer);
                String version = answer.optString("version", "0.0.0");
                current.setApi(version);
                // The version is kept in preferences because BaseActivity.loadCurrentService
                // restores it from there, not from the database.
                getPreferences().edit().putString("version", version).apply();
                current.setSettings(new TaxiServiceSettings(answer.optJSONObject("settings")), ActivityTaxiServiceList.this);
                TaxiServiceTariffs tariffs = new TaxiServiceTariffs(answer.optJSONObject("tariffs"));
                helper.addSettings(tariffs.getContentValues());
                current.setTariffsList(tariffs);
                helper.addSettings(new TaxiServiceInfo(answer.optJSONObject("info")).getContentValues());
                // Written last. From here on, BaseActivity.loadCurrentService and the launcher
                // path treat this service as the chosen one.
                getPreferences().edit().putInt("id", service.getId()).apply();
                Intent intent = new Intent(ActivityTaxiServiceList.this, MapAddressPickUp.class);
                // Clearing the task removes this list and every earlier screen, so the pick-up map
                // starts a fresh back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFail(CommandQuery.Fail fail) {
                // The list stays open, so another service can be tried.
                mState.setText(R.string.taxi_list_error);
                Toasty.error(getApplicationContext(), fail.getMessage()).show();
            }
        });
    }
}
