/*
 * Holds the order, settings and tariffs given by doStart; every later call reads them, and the
 * route id is kept in the TaxiService singleton that the activity also uses. On the classic
 * screen, doCalculatePrice shows the progress bar and sends set_route, then get_price, then moves
 * to the UI thread to fill the price and hide the bar, or to report the error. The tariff,
 * services and pre-order dialogs change the order and then price it again through recount.
 */
package org.ta.easy.orderConfirm;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.OrderQuery;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncPost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Presenter of OrderActivity. On the classic screen it registers the route (set_route), asks its
 * price (get_price) and shows price, distance, time, markup or discount, bonuses and the propose
 * price limits. On the new screen the activity draws the route and prices the tariffs itself
 * (get_pr_tar); the presenter then only asks the bonuses and re-prices after changes. It creates
 * the order through OrderQuery.
 */
public class PresenterOrderConfirm implements FPresenterOrderConfirm {

    private static final String TAG = "PresenterOrderConfirm";

    /**
     * Both fields hold the same OrderActivity: one for Android context and the UI thread, the
     * other for screen updates.
     */
    private final Activity mActivity;
    private final FOrderConfirmView mView;

    /**
     * Null until doStart, so every other method depends on doStart having run.
     */
    private TaxiServiceSettings mSettings;
    private TaxiServiceTariffs mTariffs;
    private Order mOrder;

    /**
     * Passed to OrderQuery when the order is created.
     */
    private boolean mRequestInvoice = false;
    /**
     * A pending request to open the tariff dialog after the next classic price; showPrice clears
     * it when the dialog opens.
     */
    private boolean mRequestRateSelection = false;

    // distance "0.0" means no distance calculated
    private String mDistance = "0.0";
    /**
     * Empty when the server reports no positive duration.
     */
    private String mDuration = "";

    // the text field of the new screen that shows the pre-order time, null on the classic screen
    private TextView mPreOrderText;
    // date picked in the date dialog, month 1 to 12; it applies once a time is picked
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * The activity must be both the Android Activity and the screen view.
     */
    public PresenterOrderConfirm(OrderActivity activity) {
        mActivity = activity;
        mView = activity;
    }

    @Override
    public void doStart(TaxiServiceSettings settings, TaxiServiceTariffs tariffs, Order order,
                        boolean showTariffsDialog, int carType) {
        mSettings = settings;
        mTariffs = tariffs;
        mOrder = order;
        // The dialog opens later only when both the caller and the service settings ask for it.
        mRequestRateSelection = showTariffsDialog && settings.isTariffsDialogNeedOpen();

        // These three fields are filled on both screens.
        mView.doUpdateAddressList(order.getRoad());
        mView.doInsertCommentToField(order.getComment());
        mView.doPreOrderFieldVisible(settings.isUseAdvancedOrder() ? View.VISIBLE : View.GONE);
        // the new screen prices its tariffs once the route is drawn
        if (isNewScreen()) return;

        // The rest of doStart runs only on the classic screen.
        mView.doInsertPreOrderToField(order.getPreOrderTime());
        mView.doHideUsesVisa(!settings.isCardPayEnable());
        // With carType -1 and an order car type that no tariff has, the first tariff is taken. Its
        // type is then written back, so get_price sends a type that exists.
        TaxiServiceTariffs.Tariff tariff = findTariff(carType);
        if (tariff != null) order.setTariffCar(tariff.getCarType());
        // Receives null when the tariff list is empty.
        mView.doFillTariffName(tariff);
        if (tariff != null) mView.doPayCheckEnabled(tariff.getOrder_type_in_app());
        // Starts the set_route, then get_price chain.
        doCalculatePrice();
    }

    /**
     * The tariff of the given car type, else of the order's car type, else of the settings'
     * default car type, else the first one.
     */
    private TaxiServiceTariffs.Tariff findTariff(int carType) {
        List<TaxiServiceTariffs.Tariff> list = mTariffs.getTariffList();
        if (list.isEmpty()) return null;
        // Car types are compared as strings: carType 2 looks for "2"; with -1 and no car type on
        // the order, the settings' default is used.
        String wanted = carType >= 0 ? String.valueOf(carType) : mOrder.getTariffCar();
        if (wanted == null || wanted.isEmpty()) wanted = String.valueOf(mSettings.getTariffDefault());
        for (TaxiServiceTariffs.Tariff tariff : list) {
            if (tariff.getCarType().equals(wanted)) return tariff;
        }
        return list.get(0);
    }

