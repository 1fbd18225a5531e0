/*
 * Drives the pick-up step of an order. It shows a Google or Yandex map (chosen from the taxi
 * service settings), a title and address for the picked point, and an action button that confirms
 * that point into the shared Order singleton through getConfirmation or directly through
 * setConfirmedOrder. The overridden setters write into views found in getInitializeView, so they
 * need that method to have run first. A side drawer opens menu screens as new tasks, and which
 * items it shows depends on stored preferences, saved messages and service settings. The order is
 * cleared when the activity is created and again on the double-press exit.
 */
package org.ta.easy.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import es.dmoral.toasty.Toasty;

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
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Cards;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Message;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.iMap;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.payment.wayforpay.QueryCards;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.view.CustomViewHelper;
import org.ta.easy.view.recycler.RecyclerCardsListAdapter;
import org.ta.easy.view.widget.NoParentImageView;

public class MapAddressPickUp extends BaseMapActivity {
    /**
     * Holds the map type name set in setResourceLayout. onStart and onStop compare it with
     * "YANDEX" to drive the MapKit lifecycle, so setResourceLayout must run before either of them.
     */
    String Map_name;
    private NavigationView mNavigationView;
    private ActionBarDrawerToggle mToggle;
    private DrawerLayout mDrawerLayout;
    private RecyclerCardsListAdapter mMAdapter;
    private Button mAction;
    private MapView mapview;
    private TextView placeMapTitlePoint, mapTitleAddress;
    private iMap.Presenter presenterMaps;
    private ImageView gpsButton;
    /**
     * The first back press sets this and a delayed task clears it after 2000 ms; a second press
     * while it is true leaves the activity.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected int getActivityIndex() {
        return 0;
    }

    @Override
    public int setResourceLayout() {
        // получение информации о типе карт
        TaxiService instance = TaxiService.getInstance();
        // name() gives the enum constant's text matched below; any type other than the two listed
        // falls back to the Google layout.
        Map_name = instance.getSettings().getMapType().name();
        switch (Map_name) {
            case "GOOGLE":
                return R.layout.activity_main_map_pick;
            case "YANDEX":
                // MapKit gets its API key from the taxi service singleton and is initialized
                // before this method returns the Yandex layout, which holds the MapView used in
                // onStart and onStop.
                MapKitFactory.setApiKey(instance.getYandex_key());
                MapKitFactory.initialize(this);
                return R.layout.activity_main_map_pick_yandex;
            default:
                return R.layout.activity_main_map_pick;
        }
    }

    @Override
    protected int getActivityToolbarMenu() {
        // Services using the bonus system get the menu holding the bonus action handled in
        // onOptionsItemSelected; all others get the search menu.
        if (!getCurrentSettings().isUseBonusSystem())
            return R.menu.menu_search;
        return R.menu.menu_bonus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // clear the current order
        Order.getInstance().cleanAll();

        // The GPS button set up in getInitializeView calls doDetectPosition on this presenter.
        presenterMaps = getPresenterMaps();
    }

    /**
     * Queries the card service with options built from the taxi service and customer singletons;
     * results are stored on the TaxiService singleton.
     */
    private void getRequestCards(final RecyclerCardsListAdapter adapter) {
        // получаем список карт
        new QueryCards(new Options(TaxiService.getInstance(), Customer.getInstance()), new QueryCards.OnWfpCardsListener() {
            @Override
            public void onSuccess(List<Cards> cards) {
                // The card service answers: paying by card can be chosen.
                TaxiService.getInstance().set_isCardpayEnable(true);
                // Each card flagged as default overwrites the stored default number, so with
                // several defaults the last in the list wins; with none, any earlier value stays.
                for (int i = 0; i < cards.size(); i++) {
                    if (cards.get(i).isDefault())
                        TaxiService.getInstance().setCard_default(cards.get(i).getCardNumber());
                }
            }

            @Override
            public void onError(Exception error) {
                // On failure only the exception message is shown, and the card-pay flag keeps its
                // previous value.
                Toasty.error(MapAddressPickUp.this.getApplicationContext(), error.getMessage()).show();
            }
        });
    }

