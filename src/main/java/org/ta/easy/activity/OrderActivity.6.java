package org.ta.easy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.menu.ViewPayCard;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.PaymentType;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.iMap;
import org.ta.easy.orderConfirm.FOrderConfirmView;
import org.ta.easy.orderConfirm.FPresenterOrderConfirm;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.rivhit.RivhitCardAvailable;
import org.ta.easy.queries.payment.rivhit.RivhitCustomParameter;
import org.ta.easy.queries.payment.wayforpay.CardAvailable;
import org.ta.easy.utils.BitmapUtil;
import org.ta.easy.utils.net.OkAsyncPost;
import org.ta.easy.view.ActionBottomDialogFragment;
import org.ta.easy.view.SwitchPriceView;

public class OrderActivity extends BaseMapActivity implements FOrderConfirmView, OnMapReadyCallback, iMap.ActivityView {

    private String mCurrency;
    private String mDistance = "0.0";
    private String mDuration = "";
    private FPresenterOrderConfirm presenter;

    private TextView mPay;
    String pay_card_string = "card";
    String pay_string = "Payment type: ";
    String Map_name;
    int posit = 0;
    MapView mapview;
    Polyline polyline;
    private GoogleMap myMap;
    ArrayList<Marker> marker = new ArrayList<>();
    private TaxiServiceSettings settings;
    HashMap<Integer, Double> proporse_list = new HashMap<Integer, Double>();
    double order_price = 0;
    private final Map<Integer, Marker> mPoints = new HashMap<>();