    @Override
    public void doCalculatePrice() {
        if (isNewScreen()) {
            // the route is registered by the activity's drawRoad
            if (TaxiService.getInstance().getId_route() != null) requestPrice();
            return;
        }
        // Hidden again by showPrice or onCalculationFailed.
        mView.doSwitchVisibilityProgressBar(View.VISIBLE);
        requestRoute();
    }

    /**
     * set_route: registers the route points; the answer gives the route id the price and the
     * order refer to, with the route's distance and duration.
     */
    private void requestRoute() {
        JSONObject body = newBody("set_route");
        try {
            // The points are sent in the order's route order, as lat and lng pairs.
            JSONArray points = new JSONArray();
            for (AddressPush address : mOrder.getRoad()) {
                JSONObject point = new JSONObject();
                point.put("lat", address.getLatitude());
                point.put("lng", address.getLongitude());
                points.put(point);
            }
            body.put("points", points);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The number of route points is stored in the singleton before the route is sent.
        TaxiService.getInstance().setSizeId_route(mOrder.getRoad().size());
        post(body, new OkAsyncPost.CustomCallback() {
            @Override
            public void onSucess(String value) {
                try {
                    // A missing set_route block throws and ends in onCalculationFailed.
                    JSONObject route = new JSONObject(value).getJSONObject("set_route");
                    // Stored in the singleton, where requestPrice and the new screen's
                    // doCalculatePrice read it.
                    TaxiService.getInstance().setId_route(route.getString("id"));
                    // Locale.US keeps a decimal point on every device: 12.34 becomes "12.3", and a
                    // missing value gives "0.0".
                    mDistance = String.format(Locale.US, "%.1f", route.optDouble("distance", 0.0));
                    int minutes = route.optInt("duration", 0);
                    // 25 minutes is passed into the order_duration_min string; a duration of 0 or
                    // none leaves the text empty.
                    mDuration = minutes > 0 ? mActivity.getString(R.string.order_duration_min, minutes) : "";
                    // The price is asked only after the route id is stored, since get_price refers
                    // to it.
                    requestPrice();
                } catch (JSONException e) {
                    Log.e(TAG, "set_route " + e);
                    onCalculationFailed();
                }
            }

            @Override
            public void onFailure(String value) {
                Log.e(TAG, "set_route " + value);
                onCalculationFailed();
            }
        });
    }

    /**
     * get_price: the price of the order's route, tariff, services, payment and bonuses.
     */
    private void requestPrice() {
        JSONObject body = newBody("get_price");
        try {
            // On the new screen this id was set by the activity, not by requestRoute.
            body.put("id_route", TaxiService.getInstance().getId_route());
            body.put("tariff", mOrder.getTariffCar());
            // Payment codes: CASHLESS 1, PAY_CARD 2, any other type 0.
            switch (mOrder.getPaymentType()) {
                case CASHLESS:
                    body.put("pay_type", 1);
                    break;
                case PAY_CARD:
                    body.put("pay_type", 2);
                    break;
                default:
                    body.put("pay_type", 0);
                    break;
            }
            body.put("use_bonuses", mOrder.isUseBonus());
            // The additional service ids, sent as an empty array when there are none.
            JSONArray services = new JSONArray();
            for (Integer service : mOrder.getTariffAdditional()) {
                services.put(service);
            }
            body.put("tariff_add", services);
            // Only a pre-order sends its time; an order for now leaves advanced out.
            if (mOrder.getPreOrderTime().isPreOrder()) {
                body.put("advanced", mOrder.getPreOrderTime().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(body, new OkAsyncPost.CustomCallback() {
            @Override
            public void onSucess(String value) {
                try {
                    // The answer is parsed on the callback's thread, and only the view work is
                    // posted to the UI thread.
                    final JSONObject price = new JSONObject(value).getJSONObject("get_price");
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPrice(price);
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "get_price " + e);
                    onCalculationFailed();
                }
            }

            @Override
            public void onFailure(String value) {
                Log.e(TAG, "get_price " + value);
                onCalculationFailed();
            }
        });
    }

    /**
     * Fills the screen from a get_price answer; it always runs on the UI thread.
     */
    private void showPrice(JSONObject answer) {
        JSONObject bonus = answer.optJSONObject("bonus");
        // A missing bonus block shows all four bonus values as 0.
        if (bonus == null) bonus = new JSONObject();
        mView.doInsertBonusToField(bonus.optDouble("min", 0.0), bonus.optDouble("balance", 0.0),
                bonus.optDouble("available", 0.0), bonus.optDouble("real", 0.0));
        // On the new screen only the bonuses come from here; tariff prices come from get_pr_tar.
        if (isNewScreen()) return;

        double price = answer.optDouble("price", 0.0);
        JSONObject propose = answer.optJSONObject("propose_price");
        JSONObject limit = propose != null ? propose.optJSONObject("limit") : null;
        // Limits are shown only when the settings allow proposing and the answer has a limit. A
        // missing min or max falls back to the price: price 100 with limit {"max":150} gives 100
        // to 150, current 100, and step 0 if none is sent.
        if (mSettings.isUsepropose_price() && limit != null) {
            mView.doProposePriceLimit(true, limit.optDouble("min", price), limit.optDouble("max", price),
                    price, propose.optDouble("step", 0.0));
        } else {
            mView.doProposePriceLimit(false, 0, 0, 0, 0);
        }
        double difference = answer.optDouble("difference", 0.0);
        // The markup flag is just the sign: difference -10 with is_percent gives a 10 percent
        // discount, isMarkup false.
        mView.doInsertCalculateInformation(answer.optBoolean("is_percent", false), difference > 0.0,
                price, mDistance, difference, mDuration);
        // The bar is hidden only after every field is filled.
        mView.doSwitchVisibilityProgressBar(View.GONE);

        if (mRequestRateSelection) {
            // Cleared before the dialog opens, so a pick that prices again does not open it a
            // second time.
            mRequestRateSelection = false;
            doOpenTariffsSelection(mTariffs);
        }
    }

    /**
     * Both requests' callbacks may call this, so the view work is posted to the UI thread.
     */
    private void onCalculationFailed() {
        // On the new screen a failed price is not reported.
        if (isNewScreen()) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mView.doSwitchVisibilityProgressBar(View.GONE);
                mView.doCalculationDistanceError();
            }
        });
    }

