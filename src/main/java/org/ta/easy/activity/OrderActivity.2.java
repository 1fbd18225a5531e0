package org.ta.easy.activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputEditText;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import es.dmoral.toasty.Toasty;
import java.util.ArrayList;
import java.util.HashMap;
import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.PaymentType;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.map.iMap;
import org.ta.easy.orderConfirm.FOrderConfirmView;
import org.ta.easy.orderConfirm.FPresenterOrderConfirm;
import org.ta.easy.orderConfirm.PresenterOrderConfirm;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.view.FixedTextInputEditText;

/**
 * Order confirmation screen. It works in two modes chosen by get_isNewOrderActivity(). The new
 * mode builds the address summary, comment, payment and price controls and the map. Both modes set
 * up the progress dialog, presenter and payment options.
 */
public class OrderActivity extends BaseMapActivity implements FOrderConfirmView, OnMapReadyCallback, iMap.ActivityView {

    private final Order mOrder = Order.getInstance();
    /**
     * Static, so every instance shares it. onCreate overwrites it with 2 when an end address is
     * required and 1 otherwise.
     */
    private static int mMinimum = 1;
    private boolean use_cashless_payment;

    private FPresenterOrderConfirm presenter;
    private String mCurrency;
    private ProgressDialog mProgressDialog;
    private TextView mPay;
    private EditText mCommentText;
    TextView text_type_cash;
    TextView text_preOrder;
    Button create_order_button;
    TextView text_proporse_price;
    TextView default_card;
    String pay_cashless_string = "cashless_payment";
    String pay_card_string = "card";
    String pay_string = "Payment type: ";
    String pay_cash_string = "cash";
    int posit = 0;
    /**
     * Default order is cash, cashless, card, built from the English field defaults. onCreate
     * replaces the array with localized labels sized to the options the tariff allows.
     */
    String[] pay_types = new String[]{pay_cash_string, pay_cashless_string, pay_card_string};
    MapView mapview;
    TextView start_road;
    TextView stop_road;
    AppCompatImageView image_pay_type;
    private int mCar_type = -1;
    private ProposePrice mProposePrice = new ProposePrice();
    /**
     * Maps a tariff index to the price proposed for it. 0.0 means no proposal, and then the order
     * is sent with cost 0.
     */
    HashMap<Integer, Double> proporse_list = new HashMap<>();
    /**
     * img_list, note_list and description_list run parallel to the tariff list, so index i in each
     * belongs to tariff i.
     */
    ArrayList<String> img_list = new ArrayList<>();
    ArrayList<String> note_list = new ArrayList<>();
    ArrayList<String> description_list = new ArrayList<>();
    private TaxiServiceSettings settings;

