package org.ta.easy.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.OnMapReadyCallback;

import es.dmoral.toasty.Toasty;
import java.util.Calendar;
import java.util.Locale;
import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.PaymentType;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.map.iMap;
import org.ta.easy.orderConfirm.FOrderConfirmView;
import org.ta.easy.orderConfirm.FPresenterOrderConfirm;
import org.ta.easy.orderConfirm.PresenterOrderConfirm;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.payment.wayforpay.WfpSdkWrapper;

public class OrderActivity extends BaseMapActivity implements FOrderConfirmView,
        OnMapReadyCallback,
        iMap.ActivityView {

    TextView text_preOrder;
    TextView stop_road;

    private EditText mCommentText;

    private TextView mPay;

    private FPresenterOrderConfirm presenter;

    
    private ProposePrice mProposePrice = new ProposePrice();

    AppCompatImageView image_pay_type;

    String pay_cashless_string = "cashless_payment";
    String pay_card_string = "card";
    String pay_string = "Payment type: ";
    String pay_cash_string = "cash";

    /**
     * Order matters: other code picks entries by index (0 cash, 1 cashless, 2 card).
     */
    String[] pay_types = {pay_cash_string,pay_cashless_string,pay_card_string};

    TextView text_proporse_price,text_type_cash;

    private int mCar_type = -1;

    double order_price=0,order_price_bonus=0;

    @Override
    protected void onActivityResult(int resultCode, int resultCode1, Intent data) {
        super.onActivityResult(resultCode, resultCode1, data);

        // The first parameter carries the request code (314, 888, 999, 777, 7771) and the second
        // the result code, so only RESULT_OK results are handled.
        switch (resultCode1){
            case RESULT_OK:
                presenter.setRequestRateSelection(false);
                Bundle extra = data.getExtras();
                switch (resultCode){
                    case 314:
                        if (extra != null && extra.containsKey("Create_Webview_createActivity") &&
                                extra.getInt("Create_Webview_createActivity", -1) == 1) {
                            Intent intent = new Intent(OrderActivity.this, MapPendingOrder.class);
                            // Clearing the task keeps Back from returning to this screen once the
                            // order is placed.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // The status is set before the order is attached, so the pending
                            // screen receives it already in CAR_SEARCH.
                            Order.getInstance().setStatus(OrderStatus.CAR_SEARCH);
                            intent.putExtra("THIS_IS_WHOLE_ORDER",Order.getInstance());
                            startActivity(intent);
                        }
                        break;
                    case 888:
                        if (extra != null && extra.containsKey("MapsActivityEditableResult")) {
                            Order order = extra.getParcelable("MapsActivityEditableResult");
                            if (order != null){
                                // The route changed, so any proposed price built for the old route
                                // is reset before it is published again.
                                if (mProposePrice.isEnabled()) mProposePrice.doResetValue();
                                TaxiService.getInstance().set_ProposePrice(mProposePrice);
                                // The returned order replaces the shared instance before the
                                // presenter restarts, so doStart works on the edited route.
                                Order.updateOrderInstance(order);
                                presenter.doStart(getCurrentSettings(), getCurrentTariffs(), getOrder(), false, mCar_type);
                            }
                        }
                        if(TaxiService.getInstance().get_isNewOrderActivity()){
                            LinearLayout linear_comment = findViewById(R.id.linear_comment);
                            TextView comment_add = findViewById(R.id.comment_add);
                            ImageView imageView9 = findViewById(R.id.imageView9);
                            // Precondition: the comment is not null. An empty comment hides the
                            // check mark by giving it zero width.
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

                            // With more than two points the label counts every point after the
                            // start, so four points show "+3 points".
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
                            // Rebinds the field, so this view and all later updates of stop_road
                            // use the stop label of the current layout.
                            stop_road = findViewById(R.id.stop_position_order);

                            start_position_order.setText(R.string.map_point);
                            // Precondition: the route has at least one point, its start.
                            String start_position = getOrder().getRoad(0).placeConstructor(AddressPush.Place.POINT);
                            if ((start_position != null) && !start_position.isEmpty()) {
                                start_position_order.setText(start_position);
                            }

                            // Any route with a destination shows the placeholder first, then the
                            // destination name if it has one, then the point count when there are
                            // more than two points.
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
                            drawRoad();
                            get_pr_tar(getOrder());
                        }
                        break;

                    case 999:
                        if (extra != null && extra.containsKey("ChoiceCarActivityResult")) {
                            Order order = extra.getParcelable("ChoiceCarActivityResult");
                            // Only a result with a chosen car (id above zero) creates an order.
                            if (order != null && order.getIdCar() > 0) {
                                Order.updateOrderInstance(order);

                                // The payment type is read back from the label text, so these
                                // strings must match what the label was set to.
                                if (mPay.getText().equals(String.format(pay_string, pay_card_string))) {
                                    getOrder().setPaymentType(PaymentType.PAY_CARD);
                                }
                                if (mPay.getText().equals(String.format(pay_string, pay_cashless_string))) {
                                    getOrder().setPaymentType(PaymentType.CASHLESS);
                                }
                                if (mPay.getText().equals(String.format(pay_string, pay_cash_string))) {
                                    getOrder().setPaymentType(PaymentType.CASH);
                                }
                                // The action button stays disabled while the create request runs,
                                // so a second tap cannot send a second order.
                                findViewById(R.id.btnAction).setClickable(false);
                                findViewById(R.id.btnAction).setEnabled(false);
                                if(!TaxiService.getInstance().get_isNewOrderActivity())
                                    presenter.doActionCreateOrder(mProposePrice.isPropose() ? mProposePrice.getPrice() : 0, mCommentText.getText().toString());
                                else{
                                    double price_tb = 0;

                                    String proporse_ = "";

                                    if(TaxiService.getInstance().getSizeId_route() > 1){

                                        // Multi-point routes: the label is one prefix character,
                                        // then the amount followed directly by the currency. With
                                        // currency "X", "~120X more" gives "120X", then "120".
                                        proporse_ = text_proporse_price.getText().toString().substring(1).split(" ")[0];
                                        // The currency must appear in the first token; otherwise
                                        // indexOf returns -1 and substring throws.
                                        proporse_ = proporse_.substring(0,proporse_.indexOf(TaxiService.getInstance().getCurrency()));

                                        // On multi-point routes the bonus price becomes the order
                                        // price.
                                        order_price = order_price_bonus;
                                        price_tb = Double.parseDouble(proporse_);
                                    } else {

                                        // Single routes: the label starts with the "from" text
                                        // plus one separator. With "from" as that text, "from 95X"
                                        // gives "95X", then "95".
                                        proporse_ = text_proporse_price.getText().toString().substring(getString(R.string.from).length() + 1).split(" ")[0];
                                        price_tb = Double.parseDouble(proporse_.substring(0,proporse_.indexOf(TaxiService.getInstance().getCurrency())));
                                    }
                                    // A stored proposed price of zero cancels the parsed value.
                                    if(TaxiService.getInstance().getProporsePrice() == 0) price_tb = 0;


                                    // The parsed price is sent only when the settings allow
                                    // proposing a price; otherwise zero is sent.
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
                            // last match wins. With no match the raw code is used as the index.
                            int car_type = Integer.parseInt(getOrder().getTariffCar());
                            for(int i = 0; i < getCurrentTariffs().getTariffList().size(); i++){
                                if(Integer.parseInt(getCurrentTariffs().getTariff(i).getCarType()) == car_type) {
                                    car_type = i;
                                }
                            }
                            // A label of card on a tariff whose order_type_in_app is "2" shows the
                            // card-required error.
                            if (mPay.getText().equals(String.format(pay_string, pay_card_string)) && getCurrentTariffs().getTariff(car_type).getOrder_type_in_app().equals("2")) {
                                Toasty.error(getApplicationContext(), R.string.selected_requires_payment_by_card,Toast.LENGTH_SHORT,true).show();
                            }
                            // This block always resets to cash; the next block, run for the same
                            // extra, sets the final label and payment type.
                            mPay.setText(String.format(pay_string, pay_cash_string));
                            image_pay_type.setImageResource(R.drawable.tariff_icon);
                            if(!TaxiService.getInstance().get_isNewOrderActivity())
                                presenter.doOpenTariffsSelection(getCurrentTariffs());
                            setProgressDialogActive(false, null);
                        }

                        if (extra != null && extra.containsKey("PayCardActivityResult")) {
                            // True keeps card payment, false falls back to cash.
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

                    case 7771:
                        if (extra != null && extra.containsKey("WFPayCardActivityResult")) {
                            String result = extra.getString("WFPayCardActivityResult", "");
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
                                    // On the new layout a tariff whose order_type_in_app is "2"
                                    // keeps card as the type and reopens the payment dialog; other
                                    // tariffs fall back to cash.
                                    if(getCurrentTariffs().getTariff(TaxiService.getInstance().get_Cartype()).getOrder_type_in_app().equals("2")){
                                        // Capitalises the first letter, so "card" shows as "Card".
                                        // pay_types index 0 is cash and 2 is card.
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

    @Override
    public void doDatePickerShow(PresenterOrderConfirm presenter, int mYear, int monthOfYear, int dayOfMonth) {
        // The presenter passes months as 1 to 12; the listener adds the 1 back when saving.
        int math_monthOfYear = monthOfYear - 1; // DatePicker months are zero-based

        // No set-date callback here; the date is saved by the change listener set in init, on
        // every change.
        DatePickerDialog picker = new DatePickerDialog(OrderActivity.this, null, mYear, math_monthOfYear, dayOfMonth);
        picker.getDatePicker().init(mYear, math_monthOfYear, dayOfMonth, getDateChangeListener(presenter));
        picker.setCancelable(true);
        picker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_2), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            // Cancel drops the pre-order and returns the order to "now".
            getOrder().getPreOrderTime().atNow();

            if (text_preOrder != null) text_preOrder.setText(getString(R.string.for_now));
            }
        });
        picker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.time), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The time picker opens at the current time, not at a time on the chosen date.
                Calendar mcurrentTime = Calendar.getInstance(Locale.getDefault());
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                getTimePiker(hour, minute);
            }
        });
        picker.show();

    }

    // Cleared when the time picker is cancelled, so its time-set callback is ignored.
    private boolean tryToFixOnApi16 = true;
    private void getTimePiker(int hour, int minute) {
        // Re-armed on each opening, so a cancel in an earlier picker does not block saving in this
        // one.
        tryToFixOnApi16 = true;

        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(OrderActivity.this, getTimeSetListener(presenter), hour, minute, true);
        mTimePicker.setCancelable(true);
        mTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), getDialogClickListener());
        // The dialog itself is the positive listener, so Complete sends the picked time to the
        // time-set listener.
        mTimePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.complete), mTimePicker);
        mTimePicker.show();
    }

    private DatePicker.OnDateChangedListener getDateChangeListener(final FPresenterOrderConfirm presenter) {
        return new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                presenter.doSaveSelectedDate(year, monthOfYear + 1 , dayOfMonth);
            }
        };
    }

    private TimePickerDialog.OnTimeSetListener getTimeSetListener(final FPresenterOrderConfirm presenter) {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int h, int m) {
                // Saves only while the flag is set, so a time-set call after Cancel changes
                // nothing.
                if (tryToFixOnApi16) {
                    presenter.doSaveSelectedTime(h, m);
                }
            }
        };
    }

    private DialogInterface.OnClickListener getDialogClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clears the flag before resetting, so the time-set listener does not save
                        // the picked time.
                        tryToFixOnApi16 = false;
                        getOrder().getPreOrderTime().atNow();
                        presenter.doSetNowData();
                        break;
                }
            }
        };
    }
    
    @Override
    public void doProposePriceLimit(boolean isPropose, double fromValue, double toValue, double currentValue, double stepValue) {
        if (isPropose) {
            mProposePrice.update(fromValue, toValue, currentValue, stepValue);
            TaxiService.getInstance().set_ProposePrice(mProposePrice);
        } else {
            // Without a proposed price a fresh object replaces the old one, so stale bounds are
            // not kept.
            mProposePrice = new ProposePrice();
            TaxiService.getInstance().set_ProposePrice(mProposePrice);
        }
        // The propose block is shown only while the current object is enabled.
        findViewById(R.id.price_propose).setVisibility((mProposePrice.isEnabled() ? View.VISIBLE : View.GONE));
        TaxiService.getInstance().set_ProposePrice(mProposePrice);
    }

    @Override
    public void doCallAddNewCard() {
        // The wrapper is created only for its side effect; the instance is not kept.
        new WfpSdkWrapper(this, new Options(TaxiService.getInstance(), Customer.getInstance()));
    }

    @Override
    public void doCardDefaultSelected() {
        // Card only when the label reads card; any other label means cash.
        getOrder().setPaymentType((mPay.getText().equals(String.format(pay_string, pay_card_string)) ? PaymentType.PAY_CARD : PaymentType.CASH));
    }

    @Override
    public void doCardPaymentNeed(boolean moveToSelectedCard) {
        if (mPay.getText().equals(String.format(pay_string, pay_card_string))) doPayments();
    }
}