    @Override
    public void doActionCreateOrder(double proposePrice, String comment) {
        // The comment is stored on the order and also passed to OrderQuery on its own.
        mOrder.setComment(comment);
        new OrderQuery(mActivity, new Options(TaxiService.getInstance(), Customer.getInstance(), mOrder),
                proposePrice, comment, mRequestInvoice, new OrderQuery.OnCreateOrderListener() {
            @Override
            public void onSuccess(final int orderId) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The order gets its id and CAR_SEARCH status, and the singleton gets the
                        // id as text, before the view opens the order.
                        mOrder.setIdOrder(orderId);
                        mOrder.setStatus(OrderStatus.CAR_SEARCH);
                        TaxiService.getInstance().setorderId(String.valueOf(orderId));
                        mView.doOrderAction(FOrderConfirmView.OrderAction.OPEN_ORDER);
                    }
                });
            }

            @Override
            public void onError(final ServerFails reason) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reason is shown first, then the view learns of the failure.
                        reason.show(mActivity);
                        mView.doOrderAction(FOrderConfirmView.OrderAction.FAIL_ORDER);
                    }
                });
            }
        }, mActivity);
    }

    @Override
    public void doOpenTariffsSelection(final TaxiServiceTariffs tariffs) {
        final List<TaxiServiceTariffs.Tariff> list = tariffs.getTariffList();
        String[] names = new String[list.size()];
        // Stays -1 when no tariff matches the order's car type, so no item is preselected.
        int checked = -1;
        for (int i = 0; i < list.size(); i++) {
            names[i] = list.get(i).getName();
            if (list.get(i).getCarType().equals(mOrder.getTariffCar())) checked = i;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.tariff)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TaxiServiceTariffs.Tariff tariff = list.get(which);
                        mOrder.setTariffCar(tariff.getCarType());
                        // the payment dialog takes its options from this tariff
                        TaxiService.getInstance().set_Cartype(which);
                        mView.doFillTariffName(tariff);
                        mView.doPayCheckEnabled(tariff.getOrder_type_in_app());
                        // Without additional services it prices at once; otherwise the services
                        // dialog prices after OK, or after cancel on the classic screen.
                        if (tariffs.getAdditionalList().isEmpty()) {
                            doCalculatePrice();
                        } else {
                            showAdditionalServices(tariffs);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void doOpenTariffsSelection2(TaxiServiceTariffs tariffs) {
        // The new screen skips the tariff list and goes straight to the services.
        showAdditionalServices(tariffs);
    }

    /**
     * Multi-choice of the additional services; OK stores their ids on the order and prices it
     * again. On the classic screen a cancel prices it too, as the tariff may have changed.
     */
    private void showAdditionalServices(TaxiServiceTariffs tariffs) {
        final List<TaxiServiceTariffs.Tariff> services = tariffs.getAdditionalList();
        String[] names = new String[services.size()];
        final boolean[] checked = new boolean[services.size()];
        for (int i = 0; i < services.size(); i++) {
            names[i] = services.get(i).getName();
            // Items start checked from the ids already on the order.
            checked[i] = mOrder.getTariffAdditional().contains(services.get(i).getId());
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.services)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Only the local array changes; the order is updated on OK.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The ids are collected in the dialog's order, replacing the order's whole
                        // list.
                        List<Integer> ids = new ArrayList<>();
                        for (int i = 0; i < services.size(); i++) {
                            if (checked[i]) ids.add(services.get(i).getId());
                        }
                        mOrder.setTariffAdditional(ids);
                        if (isNewScreen()) mView.update_additional_text();
                        recount();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isNewScreen()) doCalculatePrice();
                    }
                })
                .show();
    }

    @Override
    public void doOpenDatePicker(PreOrderTime time) {
        // Null makes showPreOrder use the classic view field.
        mPreOrderText = null;
        showDatePicker(time);
    }

    @Override
    public void doOpenDatePicker2(PreOrderTime time, TextView textView) {
        mPreOrderText = textView;
        showDatePicker(time);
    }

    private void showDatePicker(PreOrderTime time) {
        Calendar calendar = Calendar.getInstance();
        // Starts from now unless a pre-order time is already set.
        if (time.isPreOrder()) calendar.setTimeInMillis(time.getInMilliseconds());
        mYear = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, so 1 is added: Calendar's 2 (March) becomes 3.
        mMonth = calendar.get(Calendar.MONTH) + 1;
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        mView.doDatePickerShow(this, mYear, mMonth, mDay);
    }

    @Override
    public void doSaveSelectedDate(int year, int month, int day) {
        // Only stored; the order changes when doSaveSelectedTime arrives.
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    @Override
    public void doSaveSelectedTime(int hour, int minute) {
        // Uses the date from showDatePicker or from doSaveSelectedDate, and changes the order's
        // own PreOrderTime object.
        PreOrderTime time = mOrder.getPreOrderTime();
        time.setDate(mYear, mMonth, mDay);
        time.setTime(hour, minute);
        showPreOrder(time);
        recount();
    }

    @Override
    public void doSetNowData() {
        PreOrderTime time = mOrder.getPreOrderTime();
        time.atNow();
        showPreOrder(time);
        recount();
    }

    private void showPreOrder(PreOrderTime time) {
        // The classic screen shows the time through the view and stops here.
        if (mPreOrderText == null) {
            mView.doInsertPreOrderToField(time);
            return;
        }
        mOrder.setPreOrderTime(time);
        if (time.isPreOrder()) {
            // New screen: the time shows as day:month:year hour:minute in 24-hour form; an order
            // for now shows the for_now text.
            mPreOrderText.setText(new SimpleDateFormat("dd:MM:yyyy HH:mm", Locale.getDefault())
                    .format(time.getInMilliseconds()));
        } else {
            mPreOrderText.setText(R.string.for_now);
        }
    }

    /**
     * Prices the order again: the tariff carousel on the new screen, the order on the classic one.
     */
    private void recount() {
        // The screen mode is read again each time from the singleton.
        if (isNewScreen()) {
            mView.get_pr_tar(mOrder);
        } else {
            doCalculatePrice();
        }
    }

    @Override
    public void setRequestInvoice(boolean request) {
        mRequestInvoice = request;
    }

    @Override
    public void setRequestRateSelection(boolean request) {
        mRequestRateSelection = request;
    }

    private boolean isNewScreen() {
        return TaxiService.getInstance().get_isNewOrderActivity();
    }

    /**
     * Every request carries the command, the taxi id as text, and the customer's phone and code.
     */
    private JSONObject newBody(String command) {
        JSONObject body = new JSONObject();
        try {
            body.put("command", command);
            body.put("id_taxi", String.valueOf(TaxiService.getInstance().getId()));
            body.put("phone", Customer.getInstance().getPhone());
            body.put("code", Customer.getInstance().getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    private void post(JSONObject body, OkAsyncPost.CustomCallback callback) {
        // Every command goes to the same script on the host that TaxiService holds, as a JSON
        // body; the answer comes back through the callback.
        OkAsyncPost request = new OkAsyncPost(String.format("https://%s/taxi/client_app/get_taxi_light.php",
                TaxiService.getInstance().getIp()));
        request.addHeader("Content-Type", "application/json");
        request.addBodyString(body.toString());
        request.doRequest(callback);
    }
}
