/*
 * Sends a request to create or cancel a taxi order on the service's server and reports the outcome
 * through one of two listener interfaces. The create constructor picks a path by the service's API
 * level: at 52 or above it posts a JSON body through OkAsyncPost and parses the reply in an inline
 * callback; below 52 it builds a GET query with onGetBuild, and the reply arrives in onParse. The
 * cancel constructor always issues a GET that onParse handles. The timeout flag set by onError and
 * the two listener fields are the state the request and its reply handlers share. Both parsers
 * tell a create reply from a cancel reply by which top-level object the reply carries.
 */
package org.ta.easy.queries.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.Cr_WebActivity;
import org.ta.easy.instances.BuildAddressQuery;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncPost;
import org.ta.easy.utils.net.OkAsyncQuery;

public class OrderQuery extends OkAsyncQuery
{

    /**
     * Set by onError. When it is true, onParse and the POST callback report HTTP_TIMEOUT instead
     * of parsing the reply.
     */
    private boolean mTimeOut = false;
    /**
     * Each constructor sets only one of these two listeners: the create constructor sets
     * mOrderListener and the cancel constructor sets mCancelListener. The handlers report to
     * whichever one is non-null.
     */
    private OnCreateOrderListener mOrderListener;
    private OnCancelOrderListener mCancelListener;
    /**
     * API level of the current taxi service, read once at construction; 52 or above selects the
     * JSON POST path.
     */
    int api = 0;
    Context ctx;