    boolean isBackpressed = false;
    boolean isUseBonuse = false;
    String Map_name;
    String Bonus_Text;
    String text_but_add_adress_info;
    ProgressBar progressBar_tariff;
    double order_price = 0;
    double order_price_bonus = 0;
    boolean UseBonusSystem = false;
    boolean Set_cashless_by_default = false;
    boolean Set_bonus_by_default = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the car type to 0, then copies image, note and description of each tariff in list
        // order so positions match tariff indexes.
        if (TaxiService.getInstance().get_isNewOrderActivity()) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            TaxiService.getInstance().set_Cartype(0);
            for (int i = 0; i < getCurrentTariffs().getTariffList().size(); i++) {
                img_list.add(((TaxiServiceTariffs.Tariff) getCurrentTariffs().getTariffList().get(i)).getImg());
                note_list.add(((TaxiServiceTariffs.Tariff) getCurrentTariffs().getTariffList().get(i)).getNote());
                description_list.add(((TaxiServiceTariffs.Tariff) getCurrentTariffs().getTariffList().get(i)).getDescription());
            }
        }

        default_card = findViewById(R.id.default_card);
        String card = TaxiService.getInstance().getCard_default();
        // Shows only the last four characters of the default card. For example "1234567812345678"
        // becomes "5678". Shorter values are shown whole. The value must not be null.
        if (card.length() > 4) {
            card = card.substring(TaxiService.getInstance().getCard_default().length() - 4);
        }
        default_card.setText(" (" + card + ")");
        // Lowercases the first letter so the label reads inside the pay_string sentence. Each of
        // these resource strings must be non-empty, or substring(0, 1) throws.
        pay_cashless_string = getString(R.string.cashless_payment).substring(0, 1).toLowerCase() + getString(R.string.cashless_payment).substring(1);
        pay_card_string = getString(R.string.debit_cards).substring(0, 1).toLowerCase() + getString(R.string.debit_cards).substring(1);
        pay_string = getString(R.string.pay_type);
        pay_cash_string = getResources().getString(R.string.cash_2).substring(0, 1).toLowerCase() + getResources().getString(R.string.cash_2).substring(1);
        mPay = findViewById(R.id.pay);
        settings = getCurrentSettings();
        UseBonusSystem = settings.isUseBonusSystem();
        Set_bonus_by_default = settings.IsSet_cashless_by_default();
        Set_cashless_by_default = settings.IsUse_bonuses_by_default();

        // Falls back to the "not found" text when there is no service or its currency is null or
        // empty.
        mCurrency = TaxiService.getInstance() != null ? TaxiService.getInstance().getCurrency() : null;
        if (mCurrency == null || mCurrency.isEmpty()) mCurrency = getString(R.string.not_found);
        image_pay_type = findViewById(R.id.pay_type_img);

        Bundle order = getIntent().getExtras();
        Bonus_Text = getString(R.string.no_bonuses);
        // Seeds every tariff index with 0.0 so that proporse_list.get(posit) finds a key and reads
        // "no proposal" until a price arrives. Outside new-order mode the map stays empty.
        if (TaxiService.getInstance().get_isNewOrderActivity()) {
            for (int i = 0; i < getCurrentTariffs().getTariffList().size(); i++) {
                proporse_list.put(i, 0.0);
            }
        }


        if (order != null) {
            // Tariff extras and car type are read only together with a road list; without
            // TRIPS_ROADS_LIST they are ignored.
            if (order.containsKey("TRIPS_ROADS_LIST")) {
                ArrayList<AddressPush> roads = order.getParcelableArrayList("TRIPS_ROADS_LIST");
                getOrder().setRoad(roads);
                if (order.containsKey("TRIPS_TARIFFS_LIST")) {
                    ArrayList<Integer> tariffs = order.getIntegerArrayList("TRIPS_TARIFFS_LIST");
                    getOrder().setTariffAdditional(tariffs);
                }
                if (order.containsKey("TRIPS_CAR_TYPE")) {
                    mCar_type = order.getInt("TRIPS_CAR_TYPE");
                }
            }
            // A full order in the extras replaces the shared Order instance, including anything
            // the road extras set just above.
            if (order.containsKey("SET_CURRENT_STATE_OF_ORDER")) {
                Order mCurrentOrderInstance = order.getParcelable("SET_CURRENT_STATE_OF_ORDER");
                if (mCurrentOrderInstance != null) {
                    Order.updateOrderInstance(mCurrentOrderInstance);
                }
            }
        }
        initView();
        if (TaxiService.getInstance().get_isNewOrderActivity()) {

            int id_accaunt = getCurrentIdTaxi();

            initNavigationView(new BaseHelper(getApplicationContext()).getCustomer(id_accaunt));


            // Keeps the soft keyboard hidden when the screen opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


            final LinearLayout adress_linear = findViewById(R.id.adress_linear);
            start_road = findViewById(R.id.start_position_order);
            stop_road = findViewById(R.id.stop_position_order);

            start_road.setText(R.string.map_point);
            // New-order mode requires at least one road point, since getRoad(0) is read unguarded.
            String start_add = getOrder().getRoad(0).placeConstructor(AddressPush.Place.POINT);
            if (!(start_add == null || start_add.isEmpty())) {
                start_road.setText(start_add);
            }
            // A stop is shown only when there are two or more points. With more than two it shows
            // a count of the points after the first; for example 4 points give "+3".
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


            ImageView circle_plus_add_adr = findViewById(R.id.circle_plus_add_adr);
            circle_plus_add_adr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("dofdof", "dlfd");
                    addNextAddress();

                }
            });
            // Swaps the summary layout for the address editor. isBackpressed records that
            // order_layout2 is the one showing.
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
            // Returns to the summary. It re-reads the first and last points because the editor may
            // have changed them.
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
            // The comment indicator is a checkmark at its natural width when a comment exists and
            // collapsed to width 0 otherwise. getComment() must not be null.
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
            progressBar_tariff = findViewById(R.id.progressBar_tariff);
            progressBar_tariff.setVisibility(View.VISIBLE);
            linear_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The comment dialog is pre-filled with the current comment. OK stores the
                    // edited text; cancel keeps the old one. Both refresh the indicator.
                    View menuView = LayoutInflater.from(OrderActivity.this).inflate(R.layout.dialog_comentary, null);
                    final AlertDialog deleteDialog = new AlertDialog.Builder(OrderActivity.this).create();
                    deleteDialog.setView(menuView);
                    final Button button = menuView.findViewById(R.id.coment_ok);
                    set_buttons(button, TaxiService.getInstance().getBrandColor());
                    final Button comment_cancel = menuView.findViewById(R.id.comment_cancel);
                    final FixedTextInputEditText com_edit = menuView.findViewById(R.id.comments);
                    com_edit.setText(getOrder().getComment());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getOrder().setComment(com_edit.getText().toString());
                            deleteDialog.dismiss();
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
                    comment_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteDialog.dismiss();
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

                            deleteDialog.dismiss();
                        }
                    });
                    deleteDialog.show();
                }
            });


            LinearLayout linear_additional = findViewById(R.id.linear_additional);
            linear_additional.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.doOpenTariffsSelection2(getCurrentTariffs());

                }
            });


            // Joins housing, entrance and room with "/" and skips empty parts. For example housing
            // "2", entrance "" and room "15" give "2/15". When all three are empty the porch
            // placeholder is shown. The getters must not return null.
            final Button but_add_adress_info = findViewById(R.id.but_add_adress_info);
            text_but_add_adress_info = getString(R.string.porch);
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
            but_add_adress_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getOrder() != null && getOrder() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
                        View new_builder = getLayoutInflater().inflate(R.layout.dialog_address_confirm, null);
                        builder.setView(new_builder);
                        ((TextView) new_builder.findViewById(R.id.title_point)).setText(start_road.getText().toString());
                        View clickbl = new_builder.findViewById(R.id.address_point);
                        clickbl.setVisibility(View.INVISIBLE);
                        final TextInputEditText mHousing = new_builder.findViewById(R.id.housing);
                        mHousing.setText(getOrder().getRoad(0).getHousing());
                        final TextInputEditText mEntrance = new_builder.findViewById(R.id.entrance);
                        mEntrance.setText(getOrder().getRoad(0).getEntrance());
                        // Focus starts on the entrance field, not the first field.
                        mEntrance.requestFocus();
                        final TextInputEditText mRoom = new_builder.findViewById(R.id.room);
                        mRoom.setText(getOrder().getRoad(0).getRoom());
                        final TextInputEditText mComments = new_builder.findViewById(R.id.comments);
                        mComments.setText(getOrder().getComment());
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        final Button btnContinue = new_builder.findViewById(R.id.btnContinue);
                        set_buttons(btnContinue, TaxiService.getInstance().getBrandColor());
                        // Changes are written to the first road point and the order comment only
                        // on Continue. Closing the dialog any other way keeps the old values.
                        btnContinue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getOrder().getRoad(0).setHousing(mHousing.getText().toString());
                                getOrder().getRoad(0).setEntrance(mEntrance.getText().toString());
                                getOrder().getRoad(0).setRoom(mRoom.getText().toString());
                                getOrder().setComment(mComments.getText().toString());

                                // Same label rule as the initial build above. Keep both in step
                                // when changing the format.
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
                                but_add_adress_info.setText(text_but_add_adress_info);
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

                                // Dismisses only while showing, so a second dismiss is skipped.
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

            // The payment and price logic starts from tariff index 0.
            posit = 0;
            text_type_cash = findViewById(R.id.text_type_cash);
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

            choose_car_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    double parsingValueCost = 0;

                    // Price is parsed back from the displayed text. For multi-route orders the
                    // first character is dropped, then the first space-separated token is cut at
                    // the currency. For example "~250.5USD 12km" with currency USD gives 250.5.
                    // The currency must directly follow the number in that token, or indexOf
                    // returns -1 and substring throws. A non-numeric prefix makes parseDouble
                    // throw.
                    if (TaxiService.getInstance().getSizeId_route() > 1) {
                        String cutter_text = text_proporse_price.getText().toString().substring(1);
                        String[] finall_string = cutter_text.split(" ");
                        String final_str = finall_string[0];
                        String final_str_1 = final_str.substring(0, final_str.indexOf(TaxiService.getInstance().getCurrency()));
                        // In multi-route mode order_price takes the bonus price before the cost is
                        // parsed.
                        order_price = order_price_bonus;
                        parsingValueCost = Double.parseDouble(final_str_1);

                    } else {
                        // For single routes the text starts with the "from" string and one
                        // separator character. For example "from 300USD" gives 300.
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
            choose_car_button.setSelected(true);
            choose_car_button.setVisibility(getCurrentSettings().isCarSelectAvailable() ? View.VISIBLE : View.GONE);
            final LinearLayout linear_but_chois_and_order = findViewById(R.id.ch_but_lin);
            linear_but_chois_and_order.setVisibility(getCurrentSettings().isCarSelectAvailable() ? View.VISIBLE : View.GONE);
            final LinearLayout linear_lin2 = findViewById(R.id.cr_but_lin);
            create_order_button = findViewById(R.id.create_order_button);
            set_buttons(create_order_button, TaxiService.getInstance().getBrandColor());
            // Without car selection the button rows lose their margins and span the full width, so
            // the create button fills the space.
            if (!getCurrentSettings().isCarSelectAvailable()) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                linear_but_chois_and_order.setLayoutParams(params);
                linear_lin2.setLayoutParams(params);

            }
            create_order_button = findViewById(R.id.create_order_button);
            // The create button starts disabled and unclickable.
            create_order_button.setEnabled(false);
            create_order_button.setClickable(false);
            // создание заказа
            create_order_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once so repeated taps cannot submit the order twice while it is
                    // being created.
                    v.setClickable(false);
                    v.setEnabled(false);

                    // The payment type is taken by matching mPay's text against the formatted
                    // label of each type. pay_string must hold one %s. If no label matches, the
                    // order keeps its previous payment type.
                    if (mPay.getText().equals(String.format(pay_string, pay_card_string)))
                        getOrder().setPaymentType(PaymentType.PAY_CARD);
                    if (mPay.getText().equals(String.format(pay_string, pay_cashless_string)))
                        getOrder().setPaymentType(PaymentType.CASHLESS);
                    if (mPay.getText().equals(String.format(pay_string, pay_cash_string)))
                        getOrder().setPaymentType(PaymentType.CASH);

                    double parsingValueCost = 0;
                    // Same price parsing as the choose-car button. Both must agree with the format
                    // of text_proporse_price.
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

                    // No proposal for the current tariff means cost 0. posit must be a key in
                    // proporse_list.
                    if (proporse_list.get(posit).doubleValue() == 0.0) {
                        parsingValueCost = 0;
                    }
                    // Clears the stored proposed price before the order is sent.
                    TaxiService.getInstance().setProporsePrice(0.0);
                    // Cost is sent only when price proposals are enabled in settings; otherwise 0
                    // is sent.
                    presenter.doActionCreateOrder((!getCurrentSettings().isUsepropose_price()) ? 0 : parsingValueCost, getOrder().getComment());
                    setProgressDialogActive(true, getString(R.string.creating_order));
                }
            });
            // Registers this screen's ProposePrice on the shared service.
            TaxiService.getInstance().set_ProposePrice(mProposePrice);
            // mapview is looked up only for the Yandex map.
            if (Map_name.equals("YANDEX")) {
                mapview = findViewById(R.id.mapview);
            }
            TaxiService valid = new BaseHelper(getApplicationContext()).getCompanies(getCurrentIdTaxi());
            // Zooms to the first road point at level 15 when the order has one, otherwise to the
            // company's location.
            if (mOrder != null && mOrder.isRoadExist(0)) {//если заказ передан успеть зумить на него , иначе на местоположение

                LatLng latLng = mOrder.getRoad(0).getLatitudeLongitude();
                // A point at exactly 0,0 is treated as unset, and latLng falls back to the
                // company's location.
                if (latLng.latitude == 0.0 && latLng.longitude == 0.0) {
                    latLng = valid.getLatLng();
                }
                if (Map_name.equals("YANDEX")) {
                    mapview.getMap().move(
                            new CameraPosition(new Point((((AddressPush) mOrder.getRoad().get(0))).getLatitude(), (((AddressPush) mOrder.getRoad().get(0))).getLongitude()), 15.0f, 0.0f, 0.0f)
                    );
                }

            } else {
                mapview.getMap().move(
                        new CameraPosition(new Point(valid.getLatLng().latitude, valid.getLatLng().longitude), 15.0f, 0.0f, 0.0f));
            }
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // onMapReady on this activity is called once the Google map fragment is ready.
            mapFragment.getMapAsync(this);
        }

        /**інитиализация прогрессдиалога ожидания*/
        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        // A touch outside the waiting dialog does not close it.
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Two addresses are the minimum when settings require an end address.
        mMinimum = getCurrentSettings().isRequireEndAddress() ? 2 : 1;
        /**! обязательный второй адрес!*/
        presenter = new PresenterOrderConfirm(this);

        // Cashless stays false when there is no service instance.
        use_cashless_payment = TaxiService.getInstance() != null && TaxiService.getInstance().getCashless();

        /**
         * Заполнение поля комментария забронированным заказом
         * */
        mCommentText.setText(getOrder().getComment());


        // Without extras the screen starts from a cleared order singleton.
        if (order == null) {
            getClear_The_FUCKING_singleton();//сэр дайте синглтон почистить
        }
        // When the bonus default is set, both this flag and the order start with bonuses on.
        if (Set_bonus_by_default) {
            isUseBonuse = true;
            mOrder.setUseBonus(true);

        }
        // The settings default is a car type, and the loop turns it into a tariff list index. For
        // example car types "1", "3", "5" with default 3 give index 1. With no match the car type
        // itself is used as the index. Car types must parse as integers.
        int tariffs_from_settings = settings.getTariffDefault();
        for (int j = 0; j < getCurrentTariffs().getTariffList().size(); j++) {

            if (Integer.parseInt(getCurrentTariffs().getTariff(j).getCarType()) == tariffs_from_settings) {
                tariffs_from_settings = j;
            }
        }
        if (getCurrentTariffs() != null) {
            String pay_button_order_type = getCurrentTariffs().getTariff(tariffs_from_settings).getOrder_type_in_app();


            // order_type_in_app chooses the payment options. "0" offers cash plus cashless, and
            // card when allowed. "1" offers cash, plus cashless when enabled. "2" offers card
            // only. Any other value leaves pay_types and the label unchanged.
            switch (pay_button_order_type) {
                case "0":
                    if (use_cashless_payment) {
                        if (settings.isCardPayEnable()) {
                            // The array is sized to the enabled options so the chooser lists no
                            // empty entries.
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
                        // The cashless default applies only outside new-order mode.
                        if (!TaxiService.getInstance().get_isNewOrderActivity() && Set_cashless_by_default) {
                            mPay.setText(String.format(pay_string, pay_cashless_string));
                            image_pay_type.setImageResource(R.drawable.ic_briefcase_outline);
                        }

                    } else {
                        pay_types = new String[2];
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
                case "2":
                    // Card-only tariffs show the default card suffix. The cash-first cases hide
                    // it.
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


}
