/*
 * Runs the taxi order confirmation screen around the shared Order singleton, which handlers read
 * and rewrite before passing it to the presenter or to other activities. onCreate builds views and
 * payment options, onStart asks the presenter to start, and the presenter calls back through the
 * view methods to fill price, bonus, tariff and pre-order fields. In the new layout the map
 * callback posts the route to the server, stores the returned route id, then fetches per-tariff
 * prices for a tariff carousel and the price label. When an order is created, the payment type and
 * price are read back from label text.
 */
package org.ta.easy.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import es.dmoral.toasty.Toasty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.activity.menu.ActivityPromo;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.activity.menu.BonusActivity;
import org.ta.easy.activity.menu.Messages;
import org.ta.easy.activity.menu.PaymentCards;
import org.ta.easy.activity.menu.ProfileSettings;
import org.ta.easy.activity.menu.SwitchTripsLists;
import org.ta.easy.activity.menu.ViewPayCard;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Message;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.PaymentType;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.map.MarkerDrawer;
import org.ta.easy.map.iMap;
import org.ta.easy.orderConfirm.FOrderConfirmView;
import org.ta.easy.orderConfirm.FPresenterOrderConfirm;
import org.ta.easy.orderConfirm.PresenterOrderConfirm;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.rivhit.RivhitCardAvailable;
import org.ta.easy.queries.payment.rivhit.RivhitCustomParameter;
import org.ta.easy.queries.payment.wayforpay.CardAvailable;
import org.ta.easy.queries.payment.wayforpay.WfpSdkWrapper;
import org.ta.easy.utils.BitmapUtil;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.net.OkAsyncPost;
import org.ta.easy.view.ActionBottomDialogFragment;
import org.ta.easy.view.CustomViewHelper;
import org.ta.easy.view.FixedTextInputEditText;
import org.ta.easy.view.SwitchPriceView;
import org.ta.easy.view.recycler.Adapter_dialog_type_list;
import org.ta.easy.view.recycler.CenterZoomLayoutManager;
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.OnRecyclerViewMenuListener;
import org.ta.easy.view.recycler.RecyclerAddressListAdapter;
import org.ta.easy.view.recycler.RecyclerTariffListInfo;
import org.ta.easy.view.widget.AutoScrollableTextView;
import org.ta.easy.view.widget.NoParentImageView;
import org.ta.easy.view.widget.SnackBarMod;

/**
 * Take order activity with UI
 * <p>
 * Order confirmation screen. It works in two modes chosen by get_isNewOrderActivity(). The new
 * mode builds the address summary, comment, payment and price controls and the map. Both modes set
 * up the progress dialog, presenter and payment options.
 * <p>
 * Main ordering screen on the map. It builds the navigation drawer from the customer, the current
 * taxi service info and settings, and routes drawer items to menu activities.
 */
@SuppressWarnings("All")
public class OrderActivity extends BaseMapActivity implements FOrderConfirmView, OnMapReadyCallback, iMap.ActivityView {

    /**
     * Upper bound on route points. addNextAddress checks the adapter's item count against it and
     * shows a red snackbar with this number instead of opening the address editor.
     */
    private static final int MAXIMUM_ADDRESS_COUNT = 6;

    /**
     * Intent extra key. onCreate reads an Order parcelable under this key and, when it is
     * non-null, copies it into the Order singleton before any view reads the order.
     */
    public static final String BUNDLE_KEY_ORDER = "SET_CURRENT_STATE_OF_ORDER";

    /**
     * Label whose text holds the chosen payment type, formatted with pay_string. Order creation,
     * card checks and result handling find the payment type by comparing this text with the
     * formatted cash, cashless and card strings, so the text and those strings must stay in step.
     */
    private TextView mPay;
    /**
     * Remembers the invoice checkbox of the payment dialog, which is inflated afresh on each
     * opening, so the next dialog starts with the same state.
     */
    boolean Send_mail_Ise_use = false;

    /**
     * Floor for the number of road points. onCreate sets it to 2 when settings require an end
     * address and to 1 otherwise. clearOrderSingleton and the delete menu item never shrink the
     * road below it. Being static, the last value set is shared by every instance.
     */
    private static int mMinimum = 1;

    /**
     * Whether the taxi service allows cashless payment. It is read from TaxiService in onCreate
     * and decides whether the cashless entry goes into pay_types.
     */
    private boolean use_cashless_payment;

    /**
     * Both default flags are copied from the service settings in onCreate. The cashless flag makes
     * doPayCheckEnabled preselect cashless and the dialog index 1. The bonus flag turns bonus use
     * on at start.
     */
    boolean Set_cashless_by_default = false;
    boolean Set_bonus_by_default = false;
    String Map_name;
    private String mTariffName;

    private TaxiServiceSettings settings;


    private GoogleMap mGoogleMap;

    private final Order mOrder = Order.getInstance();

    /**
     * Set by the first back press in the new layout and cleared by a Handler after one second. A
     * second press while it is set closes the app.
     */
    boolean doubleBackToExitPressedOnce = false;

    String Bonus_Text;
    Adapter_dialog_type_list adapter_dialog_type_list;
    TextView bonusText;
    Button create_order_button;
    TextView default_card;
    ImageView imageView10;
    AppCompatImageView image_pay_type;
    private RecyclerAddressListAdapter mAdapter;
    private CheckBox mBonus;
    CheckBox mBonus2;
    private EditText mCommentText;
    private String mCurrency;
    DrawerLayout mDrawerLayout;
    private LinearLayout mMessage;
    private NavigationView mNavigationView;
    private ProgressDialog mProgressDialog;
    private ActionBarDrawerToggle mToggle;
    MapView mapview;
    private GoogleMap myMap;
    /**
     * Index of the chosen payment option inside pay_types. The dialog's confirm button copies it
     * from TaxiService's stored dialog index, and doPayCheckEnabled resets it to 0.
     */
    int pay_type_number;
    Polyline polyline;
    private FPresenterOrderConfirm presenter;
    ProgressBar progressBar_tariff;
    RecyclerView recyclerView;
    TextView start_road;
    TextView stop_road;
    String text_but_add_adress_info;
    TextView text_preOrder;
    TextView text_proporse_price;
    TextView text_type_cash;

    /**
     * Propose-price state for the slider dialog. The same object is handed to TaxiService after
     * most changes, so both sides see the same values until the field is replaced.
     */
    private ProposePrice mProposePrice = new ProposePrice();

    /**
     * The string "0.0" marks a route with no computed distance. setCalculatedPrice compares the
     * text exactly, so the sentinel must keep this form.
     */
    private String mDistance = "0.0";
    private String mDuration = "";

    /**
     * Defaults used until onCreate replaces them with localized strings whose first letter is
     * lowercased. pay_string is a format pattern that receives one of the three names. The result
     * becomes mPay's text and is the key for every payment-type comparison.
     */
    String pay_cashless_string = "cashless_payment";
    String pay_card_string = "card";
    String pay_string = "Payment type: ";
    String pay_cash_string = "cash";
    /**
     * Position of the selected tariff in the tariff list. It indexes proporse_list and the
     * tarif_price lists, and get_pr_tar uses it to pick which server entry sets order_price.
     */
    int posit = 0;
    /**
     * Payment options offered for the current tariff, with 1 to 3 entries. onCreate,
     * doPayCheckEnabled and pay_type_dialog rebuild it from the tariff's order type, and the
     * dialog's stored index selects an entry by position.
     */
    String[] pay_types = {pay_cash_string, pay_cashless_string, pay_card_string};

    /**
     * Passed to presenter.doStart on the first onStart, then cleared. It is also saved in instance
     * state, so the tariff dialog request is not repeated after a restore.
     */
    private boolean mShowTariffsDialog = true;
    /**
     * Car type from the TRIPS_CAR_TYPE extra, or -1 when none was given. It is passed to every
     * presenter.doStart call.
     */
    private int mCar_type = -1;
    /**
     * Google map markers for the currently drawn route. drawPoints removes them from the map and
     * clears the list before adding new ones.
     */
    ArrayList<Marker> marker = new ArrayList<>();
    /**
     * HTML price labels keyed by the server's "tariff" string. get_pr_tar clears and refills it. A
     * tariff click looks up its label by the tariff's car type turned into a string, so the two
     * keys have to match.
     */
    HashMap<String, String> pre_tarrifs_price = new HashMap<>();
    /**
     * Tariff list position mapped to the tariff name and to its numeric car type. get_pr_tar fills
     * both maps before building the carousel adapter.
     */
    HashMap<Integer, String> mTarifName = new HashMap<>();
    HashMap<Integer, Integer> mTarifCartype = new HashMap<>();
    /**
     * Per-position surcharge over the server base price. Zero means no proposal for that tariff.
     * onCreate puts 0.0 for each tariff, the slider dialog writes the entry at posit, and a tariff
     * click zeroes them all.
     */
    HashMap<Integer, Double> proporse_list = new HashMap<>();
    /**
     * Declared for a list of prices without the proposal, but no code here reads or writes it.
     */
    HashMap<Integer, Double> witout_proporse_list = new HashMap<>();
    ArrayList<String> pay_typer = new ArrayList<>();
    ArrayList<String> img_list = new ArrayList<>();
    ArrayList<String> note_list = new ArrayList<>();
    ArrayList<String> description_list = new ArrayList<>();
    boolean mBonus2_Ise_use = false;
    boolean isBackpressed = false;
    boolean IsFirst = true;
    /**
     * HTML fragments for the price label. price_tarif1 holds the tariff price with a "~" or "from"
     * prefix, and price_bonus1 holds the green bonus deduction appended when bonuses are used.
     */
    String price_tarif1 = "";
    String price_bonus1 = "";
    /**
     * True while bonuses are to be shown in the price label. It starts from the bonus-by-default
     * setting and follows the bonus checkbox in the payment dialog.
     */
    boolean isUseBonuse = false;
    /**
     * order_price is the selected tariff's base price plus any surcharge. order_price_bonus is the
     * server "price" plus the surcharge. get_pr_tar sets both from the entry at posit.
     */
    double order_price = 0.0;
    double order_price_bonus = 0.0;
    /**
     * Three lists filled in server order by get_pr_tar: tarif_price holds base plus surcharge,
     * tarif_price2 holds the base alone, and tarif_price_bonus holds price plus surcharge. A
     * tariff click reads tarif_price2 and tarif_price_bonus at the clicked position.
     */
    ArrayList<Double> tarif_price = new ArrayList<>();
    /**
     * tarif_price2 holds the raw base prices; a tariff click copies its entry into order_price,
     * which drops any surcharge.
     */
    ArrayList<Double> tarif_price2 = new ArrayList<>();
    ArrayList<Double> tarif_price_bonus = new ArrayList<>();
    boolean UseBonusSystem = false;

    // Cleared when the time picker is cancelled, so its time-set callback is ignored.
    private boolean tryToFixOnApi16 = true;
    /**
     * Route point index mapped to its Google marker. drawPoints fills it for the first and the
     * last point only.
     */
    private final Map<Integer, Marker> mPoints = new HashMap<>();

    /**
     * Picks the content layout before the base class inflates it. The new mode resets the stored
     * car type position and payment dialog index to 0 and chooses the Yandex or Google layout from
     * the settings' map type. Any other mode uses the classic layout.
     */
    @Override
    public int setResourceLayout() {

        if (TaxiService.getInstance().get_isNewOrderActivity()) {
            TaxiService.getInstance().set_Cartype(0);
            TaxiService.getInstance().set_New_dialog_type_pay(0);
            final TaxiService mTaxiService = TaxiService.getInstance();
            Map_name = mTaxiService.getSettings().getMapType().name();
            // The Yandex map kit has to be initialized before its layout is inflated
            if (Map_name.equals("YANDEX")) {
                Log.i("yandexss", "1");

                MapKitFactory.setApiKey(mTaxiService.getYandex_key());
                MapKitFactory.initialize(this);
            }

            if (!Map_name.equals("YANDEX")) {
                return R.layout.activity_order_confirm2_new;
            } else {
                return R.layout.activity_order_confirm2_yandex_new;
            }
        }
        return R.layout.activity_order_confirm2;
    }

    @Override
    public Order getOrder() {
        return mOrder;
    }