    @Override
    public void getInitializeView(final Order order) {
        mapTitleAddress = findViewById(R.id.mapTitleAddress);
        placeMapTitlePoint = findViewById(R.id.PlaceMapTitlePoint);
        mAction = findViewById(R.id.btnAction);
        mAction.setText(R.string.pick_up);
        // Index 0 and isEdit false are passed on unchanged to getButtonAction through
        // setConfirmedOrder. With extra options visible, the dialog first collects housing,
        // entrance, room and comment; otherwise the point is confirmed without them.
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExtraOptionsVisible()) {
                    getConfirmation(order, 0, false);
                }else
                    setConfirmedOrder(order, 0, false);
            }
        });

        set_buttons(mAction, TaxiService.getInstance().getBrandColor());

        mMAdapter = new RecyclerCardsListAdapter(this, true);
        // получаем список cards
        getRequestCards(mMAdapter);
        // подготовительные работы
        int id_taxi = getCurrentIdTaxi();
        BaseHelper helper = new BaseHelper(getApplicationContext());
        Customer customer = helper.getCustomer(id_taxi);
        initNavigationView(customer);
        TextView textView = findViewById(R.id.copyright);
        textView.setVisibility((getResources().getBoolean(R.bool.copyright_visible)? View.VISIBLE: View.INVISIBLE));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The text is either "title: company" or the company alone, parsed as HTML so links in it
        // can be followed via the LinkMovementMethod set above.
        if(getResources().getBoolean(R.bool.copyright_text_visible)){
        textView.setText(Html.fromHtml(String.format("%s: %s", getString(R.string.copyright_title),
                getString(R.string.copyright_title_company))));
        }
        else {
        textView.setText(Html.fromHtml(getString(R.string.copyright_title_company)));
        }
        gpsButton = findViewById(R.id.gpsButton);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenterMaps.doDetectPosition();
            }
        });

        final TaxiServiceInfo info = getCurrentInfo();

        // Without a company name the whole helpful block is hidden, and the about and operator
        // views get no click handlers.
        if (info.isNameEmpty()) {
            findViewById(R.id.helpful).setVisibility(View.INVISIBLE);
        } else {
            TextView companyName = findViewById(R.id.company_name);
            companyName.setText(info.getName());
            if (info.isAboutEmpty()) {
                findViewById(R.id.about).setVisibility(View.INVISIBLE);
            } else
                findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.closeDrawers();
                        // The positive button has a null listener, so it only dismisses the
                        // dialog; the body view is built by the info object.
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext())
                                .setTitle(R.string.about)
                                .setView(info.getAboutView(v.getContext()))
                                .setCancelable(true)
                                .setPositiveButton(R.string.do_continue, null);
                        builder.create().show();
                    }
                });
            final View operatorView = findViewById(R.id.operator);
            ((NoParentImageView) findViewById(R.id.noparentimageview)).setColorFilter(TaxiService.getInstance().getBrandColor());
            ((NoParentImageView) findViewById(R.id.noparentimageview2)).setColorFilter(TaxiService.getInstance().getBrandColor());
            // A service with no phones hides the operator view, though its click handler below is
            // still attached.
            operatorView.setVisibility((info.isPhonesEmpty()) ? View.INVISIBLE : View.VISIBLE);
            operatorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawers();
                    // The call is placed only after the phone-call permission is granted; a denial
                    // does nothing.
                    MapAddressPickUp.this.getQueryPermission(BaseActivity.PERMISSION_PHONE_CALL)
                            .getCheckPermission(MapAddressPickUp.this, new PermissionApplication.OnPermissionListener() {

                                @Override
                                public void onPermissionGranted() {
                                    new CustomViewHelper(MapAddressPickUp.this).getCallTo(info.getPhones());
                                }

                                @Override
                                public void onPermissionDenied(String[] permissions) {
                                }
                            });
                }
            });
        }
    }

    /**
     * Runs from every onStart. The privacy dialog receives an editor for the same preferences that
     * hold the welcome flag.
     */
    private void showCustomInformation() {
        SharedPreferences prefs = getPreferences();
        TaxiServiceSettings settings = getCurrentSettings();
        TaxiServiceInfo info = getCurrentInfo();
        if (info != null) {
            // This runs on every onStart; once the server takes the agreement, the stored settings carry it.
            if (info.isPrivacyAvailable() && !settings.getPrivacyPolicyAgree()) {
                new CustomViewHelper(this)
                        .showOurPrivacy(this, info.getPrivacyPolicy(), prefs.edit());
            }
            // Trace: on a first run "infoShow" is absent, so a non-empty welcome shows and the put
            // below stores true; on later starts the stored true skips it. A stored false would
            // show it once more before being overwritten.
            if (prefs.contains("infoShow")) {
                if (!(prefs.getBoolean("infoShow", false)) && !info.isWelcomeEmpty()) {
                    new CustomViewHelper(this).showWelcomeMessage(info);
                }
            } else if (!info.isWelcomeEmpty()) {
                new CustomViewHelper(this).showWelcomeMessage(info);
            }

            prefs.edit().putBoolean("infoShow", true).apply();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the Yandex layout has a MapView to drive. On each start the camera centres on the
        // service's coordinates at zoom 16 with azimuth and tilt 0, then the view and MapKit are
        // started, matching the stops in onStop.
        if (Map_name.equals("YANDEX")){
            mapview = findViewById(R.id.mapview);
            TaxiService taxi = TaxiService.getInstance();
            mapview.getMap().move(
                    new CameraPosition(new Point(taxi.getLatLng().latitude, taxi.getLatLng().longitude), 16.0f, 0.0f, 0.0f));
            mapview.onStart();
            MapKitFactory.getInstance().onStart();
        }
        showCustomInformation();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both views are null when the layout has no drawer, since initNavigationView then sets
        // nothing; otherwise the toggle and item listener, which refer back to this activity, are
        // unhooked.
        if (mDrawerLayout != null && mNavigationView != null) {
            mDrawerLayout.removeDrawerListener(mToggle);
            mNavigationView.setNavigationItemSelectedListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The bonus action exists only in the bonus menu. Other items go to the drawer toggle
        // first, which consumes the home button press that opens or closes the drawer.
        if (item.getItemId() == R.id.action_bonus) {
            openMenuActivityItem(BonusActivity.class);
            return true;
        }
        if (mToggle != null)
            return mToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState after restoration makes the toolbar indicator match whether the drawer is
        // open.
        if (mToggle != null)
            mToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mToggle != null)
            mToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Fills the drawer header from the customer record, sets visibility of menu items and, when a
     * DrawerLayout exists, builds the toggle that links the toolbar to the drawer.
     */
    private void initNavigationView(final Customer customer) {
        mDrawerLayout = findViewById(R.id.drawerLayout);
        mNavigationView = findViewById(R.id.navigation);

        if (mNavigationView != null) {

            initMenu(mNavigationView);

            mNavigationView.setNavigationItemSelectedListener(getNavigationViewListener());

            // Only the first header view is used; tv_name and tv_sub are expected inside it.
            View header = mNavigationView.getHeaderView(0);

            ImageView profile_image = null;

            if (header != null) {
                TextView tv_name = header.findViewById(R.id.header_name),
                        tv_sub = header.findViewById(R.id.header_number_phone);
                tv_name.setText(customer.getName());
                tv_sub.setText(customer.getPhone());
                profile_image = header.findViewById(R.id.profile_image);
                profile_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDrawerLayout != null)
                            mDrawerLayout.closeDrawer(GravityCompat.START);
                        MapAddressPickUp.this.openMenuActivityItem(ProfileSettings.class);

                    }
                });
            }

            // Copied into a final local so the anonymous toggle can use it; it stays null when
            // there is no header.
            final ImageView finalProfile_image = profile_image;

            if (mDrawerLayout != null) {
                // The profile picture is looked up in the app's private files directory each time
                // the drawer opens, so a file written later shows on the next opening, and a
                // missing file falls back to the default icon.
                final File imgFile = new File(getFilesDir(), "taxiadmin");
                mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getToolbar(),
                        R.string.drawer_open,
                        R.string.drawer_close) {
                    @Override
                    public void onDrawerStateChanged(int newState) {
                        super.onDrawerStateChanged(newState);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                        // Requests a rebuild of the options menu once the drawer has closed.
                        MapAddressPickUp.this.invalidateOptionsMenu();
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        if (finalProfile_image != null) {
                            if (imgFile.exists()) {
                                Log.i("PersonalInfo", "file exists =" + imgFile.getAbsolutePath());
                                Uri path = Uri.parse(imgFile.toString());
                                finalProfile_image.setImageURI(path);
                            } else
                                finalProfile_image.setImageResource(R.drawable.ic_user);
                        }
                    }
                };


                mToggle.setDrawerIndicatorEnabled(true);
                // Registering the toggle as a drawer listener lets its open and close callbacks
                // above run and keeps the indicator in step.
                mDrawerLayout.addDrawerListener(mToggle);
            }
        }
    }

    /**
     * Every branch returns true, which marks the tapped item as selected; an unknown id opens
     * nothing.
     */
    private NavigationView.OnNavigationItemSelectedListener getNavigationViewListener() {
        return new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_messages:
                        MapAddressPickUp.this.openMenuActivityItem(Messages.class);
                        break;
                    case R.id.item_bonus:
                        MapAddressPickUp.this.openMenuActivityItem(BonusActivity.class);
                        break;
                    case R.id.item_payment:
                        MapAddressPickUp.this.openMenuActivityItem(PaymentCards.class);
                        break;
                    case R.id.item_promo:
                        MapAddressPickUp.this.openMenuActivityItem(ActivityPromo.class);
                        break;
                    case R.id.item_settings:
                        MapAddressPickUp.this.openMenuActivityItem(ProfileSettings.class);
                        break;
                    case R.id.item_trips:
                        MapAddressPickUp.this.openMenuActivityItem(SwitchTripsLists.class);
                        break;
                    // The taxi list screen receives the current position under the
                    // "GoogleMapLatLngCoordinates" extra.
                    case R.id.item_taxilist:
                        MapAddressPickUp.this
                                .openMenuActivityItem(new Intent(getBaseContext(), ActivityTaxiServiceList.class)
                                        .putExtra("GoogleMapLatLngCoordinates", getMyPosition()));
                        break;
                }
                return true;
            }
        };
    }

    private void initMenu(NavigationView navigationView) {
        Menu menu = navigationView.getMenu();
        // The taxi list item shows only when the stored "services" flag is true; an absent flag
        // counts as false.
        boolean list = getPreferences().getBoolean("services", false);
        MenuItem ta_list = menu.findItem(R.id.item_taxilist);
        ta_list.setVisible(list);
        BaseHelper helper = new BaseHelper(getApplicationContext());
        // The messages item hides when the stored messages for -1 come back null or empty.
        List<Message> messages = helper.getMessages(-1);
        MenuItem m_item = menu.findItem(R.id.item_messages);
        m_item.setVisible(!(messages == null || messages.isEmpty()));
        TaxiServiceSettings settings = getCurrentSettings();
        // Promo and bonus items share one switch: both show only when the bonus system is used.
        boolean bonuses = settings.isUseBonusSystem();
        menu.findItem(R.id.item_promo).setVisible(bonuses);
        menu.findItem(R.id.item_bonus).setVisible(bonuses);
        MenuItem pay_cards = menu.findItem(R.id.item_payment);
        pay_cards.setVisible(TaxiService.getInstance().getSettings().isCardPayEnable());

    }

    /**
     * Needs mDrawerLayout from initNavigationView, since it closes the drawers before starting the
     * screen.
     */
    private void openMenuActivityItem(Class _class) {
        mDrawerLayout.closeDrawers();
        Intent intent = new Intent(this, _class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    private void openMenuActivityItem(Intent intent) {
        mDrawerLayout.closeDrawers();
        // setFlags replaces any flags the caller put on the intent with FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void setPlaceMapTitlePoint(String title) {
        placeMapTitlePoint.setText(title);
    }

    @Override
    public void setMapTitleAddress(String addr) {
        // The address is set as a hint, not as text; getConfirmation copies this hint into its
        // dialog.
        mapTitleAddress.setHint(addr);
    }

    @Override
    public void useConfirmButton(boolean enable) {
        mAction.setEnabled(enable);
    }

    @Override
    public void showGpsButton(boolean show) {
        // GONE removes the button from the layout entirely when hidden.
        gpsButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onBackPressed() {
        // An open drawer takes the press first. Otherwise, a press at 0 ms sets the flag and shows
        // a toast; a second press before the reset at 2000 ms clears the order and leaves, while a
        // press after that starts the cycle again.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (doubleBackToExitPressedOnce) {
                Order.getInstance().cleanAll();
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toasty.info(this, R.string.back_button_press_for_exit, Toast.LENGTH_SHORT).show();
            // The Handler binds to the main thread's looper, where onBackPressed runs, so the
            // reset runs on the same thread that reads the flag.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapAddressPickUp.this.doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart: the MapView and MapKit are stopped only for the Yandex layout.
        if (Map_name.equals("YANDEX")) {
            mapview.onStop();
            MapKitFactory.getInstance().onStop();
        }
    }

    /**
     * Collects housing, entrance, room and comment in a dialog, then confirms through
     * setConfirmedOrder. Without an order or a temporary address it only asks the user to add an
     * address.
     */
    private void getConfirmation(final Order order, final int position, final boolean isEdit){
        if (order == null || order.getTemp() == null) {
            Toasty.info(getBaseContext(), R.string.please_add_address, Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View mView = getLayoutInflater().inflate(R.layout.dialog_address_confirm, null);
        builder.setView(mView);
        TextView title_point = mView.findViewById(R.id.title_point);
        title_point.setText(placeMapTitlePoint.getText());
        TextView address_point = mView.findViewById(R.id.address_point);
        // The dialog shows the same title text and address hint as the map screen.
        address_point.setHint(mapTitleAddress.getHint());
        final TextInputEditText mHousing = mView.findViewById(R.id.housing);
        mHousing.setHintTextColor(Color.RED);
        final TextInputEditText mEntrance= mView.findViewById(R.id.entrance);
        // Focus starts on the entrance field rather than housing, whose empty hint is drawn in
        // red.
        mEntrance.requestFocus();
        final TextInputEditText mRoom = mView.findViewById(R.id.room);
        final TextInputEditText mComments = mView.findViewById(R.id.comments);
        // The order's current comment is prefilled, so confirming without editing keeps it.
        mComments.setText(order.getComment());
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The continue button gets the brand colour after the dialog is shown, from the inflated
        // view the dialog uses.
        set_buttons(mView.findViewById(R.id.btnContinue), TaxiService.getInstance().getBrandColor());
        mView.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four strings go in the order setConfirmedOrder reads them: housing,
                // entrance, room, comment.
                setConfirmedOrder(order, position, isEdit, mHousing.getText().toString(), mEntrance.getText().toString(),mRoom.getText().toString(), mComments.getText().toString() );
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
    }

    /**
     * Confirms only when the title is not the "address not detected" text; otherwise it shows an
     * error. Called without extras the varargs array is empty and the copy is skipped; from the
     * dialog exactly four strings arrive.
     */
    private void setConfirmedOrder(Order order, int index, boolean isEdit, String... strings){
        AddressPush temp = order.getTemp();
        if (!getString(R.string.address_not_detect).equals(placeMapTitlePoint.getText().toString())) {
            if (temp != null) {
                if (strings != null && strings.length>0) {
                    temp.setHousing(strings[0]);
                    temp.setEntrance(strings[1]);
                    temp.setRoom(strings[2]);
                    // The comment is stored on the order, while housing, entrance and room go on
                    // the temporary address.
                    order.setComment(strings[3]);
                }
                // The temporary address is written back to the order before getButtonAction
                // continues with the same index and isEdit. A detected title with no temporary
                // address does nothing.
                order.setTemp(temp);
                getButtonAction(order, index, isEdit);
            }
        } else {
            Toasty.error(getBaseContext(), R.string.please_add_address, Toast.LENGTH_LONG).show();
        }
    }

}
