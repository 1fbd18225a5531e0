package org.ta.easy.activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.mapview.MapView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.ta.easy.R;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.iMap;
import org.ta.easy.orderConfirm.FOrderConfirmView;
import org.ta.easy.orderConfirm.FPresenterOrderConfirm;
import org.ta.easy.view.recycler.Adapter_dialog_type_list;
import org.ta.easy.view.recycler.RecyclerAddressListAdapter;

public class OrderActivity extends BaseMapActivity implements FOrderConfirmView, OnMapReadyCallback, iMap.ActivityView {

    private static final int MAXIMUM_ADDRESS_COUNT = 6;

    /**
     * Writer and reader of the saved order must use this exact key, or the restored state is not
     * found.
     */
    public static final String BUNDLE_KEY_ORDER = "SET_CURRENT_STATE_OF_ORDER";

    private TextView mPay;
    boolean Send_mail_Ise_use = false;

    /**
     * Static, so the value is shared by every OrderActivity instance and outlives a single screen.
     */
    private static int mMinimum = 1;

    private boolean use_cashless_payment;

    boolean Set_cashless_by_default = false;
    boolean Set_bonus_by_default = false;
    String Map_name;
    private String mTariffName;

    private TaxiServiceSettings settings;


    private GoogleMap mGoogleMap;

    /**
     * Order is a shared singleton, so getOrder hands out that same instance and changes made here
     * are visible wherever Order.getInstance() is used.
     */
    private final Order mOrder = Order.getInstance();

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

    private ProposePrice mProposePrice = new ProposePrice();
    private String mDistance = "0.0";
    private String mDuration = "";

    String pay_cashless_string = "cashless_payment";
    String pay_card_string = "card";
    String pay_string = "Payment type: ";
    String pay_cash_string = "cash";
    int posit = 0;
    /**
     * Array order fixes each payment type's index: 0 cash, 1 cashless, 2 card. Reordering it
     * changes what any stored index refers to.
     */
    String[] pay_types = {pay_cash_string, pay_cashless_string, pay_card_string};
    private boolean mShowTariffsDialog = true;
    private int mCar_type = -1;
    ArrayList<Marker> marker = new ArrayList<>();
    HashMap<String, String> pre_tarrifs_price = new HashMap<>();
    HashMap<Integer, String> mTarifName = new HashMap<>();
    HashMap<Integer, Integer> mTarifCartype = new HashMap<>();
    HashMap<Integer, Double> proporse_list = new HashMap<>();
    HashMap<Integer, Double> witout_proporse_list = new HashMap<>();
    ArrayList<String> pay_typer = new ArrayList<>();
    ArrayList<String> img_list = new ArrayList<>();
    ArrayList<String> note_list = new ArrayList<>();
    ArrayList<String> description_list = new ArrayList<>();
    boolean mBonus2_Ise_use = false;
    boolean isBackpressed = false;
    boolean IsFirst = true;
    String price_tarif1 = "";
    String price_bonus1 = "";
    boolean isUseBonuse = false;
    double order_price = 0.0;
    double order_price_bonus = 0.0;
    ArrayList<Double> tarif_price = new ArrayList<>();
    ArrayList<Double> tarif_price2 = new ArrayList<>();
    ArrayList<Double> tarif_price_bonus = new ArrayList<>();
    boolean UseBonusSystem = false;
    private boolean tryToFixOnApi16 = true;
    private final Map<Integer, Marker> mPoints = new HashMap<>();

    @Override
    public int setResourceLayout() {

        // Only the new-order screen resets car type and pay dialog type to 0 before choosing a
        // layout. The older layout path resets neither and leaves Map_name null.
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

            // Any map type other than YANDEX falls back to the Google layout, so a new map type
            // needs its own branch here and above.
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
     * Compresses to JPEG at quality 60 (scale 0 to 100) into memory, then writes the bytes in one
     * call. The target is always testimage.jpg in the external storage root, whatever filename is
     * passed.
     */
    public static File savebitmap(Bitmap bmp, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 60, bytes);
        File f = new File(Environment.getExternalStorageDirectory() + File.separator + "testimage.jpg");
        // createNewFile does nothing if the file already exists, and FileOutputStream then
        // truncates it, so an earlier image is replaced rather than appended to.
        f.createNewFile();
        FileOutputStream fo = new FileOutputStream(f);
        fo.write(bytes.toByteArray());
        fo.close();
        return f;
    }
}