    /**
     * Creates an order. On the POST path the reply handler casts context to Activity for
     * runOnUiThread and startActivityForResult, so context must be an Activity there. proposePrice
     * is sent only when it is positive, and request_invoice is sent only on the GET path.
     */
    public OrderQuery(Context context, Options options, double proposePrice, String message, boolean request_invoice, OnCreateOrderListener listener, Context ctx) {

        this.ctx = ctx;
        api = TaxiService.getInstance().getApi();
        if (api >= 52) {
            mOrderListener = listener;

            // When the order names no car type, the first tariff's car type is used; with an empty
            // tariff list this falls back to an empty string.
            List<TaxiServiceTariffs.Tariff> tariffs = options.getService().getTariffsList();
            String carTypeDef = "";
            if (tariffs.size() > 0) {
                carTypeDef = tariffs.get(0).getCarType();
            }

            boolean useBonus = options.getOrder().isUseBonus();

            String carType = options.getOrder().getTariffCar();
            if (carType == null || carType.isEmpty()) {
                carType = carTypeDef;
            }


            // Holds the coordinates of each route point in route order.
            final List<LatLng> road = new ArrayList<>();
            // The host is the current taxi service's IP, so that value must be set before an order
            // is created.
            String url = String.format("https://%s/taxi/client_app/get_taxi_light.php", TaxiService.getInstance().getIp());
            JSONArray jsarray = new JSONArray();
            JSONObject coords;
            final JSONObject jsobj = new JSONObject();


            // Each route point becomes one route_details entry. A JSONException on one point skips
            // only that point, and the loop moves on to the next.
            for (int i = 0; i < options.getOrder().getRoad().size(); i++) {
                coords = new JSONObject();
                JSONObject jssub = new JSONObject();
                road.add(new LatLng(options.getOrder().getRoad().get(i).getLatitude(), options.getOrder().getRoad().get(i).getLongitude()));
                try {


                    coords.put("lat", options.getOrder().getRoad().get(i).getLatitude());
                    coords.put("lng", options.getOrder().getRoad().get(i).getLongitude());
                    jssub.put("coords", coords);
                    jssub.put("city", options.getOrder().getRoad().get(i).getCity());
                    // An empty street is replaced by the point name, so an entry still has a
                    // street label.
                    if (options.getOrder().getRoad().get(i).getStreet().length() == 0) {
                        jssub.put("street", options.getOrder().getRoad().get(i).getPoint());

                    } else jssub.put("street", options.getOrder().getRoad().get(i).getStreet());
                    jssub.put("home", options.getOrder().getRoad().get(i).getHouse());
                    jssub.put("point", options.getOrder().getRoad().get(i).getPoint());


                    // When every text field of the point is empty, as for a point picked only by
                    // coordinates, city is set to the localized map_point string.
                    if (options.getOrder().getRoad().get(i).getCity().length() == 0 && options.getOrder().getRoad().get(i).getCountry().length() == 0 && options.getOrder().getRoad().get(i).getOneStr().length() == 0 && options.getOrder().getRoad().get(i).getStreet().length() == 0 && options.getOrder().getRoad().get(i).getHouse().length() == 0 && options.getOrder().getRoad().get(i).getEntrance().length() == 0 && options.getOrder().getRoad().get(i).getPoint().length() == 0) {
                        jssub.put("city", context.getString(R.string.map_point));
                    }


                    // Replaces the home value put above. House "12" with housing "3" gives "12/3";
                    // when house is empty, housing is sent alone, and when housing is empty, house
                    // is sent alone.
                    if (options.getOrder().getRoad().get(i).getHouse().length() == 0)
                        jssub.put("home", options.getOrder().getRoad().get(i).getHousing());
                    else if (options.getOrder().getRoad().get(i).getHousing().length() == 0)
                        jssub.put("home", options.getOrder().getRoad().get(i).getHouse());
                    else
                        jssub.put("home", options.getOrder().getRoad().get(i).getHouse() + "/" + options.getOrder().getRoad().get(i).getHousing());
                    // Entrance "2" with room "15" gives "2/15"; an empty room sends the entrance
                    // alone.
                    if (options.getOrder().getRoad().get(i).getRoom().equals(""))
                        jssub.put("entrance", options.getOrder().getRoad().get(i).getEntrance());
                    else
                        jssub.put("entrance", options.getOrder().getRoad().get(i).getEntrance() + "/" + options.getOrder().getRoad().get(i).getRoom());
                    jsarray.put(jssub);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONArray tariff_add = new JSONArray();

            for (Integer id : options.getOrder().getTariffAdditional()) {
                tariff_add.put(id);
            }
            final JSONArray arr = new JSONArray();
            // A JSONException inside this block keeps the fields already put and stops adding the
            // rest, and the request is still sent with that partial body.
            try {
                for (int i = 0; i < road.size(); i++) {
                    JSONObject a = new JSONObject();
                    a.put("lat", road.get(i).latitude);
                    a.put("lng", road.get(i).longitude);
                    arr.put(a);
                }


                jsobj.put("command", "create_order");

                jsobj.put("id_taxi", TaxiService.getInstance().getId());
                jsobj.put("phone", Customer.getInstance().getPhone());
                jsobj.put("code", Customer.getInstance().getCode());
                jsobj.put("id_route", TaxiService.getInstance().getId_route());
                // id_car is sent only for a positive id, so 0 or a negative value means no car is
                // chosen.
                int idCar = options.getOrder().getIdCar();
                if (idCar > 0) {
                    jsobj.put("id_car", idCar);
                }


                jsobj.put("tariff", carType);
                // Two decimals with a decimal point whatever the device locale: 150.5 becomes
                // "150.50".
                if (proposePrice > 0)
                    jsobj.put("propose_price", String.format(Locale.US, "%.2f", proposePrice));
                jsobj.put("use_bonuses",useBonus );
                jsobj.put("tariff_add", tariff_add);


                // Payment codes: CASH 0, CASHLESS 1, PAY_CARD 2. Any other type is also sent as 0.
                switch (options.getOrder().getPaymentType()) {
                    case CASH:
                        jsobj.put("pay_type", 0);
                        break;
                    case CASHLESS:
                        jsobj.put("pay_type", 1);
                        break;
                    case PAY_CARD:
                        jsobj.put("pay_type", 2);
                        break;
                    default:
                        jsobj.put("pay_type", 0);
                        break;
                }


                // Only pre-orders carry advanced, using the pre-order time's string form.
                if (options.getOrder().getPreOrderTime().isPreOrder()) {
                    jsobj.put("advanced", options.getOrder().getPreOrderTime().toString());

                }
                jsobj.put("route_details", jsarray);
                jsobj.put("message", message);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            OkAsyncPost okAsyncPost = new OkAsyncPost(url);
            okAsyncPost.addHeader("Content-Type", "application/json");

            okAsyncPost.addBodyString(jsobj.toString());
            okAsyncPost.doRequest(new OkAsyncPost.CustomCallback() {
                @Override
                public void onSucess(String response) {

                    // A null response goes to the create listener only, even when the reply would
                    // have been a cancel reply.
                    if (mTimeOut || response == null) {
                        if (mOrderListener != null)
                            mOrderListener.onError(ServerFails.HTTP_TIMEOUT);
                        return;
                    }
                    try {

                        JSONObject allData = new JSONObject(response);

                        // The reply is read under "create_order". When that key is absent, it is
                        // read as a cancel reply under "cancel_order" and goes to the cancel
                        // listener; a reply with neither is a JSONException.
                        JSONObject order = allData.optJSONObject("create_order");
                        boolean isCancel = order == null;
                        if (isCancel)
                            order = allData.getJSONObject("cancel_order");
                        final JSONObject finalOrder = order;
                        final int error = finalOrder.optInt("error", 0);


                        // Status 2 opens the server-supplied page in Cr_WebActivity on the UI
                        // thread. Its result returns to the Activity under request code 314. The
                        // order id is stored in TaxiService here, so a later cancel with orderId 0
                        // can use it.
                        if (order.optInt("status", -1) != -1)
                        {
                            // status 2: open the page returned by the server in a web activity
                            if (order.optInt("status", -1)==2) {
                                final JSONObject data = order.optJSONObject("data");
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(context, Cr_WebActivity.class);
                                        // A missing id_order is passed as a single space and
                                        // stored as 0, the id of no order.
                                        String id_order = " ";
                                        try {
                                            id_order = finalOrder.getString("id_order");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        intent.putExtra("url", data.optString("url", " "));
                                        intent.putExtra("method", data.optString("method", " "));
                                        intent.putExtra("body", data.optString("body", " "));
                                        intent.putExtra("idOrder", id_order);
                                        TaxiService.getInstance().setorderId(finalOrder.optString("id_order", "0"));


                                        ((Activity) context).startActivityForResult(intent, 314);
                                    }
                                });
                            }

                        }

                        // A reply without status shows error_data, or "ERROR" when that is absent,
                        // as a toast. Processing still continues, because a missing status counts
                        // as 1 in the success test below.
                        if (order.optInt("status", -1)==-1)
                        {

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toasty.error(context, finalOrder.optString("error_data", "ERROR"), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        // Success needs status 1 (a missing status counts as 1) and error 0. For
                        // example, status 2 with error 0 is not a success, so it goes on to
                        // onError(getWhichOne(0)).
                        boolean success = order.optInt("status", 1) == 1 && order.optInt("error", 0) == 0;


                        // The cancel result goes straight to the cancel listener on the callback's
                        // thread, while the create result is posted to the UI thread.
                        if (isCancel) {
                            if (success && mCancelListener != null)
                                mCancelListener.onSuccess();
                            else if (mCancelListener != null)
                                mCancelListener.onError(ServerFails.NONE);
                        } else {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (success) {
                                        String id = null;
                                        try {
                                            id = finalOrder.getString("id_order");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // An id_order of "42" gives 42, and a missing or empty id
                                        // gives 0. A non-numeric id makes Integer.parseInt throw
                                        // NumberFormatException.
                                        int order_id = (id != null && !id.isEmpty()) ? Integer.parseInt(id) : 0;
                                        if (mOrderListener != null)
                                            mOrderListener.onSuccess(order_id);
                                    } else if (mOrderListener != null)
                                        mOrderListener.onError(ServerFails.getWhichOne(error));
                                }
                            });

                        }
                    } catch (JSONException e) {
                        // An unparsable reply reports SERVER_ERROR to the create listener on the
                        // UI thread, or to the cancel listener on the callback's thread.
                        Log.e(TAG, e.toString());
                        if (mOrderListener != null) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mOrderListener.onError(ServerFails.SERVER_ERROR);
                                }
                            });
                        } else if (mCancelListener != null)
                            mCancelListener.onError(ServerFails.SERVER_ERROR);
                    }


                }

                // A request that fails at the transport level is reported as HTTP_TIMEOUT to
                // whichever listener is set.
                @Override
                public void onFailure(String response)
                {
                    if (mOrderListener != null)
                        mOrderListener.onError(ServerFails.HTTP_TIMEOUT);
                    else if (mCancelListener != null)
                        mCancelListener.onError(ServerFails.HTTP_TIMEOUT);
                }
            });

        } else
        {
            mOrderListener = listener;

            List<TaxiServiceTariffs.Tariff> tariffs = options.getService().getTariffsList();
            String carTypeDef = "";
            if (tariffs.size() > 0)
                carTypeDef = tariffs.get(0).getCarType();

            // The GET path sends flags as 1 or 0 instead of JSON booleans.
            int useBonus = options.getOrder().isUseBonus() ? 1 : 0;

            String carType = options.getOrder().getTariffCar();
            if (carType == null || carType.isEmpty())
                carType = carTypeDef;

            int requestInvoice = request_invoice ? 1 : 0;
            // The reply to this new_order query comes back through onParse, with the long timeout
            // from Config.
            String link= onGetBuild(context,options, options.getService().getServiceUri().appendQueryParameter("command", "new_order"), carType, message, proposePrice, useBonus, requestInvoice);
            getQuery(link, new Config(Config.Timeout.LONG));
        }
    }

    /**
     * Cancels an order by GET. An orderId of 0 means the id stored in TaxiService by an earlier
     * status-2 reply is used, so that stored string must parse as an int.
     */
    public OrderQuery(Options options, int orderId, OnCancelOrderListener listener) {

        mCancelListener = listener;
        if (orderId == 0)
            orderId = Integer.parseInt(TaxiService.getInstance().getorderId());
        getQuery(options.getService().getServiceUri()
                .appendQueryParameter("command", "cancel_order")
                .appendQueryParameter("id_taxi", String.valueOf(TaxiService.getInstance().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("id_order", String.valueOf(orderId))
                .build());
    }

    /**
     * Parses GET replies for both the pre-52 create path and cancel. Here a create reply is read
     * under "new_order", whereas the POST path reads it under "create_order".
     */
    @Override
    protected void onParse(ResponseBody body, String response, String requestUrl, int code)
    {


        // As in the POST callback, a timeout or a null response is reported only to the create
        // listener.
        if (mTimeOut || response == null){
            if (mOrderListener != null)
                mOrderListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }
        try {

            JSONObject allData = new JSONObject(response);

            JSONObject order = allData.optJSONObject("new_order");
            boolean isCancel = order == null;
            // A reply with neither object is a JSONException, reported as SERVER_ERROR.
            if (isCancel)
                order = allData.getJSONObject("cancel_order");
            int error = order.optInt("error", 0);



            // The same success rule as the POST path: status 1 or missing, and error 0 or missing.
            boolean success = order.optInt("status", 1) == 1 && order.optInt("error", 0) == 0;

            if (isCancel) {
                if (success && mCancelListener != null)
                    mCancelListener.onSuccess();
                else if (mCancelListener != null)
                    mCancelListener.onError(ServerFails.NONE);
            } else {
                if (success) {
                    // getString throws when id_order is missing, so a successful reply without an
                    // id is reported as SERVER_ERROR through the catch below.
                    String id = order.getString("id_order");
                    int order_id = (id != null && !id.isEmpty()) ? Integer.parseInt(id) : 0;
                    if (mOrderListener != null)
                        mOrderListener.onSuccess(order_id);
                } else if (mOrderListener != null)
                    mOrderListener.onError(ServerFails.getWhichOne(error));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            if (mOrderListener != null)
                mOrderListener.onError(ServerFails.SERVER_ERROR);
            else if (mCancelListener != null)
                mCancelListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * A transport failure sets the timeout flag so a late reply is not parsed, then reports
     * SERVER_ERROR to whichever listener is set.
     */
    @Override
    public void onError(IOException e, int code)
    {
        mTimeOut = true;

        if (mOrderListener != null)
            mOrderListener.onError(ServerFails.SERVER_ERROR);
        else if (mCancelListener != null)
            mCancelListener.onError(ServerFails.SERVER_ERROR);

    }


    /**
     * Receives the creation result. On the POST path both methods run on the UI thread; onSuccess
     * gets 0 when the server sent an empty or missing id.
     */
    public interface OnCreateOrderListener {


        void onSuccess(int orderId);

        void onError(ServerFails reason);
    }

    /**
     * Receives the cancel result; onError gets NONE when the server refuses the cancellation.
     */
    public interface OnCancelOrderListener {

        void onSuccess();

        void onError(ServerFails reason);
    }

    /**
     * Builds the full pre-52 GET URL from the given builder. It appends customer, price, car,
     * payment, car id and pre-order parameters, then the extra tariffs, then the address query
     * from BuildAddressQuery. The address part is concatenated unchanged, so it must bring its own
     * leading separators.
     */
    private String onGetBuild(Context context, Options options, Uri.Builder builder, String carType, String message, double proposePrice, int useBonus, int requestInvoice)
    {

        builder.appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", Customer.getInstance().getPhone())
                .appendQueryParameter("code", Customer.getInstance().getCode());
        if (proposePrice > 0)
            builder.appendQueryParameter("propose_price", String.format(Locale.US, "%.2f", proposePrice));


        builder.appendQueryParameter("car_type", carType)
                .appendQueryParameter("request_invoice", String.valueOf(requestInvoice))
                .appendQueryParameter("message", message)
                .appendQueryParameter("use_bonuses", String.valueOf(useBonus))
                .appendQueryParameter("device_type", "-1");
        switch (options.getOrder().getPaymentType()) {
            case CASH:
                builder.appendQueryParameter("pay_type", "0");
                break;
            case CASHLESS:
                builder.appendQueryParameter("pay_type", "1");
                break;
            case PAY_CARD:
                builder.appendQueryParameter("pay_type", "2");
                break;
            default:
                builder.appendQueryParameter("pay_type", "0");
                break;
        }

        int idCar = options.getOrder().getIdCar();
        if (idCar > 0)
            builder.appendQueryParameter("id_car", String.valueOf(idCar));

        if (options.getOrder().getPreOrderTime().isPreOrder())
            builder.appendQueryParameter("advanced", options.getOrder().getPreOrderTime().toString());

        // The URI is built before the extra tariffs are added, so their brackets stay unencoded:
        // ids 3 and 5 append "&add_tariff[]=3&add_tariff[]=5".
        StringBuilder stringBuilder = new StringBuilder(builder.build().toString());

        for (Integer id : options.getOrder().getTariffAdditional()) {
            stringBuilder.append("&add_tariff[]=").append(id);
        }



        return stringBuilder
                .toString()
                .concat(new BuildAddressQuery()
                        .buildAddress(context,
                                options.getOrder(),
                                options.getService().getSettings().isUseHandAddressPriority())
                );
    }



}
