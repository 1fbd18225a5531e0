/*
 * Sets up every screen in a fixed order: restore the chosen service into the singletons, inflate
 * the subclass layout, then install the toolbar and its up button. Subclasses read the UserInfo
 * preferences, the current id and the service data through the getters. They build permission
 * requests with getQueryPermission, and this class forwards the answers to PermissionApplication.
 * Settings come from the TaxiService singleton, while tariffs and info are read from the database
 * on every call.
 */
package org.ta.easy.activity;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.utils.base.BaseHelper;

/**
 * Base of every screen: loads the current taxi service (the "id" preference) into TaxiService and
 * Customer when the process starts without it, sets the layout and the toolbar, and gives the
 * service data, the preferences and the permission requests to the screens.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static final int PERMISSION_PHONE_CALL = 101;
    public static final int PERMISSION_LOCATION = 102;

    private Toolbar mToolbar;

    /**
     * @return the layout of the screen
     */
    public abstract int setResourceLayout();

    /**
     * @return true when the action bar shows the up button
     */
    public abstract boolean setDisplayHomeAsUpEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because map subclasses read TaxiService settings
        // inside setResourceLayout to pick their layout. After a process restart those settings
        // would otherwise be empty.
        loadCurrentService();
        setContentView(setResourceLayout());
        mToolbar = findViewById(R.id.toolbar);
        // A layout without R.id.toolbar leaves mToolbar null. A toolbar is installed only when no
        // action bar exists yet.
        if (mToolbar != null && getSupportActionBar() == null)
            setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(setDisplayHomeAsUpEnabled());
    }

    /**
     * Fills TaxiService and Customer from the stored service when they do not hold it yet.
     */
    private void loadCurrentService() {
        int id = getCurrentIdTaxi();
        TaxiService service = TaxiService.getInstance();
        // Id 0 means no service has been chosen, and a matching id means the singletons already
        // hold it. The database is therefore read only after a process restart or a change of the
        // stored id.
        if (id == 0 || service.getId() == id) return;
        BaseHelper helper = new BaseHelper(getApplicationContext());
        service.changeTaxi(helper.getCompanies(id));
        service.setSettings(helper.getSettings(), this);
        service.setTariffsList(helper.getTariffs());
        // The API version is not read from the database. It comes from the "version" preference
        // written when a service is chosen, and defaults to 0.0.0.
        service.setApi(getPreferences().getString("version", "0.0.0"));
        Customer.getInstance().changeClient(helper.getCustomer(id));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This forwarding is what lets QueryPermission listeners run, so a subclass overriding
        // this method must call super.
        PermissionApplication.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public SharedPreferences getPreferences() {
        return getSharedPreferences("UserInfo", MODE_PRIVATE);
    }

    /**
     * @return the id of the current taxi service, 0 before one is chosen
     */
    public int getCurrentIdTaxi() {
        return getPreferences().getInt("id", 0);
    }

    public TaxiServiceSettings getCurrentSettings() {
        return TaxiService.getInstance().getSettings();
    }

    /**
     * Unlike getCurrentSettings, this builds a new BaseHelper and reads the database on each call.
     */
    public TaxiServiceTariffs getCurrentTariffs() {
        return new BaseHelper(getApplicationContext()).getTariffs();
    }

    public TaxiServiceInfo getCurrentInfo() {
        return new BaseHelper(getApplicationContext()).getInfo();
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Any code other than PERMISSION_PHONE_CALL gets the fine and coarse location pair.
     */
    public PermissionApplication.QueryPermission getQueryPermission(int code) {
        if (code == PERMISSION_PHONE_CALL)
            return new PermissionApplication.QueryPermission(code, Manifest.permission.CALL_PHONE);
        return new PermissionApplication.QueryPermission(code,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Paints the button with the given (brand) colour.
     */
    public void set_buttons(Button button, int color) {
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(color));
    }
}