    @Override
    public void setProposePrice(ProposePrice price) {
        if (price == null) {
            return;
        }
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(OrderActivity.this);
        // A one-slot array lets the button listeners reach the dialog, which only exists once
        // mBuilder.show() returns below. No click can happen before that assignment.
        final AlertDialog[] ad = new AlertDialog[1];
        mBuilder.setCancelable(true);
        final SwitchPriceView mView = new SwitchPriceView(OrderActivity.this);
        // The old flow uses the dialog's own Reset, Cancel and OK buttons, so the view's built-in
        // button row is hidden.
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
                // split yields the integer and fractional parts. For example, 12345 becomes
                // "123,45", shown as a big "123" and a small "45" followed by the currency.
                value = value / 100;
                String str = String.format(Locale.getDefault(), "%,.2f", value).replace(".", ",");
                String[] values = str.split(",");
                if (values.length > 1) {
                    str = String.format(Locale.getDefault(), "<big>%s</big>,<small>%s</small>&nbsp<small><small>%s</small></small>", values[0], values[1], mCurrency);
                } else {
                    str = String.format(Locale.getDefault(), "<big>%s<big>&nbsp<small><small>%s</small></small>", values[values.length - 1], mCurrency);
                }
                return str;
            }
        });


        // In the new flow the dialog appears only after the server returns the price limits. A
        // failed request or a malformed response shows nothing.
        if (TaxiService.getInstance().get_isNewOrderActivity()) {
            String carModelUrl = String.format("https://%s/taxi/client_app/get_taxi_light.php", TaxiService.getInstance().getIp());
            JSONObject jBody = new JSONObject();
            try {

                jBody.put("command", "get_price");
                jBody.put("id_taxi", String.valueOf(TaxiService.getInstance().getId()));
                jBody.put("phone", Customer.getInstance().getPhone());
                jBody.put("code", Customer.getInstance().getCode());
                jBody.put("id_route", TaxiService.getInstance().getId_route());
                jBody.put("tariff", getOrder().getTariffCar());
                Log.e("dflf985kfd", getOrder().getPaymentType().name());
                // Server pay_type codes: CASH 0, CASHLESS 1, PAY_CARD 2. Any other payment type is
                // sent as 0.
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

                // "advanced" is sent only for pre-orders. Immediate orders omit the key.
                if (getOrder().getPreOrderTime().isPreOrder()) {
                    jBody.put("advanced", getOrder().getPreOrderTime().toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            OkAsyncPost bJson = new OkAsyncPost(carModelUrl);
            bJson.addHeader("Content-Type", "application/json");
            bJson.addBodyString(jBody.toString());
            bJson.doRequest(new OkAsyncPost.CustomCallback() {

                @Override
                public void onFailure(String value) {
                }

                @Override
                public void onSucess(String value) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jBody = null;


                            try {
                                jBody = new JSONObject(value);


                                // The response nests get_price, then propose_price, then limit.
                                // Nested objects are read with getString and parsed again from
                                // their text. Any missing key aborts the whole dialog through the
                                // JSONException.
                                JSONObject jupValue = new JSONObject(jBody.getJSONObject("get_price").toString());
                                Log.e("udififje84", jupValue.toString());


                                JSONObject jLightLocal = new JSONObject(jupValue.toString());

                                final String pricee = jLightLocal.getString("base_price");
                                String currentPrice = jLightLocal.getString("price");
                                String propose_price = jLightLocal.getString("propose_price");


                                JSONObject jLightLocal2 = new JSONObject(propose_price);
                                String step = jLightLocal2.getString("step");
                                String limit = jLightLocal2.getString("limit");

                                JSONObject jLightLocal3 = new JSONObject(limit);
                                String min = jLightLocal3.getString("min");
                                String max = jLightLocal3.getString("max");

                                Log.e("dfkjsdfjki", pricee);
                                Log.e("dfkjsdfjki", currentPrice);

                                // Server limits arrive as strings in currency units and are scaled
                                // by 100 to match the formatter. For example, min "50", max "150"
                                // and step "5" become 5000, 15000 and 500. The slider starts at
                                // base_price, not at the current "price".
                                mView.setMax(Float.parseFloat(max) * 100);
                                mView.setMin(Float.parseFloat(min) * 100);
                                mView.setIncrease(Float.parseFloat(step) * 100);
                                mView.setCurrentValue(Float.parseFloat(pricee) * 100);
                                mBuilder.setView(mView);
                                Button btn_yes = mView.findViewById(R.id.comment_complet);
                                Button btn_no = mView.findViewById(R.id.coment_complete);
                                set_buttons(btn_no, TaxiService.getInstance().getBrandColor());

                                btn_yes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // This button closes the dialog without changing the
                                        // price.
                                        ad[0].dismiss();

                                    }
                                });

                                btn_no.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // The slider works in hundredths of the currency. The
                                        // surcharge is the chosen value minus the base price,
                                        // converted back to currency units. For example, slider
                                        // 12000 with base_price "100" gives (12000 - 10000) / 100
                                        // = 20.0. It is kept under the current posit key, in
                                        // TaxiService and in order_price, and then the price is
                                        // recalculated.
                                        price.setPrice(mView.getCurrentValue());
                                        setCalculatedPrice(mDistance, price.getPrice(), mDuration);

                                        // the proposed surcharge over the base price
                                        proporse_list.put(posit, ((Double.valueOf(mView.getCurrentValue()) - Double.valueOf(pricee) * 100)) / 100);
                                        TaxiService.getInstance().setProporsePrice((proporse_list.get(posit)));
                                        order_price = ((Double.valueOf(mView.getCurrentValue()) - Double.valueOf(pricee) * 100)) / 100;
                                        get_pr_tar(getOrder());
                                        ad[0].dismiss();

                                    }
                                });


                                ad[0] = mBuilder.show();
                            } catch (JSONException exp) {
                                exp.printStackTrace();
                            }

                        }
                    });
                }
            });


        }

        // In the old flow the limits come directly from the ProposePrice argument, already in the
        // slider's units.
        if (!TaxiService.getInstance().get_isNewOrderActivity()) {
            mView.setMax(price.getMax());
            mView.setMin(price.getMin());
            mView.setIncrease(price.getIncrement());
            mView.setCurrentValue(price.getIncValue());
            mBuilder.setView(mView);
            mBuilder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Reset restores the propose value and asks the presenter for a fresh price
                    // instead of applying the slider value.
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

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is kept and the route drawn only in the new order flow. onMapReady assigns myMap
        // before calling drawRoad.
        if (TaxiService.getInstance().get_isNewOrderActivity()) {
            this.myMap = googleMap;


            drawRoad();
        }
    }

    public void doPayments() {
        // Payment system 2 checks for a Rivhit card, and 5 or 6 check through CardAvailable. Any
        // other id does nothing. Each check shows the progress dialog in onCheck and hides it in
        // every outcome.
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
                // With no saved card, the card screen opens with the Rivhit parameters. Request
                // code 777 identifies its result.
                startActivityForResult(new Intent(getApplicationContext(),ViewPayCard.class)
                        .putExtra("THIS_IS_OUR_RIVHIT_REQ", param), 777);
            }

            @Override
            public void onError(ServerFails error) {
                setProgressDialogActive(false, null);
                error.getWhichOne(getBaseContext());
            }
        });

        else if (settings.getIdPaymentSys() == 5||settings.getIdPaymentSys() == 6){

            new CardAvailable(new CardAvailable.OnCardAvailableListener() {
                @Override
                public void onCheck() {
                    setProgressDialogActive(true, getString(R.string.please_wait));
                }

                @Override
                public void onSuccess() {
                    setProgressDialogActive(false, null);

                    Order order = getOrder();

                    mPay.getText().equals(String.format(pay_string, pay_card_string));
                    // A confirmed card switches the order to card payment.
                    order.setPaymentType(PaymentType.PAY_CARD);
                }

                @Override
                public void onCardEmpty() {
                    setProgressDialogActive(false, null);
                    ActionBottomDialogFragment addPhotoBottomDialogFragment =
                            ActionBottomDialogFragment.newInstance();

                    addPhotoBottomDialogFragment.show(getSupportFragmentManager(),
                            "ActionBottomDialogFragment");
                }

                @Override
                public void onError(ServerFails error) {
                    setProgressDialogActive(false, null);
                    error.getWhichOne(getBaseContext());
                }
            });


        }


    }

    public void Dialog_pay_type() {
        pay_type_dialog();
    }

    /**
     * Sends the road points to the server with "set_route". The reply carries the route id, used
     * for pricing, and the route geometry, used for drawing.
     */
    private void drawRoad() {

        Options ooo = new Options(TaxiService.getInstance(), Customer.getInstance(), getOrder());

        List<LatLng> routePoints = new ArrayList<>();
        for (int i = 0; i < ooo.getOrder().getRoad().size(); i++) {
            // Every road entry is cast to AddressPush. Any other element type throws
            // ClassCastException.
            routePoints.add(new LatLng(((AddressPush) ooo.getOrder().getRoad().get(i)).getLatitude(), ((AddressPush) ooo.getOrder().getRoad().get(i)).getLongitude()));

        }

        // The route size is recorded before the request, whatever its outcome.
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
            jBody.put("command", "set_route");
            jBody.put("id_taxi", TaxiService.getInstance().getId());
            jBody.put("phone", Customer.getInstance().getPhone());
            jBody.put("code", Customer.getInstance().getCode());
            jBody.put("points", jsonArray);


        } catch (JSONException e) {
            e.printStackTrace();
        }


        String carModelUrl = String.format("https://%s/taxi/client_app/get_taxi_light.php", TaxiService.getInstance().getIp());
        carModelUrl = String.format(carModelUrl);
        OkAsyncPost bJson = new OkAsyncPost(carModelUrl);
        bJson.addHeader("Content-Type", "application/json");
        bJson.addBodyString(jBody.toString());
        Log.i("OkAsyncPost", "drawRoad " + jsonArray.toString());
        bJson.doRequest(new OkAsyncPost.CustomCallback() {
            @Override
            public void onFailure(String value) {
            }

            @Override
            public void onSucess(String value) {
                Log.i("OkAsyncPost", "drawRoad " + value);

                try {
                JSONObject  jBody = new JSONObject(value);
                JSONObject      jupValue = new JSONObject(String.valueOf(jBody.getJSONObject("set_route")));
                String id = jupValue.getString("id");
                // The route id is stored before get_pr_tar runs, so the price request built in
                // setProposePrice sends it as "id_route". If the response cannot be parsed, the id
                // keeps its old value and no price is requested. The UI runnable below still
                // parses the response on its own.
                TaxiService.getInstance().setId_route(id);

                    get_pr_tar(getOrder());
            } catch (JSONException e) {
                e.printStackTrace();
            }

                runOnUiThread(new Thread(new Runnable() {
                    public void run() {

                        JSONObject jBody = null;
                        try {
                            jBody = new JSONObject(value);

                            JSONObject jupValue = new JSONObject(String.valueOf(jBody.getJSONObject("set_route")));
                            JSONArray objList = jupValue.getJSONArray("route");
                            ArrayList<LatLng> points = new ArrayList<>();

                            // An empty or missing route draws nothing, and the previously drawn
                            // route and markers stay.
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

                                if (polyline != null) {
                                    polyline.remove();
                                }

                                // The Google polyline is drawn whatever Map_name is.
                                polyline = myMap.addPolyline(polylineOptions);
                                polyline.setZIndex(5000);
                                polyline.setColor(Color.parseColor("#3BAAFF"));
                                polyline.setWidth(18);


                                // The camera jumps to the first point at zoom 14. drawPoints then
                                // animates it to fit the whole route on Google maps.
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
     * Precondition: latLngs is not empty, because index 0 is read unconditionally. With a single
     * point only the start marker is placed. The route is also saved as JSON under "route" in the
     * default preferences.
     */
    private void drawPoints(List<LatLng> latLngs, int size) {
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

        if (Map_name.equals("YANDEX")) {

            // The anchor (0.5, 1) puts the bottom centre of the icon on the coordinate.
            mapview.getMap().getMapObjects().addPlacemark(new Point(latLngs.get(0).latitude,
                    latLngs.get(0).longitude), ImageProvider.fromBitmap(start_route), new IconStyle().
                    setAnchor(new PointF(0.5f, 1f)));
            if (size > 1) {
                mapview.getMap().getMapObjects().addPlacemark(new Point(latLngs.get(latLngs.size() - 1).latitude,
                        latLngs.get(latLngs.size() - 1).longitude), ImageProvider.fromBitmap(end_route), new IconStyle().
                        setAnchor(new PointF(0.5f, 1f)));
            }
        }

        // Markers from an earlier route are removed before new ones are added, so redraws do not
        // pile up.
        if (marker != null) {
            for (int i = 0; i < marker.size(); i++) {
                marker.get(i).remove();
            }
            marker.clear();
        }

        for (int i = 0; i < size; i++) {

            if (i == 0) {
                // The icon is scaled to 0.7. If no descriptor can be made, the marker is skipped.
                BitmapDescriptor descriptor = bitmaputil.bitmapSizeByScale(start_route, 0.7f);
                if (descriptor != null) {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(latLngs.get(i).latitude, latLngs.get(i).longitude))
                            .icon(descriptor);
                    marker.add(myMap.addMarker(markerOptions));
                    // mPoints maps a point index to its marker. Index 0 is the start marker and
                    // the last index is the end marker.
                    mPoints.put(i, marker.get(0));
                }
            }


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


        // Yandex fits the track using the world points under the screen corners (0, 0) and (width,
        // height). Google fits the route bounds with 100 px padding over a 2000 ms animation.
        if (Map_name.equals("YANDEX")) {

            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            Point leftTopMapPoint = mapview.screenToWorld(new ScreenPoint(0, 0));
            Point rightBottomMapPoint = mapview.screenToWorld(new ScreenPoint(width, height));
            getTrackZoom(leftTopMapPoint, rightBottomMapPoint, latLngs);
        } else {
            LatLng StartP = new LatLng(latLngs.get(0).latitude,
                    latLngs.get(0).longitude);
            LatLng EndP = new LatLng(latLngs.get(latLngs.size() - 1).latitude,
                    latLngs.get(latLngs.size() - 1).longitude);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < latLngs.size(); i++) {
                builder.include(new LatLng(latLngs.get(i).latitude,
                        latLngs.get(i).longitude));
            }
            LatLngBounds bounds = builder.build();
            myMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds, 100), 2000, null);
        }
    }


}
