package org.ta.easy.activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.navigation.NavigationView;
import java.io.File;
import java.util.List;
import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.activity.menu.ActivityPromo;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.activity.menu.BonusActivity;
import org.ta.easy.activity.menu.Messages;
import org.ta.easy.activity.menu.PaymentCards;
import org.ta.easy.activity.menu.ProfileSettings;
import org.ta.easy.activity.menu.SwitchTripsLists;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Message;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.iMap;
import org.ta.easy.orderConfirm.FOrderConfirmView;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.view.CustomViewHelper;
import org.ta.easy.view.widget.NoParentImageView;

/**
 * Main ordering screen on the map. It builds the navigation drawer from the customer, the current
 * taxi service info and settings, and routes drawer items to menu activities.
 */
public class OrderActivity extends BaseMapActivity implements FOrderConfirmView, OnMapReadyCallback, iMap.ActivityView {

    private NavigationView mNavigationView;
    DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both views present is exactly the case where initNavigationView created and registered
        // mToggle, so this removal pairs with addDrawerListener. Clearing the item listener drops
        // the anonymous listener that holds this activity.
        if (mDrawerLayout != null && mNavigationView != null) {
            mDrawerLayout.removeDrawerListener(mToggle);
            mNavigationView.setNavigationItemSelectedListener(null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // mToggle stays null when the layout has no drawer or navigation view. Syncing after
        // restore makes the indicator match the drawer's restored open or closed state.
        if (mToggle != null) {
            mToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mToggle != null) {
            mToggle.onConfigurationChanged(newConfig);
        }
    }

    private void initNavigationView(Customer org) {
        mDrawerLayout = findViewById(R.id.drawerLayout);
        mNavigationView = findViewById(R.id.navigation);
        if (mNavigationView != null) {
            initMenu(mNavigationView);
            mNavigationView.setNavigationItemSelectedListener(getNavigationViewListener());
            View headers = mNavigationView.getHeaderView(0);
            // Declared final so the toggle's callbacks can read it. It is null when there is no
            // header, and onDrawerOpened then leaves the photo alone.
            final ImageView finalProfilePhoto;
            if (headers != null) {
                TextView name = headers.findViewById(R.id.header_name);
                TextView number = headers.findViewById(R.id.header_number_phone);
                name.setText(org.getName());
                number.setText(org.getPhone());
                finalProfilePhoto = headers.findViewById(R.id.profile_image);
                finalProfilePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.e("sdpdfodf","spdsod");
                        openMenuActivityItem(ProfileSettings.class);
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawer(GravityCompat.START);
                        }
                    }
                });
            } else finalProfilePhoto = null;
            if (mDrawerLayout != null) {
                // The file is checked again on every drawer opening, so a photo saved after setup
                // shows the next time the drawer opens.
                final File imgFile = new File(this.getFilesDir(), "taxiadmin");

                mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getToolbar(), R.string.drawer_open, R.string.drawer_close) {

                    @Override
                    public void onDrawerStateChanged(int newState) {
                        super.onDrawerStateChanged(newState);
                    }

                    @Override
                    public void onDrawerClosed(View mainContent) {
                        // Rebuilds the options menu once the drawer is closed again.
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        if (finalProfilePhoto != null) {
                            if (imgFile.exists()) {
                                Log.i("PersonalInfo", "file exists =" + imgFile.getAbsolutePath());
                                // Uri.parse of a bare path gives a URI without a scheme, which
                                // ImageView loads as a file path.
                                finalProfilePhoto.setImageURI(Uri.parse(imgFile.toString()));
                            } else {
                                finalProfilePhoto.setImageResource(R.drawable.ic_user);
                            }
                        }
                    }
                };

                mToggle.setDrawerIndicatorEnabled(true);
                mDrawerLayout.addDrawerListener(mToggle);

                TextView copyright = findViewById(R.id.copyright);
                copyright.setVisibility(getResources().getBoolean(R.bool.copyright_visible) ? View.VISIBLE : View.INVISIBLE);
                copyright.setMovementMethod(LinkMovementMethod.getInstance());
                if (getResources().getBoolean(R.bool.copyright_text_visible)) {
                    copyright.setText(Html.fromHtml(String.format("%s: %s", getString(R.string.copyright_title), getString(R.string.copyright_title_company))));
                } else {
                    copyright.setText(Html.fromHtml(getString(R.string.copyright_title_company)));
                }
                final TaxiServiceInfo info = getCurrentInfo();
                // An empty service name hides the whole helpful block and skips the about,
                // operator and brand colour setup below.
                if (info.isNameEmpty()) {
                    findViewById(R.id.helpful).setVisibility(View.INVISIBLE);
                } else {
                    ((TextView) findViewById(R.id.company_name)).setText(info.getName());
                    if (info.isAboutEmpty()) {
                        findViewById(R.id.about).setVisibility(View.INVISIBLE);
                    } else {
                        (findViewById(R.id.about)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                mDrawerLayout.closeDrawers();
                                new AlertDialog.Builder(view.getContext())
                                        .setTitle(R.string.about)
                                        .setView(info.getAboutView(view.getContext()))
                                        .setCancelable(true)
                                        .setPositiveButton(R.string.do_continue, null)
                                        .create().show();
                            }
                        });
                    }
                    final View operatorView = findViewById(R.id.operator);
                    // The click listener is attached even when no phones exist. The view is only
                    // hidden then.
                    operatorView.setVisibility(info.isPhonesEmpty() ? View.INVISIBLE : View.VISIBLE);
                    operatorView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mDrawerLayout.closeDrawers();
                            // The call starts only after the phone permission is granted. Denial
                            // does nothing.
                            getQueryPermission(PERMISSION_PHONE_CALL).getCheckPermission(
                                    OrderActivity.this, new PermissionApplication.OnPermissionListener() {
                                        @Override
                                        public void onPermissionGranted() {
                                            new CustomViewHelper(OrderActivity.this).getCallTo(info.getPhones());
                                        }

                                        @Override
                                        public void onPermissionDenied(String[] deniedPermissions) {

                                        }
                                    }
                            );
                        }
                    });
                    ((NoParentImageView) findViewById(R.id.noparentimageview)).setColorFilter(TaxiService.getInstance().getBrandColor());
                    ((NoParentImageView) findViewById(R.id.noparentimageview2)).setColorFilter(TaxiService.getInstance().getBrandColor());
                }
            }
        }
    }

    /**
     * Shows the privacy policy when one is available and not yet agreed to. The editor is passed
     * so the helper can store the answer. The welcome check runs on the first launch, with the key
     * absent, or while the stored flag is false.
     */
    private void showCustomInformation() {
        SharedPreferences pref = getPreferences();

        TaxiServiceSettings settings = getCurrentSettings();
        TaxiServiceInfo info = getCurrentInfo();
        if (info != null) {
            if (info.isPrivacyAvailable() && !settings.getPrivacyPolicyAgree()) {
                Context ctx = this;
                new CustomViewHelper(ctx).showOurPrivacy(ctx, info.getPrivacyPolicy(), pref.edit());
            }

            if (pref.contains("infoShow")) {
                if (pref.getBoolean("infoShow", false) == false) {
                    if (info.isWelcomeEmpty()) {
                        new CustomViewHelper(OrderActivity.this).showWelcomeMessage(info);
                    }
                }

            } else {
                if (info.isWelcomeEmpty()) {
                    new CustomViewHelper(OrderActivity.this).showWelcomeMessage(info);
                }
            }

            // Written whether or not the welcome was shown, so later launches skip it until the
            // flag is set back to false. apply() saves asynchronously.
            pref.edit().putBoolean("infoShow", true).apply();

        }
    }

    private void initMenu(NavigationView mNavigationView) {
        Menu menu = mNavigationView.getMenu();


        // A missing "services" key counts as false and hides the taxi list item.
        boolean servicesEnabled = getPreferences().getBoolean("services", false);

        menu.findItem(R.id.item_taxilist).setVisible(servicesEnabled);
        List<Message> messages = new BaseHelper(getApplicationContext()).getMessages(-1);
        // A null or empty message list hides the messages item.
        menu.findItem(R.id.item_messages).setVisible(messages != null && !messages.isEmpty());


        TaxiServiceSettings settings = getCurrentSettings();


        boolean bonusSystemUsed = settings.isUseBonusSystem();

        // Promo and bonus are both tied to the bonus-system flag.
        menu.findItem(R.id.item_promo).setVisible(bonusSystemUsed);
        menu.findItem(R.id.item_bonus).setVisible(bonusSystemUsed);

        settings.getIdPaymentSys();

        // Card payment visibility comes from the TaxiService singleton's settings, not from the
        // local settings.
        menu.findItem(R.id.item_payment).setVisible(TaxiService.getInstance().getSettings().isCardPayEnable());


    }

        private NavigationView.OnNavigationItemSelectedListener getNavigationViewListener() {
        return new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Every id, including an unmatched one, returns true, so the selection is always
                // consumed.
                switch (menuItem.getItemId()) {


                    case R.id.item_settings:
                        openMenuActivityItem(ProfileSettings.class);
                        break;
                    case R.id.item_taxilist:
                        // The taxi list receives the current position under the extra
                        // "GoogleMapLatLngCoordinates".
                        openMenuActivityItem(new Intent(getBaseContext(), ActivityTaxiServiceList.class)
                                .putExtra("GoogleMapLatLngCoordinates", getMyPosition()));
                        break;
                    case R.id.item_payment:
                        openMenuActivityItem(PaymentCards.class);
                        break;

                    case R.id.item_promo:
                        openMenuActivityItem(ActivityPromo.class);
                        break;

                    case R.id.item_messages:
                        openMenuActivityItem(Messages.class);
                        break;

                    case R.id.item_bonus:
                        openMenuActivityItem(BonusActivity.class);
                        break;
                    case R.id.item_trips:
                        openMenuActivityItem(SwitchTripsLists.class);
                        break;


                }
                return true;
            }
        };
    }


    /**
     * Needs mDrawerLayout to be set by initNavigationView. The drawer is closed before the new
     * activity starts.
     */
    private void openMenuActivityItem(Class menuClass) {
        mDrawerLayout.closeDrawers();
        Intent intent = new Intent(this, menuClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void openMenuActivityItem(Intent intent) {
        mDrawerLayout.closeDrawers();
        // setFlags replaces any flags the caller already put on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public int getCurrentIdTaxi() {
        // Returns 0 when no "id" is stored.
        return getPreferences().getInt("id", 0);
    }

}