    /**
     * Compresses the bitmap to JPEG at quality 60 into memory, then writes the bytes into a file
     * under external storage. The try-with-resources block closes the stream even if the write
     * throws, and any IOException goes to the caller.
     */
    public static File savebitmap(Bitmap bmp, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 60, bytes);
        File f = new File(Environment.getExternalStorageDirectory() + File.separator + "testimage.jpg");
        f.createNewFile();
        try (FileOutputStream fo = new FileOutputStream(f)) {
            fo.write(bytes.toByteArray());
        }
        return f;
    }

    /**
     * Builds the screen in a fixed order. It collects tariff data, payment strings and settings,
     * applies intent extras to the Order singleton, and only then calls initView, because later
     * steps use the views it finds. The new mode then wires the address summary, comment, payment,
     * pre-order and order controls and starts the map. Both modes finish by creating the progress
     * dialog and presenter and by choosing payment options from the default tariff's order type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because onStart hands the flag to the presenter before onRestoreInstanceState.
        if (savedInstanceState != null) {
            mShowTariffsDialog = savedInstanceState.getBoolean("SHOW_TARIFFS_DIALOG", mShowTariffsDialog);
        }
        if (TaxiService.getInstance().get_isNewOrderActivity()) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            TaxiService.getInstance().set_Cartype(0);
            // Collects image, note and description for each tariff in list order. The carousel
            // adapter built in get_pr_tar receives these lists, and it reads them by position.
            for (int i = 0; i < getCurrentTariffs().getTariffList().size(); i++) {
                img_list.add(getCurrentTariffs().getTariffList().get(i).getImg());
                note_list.add(getCurrentTariffs().getTariffList().get(i).getNote());
                description_list.add(getCurrentTariffs().getTariffList().get(i).getDescription());
            }
        }

        default_card = findViewById(R.id.default_card);
        String card = TaxiService.getInstance().getCard_default();
        // Keeps only the last four characters of the stored default card string. For example
        // "1234567812345678" becomes "5678", shown as " (5678)". A string of four characters or
        // fewer is shown whole.
        if (card.length() > 4) {
            card = card.substring(TaxiService.getInstance().getCard_default().length() - 4);
        }
        default_card.setText(" (" + card + ")");
        // Lowercases only the first letter of each localized name, for example "Cash" becomes
        // "cash". mPay text is built from these forms, and pay_type_dialog lowercases the first
        // letter the same way, so the comparisons made elsewhere keep matching.
        pay_cashless_string = getString(R.string.cashless_payment).substring(0, 1).toLowerCase() + getString(R.string.cashless_payment).substring(1);
        pay_card_string = getString(R.string.debit_cards).substring(0, 1).toLowerCase() + getString(R.string.debit_cards).substring(1);
        pay_string = getString(R.string.pay_type);
        pay_cash_string = getResources().getString(R.string.cash_2).substring(0, 1).toLowerCase() + getResources().getString(R.string.cash_2).substring(1);
        mPay = findViewById(R.id.pay);
        settings = getCurrentSettings();
        UseBonusSystem = settings.isUseBonusSystem();
        Set_bonus_by_default = settings.IsUse_bonuses_by_default();
        Set_cashless_by_default = settings.IsSet_cashless_by_default();

        // A missing or empty currency falls back to the not_found string, so price labels never
        // format a null currency.
        mCurrency = TaxiService.getInstance() != null ? TaxiService.getInstance().getCurrency() : null;
        if (mCurrency == null || mCurrency.isEmpty()) mCurrency = getString(R.string.not_found);
        image_pay_type = findViewById(R.id.pay_type_img);

        Bundle extras = getIntent().getExtras();
        Bonus_Text = getString(R.string.no_bonuses);
        if (TaxiService.getInstance().get_isNewOrderActivity()) {
            // Gives each tariff position a zero surcharge. get_pr_tar adds proporse_list.get(i) to
            // the base price of server entry i, so this map needs an entry for every position
            // before the first price reply arrives.
            for (int i = 0; i < getCurrentTariffs().getTariffList().size(); i++) {
                proporse_list.put(i, 0.0);
            }
        }


        // A road list in the extras replaces the order's road. Extra tariffs and car type are only
        // read together with that road list. A whole Order under BUNDLE_KEY_ORDER is then copied
        // into the singleton, so it wins over the road set just before.
        if (extras != null) {
            if (extras.containsKey("TRIPS_ROADS_LIST")) {
                ArrayList<AddressPush> roads = extras.getParcelableArrayList("TRIPS_ROADS_LIST");
                getOrder().setRoad(roads);
                if (extras.containsKey("TRIPS_TARIFFS_LIST")) {
                    ArrayList<Integer> tariffs = extras.getIntegerArrayList("TRIPS_TARIFFS_LIST");
                    getOrder().setTariffAdditional(tariffs);
                }
                if (extras.containsKey("TRIPS_CAR_TYPE")) {
                    mCar_type = extras.getInt("TRIPS_CAR_TYPE");
                }
            }
            if (extras.containsKey(BUNDLE_KEY_ORDER)) {
                Order mCurrentOrderInstance = extras.getParcelable(BUNDLE_KEY_ORDER);
                if (mCurrentOrderInstance != null) {
                    Order.updateOrderInstance(mCurrentOrderInstance);
                }
            }
        }
        // Must run before anything that uses mAdapter, mCommentText, mMessage, text_proporse_price
        // or mBonus, because initView is where those fields are found.
        initView();
        if (TaxiService.getInstance().get_isNewOrderActivity()) {

            // The drawer header is filled from the customer stored locally for the current taxi
            // id.
            initNavigationView(new BaseHelper(getApplicationContext()).getCustomer(getCurrentIdTaxi()));


            // Keeps the keyboard hidden on entry, since the summary layout has no field that needs
            // it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


            final LinearLayout adress_linear = findViewById(R.id.adress_linear);
            start_road = findViewById(R.id.start_position_order);
            stop_road = findViewById(R.id.stop_position_order);

            start_road.setText(R.string.map_point);
            // The start label keeps the map_point placeholder unless placeConstructor returns a
            // non-empty text for the first point.
            String start_add = getOrder().getRoad(0).placeConstructor(AddressPush.Place.POINT);
            if (!(start_add == null || start_add.isEmpty())) {
                start_road.setText(start_add);
            }
            // With two points the stop label shows the last address. With more it shows a count of
            // the points after the first, for example 4 points give "+3".
            if (getOrder().getRoad().size() - 1 > 0) {
                stop_road.setTypeface(null, Typeface.BOLD);
                stop_road.setText(R.string.map_point);
                String end_add = getOrder().getRoad(getOrder().getRoad().size() - 1).placeConstructor(AddressPush.Place.POINT);
                if (!(end_add == null || end_add.isEmpty())) {
                    stop_road.setText(end_add);
                }
                if (getOrder().getRoad().size() > 2) {
                    stop_road.setText("+" + (getOrder().getRoad().size() - 1) + " точки");
                }

            }


            // The plus icon opens the address editor for a new point through addNextAddress, which
            // applies the six-point limit.
            ImageView circle_plus_add_adr = findViewById(R.id.circle_plus_add_adr);
            circle_plus_add_adr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("dofdof", "dlfd");
                    addNextAddress();

                }
            });
            // Tapping the address summary swaps the compact layout for the full address list.
            // isBackpressed records that the next back press should only swap back.
            adress_linear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View order_layout1 = findViewById(R.id.order_layout1);
                    View order_layout2 = findViewById(R.id.order_layout2);
                    order_layout1.setVisibility(View.GONE);
                    order_layout2.setVisibility(View.VISIBLE);
                    isBackpressed = true;
                }
            });
            // Returns from the full list to the summary after refreshing the start and stop
            // labels, because points may have been added, edited or removed while the list was
            // shown.
            LinearLayout button4 = findViewById(R.id.button4);
            button4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    start_road.setText(R.string.map_point);
                    String start_add = getOrder().getRoad(0).placeConstructor(AddressPush.Place.POINT);
                    if (!(start_add == null || start_add.isEmpty())) {
                        start_road.setText(start_add);
                    }
                    if (getOrder().getRoad().size() - 1 > 0) {
                        stop_road.setText(R.string.map_point);
                        String end_add = getOrder().getRoad(getOrder().getRoad().size() - 1).placeConstructor(AddressPush.Place.POINT);
                        if (!(end_add == null || end_add.isEmpty())) {
                            stop_road.setText(end_add);
                        }
                        if (getOrder().getRoad().size() > 2) {
                            stop_road.setText("+" + (getOrder().getRoad().size() - 1) + " " + getString(R.string.points));
                        }

                    }
                    View order_layout1 = findViewById(R.id.order_layout1);
                    View order_layout2 = findViewById(R.id.order_layout2);
                    order_layout1.setVisibility(View.VISIBLE);
                    order_layout2.setVisibility(View.GONE);
                    isBackpressed = false;

                }
            });


            final LinearLayout linear_comment = findViewById(R.id.linear_comment);
            final TextView comment_add = findViewById(R.id.comment_add);
            final ImageView start_comp = findViewById(R.id.imageView9);
            // The comment row shows a checkmark and the "added" text when the order has a comment.
            // Setting the image width to 0 hides the checkmark without changing layout visibility.
            if (!getOrder().getComment().equals("")) {
                start_comp.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                Glide.with(getApplicationContext())
                        .load(R.drawable.mark_checkbox)
                        .into(start_comp);
                comment_add.setText(getString(R.string.added));
            } else {
                comment_add.setText(getString(R.string.add));
                start_comp.getLayoutParams().width = 0;

            }
            // The tariff spinner is shown from the start and is hidden only when get_pr_tar
            // handles a reply.
            progressBar_tariff = findViewById(R.id.progressBar_tariff);
            progressBar_tariff.setVisibility(View.VISIBLE);
            // The comment dialog edits the order's comment directly. OK stores the field and
            // refreshes the row, and cancel only refreshes it.
            linear_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View menuView = LayoutInflater.from(OrderActivity.this).inflate(R.layout.dialog_comentary, null);
                    final AlertDialog commentDialog = new AlertDialog.Builder(OrderActivity.this).create();
                    commentDialog.setView(menuView);
                    final Button button = menuView.findViewById(R.id.coment_ok);
                    set_buttons(button, TaxiService.getInstance().getBrandColor());
                    final Button comment_cancel = menuView.findViewById(R.id.comment_cancel);
                    final FixedTextInputEditText com_edit = menuView.findViewById(R.id.comments);
                    com_edit.setText(getOrder().getComment());
                    // The comment is saved into the singleton only here, so cancelling keeps the
                    // previous comment.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getOrder().setComment(com_edit.getText().toString());
                            commentDialog.dismiss();
                            final ImageView start_component = findViewById(R.id.imageView9);
                            if (!getOrder().getComment().equals("")) {
                                start_component.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                Glide.with(getApplicationContext())
                                        .load(R.drawable.mark_checkbox)
                                        .into(start_component);
                                comment_add.setText(getString(R.string.added));
                            } else {
                                comment_add.setText(getString(R.string.add));
                                start_component.getLayoutParams().width = 0;

                            }
                        }
                    });
                    // The cancel handler dismisses twice; calling dismiss again on a dismissed
                    // dialog does nothing.
                    comment_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            commentDialog.dismiss();
                            final ImageView start_component = findViewById(R.id.imageView9);

                            if (!getOrder().getComment().equals("")) {
                                start_component.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                Glide.with(getApplicationContext())
                                        .load(R.drawable.mark_checkbox)
                                        .into(start_component);
                                comment_add.setText(getString(R.string.added));
                            } else {
                                comment_add.setText(getString(R.string.add));
                                start_component.getLayoutParams().width = 0;

                            }

                            commentDialog.dismiss();
                        }
                    });
                    commentDialog.show();
                }
            });


            // Opens the extra-services selection through the presenter, with the current tariffs.
            LinearLayout linear_additional = findViewById(R.id.linear_additional);
            linear_additional.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.doOpenTariffsSelection2(getCurrentTariffs());

                }
            });


            final Button but_add_adress_info = findViewById(R.id.but_add_adress_info);
            text_but_add_adress_info = getString(R.string.porch);
            // Builds the button text from housing, entrance and room of the first point, joining
            // the non-empty ones with "/" in that order. For example housing "2", no entrance and
            // room "15" give "2/15". When all three are empty the porch label is used.
            if (getOrder().getRoad(0).getHousing().equals("")) {
                if (getOrder().getRoad(0).getEntrance().equals("")) {
                    if (getOrder().getRoad(0).getRoom().equals("")) {
                        text_but_add_adress_info = getString(R.string.porch);
                    } else {
                        text_but_add_adress_info = getOrder().getRoad(0).getRoom();
                    }
                } else {
                    if (getOrder().getRoad(0).getRoom().equals("")) {
                        text_but_add_adress_info = getOrder().getRoad(0).getEntrance();
                    } else {
                        text_but_add_adress_info = getOrder().getRoad(0).getEntrance() + "/" + getOrder().getRoad(0).getRoom();

                    }
                }
            } else if (getOrder().getRoad(0).getEntrance().equals("")) {
                if (getOrder().getRoad(0).getRoom().equals("")) {
                    text_but_add_adress_info = getOrder().getRoad(0).getHousing();
                } else {
                    text_but_add_adress_info = getOrder().getRoad(0).getHousing() + "/" + getOrder().getRoad(0).getRoom();
                }
            } else {

                if (getOrder().getRoad(0).getRoom().equals("")) {
                    text_but_add_adress_info = getOrder().getRoad(0).getHousing() + "/" + getOrder().getRoad(0).getEntrance();

                } else {
                    text_but_add_adress_info = getOrder().getRoad(0).getHousing() + "/" + getOrder().getRoad(0).getEntrance() + "/" + getOrder().getRoad(0).getRoom();


                }

            }

            but_add_adress_info.setText(text_but_add_adress_info);
            // Opens a dialog to edit housing, entrance, room and comment of the first point. The
            // dialog is titled with the start label text. Continue writes the fields back to the
            // order, rebuilds the button text with the same rules and refreshes the comment row.
            but_add_adress_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getOrder() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_address_confirm, null);
                        builder.setView(dialogView);
                        ((TextView) dialogView.findViewById(R.id.title_point)).setText(start_road.getText().toString());
                        View addressPoint = dialogView.findViewById(R.id.address_point);
                        addressPoint.setVisibility(View.INVISIBLE);
                        final TextInputEditText mHousing = dialogView.findViewById(R.id.housing);
                        mHousing.setText(getOrder().getRoad(0).getHousing());
                        final TextInputEditText mEntrance = dialogView.findViewById(R.id.entrance);
                        mEntrance.setText(getOrder().getRoad(0).getEntrance());
                        mEntrance.requestFocus();
                        final TextInputEditText mRoom = dialogView.findViewById(R.id.room);
                        mRoom.setText(getOrder().getRoad(0).getRoom());
                        final TextInputEditText mComments = dialogView.findViewById(R.id.comments);
                        mComments.setText(getOrder().getComment());
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        final Button btnContinue = dialogView.findViewById(R.id.btnContinue);
                        set_buttons(btnContinue, TaxiService.getInstance().getBrandColor());
                        btnContinue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Empty fields are stored as empty strings, so the equals("")
                                // checks below treat cleared fields as absent.
                                getOrder().getRoad(0).setHousing(mHousing.getText().toString());
                                getOrder().getRoad(0).setEntrance(mEntrance.getText().toString());
                                getOrder().getRoad(0).setRoom(mRoom.getText().toString());
                                getOrder().setComment(mComments.getText().toString());

                                if (getOrder().getRoad(0).getHousing().equals("")) {
                                    if (getOrder().getRoad(0).getEntrance().equals("")) {
                                        if (getOrder().getRoad(0).getRoom().equals("")) {
                                            text_but_add_adress_info = getString(R.string.porch);
                                        } else {
                                            text_but_add_adress_info = getOrder().getRoad(0).getRoom();
                                        }
                                    } else {
                                        if (getOrder().getRoad(0).getRoom().equals("")) {
                                            text_but_add_adress_info = getOrder().getRoad(0).getEntrance();
                                        } else {
                                            text_but_add_adress_info = getOrder().getRoad(0).getEntrance() + "/" + getOrder().getRoad(0).getRoom();

                                        }
                                    }
                                } else if (getOrder().getRoad(0).getEntrance().equals("")) {
                                    if (getOrder().getRoad(0).getRoom().equals("")) {
                                        text_but_add_adress_info = getOrder().getRoad(0).getHousing();
                                    } else {
                                        text_but_add_adress_info = getOrder().getRoad(0).getHousing() + "/" + getOrder().getRoad(0).getRoom();
                                    }
                                } else {

                                    if (getOrder().getRoad(0).getRoom().equals("")) {
                                        text_but_add_adress_info = getOrder().getRoad(0).getHousing() + "/" + getOrder().getRoad(0).getEntrance();

                                    } else {
                                        text_but_add_adress_info = getOrder().getRoad(0).getHousing() + "/" + getOrder().getRoad(0).getEntrance() + "/" + getOrder().getRoad(0).getRoom();


                                    }

                                }


                                but_add_adress_info.setText(text_but_add_adress_info);

                                final ImageView start_component = findViewById(R.id.imageView9);
                                if (!getOrder().getComment().equals("")) {
                                    start_component.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    Glide.with(getApplicationContext())
                                            .load(R.drawable.mark_checkbox)
                                            .into(start_component);
                                    comment_add.setText(getString(R.string.added));
                                } else {
                                    comment_add.setText(getString(R.string.add));
                                    start_component.getLayoutParams().width = 0;

                                }

                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                            }
                        });

                    } else {
                        Toasty.info(getBaseContext(), R.string.please_add_address, Toast.LENGTH_LONG).show();
                    }

                }
            });

            // Starts with the first tariff selected, so posit lines up with the stored car type
            // position 0 set in setResourceLayout.
            posit = 0;
            text_type_cash = findViewById(R.id.text_type_cash);
            // Mirrors mPay's current text until the payment options below replace it.
            text_type_cash.setText(mPay.getText().toString());
            LinearLayout linear_order_type = findViewById(R.id.linear_order_type);
            linear_order_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pay_type_dialog();
                }
            });
            LinearLayout linear_pre_ordre = findViewById(R.id.linear_pre_ordre);
            text_preOrder = findViewById(R.id.text_preOrder);
            linear_pre_ordre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.doOpenDatePicker2(getOrder().getPreOrderTime(), text_preOrder);
                }
            });

            Button choose_car_button = findViewById(R.id.choose_car_button);

            // Reads the price back from the price label, stores it as the order cost and opens car
            // choice. With several route points the label starts with "~", so substring(1) drops
            // it. Otherwise the "from" word and its space are dropped. For example "~250UAH -10…"
            // becomes "250UAH -10…", the first token "250UAH" is cut before the currency, and
            // "250" is parsed. The currency must follow the number in the label.
            choose_car_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    double parsingValueCost = 0;

                    // getSizeId_route is the point count stored by drawRoad, so this branch
                    // matches the "~" label get_pr_tar writes for multi-point routes.
                    if (TaxiService.getInstance().getSizeId_route() > 1) {
                        String cutter_text = text_proporse_price.getText().toString().substring(1);
                        String[] finall_string = cutter_text.split(" ");
                        String final_str = finall_string[0];
                        String final_str_1 = final_str.substring(0, final_str.indexOf(TaxiService.getInstance().getCurrency()));
                        order_price = order_price_bonus;
                        parsingValueCost = Double.parseDouble(final_str_1);

                    } else {
                        String cutter_text = text_proporse_price.getText().toString().substring(getString(R.string.from).length() + 1);
                        String[] finall_string = cutter_text.split(" ");
                        String final_str = finall_string[0];
                        String final_str_1 = final_str.substring(0, final_str.indexOf(TaxiService.getInstance().getCurrency()));
                        parsingValueCost = Double.parseDouble(final_str_1);
                    }
                    getOrder().setCost(parsingValueCost);
                    choiceCar(getOrder());
                }
            });
            // Selecting the button lets marquee text scroll. Car choice controls are shown only
            // when the settings allow picking a car.
            choose_car_button.setSelected(true);
            choose_car_button.setVisibility(getCurrentSettings().isCarSelectAvailable() ? View.VISIBLE : View.GONE);
            final LinearLayout linear_but_chois_and_order = findViewById(R.id.ch_but_lin);
            linear_but_chois_and_order.setVisibility(getCurrentSettings().isCarSelectAvailable() ? View.VISIBLE : View.GONE);
            final LinearLayout linear_lin2 = findViewById(R.id.cr_but_lin);
            create_order_button = findViewById(R.id.create_order_button);
            set_buttons(create_order_button, TaxiService.getInstance().getBrandColor());
            // Without car choice the remaining button row drops its margins so it fills the width.
            if (!getCurrentSettings().isCarSelectAvailable()) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                linear_but_chois_and_order.setLayoutParams(params);
                linear_lin2.setLayoutParams(params);

            }
            // The create button stays disabled until get_pr_tar parses a price reply, so no order
            // is sent before prices arrive.
            create_order_button.setEnabled(false);
            create_order_button.setClickable(false);
            // создание заказа
            create_order_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the button at once blocks repeated taps while the request runs.
                    // doOrderAction re-enables it on FAIL_ORDER.
                    v.setClickable(false);
                    v.setEnabled(false);

                    // The payment type comes from mPay's text. A label that matches none of the
                    // three formats leaves the order's current payment type unchanged.
                    if (mPay.getText().equals(String.format(pay_string, pay_card_string)))
                        getOrder().setPaymentType(PaymentType.PAY_CARD);
                    if (mPay.getText().equals(String.format(pay_string, pay_cashless_string)))
                        getOrder().setPaymentType(PaymentType.CASHLESS);
                    if (mPay.getText().equals(String.format(pay_string, pay_cash_string)))
                        getOrder().setPaymentType(PaymentType.CASH);

                    double parsingValueCost = 0;
                    if (TaxiService.getInstance().getSizeId_route() > 1) {
                        String cutter_text = text_proporse_price.getText().toString().substring(1);
                        String[] finall_string = cutter_text.split(" ");
                        String final_str = finall_string[0];
                        String final_str_1 = final_str.substring(0, final_str.indexOf(TaxiService.getInstance().getCurrency()));
                        order_price = order_price_bonus;
                        parsingValueCost = Double.parseDouble(final_str_1);
                    } else {
                        String cutter_text = text_proporse_price.getText().toString().substring(getString(R.string.from).length() + 1);
                        String[] finall_string = cutter_text.split(" ");
                        String final_str = finall_string[0];
                        String final_str_1 = final_str.substring(0, final_str.indexOf(TaxiService.getInstance().getCurrency()));
                        parsingValueCost = Double.parseDouble(final_str_1);
                    }

                    // A zero surcharge at the selected position means the user proposed nothing,
                    // so the price sent is zeroed. When propose prices are off in settings, 0 is
                    // sent whatever was parsed.
                    if (proporse_list.get(posit).doubleValue() == 0.0) {
                        parsingValueCost = 0;
                    }
                    // Clears the stored surcharge before creating the order.
                    TaxiService.getInstance().setProporsePrice(0.0);
                    presenter.doActionCreateOrder((!getCurrentSettings().isUsepropose_price()) ? 0 : parsingValueCost, getOrder().getComment());
                    setProgressDialogActive(true, getString(R.string.creating_order));
                }
            });
            // Hands TaxiService the same ProposePrice object this screen edits.
            TaxiService.getInstance().set_ProposePrice(mProposePrice);
            if (Map_name.equals("YANDEX")) {
                mapview = findViewById(R.id.mapview);
            }
            TaxiService company = new BaseHelper(getApplicationContext()).getCompanies(getCurrentIdTaxi());
            // Centers the Yandex map on the first route point at zoom 15. A point at exactly (0,
            // 0) counts as unset and falls back to the company position. The Google map is
            // positioned later by drawRoad.
            if (mOrder != null && mOrder.isRoadExist(0)) {//если заказ передан успеть зумить на него , иначе на местоположение

                LatLng latLng = mOrder.getRoad(0).getLatitudeLongitude();
                if (latLng.latitude == 0.0 && latLng.longitude == 0.0) {
                    latLng = company.getLatLng();
                }
                if (Map_name.equals("YANDEX")) {
                    mapview.getMap().move(
                            new CameraPosition(new Point(latLng.latitude, latLng.longitude), 15.0f, 0.0f, 0.0f)
                    );
                }

            } else if (Map_name.equals("YANDEX")) {
                mapview.getMap().move(
                        new CameraPosition(new Point(company.getLatLng().latitude, company.getLatLng().longitude), 15.0f, 0.0f, 0.0f));
            }
            // The Google map fragment reports through onMapReady, which draws the route and so
            // starts the first price request.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }

        /**інитиализация прогрессдиалога ожидания*/
        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Must be set before the presenter starts and before clearOrderSingleton runs, because
        // both rely on the minimum point count.
        mMinimum = getCurrentSettings().isRequireEndAddress() ? 2 : 1;
        /**! обязательный второй адрес!*/
        presenter = new PresenterOrderConfirm(this);

        // Reads the cashless flag after the presenter is created and before the payment options
        // below are chosen from it.
        use_cashless_payment = TaxiService.getInstance() != null && TaxiService.getInstance().getCashless();

        /**
         * Заполнение поля комментария забронированным заказом
         * */
        mCommentText.setText(getOrder().getComment());


        // With no extras the order singleton is trimmed and reset through clearOrderSingleton.
        if (extras == null) {
            clearOrderSingleton();//сэр дайте синглтон почистить
        }
        // Bonus-by-default marks the order and the price label as using bonuses from the start.
        if (Set_bonus_by_default) {
            isUseBonuse = true;
            mOrder.setUseBonus(true);

        }
        // Maps the default tariff's car type code to its list position; the first match wins. For
        // car types [3, 5, 7] and default 5 the position is 1. With no match the raw code stays
        // and is used as a position below.
        int tariffs_from_settings = settings.getTariffDefault();
        for (int j = 0; j < getCurrentTariffs().getTariffList().size(); j++) {

            if (Integer.parseInt(getCurrentTariffs().getTariff(j).getCarType()) == tariffs_from_settings) {
                tariffs_from_settings = j;
                break;
            }
        }
        if (getCurrentTariffs() != null) {
            String pay_button_order_type = getCurrentTariffs().getTariff(tariffs_from_settings).getOrder_type_in_app();


            // The tariff's order type picks the payment options: "0" offers cash plus cashless and
            // card when allowed, "1" offers cash and at most cashless, and "2" offers card only.
            // Any other value leaves pay_types as it was.
            switch (pay_button_order_type) {
                case "0":
                    // With cashless allowed and card payment on, the array has three slots in the
                    // order cash, cashless, card, matching the dialog index positions 0, 1 and 2.
                    if (use_cashless_payment) {
                        if (settings.isCardPayEnable()) {
                            pay_types = new String[3];
                        } else
                            pay_types = new String[2];
                        pay_types[0] = pay_cash_string;
                        pay_types[1] = pay_cashless_string;
                        if (settings.isCardPayEnable()) {
                            pay_types[2] = pay_card_string;
                        }
                        mPay.setText(String.format(pay_string, pay_cash_string));

                        if (TaxiService.getInstance().get_isNewOrderActivity()) {
                            text_type_cash.setText(pay_cash_string.substring(0, 1).toUpperCase() + pay_cash_string.substring(1));
                        }

                        image_pay_type.setImageResource(R.drawable.tariff_icon);
                        if (!TaxiService.getInstance().get_isNewOrderActivity() && Set_cashless_by_default) {
                            mPay.setText(String.format(pay_string, pay_cashless_string));
                            image_pay_type.setImageResource(R.drawable.ic_briefcase_outline);
                        }

                    } else {
                        // Without cashless, card goes in slot 1 when TaxiService has card payment
                        // enabled, so the array is sized 2 in that case.
                        pay_types = new String[TaxiService.getInstance().get_isCardpayEnable() ? 2 : 1];
                        pay_types[0] = pay_cash_string;
                        if (TaxiService.getInstance().get_isCardpayEnable()) {
                            pay_types[1] = pay_card_string;
                        }
                        mPay.setText(String.format(pay_string, pay_cash_string));
                        if (TaxiService.getInstance().get_isNewOrderActivity()) {
                            text_type_cash.setText(pay_cash_string.substring(0, 1).toUpperCase() + pay_cash_string.substring(1));
                            default_card.setVisibility(View.VISIBLE);
                        }
                        image_pay_type.setImageResource(R.drawable.tariff_icon);
                    }
                    default_card.setVisibility(View.INVISIBLE);
                    break;
                // Type "1" never offers card. In the classic layout cashless is preselected when
                // the cashless-by-default setting is on.
                case "1":

                    if (use_cashless_payment) {
                        pay_types = new String[2];
                        pay_types[0] = pay_cash_string;
                        pay_types[1] = pay_cashless_string;
                        mPay.setText(String.format(pay_string, pay_cash_string));
                        if (!TaxiService.getInstance().get_isNewOrderActivity() && Set_cashless_by_default) {
                            mPay.setText(String.format(pay_string, pay_cashless_string));
                        }
                        image_pay_type.setImageResource(R.drawable.tariff_icon);
                        if (!TaxiService.getInstance().get_isNewOrderActivity() && Set_cashless_by_default) {
                            mPay.setText(String.format(pay_string, pay_cashless_string));
                            image_pay_type.setImageResource(R.drawable.ic_briefcase_outline);
                        }
                    } else {
                        pay_types = new String[1];
                        pay_types[0] = pay_cash_string;
                        mPay.setText(String.format(pay_string, pay_cash_string));
                        image_pay_type.setImageResource(R.drawable.tariff_icon);
                        if (TaxiService.getInstance().get_isNewOrderActivity()) {
                            text_type_cash.setText(pay_cash_string.substring(0, 1).toUpperCase() + pay_cash_string.substring(1));
                        }
                    }
                    default_card.setVisibility(View.INVISIBLE);
                    break;
                // Type "2" means card only, so the label shows card and the default card suffix is
                // visible.
                case "2":
                    default_card.setVisibility(View.VISIBLE);
                    if (use_cashless_payment) {
                        pay_types = new String[1];
                        pay_types[0] = pay_card_string;
                        mPay.setText(String.format(pay_string, pay_card_string));
                        image_pay_type.setImageResource(R.drawable.ic_credit_card);
                        if (TaxiService.getInstance().get_isNewOrderActivity()) {
                            text_type_cash.setText(pay_card_string.substring(0, 1).toUpperCase() + pay_card_string.substring(1));
                        }
                    } else {
                        pay_types = new String[1];
                        pay_types[0] = pay_card_string;
                        mPay.setText(String.format(pay_string, pay_card_string));
                        image_pay_type.setImageResource(R.drawable.ic_credit_card);
                        if (TaxiService.getInstance().get_isNewOrderActivity()) {
                            text_type_cash.setText(pay_card_string.substring(0, 1).toUpperCase() + pay_card_string.substring(1));
                        }
                    }
                    break;
            }

        }


    }

    /**
     * Shows the waiting dialog with the message or dismisses it. The null check covers calls made
     * before onCreate creates the dialog.
     */
    private void setProgressDialogActive(boolean active, String message)
    {
        if (mProgressDialog != null)
        {
            if (active)
            {
                mProgressDialog.setMessage(message);
                mProgressDialog.show();
            }
            else
            {
                mProgressDialog.dismiss();
            }
        }
    }
    /**
     * Saves the propose state only when it is enabled, plus the comment text and the
     * tariffs-dialog flag. TaxiService gets the current ProposePrice too.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A disabled ProposePrice is not saved, so a restore keeps the fresh disabled object built
        // with the field.
        if (mProposePrice.isEnabled())
        {
            outState.putParcelable(ProposePrice.PARCEL, mProposePrice);
        }
        outState.putString("COMMENTS", mCommentText.getText().toString());
        outState.putBoolean("SHOW_TARIFFS_DIALOG", mShowTariffsDialog);
        TaxiService.getInstance().set_ProposePrice(mProposePrice);
    }

    /**
     * Runs after onStart, so the restored tariffs-dialog flag only affects later starts. A
     * restored ProposePrice replaces the field, while TaxiService keeps the previous object until
     * the next set_ProposePrice call.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
        if (inState != null)
        {
            if (inState.containsKey(ProposePrice.PARCEL))
            {
                // The parcel is rebuilt through ProposePrice.CREATOR.
                mProposePrice = inState.getParcelable(ProposePrice.PARCEL);
            }
            if (inState.containsKey("COMMENTS"))
            {
                mCommentText.setText(inState.getString("COMMENTS"));
            }
            if (inState.containsKey("SHOW_TARIFFS_DIALOG"))
            {
                mShowTariffsDialog = inState.getBoolean("SHOW_TARIFFS_DIALOG");
            }
        }
    }

    /**
     * Starts the presenter with current settings, tariffs and order on every start. The Yandex map
     * and MapKit need their own onStart calls here.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // mCar_type stays -1 unless the intent carried a car type.
        presenter.doStart(getCurrentSettings(), getCurrentTariffs(), getOrder(), mShowTariffsDialog, mCar_type);
        // After the first start the presenter is no longer asked to open the tariff dialog.
        mShowTariffsDialog = false;
        if (TaxiService.getInstance().get_isNewOrderActivity())
        {
            // mapview is looked up again before onStart, because onCreate only assigns it in the
            // new Yandex branch.
            if (Map_name.equals("YANDEX"))
            {
                mapview = findViewById(R.id.mapview);
                mapview.onStart();
                MapKitFactory.getInstance().onStart();
            }
            // Shows the privacy notice and welcome message when their conditions hold; see
            // showCustomInformation.
            showCustomInformation();
        }
    }

    /**
     * Dismisses the waiting dialog whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        setProgressDialogActive(false, null);
    }

    /**
     * Each layout mode has its own toolbar menu. Returning true makes the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (!TaxiService.getInstance().get_isNewOrderActivity())
        {
            getMenuInflater().inflate(R.menu.menu_order, menu);
        }
        else
        {
            getMenuInflater().inflate(R.menu.menu_order2, menu);
        }
        return true;
    }

    /**
     * The add item opens the address editor. Other items, such as home, go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_add)
        {
            addNextAddress();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The classic layout trims and resets the order, keeps the typed comment and finishes
     * normally. The new layout first returns from the full address list to the summary. Then a
     * back press that isBackpressed marks is consumed. Otherwise a first press warns and a second
     * press within one second closes the app.
     */
    @Override
    public void onBackPressed()
    {
       if(!TaxiService.getInstance().get_isNewOrderActivity())
        {
            clearOrderSingleton();
            getOrder().setComment(mCommentText.getText().toString());
            super.onBackPressed();

        }
        else
        {
            // When the full address list is showing, the summary labels are refreshed from the
            // order and the summary layout is shown again.
            View order_layout1 = findViewById(R.id.order_layout1);
            View order_layout2 = findViewById(R.id.order_layout2);
            if(order_layout2.getVisibility() == View.VISIBLE)
            {
                getOrder().setComment(mCommentText.getText().toString());
                start_road.setText(R.string.map_point);
                String buf = getOrder().getRoad(0).placeConstructor(AddressPush.Place.POINT);
                if(buf != null && !buf.isEmpty())
                {
                    start_road.setText(buf);
                }
                if(getOrder().getRoad().size() -1 > 0)
                {
                    stop_road.setText(R.string.map_point);
                    buf = getOrder().getRoad(getOrder().getRoad().size() -1).placeConstructor(AddressPush.Place.POINT);
                    if(buf != null && !buf.isEmpty())
                    {
                        stop_road.setText(buf);
                    }
                    if(getOrder().getRoad().size() > 2)
                    {
                        stop_road.setText("+" + (getOrder().getRoad().size() -1) + " " + this.getString(R.string.points));
                    }
                }
                order_layout1.setVisibility(View.VISIBLE);
                order_layout2.setVisibility(View.GONE);

            }
             // isBackpressed is set when the list was opened from the summary, so the press that
             // closes the list neither warns nor exits.
             if (isBackpressed)
            {
                isBackpressed = false;
            }
            else
            {
                // The second press within the window sends the task back, finishes every activity
                // of the affinity and ends the process.
                if(doubleBackToExitPressedOnce)
                {
                    this.moveTaskToBack(true);
                    this.finishAffinity();
                    System.exit(0);
                    return;
                }

                this.doubleBackToExitPressedOnce = true;
                Toasty.info(this, R.string.back_button_press_for_exit, Toast.LENGTH_SHORT).show();

                // Clears the flag after 1000 ms, so two presses further apart only show the
                // warning again.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        doubleBackToExitPressedOnce=false;
                    }
                }, 1000);
            }
        }

    }
    /**
     * Resets the singleton for a fresh order. It keeps the typed comment, clears extra services,
     * sets pre-order time to now, clears the chosen tariff and trims the road to mMinimum points.
     */
    private void clearOrderSingleton()
    {
        final Order order = getOrder();
        order.setComment(mCommentText.getText().toString());
        order.getTariffAdditional().clear();
        order.getPreOrderTime().atNow();
        order.setTariffCar("");
        // Removes points from the end until mMinimum remain. Five points with mMinimum 2 lose
        // indexes 4, 3 and 2. A road already at or below the minimum is left as it is.
        int i = order.getRoad().size() -1;
        if(i >= mMinimum)
        {
            while(i >= mMinimum)
            {
                order.getRoad().remove(i);
                i--;
            }
        }
    }

    /**
     * Opens the address editor for a new point unless the list already holds MAXIMUM_ADDRESS_COUNT
     * items. An empty list opens index 0. A null adapter does nothing.
     */
    private void addNextAddress()
    {
        // The adapter's item count stands for the route size here, so the limit follows what the
        // list shows.
        if(mAdapter != null && mAdapter.getItemCount() > 0)
        {
            if(mAdapter.getItemCount()>=MAXIMUM_ADDRESS_COUNT)
            {
                new SnackBarMod(findViewById(R.id.mainView))
                        .setDismissible()
                        .setBackground(Color.RED)
                        .setMessage(getString(R.string.maximum_address_reached, MAXIMUM_ADDRESS_COUNT))
                        .setDuration(15000)
                        .build()
                        .show();
            }
            else
            {
                /**
                 * Добавляет новый адрес в маршрут
                 */
                editAddress(mAdapter.getItemCount() + 1);
            }
        }
        else
        {
            // With an empty list the editor opens for the first point.
            if(mAdapter != null)
            {
                editAddress(0);
            }
        }
    }

    /**
     * Finds and wires the controls shared by both layouts: address list, comment, info message,
     * popup menus, propose-price, bonus, payment, invoice, tariff, pre-order, order and car
     * choice. Fields set here are used throughout the rest of onCreate.
     */
    private void initView()
    {
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(false);
        // initOrderRoads returns the adapter it attaches, and the adapter is kept for the size
        // checks in addNextAddress.
        mAdapter = initOrderRoads(recyclerView);

        mCommentText = findViewById(R.id.OrderComments);
        mMessage = findViewById(R.id.info_massage);
        ((AutoScrollableTextView)mMessage.findViewById(R.id.header)).setText(R.string.where_we_go);
        mMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addNextAddress();
            }
        });

        // The popup menus share one listener from getMenuListener.
        findViewById(R.id.address_menu).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.getMenuInflater().inflate(R.menu.menu_address_dummy, popup.getMenu());
                popup.setOnMenuItemClickListener(getMenuListener());
                popup.show();
            }
        });
        findViewById(R.id.pay_type_menu).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                Dialog_pay_type();

            }
        });

        findViewById(R.id.tariffs_menu).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.getMenuInflater().inflate(R.menu.menu_tariffs, popup.getMenu());
                popup.setOnMenuItemClickListener(getMenuListener());
                popup.show();
            }
        });

        // Opens the propose-price slider and hands TaxiService the same state object.
        findViewById(R.id.price_propose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setProposePrice(mProposePrice);
                TaxiService.getInstance().set_ProposePrice(mProposePrice);

            }
        });
        bonusText = findViewById(R.id.bonusText);
        LinearLayout layout_propose = findViewById(R.id.proporse_linear);
        LinearLayout layout2_propose = findViewById(R.id.Linear_proporse);

       // The propose row may be absent from the layout, hence the null check. It is hidden when
       // settings turn propose prices off.
       if(layout_propose != null)
        {
            if(!getCurrentSettings().isUsepropose_price())
            {
                (findViewById(R.id.proporse_linear)).setVisibility(View.GONE);
            }
            layout_propose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A proposal needs a route with an end point. With one point or fewer the user
                    // is asked to add one, and "add" opens the address editor.
                    if(getOrder().getRoad().size() <= 1)
                    {
                        final AlertDialog addPointDialog = new AlertDialog.Builder(OrderActivity.this).create();
                        addPointDialog.setTitle(getString(R.string.add_endpoint));
                        addPointDialog.setMessage(getString(R.string.add_point_to_price));
                        addPointDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.add), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                addNextAddress();
                                dialog.dismiss();
                            }
                        });
                        addPointDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        addPointDialog.show();

                    }
                    else
                    {
                        setProposePrice(mProposePrice);

                    }
                }
            });
        }
        text_proporse_price = findViewById(R.id.text_proporse_price);
       mBonus = findViewById(R.id.pay_bonuses);
       // In the classic layout, bonus-by-default checks the bonus box only when it is visible, and
       // the order copies the box state.
       if (!TaxiService.getInstance().get_isNewOrderActivity() )
        {
          if(Set_bonus_by_default)
          {
              if (mBonus.getVisibility() == View.VISIBLE)
              {
                  mBonus.setChecked(true);
                  getOrder().setUseBonus(mBonus.isChecked());
              }


          }
        }
        // Each toggle stores the box state in the order and asks the presenter for a new price.
        mBonus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getOrder().setUseBonus(mBonus.isChecked());
                presenter.doCalculatePrice();
            }
        });

        // Tapping the payment label opens the payment type dialog.
        mPay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                    Dialog_pay_type();

            }
        });
        // The invoice row follows the show-request-invoice setting, and its checkbox goes straight
        // to the presenter.
        findViewById(R.id.invoice).setVisibility(settings.isShowRequestInvoice() ? View.VISIBLE : View.GONE);
        ((CheckBox) findViewById(R.id.send)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                presenter.setRequestInvoice(isChecked);
            }
        });
        findViewById(R.id.tariff).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                presenter.doOpenTariffsSelection(getCurrentTariffs());
            }
        });

        findViewById(R.id.pre_order).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                presenter.doOpenDatePicker(getOrder().getPreOrderTime());
            }
        });

        // Classic order button: it disables itself, sets the payment type from mPay text, then
        // creates the order. The user's slider price is sent only when a proposal was made,
        // otherwise 0.0.
        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                view.setClickable(false);
                view.setEnabled(false);


                // The three checks work like the new layout's create button. A label matching none
                // of them leaves the order's payment type unchanged.
                if(mPay.getText().equals(String.format(pay_string,pay_card_string)))
                    {
                        getOrder().setPaymentType(PaymentType.PAY_CARD);

                    }
                if(mPay.getText().equals(String.format(pay_string,pay_cashless_string)))
                    {
                        getOrder().setPaymentType(PaymentType.CASHLESS);

                    }
                if(mPay.getText().equals(String.format(pay_string,pay_cash_string)))
                    {
                        getOrder().setPaymentType(PaymentType.CASH);
                    }
                // The comment is taken from the field at this moment, not from the order
                // singleton.
                presenter.doActionCreateOrder(mProposePrice.isPropose() ? mProposePrice.getPrice() : 0.0, mCommentText.getText().toString());
                TaxiService.getInstance().set_ProposePrice(mProposePrice);
                setProgressDialogActive(true, getString(R.string.creating_order));
            }
        });
        set_buttons(findViewById(R.id.btnAction), TaxiService.getInstance().getBrandColor());
        // The car choice button follows the car-select setting, and its click opens ChoiceCar with
        // the current order.
        if(!(getCurrentSettings().isCarSelectAvailable()))
        {
            findViewById(R.id.btnChoice).setVisibility(View.GONE);
        }
        else        {
            findViewById(R.id.btnChoice).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btnChoice).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                    choiceCar(getOrder());
            }
        });
        // The new layout has one more add-point icon, wired the same way as the plus icon.
        if (TaxiService.getInstance().get_isNewOrderActivity())
        {
            findViewById(R.id.imageView6).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    addNextAddress();
                }
            });
        }
    }

    /**
     * Creates the route adapter and attaches it with its own layout manager. A row click saves the
     * typed comment and opens that point for editing. Its menu adds a point, edits one or deletes
     * one while keeping at least mMinimum points.
     */
    private RecyclerAddressListAdapter initOrderRoads(RecyclerView recyclerView)
    {
        final RecyclerAddressListAdapter adapter = new RecyclerAddressListAdapter(this);
        adapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener()
        {
            @Override
            public void onClick(View v, int position)
            {
                getOrder().setComment(mCommentText.getText().toString());
                editAddress(position);

            }
        });
        // Menu actions on a row use the row's position as the route index.
        adapter.setOnRecyclerViewMenuListener(new OnRecyclerViewMenuListener()
        {
            @Override
            public void onMenuItemClick(View view, int position, MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.menu_add:
                        addNextAddress();
                        break;
                    case R.id.menu_edit:
                        editAddress(position);
                        break;
                    // The adapter is told first so it can apply the same minimum when it removes
                    // the row. The order's road list is then updated when it holds more than
                    // mMinimum points.
                    case R.id.menu_delete:
                        adapter.onItemDismiss(position, mMinimum);

                        Order order = getOrder();
                        List<AddressPush> roads = order.getRoad();
                        // After removal the classic layout asks for a new price right away. The
                        // new layout gets its prices through drawRoad below.
                        if (roads.size() > mMinimum && roads.size() >= position)
                        {
                            roads.remove(position);
                            order.setRoad(roads);
                            if (!TaxiService.getInstance().get_isNewOrderActivity())
                            {
                                presenter.doCalculatePrice();
                            }
                        }
                        else
                        {
                            new SnackBarMod(findViewById(R.id.mainView))
                                    .setDismissible()
                                    .setBackground(Color.RED)
                                    .setMessage(getString(R.string.minimum_address_reached, mMinimum))
                                    .setDuration(15000)
                                    .build()
                                    .show();
                        }
                        // The "where we go" message shows while the route has at most one point.
                        mMessage.setVisibility(roads.size() <= 1 ? View.VISIBLE : View.GONE);

                        // In the new layout a delete redraws the route, which posts the new points
                        // and refreshes the tariff prices.
                        if (TaxiService.getInstance().get_isNewOrderActivity())
                        {
                            drawRoad();

                        }
                        if (TaxiService.getInstance().get_isNewOrderActivity())
                        {
                            if(getOrder().getRoad().size() > 2)
                            {
                                stop_road.setTypeface(null, Typeface.BOLD);
                                stop_road.setText("+" + (getOrder().getRoad().size()-1) + " " + OrderActivity.this.getString(R.string.points));
                            }
                            if(getOrder().getRoad().size() == 2)
                            {
                                stop_road.setTypeface(null, Typeface.BOLD);
                                String buf = getOrder().getRoad(getOrder().getRoad().size() -1).placeConstructor(AddressPush.Place.POINT);
                                if(buf != null && !buf.isEmpty())
                                {
                                    stop_road.setText(buf);
                                }
                            }
                            if(getOrder().getRoad().size() < 2)
                            {
                                stop_road.setTypeface(null, Typeface.NORMAL);
                                stop_road.setText("");
                            }
                            // The start and stop labels are rebuilt with the same rules as in
                            // onCreate, so the summary matches the route after the delete.
                            TextView start_road = findViewById(R.id.start_position_order);
                            stop_road = findViewById(R.id.stop_position_order);
                            start_road.setText(R.string.map_point);
                            String buf = getOrder().getRoad(0).placeConstructor(AddressPush.Place.POINT);
                            if(buf != null && !buf.isEmpty())
                            {
                                start_road.setText(buf);
                            }
                            if(getOrder().getRoad().size() -1 > 0)
                            {
                                stop_road.setTypeface(null, Typeface.BOLD);
                                stop_road.setText(R.string.map_point);
                                buf = getOrder().getRoad(getOrder().getRoad().size() -1).placeConstructor(AddressPush.Place.POINT);
                                if(buf != null && !buf.isEmpty())
                                {
                                    stop_road.setText(buf);
                                }
                                if(getOrder().getRoad().size() > 2)
                                {
                                    stop_road.setText("+" + (getOrder().getRoad().size() -1) + " " + OrderActivity.this.getString(R.string.points));
                                }
                            }
                        }
                        break;
                }
            }
        });
        recyclerView.setLayoutManager(adapter.getLayoutManager());
        recyclerView.setAdapter(adapter);
        return adapter;
    }

    /**
     * Shared handler for the address and tariff popup menus. Every item returns false.
     */
    private PopupMenu.OnMenuItemClickListener getMenuListener() {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Add goes through addNextAddress, so the point limit applies.
                    case R.id.menu_add:
                       addNextAddress();
                        return false;
                    case R.id.menu_tariff:
                        presenter.doOpenTariffsSelection(getCurrentTariffs());
                        break;
                    case R.id.menu_pay_choose:
                        Dialog_pay_type();
                        break;
                    // Recount drops any proposed price back to the starting value and asks the
                    // presenter for a fresh calculation.
                    case R.id.menu_recount:
                        if (mProposePrice.isEnabled()) {
                            mProposePrice.doResetValue();
                        }
                        TaxiService.getInstance().set_ProposePrice(mProposePrice);
                        presenter.doCalculatePrice();
                        break;
                }
                return false;
            }
        };
    }



    /**
     * The info message shows while the list has at most one point, then the adapter receives the
     * new data and redraws.
     */
    @Override
    public void doUpdateAddressList(List<AddressPush> data) {
        mMessage.setVisibility(data.size() <= 1 ? View.VISIBLE : View.GONE);
        mAdapter.setDataChanged(data);
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Fills the bonus checkbox from the balance, the minimum needed, the cap and the usable
     * amount. With no balance the bonus rows are hidden and nothing else changes. Below the
     * minimum, or with nothing usable, the box is disabled and explains the minimum. Otherwise it
     * offers the capped amount or the whole balance and updates the price label with the
     * deduction.
     */
    @Override
    public void doInsertBonusToField(
            double balancemMin,
            double balanceMy, double available, double real) {
        // Show or hide ID of bonuses-block
        findViewById(R.id.bonuses).setVisibility(balanceMy <= 0.0 ? View.GONE : View.VISIBLE);
        if (mBonus2 != null) {
            mBonus2.setVisibility(balanceMy <= 0.0 ? View.GONE : View.VISIBLE);
            imageView10.setVisibility(balanceMy <= 0.0 ? View.GONE : View.VISIBLE);
        }
        if (balanceMy <= 0.0) return; // return if client has none bonuses

        // Uses a locale that formats with a dot and at most two decimals, for example 12.5 stays
        // "12.5", so Double.parseDouble can read the results back.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
        formatter.applyPattern("#.##");
        String sMy = formatter.format(balanceMy);
        String sMin = formatter.format(balancemMin);
        String sAvailable = formatter.format(real);
        // The "#" pattern rounds to a whole number, for example 7.6 gives "8", for the deduction
        // shown in the price label.
        String _sAvailable = new DecimalFormat("#").format(real);

        // For example a minimum of 50 with a balance of 30 disables the box and shows both
        // numbers.
        if (balanceMy < balancemMin || real <= 0.0) {
            mBonus.setText(Html.fromHtml(getString(R.string.min_bonuses, sMin, sMy)), TextView.BufferType.SPANNABLE);
            mBonus.setEnabled(false);
        } else {
            double bonus1_;
            String bonus;
            mBonus.setEnabled(true);

            // When the balance exceeds a positive cap, only the cap is offered. Otherwise the
            // whole balance is offered and becomes the deduction.
            if (balanceMy > available && available > 0.0) {
                mBonus.setText(Html.fromHtml(getString(R.string.bonus_available, sMy, sAvailable)), TextView.BufferType.SPANNABLE);

                bonus = getString(R.string.bonus_available, sMy, sAvailable);
                bonus1_ = Double.parseDouble(_sAvailable);

            } else {
                mBonus.setText(Html.fromHtml(getString(R.string.bonus_all, sMy)), TextView.BufferType.SPANNABLE);
                bonus = getString(R.string.bonus_all, sMy);
                bonus1_ = Double.parseDouble(sMy);

            }


            if (mBonus2 != null) {
                mBonus2.setVisibility(balanceMy <= 0.0 ? View.GONE : View.VISIBLE);
                mBonus2.setText(Html.fromHtml(bonus));
                Bonus_Text = bonus;
            }


            if (text_proporse_price != null)
                text_proporse_price.setSelected(true);

            // The prefix follows the point count stored by drawRoad: "~" for several points, the
            // "from" word for one. The number is order_price cut to an int, so 249.9 shows as 249.
            if (TaxiService.getInstance().getSizeId_route() > 1) {
                price_tarif1 = "<small><small>" + "~" + "</small></small>" + (int) order_price + "<small><small>" + TaxiService.getInstance().getCurrency() + "</small></small>";

            } else {
                price_tarif1 = "<small><small>" + getString(R.string.from) + "</small></small> " + ((int) order_price) + "<small><small>" + TaxiService.getInstance().getCurrency() + "</small></small>";


            }
            // The deduction is the offered bonus amount with a leading minus sign and a small
            // suffix.
            price_bonus1 = " -" + new DecimalFormat("#").format(bonus1_) + "<small><small><small>\u0411</small></small></small>";
            // The deduction is appended in green only while bonuses are in use.
            if (isUseBonuse) {
                String priceWithBonus = price_tarif1 + "<font color=\"#57CA3B\">" + price_bonus1 + "</font>";
                if (text_proporse_price != null)
                    text_proporse_price.setText(Html.fromHtml(priceWithBonus));
            } else {
                if (text_proporse_price != null)
                    text_proporse_price.setText(Html.fromHtml(price_tarif1));
            }


        }
    }

    /**
     * A null or empty comment from the presenter is ignored, so text already in the field stays.
     */
    @Override
    public void doInsertCommentToField(String comment) {
        if (comment != null && !comment.isEmpty())
            mCommentText.setText(comment);
    }

    /**
     * Stores distance and duration for later slider updates and shows the computed price with any
     * stored proposal difference added. A second line names the tariff and, for a non-zero
     * difference, shows a markup or discount. The difference is a percent or an amount in the
     * currency.
     */
    @Override
    public void doInsertCalculateInformation(
            boolean isPercent,
            boolean isMarkup,
            double proposePrice,
            String distance,
            double differencePrice,
            String duration) {

        mDistance = distance;
        mDuration = duration;

        // Only an enabled proposal adds its difference, read back from hundredths as a currency
        // amount.
        if (mProposePrice.isEnabled()) {
            proposePrice += mProposePrice.getDifference();
        }
        TaxiService.getInstance().set_ProposePrice(mProposePrice);

        setCalculatedPrice(distance, proposePrice, duration);

        StringBuilder builder = new StringBuilder();
        // toHexString of an opaque color gives eight hex digits with "ff" first. substring(2)
        // keeps the six RGB digits for the font tag. Blue is the default, green marks a positive
        // difference and red a negative one.
        String percentColor = Integer.toHexString(
                ContextCompat.getColor(getBaseContext(), R.color.md_blue_500)).substring(2);
        if (differencePrice > 0.0) {
            percentColor = Integer.toHexString(
                    ContextCompat.getColor(getBaseContext(), R.color.md_green_500)).substring(2);
        }
        if (differencePrice < 0.0) {
            percentColor = Integer.toHexString(
                    ContextCompat.getColor(getBaseContext(), R.color.md_red_500)).substring(2);
        }

        // mTariffName comes from doFillTariffName, so it is null until the presenter has named a
        // tariff.
        builder.append(String.format("<font color='#828282'><b>%1$s</b>:&nbsp;%2$s</font>",
                getString(R.string.tariff), mTariffName));
        // A zero difference adds no second line.
        if (differencePrice > 0.0 || differencePrice < 0.0) {
            builder.append("<br>");
            builder.append(String.format("<font color='#%s'>", percentColor));
            builder.append(String.format("%s:&nbsp;", getString(isMarkup ? R.string.markup : R.string.discount)));
            // For example 10.0 prints as "10.0%", since %s formats the double as written.
            if (isPercent) {
                builder.append(String.format("%s%%</font>&nbsp;", differencePrice));
            } else {
                builder.append(String.format("%1$s %2$s</font>&nbsp;", differencePrice, mCurrency));
            }
        }
        ((TextView) findViewById(R.id.markup_bonus)).setText(
                Html.fromHtml(builder.toString()), TextView.BufferType.SPANNABLE);
    }

    /**
     * Shows the approximate price with distance and duration when a distance exists. Otherwise it
     * shows the alert and the minimum-price format. Prices use two decimals in the default locale,
     * so 123.4 prints as "123.40" or "123,40".
     */
    private void setCalculatedPrice(String distance, double price, String duration) {
        // The exact text "0.0" means no distance, the same sentinel mDistance starts with.
        boolean hasDistance = !distance.equals("0.0");
        findViewById(R.id.calc_alert).setVisibility(hasDistance ? View.GONE : View.VISIBLE);
        if (hasDistance) {
            StringBuilder builder = new StringBuilder(getString(R.string.approximate));
            builder.append("<br>");
            // Price and currency are bold, then distance with the service's measure unit, then the
            // duration when one is given.
            builder.append(String.format(Locale.getDefault(), "<b>%1$.02f %2$s</b>",
                    price, mCurrency));
            builder.append(String.format(" %1$s %2$s.", distance,
                    TaxiService.getInstance().getMeasure(getBaseContext())));
            if (duration != null && !duration.isEmpty()) {
                builder.append(String.format(" %s", duration));
            }
            ((TextView) findViewById(R.id.orderPrice)).setText(
                    Html.fromHtml(builder.toString()), TextView.BufferType.SPANNABLE);
        } else {
            ((TextView) findViewById(R.id.orderPrice)).setText(String.format(
                    getString(R.string.price_min), price, mCurrency));
        }
    }

    /**
     * Reports a failed distance calculation in a red dismissible snackbar shown for 15 seconds.
     */
    @Override
    public void doCalculationDistanceError() {
        new SnackBarMod(findViewById(R.id.mainView)).setDismissible().setBackground(Color.RED).
                setMessage(R.string.distance_calc_failed).setDuration(15000).build().show();
    }

    /**
     * state is a View visibility constant passed straight to the progress view.
     */
    @Override
    public void doSwitchVisibilityProgressBar(int state) {
        findViewById(R.id.progress).setVisibility(state);
    }

    /**
     * Sets mTariffName and the payment icons for the tariff. A null tariff or a negative id uses
     * the default name and leaves the icons as they are. Order type "0" shows cash and, when card
     * payment is on, a card icon. Type "1" shows only cash and type "2" only card.
     */
    @Override
    public void doFillTariffName(TaxiServiceTariffs.Tariff tariff) {

        ImageView icon1_ordertype = findViewById(R.id.img_tariff_icon1);
        ImageView icon2_ordertype = findViewById(R.id.img_tariff_icon2);

        if (tariff != null) {
            // A negative id marks the default tariff, named by the defaults string.
            if (tariff.getId() < 0) {
                mTariffName = getString(R.string.defaults);
            } else {
                mTariffName = tariff.getName();
                if (tariff.getOrder_type_in_app() != null) {

                    // A null order type skips the icon changes.
                    switch (tariff.getOrder_type_in_app()) {
                        case "0":
                            icon1_ordertype.setVisibility(View.VISIBLE);
                            Glide.with(getApplicationContext()).load(R.drawable.tariff_icon).into(icon1_ordertype);
                            Glide.with(getApplicationContext()).load(R.drawable.ic_credit_card).into(icon2_ordertype);
                            if (!settings.isCardPayEnable()) {
                                icon2_ordertype.setVisibility(View.INVISIBLE);
                            }

                            break;
                        case "1":
                            icon1_ordertype.setVisibility(View.INVISIBLE);
                            Glide.with(getApplicationContext()).load(R.drawable.tariff_icon).into(icon2_ordertype);

                            break;
                        case "2":
                            icon1_ordertype.setVisibility(View.INVISIBLE);
                            Glide.with(getApplicationContext()).load(R.drawable.ic_credit_card).into(icon2_ordertype);
                            break;


                    }


                }
            }
        } else {
            mTariffName = getString(R.string.defaults);
        }
    }

    /**
     * Always dismisses the waiting dialog first. OPEN_ORDER opens the pending-order screen in a
     * cleared task with the order attached, so back does not return here. FAIL_ORDER makes the
     * order buttons of both layouts usable again.
     */
    @Override
    public void doOrderAction(OrderAction action) {
        setProgressDialogActive(false, null);
        switch (action) {
            // NEW_TASK with CLEAR_TASK removes this activity and the rest of the stack.
            case OPEN_ORDER:
                Intent intent = new Intent(this, MapPendingOrder.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(MapPendingOrder.BUNDLE_KEY_ORDER, getOrder());
                startActivity(intent);
                break;
            // create_order_button exists only in the new layout, hence the null checks.
            case FAIL_ORDER:
                if (create_order_button != null)
                    create_order_button.setClickable(true);
                if (create_order_button != null)
                    create_order_button.setEnabled(true);

                findViewById(R.id.btnAction).setClickable(true);
                findViewById(R.id.btnAction).setEnabled(true);

                break;
        }
    }

    /**
     * true hides the card block and false shows it.
     */
    @Override
    public void doHideUsesVisa(final Boolean muHideUsesVisa) {
        findViewById(R.id.card).setVisibility(muHideUsesVisa ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the time_select text for an immediate order, or the pre-order time in the pattern
     * "dd:MM:yyyy HH:mm" in the default locale. Either way the time object is stored in the order.
     */
    @Override
    public void doInsertPreOrderToField(PreOrderTime time) {
        TextView textView = findViewById(R.id.message);
        if (!time.isPreOrder()) {
            textView.setText(getResources().getString(R.string.time_select));
            getOrder().setPreOrderTime(time);
        } else {
            // Day, month and year are joined by colons in this pattern, not slashes.
            SimpleDateFormat format = new SimpleDateFormat("dd:MM:yyyy HH:mm", Locale.getDefault());
            String dateTime = format.format(time.getInMilliseconds());
            textView.setText(dateTime);
            getOrder().setPreOrderTime(time);
        }

    }

    @Override
    public void doPreOrderFieldVisible(int visibility) {
        findViewById(R.id.pre_order).setVisibility(visibility);
    }

    /**
     * Rebuilds pay_types and the payment label from a tariff's order type, with the same grouping
     * as onCreate: "0" cash with cashless and card when allowed, "1" cash with cashless, "2" card
     * only. The new layout also sets the capitalized label, and cashless-by-default preselects
     * cashless and stores dialog index 1. A null type leaves everything unchanged.
     */
    @Override
    public void doPayCheckEnabled(String type_pay) {

        pay_type_number = 0;
        int tariff_def = settings.getTariffDefault();

        // This loop runs before the type_pay null check. A car type that is not numeric throws
        // NumberFormatException even when no payment type is given. The first matching tariff's
        // index is taken.
        for (int i = 0; i < getCurrentTariffs().getTariffList().size(); i++) {
            if (Integer.parseInt(getCurrentTariffs().getTariff(i).getCarType()) == tariff_def) {
                tariff_def = i;
                break;
            }
        }
        // A null type returns before touching pay_types, so the last set of options stays in
        // force.
        if (type_pay == null) {
            return;
        }
        // Capitalizing only the first letter turns "cash" into "Cash" for the new-layout label,
        // while mPay keeps the lowercase form used in comparisons.
        switch (type_pay) {
            case "0":
                if (use_cashless_payment) {
                    if (settings.isCardPayEnable())
                        pay_types = new String[3];
                    else
                        pay_types = new String[2];

                    pay_types[0] = pay_cash_string;
                    pay_types[1] = pay_cashless_string;

                    // In the new layout the cashless default picks index 1, which matches the
                    // cashless slot in pay_types.
                    if (TaxiService.getInstance().get_isNewOrderActivity()) {

                        if (Set_cashless_by_default) {
                            text_type_cash.setText(pay_types[1].substring(0, 1).toUpperCase() + pay_types[1].substring(1));
                            mPay.setText(String.format(pay_string, pay_cashless_string));
                            TaxiService.getInstance().set_New_dialog_type_pay(1);
                        } else {
                            text_type_cash.setText(pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                            mPay.setText(String.format(pay_string, pay_cash_string));
                        }

                    }

                    pay_types[1] = pay_cashless_string;
                    if (settings.isCardPayEnable()) {
                        pay_types[2] = pay_card_string;
                        image_pay_type.setImageResource(R.drawable.tariff_icon);
                    }
                    // The classic layout follows the cashless default only when cashless is
                    // allowed, and then shows the briefcase icon.
                    if (!TaxiService.getInstance().get_isNewOrderActivity()) {
                        if (Set_cashless_by_default) {
                            mPay.setText(String.format(pay_string, pay_cashless_string));

                            image_pay_type.setImageResource(R.drawable.ic_briefcase_outline);
                        }
                    }
                } else {
                    pay_types = new String[2];
                    pay_types[0] = pay_cash_string;
                    if (TaxiService.getInstance().get_isNewOrderActivity()) {
                        text_type_cash.setText(pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                    }
                    pay_types[1] = pay_card_string;
                    mPay.setText(String.format(pay_string, pay_cash_string));
                    image_pay_type.setImageResource(R.drawable.tariff_icon);
                }
                break;

            case "1":
                if (use_cashless_payment) {
                    pay_types = new String[2];
                    pay_types[0] = pay_cash_string;
                    pay_types[1] = pay_cashless_string;

                    if (TaxiService.getInstance().get_isNewOrderActivity()) {

                        if (Set_cashless_by_default) {
                            text_type_cash.setText(pay_types[1].substring(0, 1).toUpperCase() + pay_types[1].substring(1));
                            TaxiService.getInstance().set_New_dialog_type_pay(1);
                            mPay.setText(String.format(pay_string, pay_cashless_string));
                        } else {
                            text_type_cash.setText(pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                            mPay.setText(String.format(pay_string, pay_cash_string));
                        }

                    }

                    pay_types[1] = pay_cashless_string;

                    image_pay_type.setImageResource(R.drawable.tariff_icon);
                    if (!TaxiService.getInstance().get_isNewOrderActivity()) {
                        mPay.setText(String.format(pay_string, pay_cash_string));
                        if (Set_cashless_by_default) {
                            mPay.setText(String.format(pay_string, pay_cashless_string));
                            image_pay_type.setImageResource(R.drawable.ic_briefcase_outline);
                        }
                    }
                } else {
                    pay_types = new String[1];
                    pay_types[0] = pay_cash_string;
                    if (TaxiService.getInstance().get_isNewOrderActivity()) {
                        text_type_cash.setText(pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                    }
                    mPay.setText(String.format(pay_string, pay_cash_string));
                    image_pay_type.setImageResource(R.drawable.tariff_icon);
                }


                break;
            // Card-only tariffs set the card label in both layouts and then check the card at once
            // through doPayments.
            case "2":
                pay_types = new String[1];
                pay_types[0] = pay_card_string;
                mPay.setText(String.format(pay_string, pay_types[0]));

                image_pay_type.setImageResource(R.drawable.ic_credit_card);
                if (TaxiService.getInstance().get_isNewOrderActivity()) {
                    text_type_cash.setText(pay_card_string.substring(0, 1).toUpperCase() + pay_card_string.substring(1));
                    Log.e("dgfkdfgh34", mPay.getText().toString());

                }

                // With no saved card, doPayments opens the card flow, and the result comes back in
                // onActivityResult.
                doPayments();
                break;

        }
    }

    /**
     * Opens the address editor for point pos. Request code 888 brings the edited order back to
     * onActivityResult.
     */
    private void editAddress(int pos) {
        Intent intent = new Intent(this, MapAddressEdit.class);
        intent.putExtra("index", pos);
        startActivityForResult(intent, 888);
    }

    /**
     * Opens car choice with the first point's coordinates and the whole order. The result comes
     * back under MarkerDrawer.REQUEST_CODE_OK.
     */
    private void choiceCar(Order order) {

        Intent intent = new Intent(this, ChoiceCar.class);
        intent.putExtra("THIS_IS_BEGIN_PLACE", order.getRoad(0).getLatitudeLongitude());
        intent.putExtra("THIS_IS_OUR_ORDER", order);
        startActivityForResult(intent, MarkerDrawer.REQUEST_CODE_OK);
    }

    /**
     * Handles only results that came back RESULT_OK. Any such result first tells the presenter to
     * stop requesting a rate selection. Each request code then applies its own extra to the order
     * and the labels.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled, by request code (314, 888, 999, 777, 7771).
        switch (resultCode){
            case RESULT_OK:
                // Runs before the request code switch, so it applies to every successful result.
                presenter.setRequestRateSelection(false);
                Bundle extra = data.getExtras();
                switch (requestCode){
                    // When the extra flag equals 1, the order is marked as searching for a car and
                    // the pending-order screen opens in a cleared task.
                    case 314:
                        if (extra != null && extra.containsKey("Create_Webview_createActivity") &&
                                extra.getInt("Create_Webview_createActivity", -1) == 1) {
                            Intent intent = new Intent(OrderActivity.this, MapPendingOrder.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            Order.getInstance().setStatus(OrderStatus.CAR_SEARCH);
                            intent.putExtra(MapPendingOrder.BUNDLE_KEY_ORDER,Order.getInstance());
                            startActivity(intent);
                        }
                        break;
                    // An edited order replaces the singleton, any proposal is reset, and the
                    // presenter restarts with false so the tariff dialog is not requested again.
                    case 888:
                        if (extra != null && extra.containsKey("MapsActivityEditableResult")) {
                            Order order = extra.getParcelable("MapsActivityEditableResult");
                            if (order != null){
                                if (mProposePrice.isEnabled()) mProposePrice.doResetValue();
                                TaxiService.getInstance().set_ProposePrice(mProposePrice);
                                Order.updateOrderInstance(order);
                                // doStart receives the order after updateOrderInstance has
                                // replaced the singleton.
                                presenter.doStart(getCurrentSettings(), getCurrentTariffs(), getOrder(), false, mCar_type);
                            }
                        }
                        // The new layout refreshes the comment row and the summary labels from the
                        // edited order, then redraws the route, which also requests prices again.
                        if(TaxiService.getInstance().get_isNewOrderActivity()){
                            LinearLayout linear_comment = findViewById(R.id.linear_comment);
                            TextView comment_add = findViewById(R.id.comment_add);
                            ImageView imageView9 = findViewById(R.id.imageView9);
                            if(getOrder().getComment().equals("")){
                                comment_add.setText(getString(R.string.add));
                                imageView9.getLayoutParams().width = 0;
                            }else{
                                imageView9.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                Glide.with(getApplicationContext())
                                        .load(R.drawable.mark_checkbox)
                                        .into(imageView9);
                                comment_add.setText(getString(R.string.added));
                            }

                            if(getOrder().getRoad().size() > 2){
                                stop_road.setTypeface(null, Typeface.BOLD);
                                stop_road.setText("+" + (getOrder().getRoad().size() - 1) + " " + getString(R.string.points));
                            }
                            if(getOrder().getRoad().size() == 2){
                                stop_road.setTypeface(null, Typeface.BOLD);
                                String stop_position = getOrder().getRoad(getOrder().getRoad().size() - 1).placeConstructor(AddressPush.Place.POINT);
                                if ((stop_position != null) && !stop_position.isEmpty()) {
                                    stop_road.setText(stop_position);
                                }
                            }



                            // начинаем конфигурировать выведение адреса из заказа в переменные

                            TextView start_position_order = findViewById(R.id.start_position_order);
                            stop_road = findViewById(R.id.stop_position_order);

                            start_position_order.setText(R.string.map_point);
                            String start_position = getOrder().getRoad(0).placeConstructor(AddressPush.Place.POINT);
                            if ((start_position != null) && !start_position.isEmpty()) {
                                start_position_order.setText(start_position);
                            }

                            if ((getOrder().getRoad().size() - 1) > 0){
                                stop_road.setTypeface(null, Typeface.BOLD);
                                stop_road.setText(R.string.map_point);
                                String stop_position = getOrder().getRoad(getOrder().getRoad().size() - 1).placeConstructor(AddressPush.Place.POINT);
                                if ((stop_position != null) && !stop_position.isEmpty()) {
                                    stop_road.setText(stop_position);
                                }
                                if(getOrder().getRoad().size() > 2){
                                    stop_road.setText("+" + (getOrder().getRoad().size() - 1) + " " + getString(R.string.points));
                                }
                            }
                            // drawRoad posts the new points, stores the route id and calls
                            // get_pr_tar, so the carousel and price label follow the edit.
                            drawRoad();
                        }
                        break;

                    // A chosen car counts only when its id is positive. The order then takes the
                    // payment type from mPay text and is created right away.
                    case MarkerDrawer.REQUEST_CODE_OK:
                        if (extra != null && extra.containsKey("ChoiceCarActivityResult")) {
                            Order order = extra.getParcelable("ChoiceCarActivityResult");
                            // A result without a positive car id changes nothing.
                            if (order != null && order.getIdCar() > 0) {
                                Order.updateOrderInstance(order);

                                // Label matching uses the same lowercase format strings as the
                                // create buttons.
                                if (mPay.getText().equals(String.format(pay_string, pay_card_string))) {
                                    getOrder().setPaymentType(PaymentType.PAY_CARD);
                                }
                                if (mPay.getText().equals(String.format(pay_string, pay_cashless_string))) {
                                    getOrder().setPaymentType(PaymentType.CASHLESS);
                                }
                                if (mPay.getText().equals(String.format(pay_string, pay_cash_string))) {
                                    getOrder().setPaymentType(PaymentType.CASH);
                                }
                                findViewById(R.id.btnAction).setClickable(false);
                                findViewById(R.id.btnAction).setEnabled(false);
                                // The classic layout sends the slider price only if a proposal was
                                // made. The new layout parses the price label, as the choose car
                                // button does.
                                if(!TaxiService.getInstance().get_isNewOrderActivity())
                                    presenter.doActionCreateOrder(mProposePrice.isPropose() ? mProposePrice.getPrice() : 0, mCommentText.getText().toString());
                                else{
                                    double price_tb = 0;

                                    String proporse_ = "";

                                    // The multi-point label starts with "~", which substring(1)
                                    // removes. The single-point label starts with the "from" word
                                    // and a space.
                                    if(TaxiService.getInstance().getSizeId_route() > 1){

                                        proporse_ = text_proporse_price.getText().toString().substring(1).split(" ")[0];
                                        proporse_ = proporse_.substring(0,proporse_.indexOf(TaxiService.getInstance().getCurrency()));

                                        order_price = order_price_bonus;
                                        price_tb = Double.parseDouble(proporse_);
                                    } else {

                                        proporse_ = text_proporse_price.getText().toString().substring(getString(R.string.from).length() + 1).split(" ")[0];
                                        price_tb = Double.parseDouble(proporse_.substring(0,proporse_.indexOf(TaxiService.getInstance().getCurrency())));
                                    }
                                    // A stored surcharge of 0 means no proposal, so 0 is sent.
                                    if(TaxiService.getInstance().getProporsePrice() == 0) price_tb = 0;


                                    presenter.doActionCreateOrder(getCurrentSettings().isUsepropose_price() ? (price_tb) : 0,getOrder().getComment());
                                }
                                TaxiService.getInstance().set_ProposePrice(mProposePrice);
                                setProgressDialogActive(true, getString(R.string.creating_order));
                            }
                        }
                        break;

                    case 777:
                        if (extra != null && extra.containsKey("PayCardActivityResult")) {
                            // Maps the tariff's car type code to its index in the tariff list; the
                            // first match is taken. With no match the raw code is used as the index.
                            int car_type = Integer.parseInt(getOrder().getTariffCar());
                            for(int i = 0; i < getCurrentTariffs().getTariffList().size(); i++){
                                if(Integer.parseInt(getCurrentTariffs().getTariff(i).getCarType()) == car_type) {
                                    car_type = i;
                                    break;
                                }
                            }
                            if (mPay.getText().equals(String.format(pay_string, pay_card_string)) && getCurrentTariffs().getTariff(car_type).getOrder_type_in_app().equals("2")) {
                                Toasty.error(getApplicationContext(), R.string.selected_requires_payment_by_card,Toast.LENGTH_SHORT,true).show();
                            }
                            mPay.setText(String.format(pay_string, pay_cash_string));
                            image_pay_type.setImageResource(R.drawable.tariff_icon);
                            if(!TaxiService.getInstance().get_isNewOrderActivity())
                                presenter.doOpenTariffsSelection(getCurrentTariffs());
                            setProgressDialogActive(false, null);
                        }

                        // false switches the label to cash and true to card. The order's payment
                        // type follows the same value.
                        if (extra != null && extra.containsKey("PayCardActivityResult")) {
                            boolean _value = extra.getBoolean("PayCardActivityResult");

                            if (!_value) {
                                mPay.setText(String.format(pay_string, pay_cash_string));
                                image_pay_type.setImageResource(R.drawable.tariff_icon);
                            } else {
                                mPay.setText(String.format(pay_string, pay_card_string));
                                image_pay_type.setImageResource(R.drawable.ic_credit_card);

                            }
                            getOrder().setPaymentType(_value ? PaymentType.PAY_CARD : PaymentType.CASH);
                        }
                        break;

                    // "WebPayFailed" from the card flow brings the label back to cash, except that
                    // a new-layout tariff needing card reopens the payment dialog. The classic
                    // layout reopens tariff selection.
                    case WfpSdkWrapper.REQUEST_ADD_CARD:
                        if (extra != null && extra.containsKey("WFPayCardActivityResult")) {
                            String result = extra.getString("WFPayCardActivityResult", "");
                            // Any other result text is ignored.
                            if (result.equals("WebPayFailed")) {
                                int car_type = Integer.parseInt(getOrder().getTariffCar());
                                for(int i = 0; i < getCurrentTariffs().getTariffList().size(); i++){
                                    if(Integer.parseInt(getCurrentTariffs().getTariff(i).getCarType()) == car_type) {
                                        car_type = i;
                                    }
                                }
                                if (!TaxiService.getInstance().get_isNewOrderActivity()) {
                                    if (mPay.getText().equals(String.format(pay_string, pay_card_string)) && getCurrentTariffs().getTariff(car_type).getOrder_type_in_app().equals("2")) {
                                        Toasty.error(getApplicationContext(), R.string.selected_requires_payment_by_card, Toast.LENGTH_SHORT, true).show();
                                    }
                                    presenter.doOpenTariffsSelection(getCurrentTariffs());
                                    mPay.setText(String.format(pay_string, pay_cash_string));
                                }else{
                                    // get_Cartype holds a list position, so the tariff is looked
                                    // up by position here.
                                    if(getCurrentTariffs().getTariff(TaxiService.getInstance().get_Cartype()).getOrder_type_in_app().equals("2")){
                                        text_type_cash.setText(pay_types[2].substring(0,1).toUpperCase() + pay_types[2].substring(1));
                                        mPay.setText(String.format(pay_string, pay_card_string));
                                        pay_type_dialog();
                                    }else {
                                        text_type_cash.setText(pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                                        mPay.setText(String.format(pay_string, pay_cash_string));
                                    }

                                }
                                image_pay_type.setImageResource(R.drawable.tariff_icon);

                                setProgressDialogActive(false, null);
                            }
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The presenter passes months counted from 1, and the picker counts from 0, so March arrives
     * as 3 and opens as 2. Each date change is saved through the listener, not on a button. "Time"
     * then opens the time picker at the current time, and cancel returns the order to now.
     */
    @Override
    public void doDatePickerShow(PresenterOrderConfirm presenter, int mYear, int monthOfYear, int dayOfMonth) {
        int math_monthOfYear = monthOfYear - 1; // DatePicker months are zero-based

        DatePickerDialog picker = new DatePickerDialog(OrderActivity.this, null, mYear, math_monthOfYear, dayOfMonth);
        // init attaches the change listener, so scrolling the date saves it before the time step.
        picker.getDatePicker().init(mYear, math_monthOfYear, dayOfMonth, getDateChangeListener(presenter));
        picker.setCancelable(true);
        picker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_2), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            // Cancel drops the pre-order and returns the order to "now", its label and its price.
            getOrder().getPreOrderTime().atNow();
            presenter.doSetNowData();

            if (text_preOrder != null) text_preOrder.setText(getString(R.string.for_now));
            }
        });
        // The time picker starts at the device's current hour and minute, not at a stored
        // pre-order time.
        picker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.time), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Calendar mcurrentTime = Calendar.getInstance(Locale.getDefault());
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                getTimePiker(hour, minute);
            }
        });
        picker.show();

    }
    /**
     * Shows a 24-hour time picker. The flag is set to true before each show, so only a later
     * cancel blocks the save. The positive button uses the dialog itself as its click listener,
     * which makes it report the picked time to the set-listener.
     */
    private void getTimePiker(int hour, int minute) {
        // A cancel on an earlier picker would otherwise leave the flag false and block this one.
        tryToFixOnApi16 = true;

        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(OrderActivity.this, getTimeSetListener(presenter), hour, minute, true);
        mTimePicker.setCancelable(true);
        mTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), getDialogClickListener());
        // TimePickerDialog is itself a DialogInterface.OnClickListener, and its positive button
        // calls the time-set callback.
        mTimePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.complete), mTimePicker);
        mTimePicker.show();
    }

    /**
     * Adds 1 to the picker's month before saving, the reverse of the shift in doDatePickerShow.
     */
    private DatePicker.OnDateChangedListener getDateChangeListener(final FPresenterOrderConfirm presenter) {
        return new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The presenter receives a month counted from 1.
                presenter.doSaveSelectedDate(year, monthOfYear + 1 , dayOfMonth);
            }
        };
    }

    /**
     * Saves the picked time only while the flag is still true.
     */
    private TimePickerDialog.OnTimeSetListener getTimeSetListener(final FPresenterOrderConfirm presenter) {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int h, int m) {
                if (tryToFixOnApi16) {
                    presenter.doSaveSelectedTime(h, m);
                }
            }
        };
    }

    /**
     * Cancel clears the flag, resets the pre-order to now and has the presenter apply the
     * immediate time.
     */
    private DialogInterface.OnClickListener getDialogClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        tryToFixOnApi16 = false;
                        getOrder().getPreOrderTime().atNow();
                        presenter.doSetNowData();
                        break;
                }
            }
        };
    }
    
    /**
     * Stores the presenter's slider limits when proposing is possible, multiplied by 100 inside
     * update. Otherwise the field becomes a new disabled object. The propose button is shown only
     * while the object is enabled.
     */
    @Override
    public void doProposePriceLimit(boolean isPropose, double fromValue, double toValue, double currentValue, double stepValue) {
        if (isPropose) {
            mProposePrice.update(fromValue, toValue, currentValue, stepValue);
            TaxiService.getInstance().set_ProposePrice(mProposePrice);
        } else {
            mProposePrice = new ProposePrice();
            TaxiService.getInstance().set_ProposePrice(mProposePrice);
        }
        // Visibility follows isEnabled, which only update sets to true.
        findViewById(R.id.price_propose).setVisibility((mProposePrice.isEnabled() ? View.VISIBLE : View.GONE));
        TaxiService.getInstance().set_ProposePrice(mProposePrice);
    }

    /**
     * Starting the card SDK wrapper with the taxi service and customer options opens the add-card
     * flow. Its result comes back under WfpSdkWrapper.REQUEST_ADD_CARD.
     */
    @Override
    public void doCallAddNewCard() {
        new WfpSdkWrapper(this, new Options(TaxiService.getInstance(), Customer.getInstance()));
    }

    /**
     * A card label records PAY_CARD. Any other label records CASH.
     */
    @Override
    public void doCardDefaultSelected() {
        getOrder().setPaymentType((mPay.getText().equals(String.format(pay_string, pay_card_string)) ? PaymentType.PAY_CARD : PaymentType.CASH));
    }

    /**
     * Runs the card check only when the label shows card.
     */
    @Override
    public void doCardPaymentNeed(boolean moveToSelectedCard) {
        if (mPay.getText().equals(String.format(pay_string, pay_card_string))) doPayments();
    }

    /**
     * Opens the price slider, which works in hundredths of the currency. The new layout first asks
     * the server for prices of the current route, tariff, payment type, bonus use, extras and
     * pre-order time, and builds the dialog from the reply. The classic layout builds it at once
     * from the stored ProposePrice. A null price does nothing.
     */
    @Override
    public void setProposePrice(ProposePrice price) {
        if (price == null) {
            return;
        }
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(OrderActivity.this);
        // A one-slot array lets the button listeners dismiss a dialog that only exists once
        // mBuilder.show() returns.
        final AlertDialog[] ad = new AlertDialog[1];
        mBuilder.setCancelable(true);
        // The classic layout hides the slider's own buttons and uses the builder's dialog buttons
        // instead.
        final SwitchPriceView mView = new SwitchPriceView(OrderActivity.this);
        if (!TaxiService.getInstance().get_isNewOrderActivity()) {
            Button btn_yes = mView.findViewById(R.id.comment_complet);
            Button btn_no = mView.findViewById(R.id.coment_complete);
            btn_yes.setVisibility(View.INVISIBLE);
            btn_no.setVisibility(View.INVISIBLE);
            LinearLayout but = mView.findViewById(R.id.linearBut);
            but.setVisibility(View.GONE);
        }
        mView.setTextFormatter(new SwitchPriceView.TextFormatter() {
            @Override
            public String format(float value) {
                // Slider values are hundredths. The decimal separator is forced to a comma so the
                // split yields the integer and fractional parts. For example, 123456 becomes
                // "1234,56", shown as a big "1234" and a small "56" followed by the currency.
                value = value / 100;
                String str = String.format(Locale.getDefault(), "%.2f", value).replace(".", ",");
                String[] values = str.split(",");
                if (values.length > 1) {
                    str = String.format(Locale.getDefault(), "<big>%s</big>,<small>%s</small>&nbsp<small><small>%s</small></small>", values[0], values[1], mCurrency);
                } else {
                    str = String.format(Locale.getDefault(), "<big>%s<big>&nbsp<small><small>%s</small></small>", values[values.length - 1], mCurrency);
                }
                return str;
            }
        });


        // The request sends the route id from drawRoad, so a proposal can only be priced after the
        // route has been posted.
        if (TaxiService.getInstance().get_isNewOrderActivity()) {
            String url = String.format("https://%s/taxi/client_app/get_taxi_light.php", TaxiService.getInstance().getIp());
            JSONObject jBody = new JSONObject();
            try {

                jBody.put("command", "get_price");
                jBody.put("id_taxi", String.valueOf(TaxiService.getInstance().getId()));
                jBody.put("phone", Customer.getInstance().getPhone());
                jBody.put("code", Customer.getInstance().getCode());
                jBody.put("id_route", TaxiService.getInstance().getId_route());
                jBody.put("tariff", getOrder().getTariffCar());
                Log.e("dflf985kfd", getOrder().getPaymentType().name());
                // Payment type codes follow the order: CASH 0, CASHLESS 1, PAY_CARD 2, and any
                // other value 0.
                switch (getOrder().getPaymentType()) {
                    case CASH:
                        jBody.put("pay_type", 0);
                        break;
                    case CASHLESS:
                        jBody.put("pay_type", 1);
                        break;
                    case PAY_CARD:
                        jBody.put("pay_type", 2);
                        break;
                    default:
                        jBody.put("pay_type", 0);
                        break;
                }
                jBody.put("use_bonuses", getOrder().isUseBonus());

                JSONArray jsonArray = new JSONArray();

                for (Integer tariff : getOrder().getTariffAdditional()) {
                    jsonArray.put(tariff);
                }
                jBody.put("tariff_add", jsonArray);

                // The pre-order time is sent only for a pre-order.
                if (getOrder().getPreOrderTime().isPreOrder()) {
                    jBody.put("advanced", getOrder().getPreOrderTime().toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A failed request does nothing, so no dialog appears.
            OkAsyncPost asyncPost = new OkAsyncPost(url);
            asyncPost.addHeader("Content-Type", "application/json");
            asyncPost.addBodyString(jBody.toString());
            asyncPost.doRequest(new OkAsyncPost.CustomCallback() {

                // Failure leaves the screen as it was, with no message.
                @Override
                public void onFailure(String value) {
                }

                @Override
                public void onSucess(String value) {
                    // The dialog is built on the UI thread. A malformed reply only prints the
                    // JSONException, and no dialog is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jBody = null;


                            try {
                                jBody = new JSONObject(value);


                                JSONObject jupValue = new JSONObject(jBody.getJSONObject("get_price").toString());
                                Log.e("udififje84", jupValue.toString());


                                JSONObject jLightLocal = new JSONObject(jupValue.toString());

                                // The reply nests propose_price.step and propose_price.limit with
                                // min and max, and each level is read as a string and parsed
                                // again.
                                final String basePrice = jLightLocal.getString("base_price");
                                String currentPrice = jLightLocal.getString("price");
                                String propose_price = jLightLocal.getString("propose_price");


                                // Each nested object is read as a string and turned back into a
                                // JSONObject.
                                JSONObject jLightLocal2 = new JSONObject(propose_price);
                                String step = jLightLocal2.getString("step");
                                String limit = jLightLocal2.getString("limit");

                                JSONObject jLightLocal3 = new JSONObject(limit);
                                String min = jLightLocal3.getString("min");
                                String max = jLightLocal3.getString("max");

                                Log.e("dfkjsdfjki", basePrice);
                                Log.e("dfkjsdfjki", currentPrice);

                                // Limits, step and start value are multiplied by 100 to match the
                                // slider's hundredths. For example min 100, max 200, step 5 and
                                // base 150 become 10000, 20000, 500 and 15000.
                                mView.setMax(Float.parseFloat(max) * 100);
                                mView.setMin(Float.parseFloat(min) * 100);
                                mView.setIncrease(Float.parseFloat(step) * 100);
                                mView.setCurrentValue(Float.parseFloat(basePrice) * 100);
                                mBuilder.setView(mView);
                                Button btn_yes = mView.findViewById(R.id.comment_complet);
                                Button btn_no = mView.findViewById(R.id.coment_complete);
                                set_buttons(btn_no, TaxiService.getInstance().getBrandColor());

                                btn_yes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        ad[0].dismiss();

                                    }
                                });

                                // This button applies the choice and the other only closes the
                                // dialog. The surcharge is the slider value minus the base in
                                // hundredths, divided by 100. A base of 150 and a slider at 17000
                                // give 20.0, stored at posit and in TaxiService.
                                btn_no.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        price.setPrice(mView.getCurrentValue());
                                        setCalculatedPrice(mDistance, price.getPrice(), mDuration);

                                        // the proposed surcharge over the base price
                                        proporse_list.put(posit, ((Double.valueOf(mView.getCurrentValue()) - Double.valueOf(basePrice) * 100)) / 100);
                                        // TaxiService keeps this surcharge for the create path,
                                        // where 0 means no proposal.
                                        TaxiService.getInstance().setProporsePrice((proporse_list.get(posit)));
                                        order_price = ((Double.valueOf(mView.getCurrentValue()) - Double.valueOf(basePrice) * 100)) / 100;
                                        get_pr_tar(getOrder());
                                        ad[0].dismiss();

                                    }
                                });


                                // show() creates and displays the dialog, and the result goes into
                                // the holder the buttons use.
                                ad[0] = mBuilder.show();
                            } catch (JSONException exp) {
                                exp.printStackTrace();
                            }

                        }
                    });
                }
            });


        }

        // The classic slider starts at the stored value plus the proposal difference. Reset
        // restores the starting value and recalculates, cancel does nothing, and OK stores the new
        // price and refreshes the price text.
        if (!TaxiService.getInstance().get_isNewOrderActivity()) {
            mView.setMax(price.getMax());
            mView.setMin(price.getMin());
            mView.setIncrease(price.getIncrement());
            mView.setCurrentValue(price.getIncValue());
            mBuilder.setView(mView);
            // Reset also clears the propose flag, so the next order sends 0.0.
            mBuilder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    price.doResetValue();
                    presenter.doCalculatePrice();
                }
            });
            mBuilder.setNegativeButton(android.R.string.cancel, null);
            mBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    price.setPrice(mView.getCurrentValue());
                    setCalculatedPrice(mDistance, price.getPrice(), mDuration);
                }
            });
            mBuilder.create().show();
        }
    }

    /**
     * Keeps the Google map for polylines and markers. In the new layout the first route draw is
     * started here, and so is the first price request.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (TaxiService.getInstance().get_isNewOrderActivity()) {
            this.myMap = googleMap;


            drawRoad();
        }
    }

    /**
     * Checks for a saved card through the client picked by the payment system id: id 2 uses
     * RivhitCardAvailable, and ids 5 and 6 use CardAvailable. Other ids do nothing. Each client
     * shows the waiting dialog while checking. When no card exists, the first opens the card
     * screen under request 777 and the second opens a bottom sheet.
     */
    public void doPayments() {
        if (settings.getIdPaymentSys() == 2) new RivhitCardAvailable(new RivhitCardAvailable.OnCardAvailableListener() {
            @Override
            public void onCheck() {
                setProgressDialogActive(true, getString(R.string.please_wait));
            }

            @Override
            public void onSuccess() {
                setProgressDialogActive(false, null);
                doCardDefaultSelected();
            }

            @Override
            public void onCardEmpty(RivhitCustomParameter param) {

                setProgressDialogActive(false, null);
                startActivityForResult(new Intent(getApplicationContext(),ViewPayCard.class)
                        .putExtra("THIS_IS_OUR_RIVHIT_REQ", param), 777);
            }

            @Override
            public void onError(ServerFails error) {
                setProgressDialogActive(false, null);
                error.show(getBaseContext());
            }
        });

        else if (settings.getIdPaymentSys() == 5||settings.getIdPaymentSys() == 6){

            // On success the label and the order switch to card payment.
            new CardAvailable(new CardAvailable.OnCardAvailableListener() {
                @Override
                public void onCheck() {
                    setProgressDialogActive(true, getString(R.string.please_wait));
                }

                @Override
                public void onSuccess() {
                    setProgressDialogActive(false, null);

                    Order order = getOrder();

                    mPay.setText(String.format(pay_string, pay_card_string));
                    order.setPaymentType(PaymentType.PAY_CARD);
                }

                @Override
                public void onCardEmpty() {
                    setProgressDialogActive(false, null);
                    ActionBottomDialogFragment addCardBottomDialogFragment =
                            ActionBottomDialogFragment.newInstance();

                    addCardBottomDialogFragment.show(getSupportFragmentManager(),
                            "ActionBottomDialogFragment");
                }

                @Override
                public void onError(ServerFails error) {
                    setProgressDialogActive(false, null);
                    error.show(getBaseContext());
                }
            });


        }


    }

    /**
     * Kept as a public entry point for the payment dialog. It only delegates to pay_type_dialog.
     */
    public void Dialog_pay_type() {
        pay_type_dialog();
    }

    /**
     * Posts the order's points to the server with a set_route command. On success it stores the
     * returned route id and requests tariff prices, then on the UI thread draws the returned route
     * geometry on the map, moves the camera and places the end markers. A failed request does
     * nothing.
     */
    private void drawRoad() {

        Options options = new Options(TaxiService.getInstance(), Customer.getInstance(), getOrder());

        // Each point is taken as a latitude and longitude pair, in route order.
        List<LatLng> routePoints = new ArrayList<>();
        for (int i = 0; i < options.getOrder().getRoad().size(); i++) {
            routePoints.add(new LatLng(options.getOrder().getRoad().get(i).getLatitude(), options.getOrder().getRoad().get(i).getLongitude()));

        }

        // The stored point count picks the "~" or "from" price label and the matching parsing path
        // elsewhere.
        TaxiService.getInstance().setSizeId_route(routePoints.size());


        JSONArray jsonArray = new JSONArray();
        JSONObject jLight = new JSONObject();
        JSONObject jBody = new JSONObject();
        try {
            for (int i = 0; i < routePoints.size(); i++) {
                JSONObject jRoot = new JSONObject();
                jRoot.put("lat", routePoints.get(i).latitude);
                jRoot.put("lng", routePoints.get(i).longitude);
                jsonArray.put(jRoot);
            }
            // The server receives the taxi id, customer phone and code, and the ordered lat/lng
            // list.
            jBody.put("command", "set_route");
            jBody.put("id_taxi", TaxiService.getInstance().getId());
            jBody.put("phone", Customer.getInstance().getPhone());
            jBody.put("code", Customer.getInstance().getCode());
            jBody.put("points", jsonArray);


        } catch (JSONException e) {
            e.printStackTrace();
        }


        String url = String.format("https://%s/taxi/client_app/get_taxi_light.php", TaxiService.getInstance().getIp());
        OkAsyncPost asyncPost = new OkAsyncPost(url);
        asyncPost.addHeader("Content-Type", "application/json");
        asyncPost.addBodyString(jBody.toString());
        Log.i("OkAsyncPost", "drawRoad " + jsonArray.toString());
        // The callback reads the reply twice: once for the route id, which has to be stored before
        // get_pr_tar sends it, and once on the UI thread for drawing.
        asyncPost.doRequest(new OkAsyncPost.CustomCallback() {
            @Override
            public void onFailure(String value) {
            }

            @Override
            public void onSucess(String value) {
                Log.i("OkAsyncPost", "drawRoad " + value);

                try {
                // A reply without set_route.id skips get_pr_tar, and the price button stays
                // disabled.
                JSONObject  jBody = new JSONObject(value);
                JSONObject      jupValue = new JSONObject(String.valueOf(jBody.getJSONObject("set_route")));
                String id = jupValue.getString("id");
                TaxiService.getInstance().setId_route(id);

                    get_pr_tar(getOrder());
            } catch (JSONException e) {
                e.printStackTrace();
            }

                // A Thread passed to runOnUiThread is used only as a Runnable, so its run()
                // executes on the UI thread and no new thread starts.
                runOnUiThread(new Thread(new Runnable() {
                    public void run() {

                        JSONObject jBody = null;
                        try {
                            jBody = new JSONObject(value);

                            JSONObject jupValue = new JSONObject(String.valueOf(jBody.getJSONObject("set_route")));
                            JSONArray objList = jupValue.getJSONArray("route");
                            ArrayList<LatLng> points = new ArrayList<>();

                            // An empty or missing route array draws nothing and leaves the old
                            // route on the map.
                            if (objList != null && objList.length() > 0) {
                                for (int i = 0; i < objList.length(); i++) {

                                    JSONObject objLocal = objList.getJSONObject(i);
                                    String lat = objLocal.optString("lat");
                                    String lng = objLocal.optString("lng");
                                    points.add(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)));
                                }
                                PolylineOptions polylineOptions = new PolylineOptions();
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                ArrayList<Point> yandexPoint = new ArrayList<>();
                                // remove the objects of a previously drawn route
                                if (Map_name.equals("YANDEX")) {
                                    // Clearing the map objects also removes the old placemarks,
                                    // which drawPoints adds again.
                                    mapview.getMap().getMapObjects().clear();
                                }

                                for (LatLng latLng : points) {
                                    if (Map_name.equals("YANDEX")) {
                                        yandexPoint.add(new Point(latLng.latitude,
                                                latLng.longitude));
                                    }
                                    polylineOptions.add(new LatLng(latLng.latitude, latLng.longitude));
                                    builder.include(new LatLng(latLng.latitude, latLng.longitude));
                                }

                                if (Map_name.equals("YANDEX")) {
                                    PolylineMapObject pl = mapview.getMap().getMapObjects().addCollection().addPolyline(new com.yandex.mapkit.geometry.Polyline(yandexPoint));
                                    pl.setStrokeWidth(10);
                                    pl.setStrokeColor(Color.parseColor("#3BAAFF"));
                                    pl.setZIndex(100f);
                                }

                                // The previous polyline is removed first, so only one route line
                                // stays on the Google map.
                                if (polyline != null) {
                                    polyline.remove();
                                }

                                polyline = myMap.addPolyline(polylineOptions);
                                polyline.setZIndex(5000);
                                polyline.setColor(Color.parseColor("#3BAAFF"));
                                polyline.setWidth(18);


                                // Jumps to the first point at zoom 14 before drawPoints animates
                                // to the bounds of the whole route.
                                myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(points.get(0).latitude, points.get(0).longitude), 14f));

                                drawPoints(points, points.size());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }));
            }
        });

    }

    /**
     * Saves the route as JSON in the default preferences under "route" and places start and end
     * markers. On Yandex the placemarks are anchored at the bottom center, so the pin tip sits on
     * the point. On Google the scaled markers replace the old ones and the camera animates to the
     * route bounds. size is the number of points to walk.
     */
    private void drawPoints(List<LatLng> latLngs, int size) {
        // The route is written with apply, which saves it in the background.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences.Editor edit = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(latLngs);
        Log.i("fixCurrentCoordinates", "SharedPreferences insert order: " + (json != null ? json : "null"));
        edit.putString("route", json);
        edit.apply();
        BitmapUtil bitmaputil = new BitmapUtil();
        Bitmap start_route = bitmaputil.getBitmap(getApplicationContext(), R.drawable.ic_point_begin);
        Bitmap end_route = bitmaputil.getBitmap(getApplicationContext(), R.drawable.ic_point_end);

        // On Yandex the end placemark is added only when there is more than one point.
        if (Map_name.equals("YANDEX")) {

            mapview.getMap().getMapObjects().addPlacemark(new Point(latLngs.get(0).latitude,
                    latLngs.get(0).longitude), ImageProvider.fromBitmap(start_route), new IconStyle().
                    setAnchor(new PointF(0.5f, 1f)));
            if (size > 1) {
                mapview.getMap().getMapObjects().addPlacemark(new Point(latLngs.get(latLngs.size() - 1).latitude,
                        latLngs.get(latLngs.size() - 1).longitude), ImageProvider.fromBitmap(end_route), new IconStyle().
                        setAnchor(new PointF(0.5f, 1f)));
            }
        }

        // Markers from an earlier draw are removed from the map before the list is cleared.
        if (marker != null) {
            for (int i = 0; i < marker.size(); i++) {
                marker.get(i).remove();
            }
            marker.clear();
        }

        // Only index 0 and the last index get markers, drawn at 0.7 scale. A null descriptor skips
        // its marker.
        for (int i = 0; i < size; i++) {

            if (i == 0) {
                BitmapDescriptor descriptor = bitmaputil.bitmapSizeByScale(start_route, 0.7f);
                if (descriptor != null) {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(latLngs.get(i).latitude, latLngs.get(i).longitude))
                            .icon(descriptor);
                    marker.add(myMap.addMarker(markerOptions));
                    mPoints.put(i, marker.get(0));
                }
            }


            // i > 0 keeps a one-point route from getting a second marker on the same spot.
            if (i > 0 && i == latLngs.size() - 1) {
                BitmapDescriptor descriptor2 = bitmaputil.bitmapSizeByScale(end_route, 0.7f);
                if (descriptor2 != null) {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(latLngs.get(i).latitude, latLngs.get(i).longitude))
                            .icon(descriptor2);
                    marker.add(myMap.addMarker(markerOptions));

                    mPoints.put(i, marker.get(1));
                }
            }


        }


        // Yandex gets its zoom from getTrackZoom. Google fits the bounds of every point with 100
        // px padding over 2000 ms.
        if (Map_name.equals("YANDEX")) {

            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            Point leftTopMapPoint = mapview.screenToWorld(new ScreenPoint(0, 0));
            Point rightBottomMapPoint = mapview.screenToWorld(new ScreenPoint(width, height));
            getTrackZoom(leftTopMapPoint, rightBottomMapPoint, latLngs);
        } else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < latLngs.size(); i++) {
                builder.include(new LatLng(latLngs.get(i).latitude,
                        latLngs.get(i).longitude));
            }
            // builder.build() needs at least one included point; the caller has already checked
            // the list is not empty.
            LatLngBounds bounds = builder.build();
            myMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds, 100), 2000, null);
        }
    }

    /**
     * Returns the first key, in the map's iteration order, whose value equals the given value, or
     * null when none does. The map's values must be non-null, because equals is called on each
     * one.
     */
    public static Object getKeyFromValue(Map hm, Object value) {
        for (Object o : hm.keySet()) {
            // A linear scan over every key, so its cost grows with the map size.
            if (hm.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    // Lowers the zoom step by step until every route point is visible on screen.
    public double getTrackZoom(Point point1, Point point2, List<LatLng> polylineCoordinates) {
        // Starts at zoom 16. For each route point that falls outside the screen width or the map
        // window height, it lowers the zoom by 0.4, recenters between the first and last point and
        // checks the same point again. Two steps give 15.2.
        Display display = getWindowManager().getDefaultDisplay();
        double maxZoom=16;
        // The empty statement after the if marks a point already on screen, so only the else
        // branch acts.
        for (int i = 0; i < polylineCoordinates.size(); i++) {
            if (0 < mapview.worldToScreen(new Point(polylineCoordinates.get(i).latitude, polylineCoordinates.get(i).longitude)).getX() &&
                    mapview.worldToScreen(new Point(polylineCoordinates.get(i).latitude, polylineCoordinates.get(i).longitude)).getX() < display.getWidth() &&
                    0 < mapview.worldToScreen(new Point(polylineCoordinates.get(i).latitude, polylineCoordinates.get(i).longitude)).getY() &&
                    mapview.worldToScreen(new Point(polylineCoordinates.get(i).latitude, polylineCoordinates.get(i).longitude)).getY() < mapview.getMapWindow().height()
            ) ;
            else {
                // The camera moves to the midpoint of the first and last points at the lowered
                // zoom.
                maxZoom -=0.4;
                mapview.getMap().move(
                        new CameraPosition(new Point((polylineCoordinates.get(0).latitude + polylineCoordinates.get(polylineCoordinates.size()-1).latitude) / 2,
                                (polylineCoordinates.get(0).longitude + polylineCoordinates.get(polylineCoordinates.size()-1).longitude) / 2), (float) maxZoom, 0, 0));
                mapview.screenToWorld(new ScreenPoint(0 , 0));
                mapview.screenToWorld(new ScreenPoint(display.getWidth(), display.getHeight()));
                // i-- repeats the check for the same point after each zoom change.
                i--;
            }
        }
        return maxZoom;
    }

    /**
     * Asks the server for every tariff's price on the stored route and rebuilds the tariff
     * carousel. The create button is disabled and the price labels are cleared first. The reply
     * fills the price lists with the surcharges added, sets order_price and the price label for
     * posit, and wires carousel clicks that change the tariff, payment options and label.
     */
    @Override
    public void get_pr_tar(Order order1){
        Log.e("kkop00io",order1.toString());
        pre_tarrifs_price.clear();
        // The create button stays disabled until a reply parses, so an order cannot use prices
        // from a different route or tariff set.
        create_order_button.setEnabled(false);
        create_order_button.setClickable(false);

        OkAsyncPost asyncPost;
        final String url = String.format("https://%s/taxi/client_app/get_taxi_light.php", TaxiService.getInstance().getIp());

        JSONObject jObject = new JSONObject();
        try {
            // The body repeats the route id, payment type code, bonus use, extra services and
            // pre-order time, as in setProposePrice.
            jObject.put("command", "get_price_by_tariffs");
            jObject.put("id_taxi", String.valueOf(TaxiService.getInstance().getId()));
            jObject.put("phone", Customer.getInstance().getPhone());
            jObject.put("code", Customer.getInstance().getCode());
            jObject.put("id_route", TaxiService.getInstance().getId_route());
            Log.e("dfggi545",String.valueOf(order1.getPaymentType()));
            switch (order1.getPaymentType()) {
                case CASH:
                    jObject.put("pay_type", 0);
                    break;
                case CASHLESS:
                    jObject.put("pay_type", 1);
                    break;
                case PAY_CARD:
                    jObject.put("pay_type", 2);
                    break;
                default:
                    jObject.put("pay_type", 0);
                    break;
            }
            jObject.put("use_bonuses", order1.isUseBonus());

            JSONArray jArray = new JSONArray();

            for (Integer service : order1.getTariffAdditional()) {
                jArray.put(service);
            }
            jObject.put("tariff_add", jArray);

            if (order1.getPreOrderTime().isPreOrder()) {
                jObject.put("advanced", order1.getPreOrderTime().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("dfldfgjgfjgf",jObject.toString());
        // The spinner is shown on the UI thread before the request goes out.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar_tariff.setVisibility(View.VISIBLE);
            }
        });
        asyncPost = new OkAsyncPost(url);
        asyncPost.addHeader("Content-Type", "application/json");
        asyncPost.addBodyString(jObject.toString());
        // The reply is handled on the UI thread, where the lists are cleared and refilled.
        asyncPost.doRequest(new OkAsyncPost.CustomCallback() {
            @Override
            public void onSucess(final String value) {
                Log.e("dfldfgjgfjgf",value);

                OrderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tarif_price.clear();
                        tarif_price2.clear();
                        tarif_price_bonus.clear();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar_tariff.setVisibility(View.VISIBLE);
                            }
                        });

                        JSONObject jObjectResult = null;
                        try {
                            jObjectResult = new JSONObject(value);
                            // Server entry i is paired with tariff position i through
                            // proporse_list.get(i), so the reply has to list tariffs in the same
                            // order as the local tariff list.
                            JSONArray jArray = jObjectResult.getJSONArray("get_price_by_tariffs");
                            for (int i = 0; i < jArray.length(); i++) {
                                try {
                                    // A failed entry is skipped and the loop goes on with the next
                                    // one.
                                    JSONObject oneObject = new JSONObject(jArray.get(i).toString());
                                    // Pulling items from the array
                                    double new_price = proporse_list.get(i) + Double.parseDouble(oneObject.getString("base_price"));
                                    tarif_price.add(new_price);
                                    tarif_price2.add(Double.parseDouble(oneObject.getString("base_price")));

                                    double new_price2 = proporse_list.get(i) + Double.parseDouble(oneObject.getString("price"));

                                    tarif_price_bonus.add(new_price2);

                                    // The entry at posit sets order_price and order_price_bonus.
                                    // For a base "180.6" with a surcharge of 20, order_price is
                                    // 200.6 and the label shows "~200" or the "from" form, since
                                    // the int cast cuts the decimals.
                                    if (posit == i) {
                                        order_price = new_price;
                                    }
                                    if (posit == i) {
                                        order_price_bonus = new_price2;
                                    }
                                    try {
                                        if(posit == i) {
                                            // With bonuses in use, the presenter recalculates and
                                            // the green deduction is appended to the label.
                                            boolean severalRoutes = TaxiService.getInstance().getSizeId_route()>1;
                                            if(severalRoutes){
                                                price_tarif1="<small><small>~</small></small>"+(int)order_price+"<small><small>"+TaxiService.getInstance().getCurrency()+"</small></small>";
                                            } else {
                                                price_tarif1 = "<small><small>" + getString(R.string.from) + "</small></small> " + (int) order_price + "<small><small>" + TaxiService.getInstance().getCurrency() + "</small></small>";
                                            }
                                            if(isUseBonuse){
                                                presenter.doCalculatePrice();
                                                String dd = price_tarif1 + "<font color=\"#57CA3B\">" + price_bonus1 + "</font>";
                                                if(!severalRoutes){
                                                    Log.e("dkfdkf4","3");
                                                }
                                                if(text_proporse_price!=null){
                                                    text_proporse_price.setText(Html.fromHtml(dd));
                                                }
                                            } else {
                                                String dd = price_tarif1;
                                                if(!severalRoutes){
                                                    Log.e("dkfdkf4","4");
                                                }
                                                if(text_proporse_price!=null) {
                                                    text_proporse_price.setText(Html.fromHtml(dd));
                                                }
                                            }
                                        }
                                        // Each entry's label is stored under its "tariff" string,
                                        // built from the base price alone and cut to an int.
                                        // price_tarif1 is overwritten on every pass, so it ends
                                        // with the last entry's label.
                                        if(TaxiService.getInstance().getSizeId_route()>1){
                                            double d = Double.parseDouble(oneObject.getString("base_price"));
                                            pre_tarrifs_price.put(oneObject.getString("tariff"),"<small><small>~</small></small>"+ (int) d + "<small>" + TaxiService.getInstance().getCurrency() + "</small>");
                                            price_tarif1="<small><small>~</small></small>"+ (int) d + "<small>" + TaxiService.getInstance().getCurrency() + "</small>";
                                        } else {
                                            double d = Double.parseDouble(oneObject.getString("base_price"));
                                            pre_tarrifs_price.put(oneObject.getString("tariff"), "<small><small>" + getString(R.string.from) + "</small></small> " + (int) d + "<small><small>" + TaxiService.getInstance().getCurrency() + "</small></small>");
                                            price_tarif1="<small><small>" + getString(R.string.from) + "</small></small> " + (int) d + "<small><small>" + TaxiService.getInstance().getCurrency() + "</small></small>";
                                        }
                                        Log.e("dkfd71kf4", pre_tarrifs_price.get(oneObject.getString("tariff")));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar_tariff.setVisibility(View.GONE);
                                            }
                                        });
                                    } catch (NumberFormatException n) {
                                        n.printStackTrace();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (NumberFormatException n) {
                                    n.printStackTrace();
                                }
                            }
                            // The button is re-enabled only after the response parses. A
                            // JSONException on the reply, or a failed request, leaves it
                            // disabled.
                            create_order_button.setEnabled(true);
                            create_order_button.setSelected(true);
                            create_order_button.setClickable(true);
                            // The carousel uses a horizontal layout manager that zooms the
                            // centered item.
                            CenterZoomLayoutManager centerZoomLayoutManager = new CenterZoomLayoutManager(OrderActivity.this, RecyclerView.HORIZONTAL, false);
                            RecyclerView recyclerView = findViewById(R.id.tarrif_info_list);
                            recyclerView.setLayoutManager(centerZoomLayoutManager);
                            // Position-to-name and position-to-car-type maps are rebuilt from the
                            // local tariff list for the adapter.
                            for (int s = 0; s < getCurrentTariffs().getTariffList().size(); s++) {
                                mTarifName.put(s,getCurrentTariffs().getTariffList().get(s).getName()) ;
                                mTarifCartype.put(s,Integer.parseInt(getCurrentTariffs().getTariffList().get(s).getCarType())) ;
                            }
                            // The adapter gets names, car types, labels and surcharges, plus the
                            // image, note and description lists collected in onCreate.
                            RecyclerTariffListInfo adapter = new
                                    RecyclerTariffListInfo(OrderActivity.this.getApplicationContext(), mTarifName, mTarifCartype,  pre_tarrifs_price, proporse_list, OrderActivity.this, img_list, note_list,description_list,progressBar_tariff);

                            recyclerView.setAdapter(adapter);

                            // The stored "car type" is a list position, used as one here and
                            // just below.
                            centerZoomLayoutManager.scrollToPositionWithOffset(TaxiService.getInstance().get_Cartype(), 200);
                            // The route list also scrolls to the stored position.
                            OrderActivity.this.recyclerView.scrollToPosition(TaxiService.getInstance().get_Cartype());
                            // The order's tariff becomes the car type at the stored position, and
                            // the name and payment options follow it.
                            if(order1!=null){
                                order1.setTariffCar(getCurrentTariffs().getTariff(TaxiService.getInstance().get_Cartype()).getCarType());
                            }
                            doFillTariffName(getCurrentTariffs().getTariff(TaxiService.getInstance().get_Cartype()));
                            doPayCheckEnabled(getCurrentTariffs().getTariff(TaxiService.getInstance().get_Cartype()).getOrder_type_in_app());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar_tariff.setVisibility(View.GONE);
                                }
                            });

                            // A click clears all surcharges, stores the clicked position, sets the
                            // order's tariff and payment options and shows that tariff's label.
                            // The label is looked up with the tariff's car type as a string.
                            adapter.setClickListener(new RecyclerTariffListInfo.ItemClickListener() {
                                @Override
                                public void onItemClick(View view, final int position) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar_tariff.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    // Switching tariff drops any proposal, both in TaxiService and
                                    // in proporse_list.
                                    TaxiService.getInstance().setProporsePrice(0.0);

                                    // The surcharges are zeroed only in the new layout.
                                    if(TaxiService.getInstance().get_isNewOrderActivity()) {
                                        for (int s = 0; s < getCurrentTariffs().getTariffList().size(); s++) {
                                            proporse_list.put(s, Double.valueOf(0));
                                        }
                                    }
                                    // The stored "car type" is the clicked position, as its readers
                                    // use it.
                                    TaxiService.getInstance().set_Cartype(position);
                                        order1.setTariffCar(getCurrentTariffs().getTariff(position).getCarType());
                                        doFillTariffName(getCurrentTariffs().getTariff(position));
                                        posit = position;
                                        doPayCheckEnabled(getCurrentTariffs().getTariff(position).getOrder_type_in_app());
                                        // pre_tarrifs_price is keyed by the server's "tariff"
                                        // string, so the lookup finds a label only when that
                                        // string equals the car type.
                                        String carTypeKey = String.valueOf(mTarifCartype.get(position));

                                        price_tarif1 = pre_tarrifs_price.get(carTypeKey)+ " ";

                                        if (isUseBonuse) {
                                            presenter.doCalculatePrice();

                                            String dd = pre_tarrifs_price.get(carTypeKey) + " <font color=\"#57CA3B\">" + price_bonus1 + "</font>";
                                            if(text_proporse_price!=null) {
                                                text_proporse_price.setText(Html.fromHtml(dd));
                                            }

                                        } else {
                                            presenter.doCalculatePrice();

                                            String dd = pre_tarrifs_price.get(carTypeKey);
                                            if(text_proporse_price!=null) {
                                                text_proporse_price.setText(Html.fromHtml(dd));
                                            }
                                        }

                                        TaxiService.getInstance().set_New_dialog_type_pay(0);

                                    // After a click, order_price holds the base price without
                                    // surcharge and order_price_bonus the server price plus any
                                    // surcharge recorded before the reset.
                                    order_price = tarif_price2.get(posit);
                                    order_price_bonus = tarif_price_bonus.get(posit);

                                    progressBar_tariff.setVisibility(View.GONE);
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar_tariff.setVisibility(View.GONE);
                            ServerFails.SERVER_ERROR.show(getBaseContext());
                        }

                    }
                });

            }
            // A failed request leaves the create button disabled, since only a parsed reply
            // re-enables it.
            @Override
            public void onFailure(String error) {
                // The order button stays disabled; the spinner stops and the user is told.
                progressBar_tariff.setVisibility(View.GONE);
                ServerFails.HTTP_TIMEOUT.show(getBaseContext());
            }
        });

    }

    /**
     * Shows the services label with the number of extra services, or the "add" text when there are
     * none.
     */
    @Override
    public void update_additional_text() {
        TextView textView = findViewById(R.id.text_additionall);
        if(getOrder().getTariffAdditional().size()>0){
            textView.setText(getString(R.string.services2)+" "+getOrder().getTariffAdditional().size());
        } else {
            textView.setText(getString(R.string.add));
        }
    }

    /**
     * Reads the taxi service info from the local database on each call, so callers get a fresh
     * object.
     */
    @Override
    public TaxiServiceInfo getCurrentInfo() {
        BaseHelper baseHelper = new BaseHelper(getApplicationContext());
        return baseHelper.getInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Detaches the drawer toggle and the navigation listener only when both views were found.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDrawerLayout != null && mNavigationView != null) {
            mDrawerLayout.removeDrawerListener(mToggle);
            mNavigationView.setNavigationItemSelectedListener(null);
        }
    }

    /**
     * Syncs the drawer indicator with the drawer state after the activity has restored it. The
     * toggle exists only in the new layout.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mToggle != null) {
            mToggle.syncState();
        }
    }

    /**
     * Passes configuration changes to the toggle so its indicator keeps matching the drawer.
     */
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
            // Header 0 is the single header of the navigation view. Without one, the photo stays
            // null and the toggle skips the photo reload.
            View headers = mNavigationView.getHeaderView(0);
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
            // The profile photo is read from the file "taxiadmin" in app storage. The default user
            // icon is used when that file does not exist.
            if (mDrawerLayout != null) {
                final File imgFile = new File(this.getFilesDir(), "taxiadmin");

                // The toggle is bound to the toolbar, so the home button opens the drawer.
                mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getToolbar(), R.string.drawer_open, R.string.drawer_close) {

                    @Override
                    public void onDrawerStateChanged(int newState) {
                        super.onDrawerStateChanged(newState);
                    }

                    @Override
                    public void onDrawerClosed(View mainContent) {
                        super.onDrawerClosed(mainContent);
                        invalidateOptionsMenu();
                    }

                    // The photo is reloaded on each opening, so a new picture shows without
                    // recreating the activity.
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        if (finalProfilePhoto != null) {
                            if (imgFile.exists()) {
                                Log.i("PersonalInfo", "file exists =" + imgFile.getAbsolutePath());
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
                // Without a company name the whole helpful block is hidden, and the about and
                // operator entries are not set up.
                final TaxiServiceInfo info = getCurrentInfo();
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
                    // The operator entry calls the service's phones only after the phone call
                    // permission is granted. A denial does nothing.
                    final View operatorView = findViewById(R.id.operator);
                    operatorView.setVisibility(info.isPhonesEmpty() ? View.INVISIBLE : View.VISIBLE);
                    operatorView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mDrawerLayout.closeDrawers();
                            // getQueryPermission asks for the permission and reports the outcome
                            // to the listener.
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
     * Shows the privacy policy when the service has one the user has not accepted. The welcome
     * message shows when the info has one and the "infoShow" preference is missing or false. The
     * preference is then set to true, so later calls skip the welcome unless something sets it
     * back to false.
     */
    private void showCustomInformation() {
        SharedPreferences pref = getPreferences();

        TaxiServiceSettings settings = getCurrentSettings();
        TaxiServiceInfo info = getCurrentInfo();
        if (info != null) {
            // The preferences editor is passed along so the privacy helper can store the user's
            // answer.
            if (info.isPrivacyAvailable() && !settings.getPrivacyPolicyAgree()) {
                Context ctx = this;
                new CustomViewHelper(ctx).showOurPrivacy(ctx, info.getPrivacyPolicy(), pref.edit());
            }

            // A stored true skips the message. A stored false or a missing key shows it.
            if (pref.contains("infoShow")) {
                if (!pref.getBoolean("infoShow", false)) {
                    if (!info.isWelcomeEmpty()) {
                        new CustomViewHelper(OrderActivity.this).showWelcomeMessage(info);
                    }
                }

            } else {
                if (!info.isWelcomeEmpty()) {
                    new CustomViewHelper(OrderActivity.this).showWelcomeMessage(info);
                }
            }

            // Written on every call, even when no message was shown.
            pref.edit().putBoolean("infoShow", true).apply();

        }
    }

    /**
     * Shows drawer items by condition: the taxi list when the "services" preference is on,
     * messages when any are stored, promo and bonus when the service uses bonuses, and payment
     * cards when card payment is enabled.
     */
    private void initMenu(NavigationView mNavigationView) {
        Menu menu = mNavigationView.getMenu();


        // The flag defaults to false, so the taxi list stays hidden until the preference is set.
        boolean servicesEnabled = getPreferences().getBoolean("services", false);

        menu.findItem(R.id.item_taxilist).setVisible(servicesEnabled);
        List<Message> messages = new BaseHelper(getApplicationContext()).getMessages(-1);
        menu.findItem(R.id.item_messages).setVisible(messages != null && !messages.isEmpty());


        TaxiServiceSettings settings = getCurrentSettings();


        boolean bonusSystemUsed = settings.isUseBonusSystem();

        menu.findItem(R.id.item_promo).setVisible(bonusSystemUsed);
        menu.findItem(R.id.item_bonus).setVisible(bonusSystemUsed);

        // The payment item reads card payment from the service settings held in TaxiService.
        menu.findItem(R.id.item_payment).setVisible(TaxiService.getInstance().getSettings().isCardPayEnable());


    }

        /**
         * Opens the activity for the chosen drawer item. The taxi list also receives the current
         * map position. The method returns true, so the item is shown as selected.
         */
        private NavigationView.OnNavigationItemSelectedListener getNavigationViewListener() {
        return new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {


                    case R.id.item_settings:
                        openMenuActivityItem(ProfileSettings.class);
                        break;
                    case R.id.item_taxilist:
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
     * Closes the drawer, then opens the class in a new task. mDrawerLayout has to be set, which
     * only happens in the new layout.
     */
    private void openMenuActivityItem(Class menuClass) {
        mDrawerLayout.closeDrawers();
        Intent intent = new Intent(this, menuClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Same as the class overload, for intents that carry extras.
     */
    private void openMenuActivityItem(Intent intent) {
        mDrawerLayout.closeDrawers();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The taxi id is read from preferences, with 0 when none is stored.
     */
    @Override
    public int getCurrentIdTaxi() {
        return getPreferences().getInt("id", 0);
    }
    /**
     * Propose-price state shared with TaxiService and kept across recreation as a Parcelable. All
     * amounts are stored in hundredths of the currency. It starts disabled until update gives it
     * limits. propose becomes true only when the user sets a price, and reset clears it.
     */
    public static class ProposePrice implements Parcelable {

        /**
         * Key for saving and restoring this object in the activity's instance state.
         */
        private static final String PARCEL = "propose_price_class";

        /**
         * min, max, current, increment and price are in hundredths. difference is the gap between
         * the proposed price and current.
         */
        private float min;
        private float max;
        private float current;
        private float increment;
        private float price;
        private float difference;
        private boolean enabled;
        private boolean propose;

        public ProposePrice() {
            enabled = false;
            propose = false;
        }

        // Values are stored multiplied by 100
        void update(double min1, double max1, double pcurrent,  double increment1) {
            // Casting to float before multiplying by 100 can round large amounts.
            this.min = (float) min1 * 100f;
            this.max = (float) max1 * 100f;
                this.current = (float)pcurrent*100f;
            this.increment = (float) increment1*100f;
            // A new price starts at the current value with no proposal flag set.
            this.price = this.current;

            this.enabled = true;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * True only after setPrice and until doResetValue.
         */
        boolean isPropose() {
            return propose;
        }

        public float getMin() {
            return min;
        }

        public float getMax() {
            return max;
        }

        float getValue() {
            return current;
        }

        /**
         * Value the classic slider starts at: the starting value plus any stored difference, in
         * hundredths.
         */
        public float getIncValue() {
            return current + this.difference;
        }

        public float getIncrement() {
            return increment;
        }

        /**
         * Stores the proposed value and marks a proposal. difference is set to the distance from
         * current in either direction, so it is never negative. For example current 15000 and p
         * 14000 give 1000.
         */
        public void setPrice(float p) {
            // Values above and below current both produce a positive difference.
            if (p > this.current) {
                this.difference = p - this.current;
            } else {
                this.difference = this.current - p;
            }
            this.price = p;
            this.propose = true;
        }

        /**
         * Converts hundredths back to currency, so 17000 returns 170.0.
         */
        public double getPrice() {
            return this.price / 100f;
        }

        /**
         * Returns to the starting value and clears the proposal and its difference.
         */
        public void doResetValue() {

            this.price = this.current;
            this.difference = 0f;
            this.propose = false;

        }

        /**
         * The difference in currency units, for example 1000 hundredths give 10.0.
         */
        float getDifference() {
            return this.difference / 100f;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes two flag bytes and then six floats. The Parcel constructor reads them in the same
         * order, so the two must change together.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte(this.enabled ? (byte) 0x01 : 0x00);
            dest.writeByte(this.propose ? (byte) 0x01 : 0x00);
            dest.writeFloat(this.min);
            dest.writeFloat(this.max);
            dest.writeFloat(this.current);
            dest.writeFloat(this.increment);
            dest.writeFloat(this.price);
            dest.writeFloat(this.difference);
        }

        /**
         * Reads the fields in writeToParcel's order. Any non-zero byte counts as true.
         */
        ProposePrice(Parcel in) {
            this.enabled = in.readByte() != 0;
            this.propose = in.readByte() != 0;
            this.min = in.readFloat();
            this.max = in.readFloat();
            this.current = in.readFloat();
            this.increment = in.readFloat();
            this.price = in.readFloat();
            this.difference = in.readFloat();
        }

        /**
         * Used by Bundle.getParcelable to rebuild the object from saved state.
         */
        public static final Parcelable.Creator<ProposePrice> CREATOR = new Parcelable.Creator<ProposePrice>() {
            @Override
            public ProposePrice createFromParcel(Parcel source) {
                return new ProposePrice(source);
            }

            @Override
            public ProposePrice[] newArray(int size) {
                return new ProposePrice[size];
            }
        };
    }


   @Override
   protected void getInitializeView(Order order) {
    }

    @Override
    protected int getActivityToolbarMenu() {
        return 0;
    }

    @Override
    protected int getActivityIndex() {
        return 0;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public void useConfirmButton(boolean use) {
    }

    @Override
    public void showGpsButton(boolean show) {
    }

    @Override
    public void setOrder(Order order) {
    }

    @Override
    public void setPlaceMapTitlePoint(String point) {
    }

    @Override
    public void setMapTitleAddress(String address) {
    }

    /**
     * Opens the payment type dialog. It first syncs the stored dialog index with the current label
     * and asks for a new price. It then builds confirm and cancel buttons, the invoice and bonus
     * checkboxes, and a list of options rebuilt from the current tariff's order type. On confirm,
     * the option at the stored index becomes the mPay label and sets the icon, the card suffix
     * and, for card, a card check.
     */
    public void pay_type_dialog() {

        // In the new layout the stored index is set to 0 when the cash label shows, under the
        // cashless default, and to 1 when the cashless label shows. The dialog then opens on the
        // option already chosen.
        if (TaxiService.getInstance().get_isNewOrderActivity()) {
            if (TaxiService.getInstance().get_isNewOrderActivity() && Set_cashless_by_default) {
                if (text_type_cash.getText().toString().equals(pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1)))
                { TaxiService.getInstance().set_New_dialog_type_pay(0); }
            }
            if ((use_cashless_payment)&&(TaxiService.getInstance().get_isNewOrderActivity())) {
                if (pay_types.length > 1) {
                    if (text_type_cash.getText().toString().equals(pay_types[1].substring(0, 1).toUpperCase() + pay_types[1].substring(1)))
                    { TaxiService.getInstance().set_New_dialog_type_pay(1); }
                }
            }
        }
        // The price request runs before the dialog is built, so it uses the payment type and bonus
        // state from before any change here.
        presenter.doCalculatePrice();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_type_pay, null);
        final AlertDialog payTypeDialog = new AlertDialog.Builder(this).create();
        payTypeDialog.setView(view);
        LinearLayoutManager LayoutManager = new LinearLayoutManager(this);
        RecyclerView mRecyclerView = view.findViewById(R.id.list_pay_type);
        Button button = view.findViewById(R.id.button3);
        set_buttons(button, TaxiService.getInstance().getBrandColor());
        // The click reads pay_types when it happens, so it sees the array rebuilt further down,
        // not the one in place when the listener was set.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A stored index at or beyond the array length, for example 2 with only two
                // options, is reset to 0 before use.
                if(pay_types.length<=TaxiService.getInstance().get_New_dialog_type_pay()){TaxiService.getInstance().set_New_dialog_type_pay(0);}
                // The chosen index comes from TaxiService, not from this field. One outside the
                // pay_types built for this dialog, which can hold 1, 2 or 3, falls back to 0.
                pay_type_number = TaxiService.getInstance().get_New_dialog_type_pay();
                // mPay gets the first letter lowercased again, for example "Cash" becomes "cash".
                // That way it matches the format strings compared in the create paths.
                if (pay_type_number == 0) {
                    mPay.setText(String.format(pay_string, pay_types[0].substring(0, 1).toLowerCase() + pay_types[0].substring(1)));
                    if (TaxiService.getInstance().get_isNewOrderActivity()) {text_type_cash.setText(pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1)); }

                }
                if (pay_type_number == 1) {
                    mPay.setText(String.format(pay_string, pay_types[1].substring(0, 1).toLowerCase() + pay_types[1].substring(1)));
                    if (TaxiService.getInstance().get_isNewOrderActivity()) {text_type_cash.setText(pay_types[1].substring(0, 1).toUpperCase() + pay_types[1].substring(1)); }
                }
                if (pay_type_number == 2) {
                    mPay.setText(String.format(pay_string, pay_types[2].substring(0, 1).toLowerCase() + pay_types[2].substring(1)));
                    if (TaxiService.getInstance().get_isNewOrderActivity()) {text_type_cash.setText(pay_types[2].substring(0, 1).toUpperCase() + pay_types[2].substring(1)); }
                }
                // Cash and cashless hide the default card suffix. Card shows it and runs
                // doPayments to confirm a saved card exists.
                if (mPay.getText().equals(String.format(pay_string, pay_cash_string.substring(0, 1).toLowerCase() + pay_cash_string.substring(1)))) {
                    image_pay_type.setImageResource(R.drawable.tariff_icon);
                    default_card.setVisibility(View.INVISIBLE);
                }
                if (mPay.getText().equals(String.format(pay_string, pay_cashless_string.substring(0, 1).toLowerCase() + pay_cashless_string.substring(1)))) {
                    image_pay_type.setImageResource(R.drawable.ic_briefcase_outline);
                    default_card.setVisibility(View.INVISIBLE);
                }
                if (mPay.getText().equals(String.format(pay_string, pay_card_string.substring(0, 1).toLowerCase() + pay_card_string.substring(1)))) {
                    image_pay_type.setImageResource(R.drawable.ic_credit_card);
                    doPayments();
                    default_card.setVisibility(View.VISIBLE);
                }
                payTypeDialog.dismiss();
            }
        });
        // Cancel closes the dialog and keeps the label and order as they were.
        Button cancel = view.findViewById(R.id.button2);

        cancel.setOnClickListener(new View.OnClickListener() {  @Override    public void onClick(View view) {payTypeDialog.dismiss();}});

        // The invoice checkbox appears only in the new layout and when settings allow it. Its
        // state goes to the presenter and is kept in Send_mail_Ise_use.
        if(TaxiService.getInstance().get_isNewOrderActivity()) {
            view.findViewById(R.id.invoice).setVisibility(settings.isShowRequestInvoice() ? View.VISIBLE : View.GONE);
            AppCompatCheckBox mSend2 = view.findViewById(R.id.send2);
            mSend2.setChecked(Send_mail_Ise_use);
            mSend2.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    presenter.setRequestInvoice(isChecked);
                    Send_mail_Ise_use = isChecked;
                }
            });
        } else {
            view.findViewById(R.id.invoice).setVisibility(View.GONE);
        }


        // mBonus2 and imageView10 point at this dialog's views until it is opened again.
        // doInsertBonusToField updates them while they are set.
        if(TaxiService.getInstance().get_isNewOrderActivity()) {
            mBonus2 = view.findViewById(R.id.pay_bonuses);
            imageView10 = view.findViewById(R.id.imageView10);
            mBonus2.setVisibility(settings.isUseBonusSystem() ? View.VISIBLE : View.GONE);
            imageView10.setVisibility(!settings.isUseBonusSystem() ? View.VISIBLE : View.GONE);
            // The box starts from the last choice made in a dialog and is checked when bonuses are
            // already in use.
            mBonus2.setChecked(mBonus2_Ise_use);
            mBonus2.setText(Html.fromHtml(Bonus_Text));
            if (UseBonusSystem && mBonus2.getVisibility() == View.VISIBLE) {
                if(isUseBonuse) {
                    mBonus2.setChecked(true);
                }
            }

            // A label equal to no_bonuses means nothing is usable, so the click only unchecks the
            // box.
            mBonus2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Before any bonus data, Bonus_Text holds the no_bonuses text, so this check
                    // blocks toggling until doInsertBonusToField has set an offer.
                    if (!mBonus2.getText().toString().equals(getString(R.string.no_bonuses))) {
                        getOrder().setUseBonus(mBonus2.isChecked());
                        mBonus2_Ise_use = mBonus2.isChecked();
                        presenter.doCalculatePrice();
                        if (!mBonus2.isChecked()) {
                            isUseBonuse = false;
                            price_bonus1 = "";
                            text_proporse_price.setText(Html.fromHtml(price_tarif1), TextView.BufferType.SPANNABLE);
                        } else {
                            isUseBonuse = true;
                            String  st = price_tarif1+"<font color=\"#57CA3B\">"+price_bonus1+"</font>";
                            if (text_proporse_price != null)  text_proporse_price.setText(Html.fromHtml(st));
                        }
                        // Prices are fetched again so the carousel and label reflect the new bonus
                        // choice.
                        get_pr_tar(getOrder());
                    }
                    else {
                        mBonus2.setChecked(false);
                    }
                }
            });
        } else {

                mBonus2 = view.findViewById(R.id.pay_bonuses);
                mBonus2.setVisibility(View.GONE);
           imageView10 = view.findViewById(R.id.imageView10);
                imageView10.setVisibility(View.GONE);


        }








        // pay_typer is cleared and refilled with the labels the adapter lists. Their order matches
        // pay_types, so a row position equals the index stored on confirm.
        mRecyclerView.setLayoutManager(LayoutManager);
        pay_typer.clear();
        // The stored car type position selects the tariff whose order type decides the options.
        String order_type =getCurrentTariffs().getTariff(TaxiService.getInstance().get_Cartype()).getOrder_type_in_app();
        boolean show_card=true;
        // Entries here are capitalized, unlike onCreate's lowercase forms. The confirm button
        // lowercases the first letter again when it sets mPay.
        switch (order_type){
            // Type "0" lists cash, then cashless when allowed, then card when both settings and
            // TaxiService allow card. show_card is false when no card entry is added.
            case "0":{
                if(use_cashless_payment){
                    if(settings.isCardPayEnable() && TaxiService.getInstance().get_isCardpayEnable()) {
                        // The array is sized 3 only when both the settings and TaxiService allow
                        // card payment, the same test that fills slot 2 below.
                        pay_types = new String[3];
                    }else {
                        pay_types = new String[2];
                    }
                    // наличными
                    pay_types[0] = pay_cash_string.substring(0, 1).toUpperCase()+ pay_cash_string.substring(1) ;
                    pay_typer.add( pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                    pay_types[1] = pay_cashless_string.substring(0, 1).toUpperCase()+ pay_cashless_string.substring(1) ;
                    pay_typer.add( pay_types[1].substring(0, 1).toUpperCase() + pay_types[1].substring(1));
                    if ((settings.isCardPayEnable())&&(TaxiService.getInstance().get_isCardpayEnable())) {
                    pay_types[2] = pay_card_string.substring(0, 1).toUpperCase()+ pay_card_string.substring(1) ;
                    pay_typer.add(pay_types[2].substring(0, 1).toUpperCase() + pay_types[2].substring(1));
                }else {show_card=false;}
                }
                else {
                    pay_types = new String[TaxiService.getInstance().get_isCardpayEnable() ? 2 : 1];
                    pay_types[0] = pay_cash_string.substring(0, 1).toUpperCase()+ pay_cash_string.substring(1) ;
                    pay_typer.add( pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                    if (TaxiService.getInstance().get_isCardpayEnable()) {
                        pay_types[1] = pay_card_string.substring(0, 1).toUpperCase()+ pay_card_string.substring(1) ;
                        pay_typer.add( pay_types[1].substring(0, 1).toUpperCase() + pay_types[1].substring(1));
                    }else {show_card=false;}
                }
                break;
            }
            // Type "1" never lists card, so show_card is false.
            case "1":{
                show_card=false;
                if(use_cashless_payment){
                    pay_types = new String[2];
                    // наличными
                    pay_types[0] = pay_cash_string.substring(0, 1).toUpperCase()+ pay_cash_string.substring(1) ;
                    pay_typer.add( pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                    pay_types[1] = pay_cashless_string.substring(0, 1).toUpperCase()+ pay_cashless_string.substring(1) ;
                    pay_typer.add( pay_types[1].substring(0, 1).toUpperCase() + pay_types[1].substring(1));
                }
                else {
                    pay_types = new String[1];
                    // наличными
                    pay_types[0] = pay_cash_string.substring(0, 1).toUpperCase()+ pay_cash_string.substring(1) ;
                    pay_typer.add( pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                }
                break;
            }
            // Type "2" lists card alone whether or not cashless is allowed.
            case "2":{
                if(use_cashless_payment){
                    pay_types = new String[1];
                    pay_types[0] = pay_card_string.substring(0, 1).toUpperCase()+ pay_card_string.substring(1) ;
                    pay_typer.add( pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));
                }
                else {
                    pay_types = new String[1];
                    pay_types[0] = pay_card_string.substring(0, 1).toUpperCase()+ pay_card_string.substring(1) ;
                    pay_typer.add( pay_types[0].substring(0, 1).toUpperCase() + pay_types[0].substring(1));}
                break;
            }
            // Any other order type lists nothing new; pay_types keeps its last contents and
            // show_card is false.
            default: {
                show_card=false;
            }
        }

        // The adapter receives the labels and the flag saying whether a card entry is listed.
        adapter_dialog_type_list = new Adapter_dialog_type_list(pay_typer, OrderActivity.this,show_card);
        mRecyclerView.setAdapter(adapter_dialog_type_list);

        // The dialog opens only after the list is attached, so the options appear already filled.
        payTypeDialog.show();


    }
}
