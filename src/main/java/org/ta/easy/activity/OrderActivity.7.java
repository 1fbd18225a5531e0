package org.ta.easy.activity;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.map.iMap;
import org.ta.easy.orderConfirm.FOrderConfirmView;
import org.ta.easy.orderConfirm.FPresenterOrderConfirm;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.net.OkAsyncPost;
import org.ta.easy.view.recycler.CenterZoomLayoutManager;
import org.ta.easy.view.recycler.RecyclerTariffListInfo;

public class OrderActivity extends BaseMapActivity
        implements
        FOrderConfirmView,
        OnMapReadyCallback,
        iMap.ActivityView {

    Button create_order_button;
    RecyclerView recyclerView;
    ProgressBar progressBar_tariff;
    MapView mapview;
    private FPresenterOrderConfirm presenter;
    TextView text_proporse_price;

    String price_tarif1="";
    String price_bonus1="";
    double order_price=0;
    double order_price_bonus=0;
    int posit=0;

    HashMap <String, String> pre_tarrifs_price = new HashMap();
    HashMap <Integer, String> mTarifName = new HashMap();
    HashMap <Integer, Integer> mTarifCartype = new HashMap();
    HashMap <Integer, Double> proporse_list = new HashMap();

    ArrayList <String> img_list = new ArrayList<>();
    ArrayList <String> note_list = new ArrayList<>();
    ArrayList <String> description_list = new ArrayList<>();

    ArrayList <Double> tarif_price = new ArrayList();
    ArrayList <Double> tarif_price2 = new ArrayList();
    ArrayList <Double> tarif_price_bonus= new ArrayList();

    /**
     * Returns the first key whose value equals value, or null if none does. Every value must be
     * non-null, since equals is called on each one. With duplicate values, which key comes back
     * depends on HashMap iteration order.
     */
    public static Object getKeyFromValue(Map hm, Object value) {
        for (Object o : hm.keySet()) {
            if (hm.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    // Lowers the zoom step by step until every route point is visible on screen.
    public double getTrackZoom(Point point1, Point point2, List<LatLng> polylineCoordinates) {
        Display display = getWindowManager().getDefaultDisplay();
        double maxZoom=16;
        for (int i = 0; i < polylineCoordinates.size(); i++) {
            // A point counts as visible only strictly inside the display width and the map window
            // height. Points on an edge count as off-screen.
            if (0 < mapview.worldToScreen(new Point(polylineCoordinates.get(i).latitude, polylineCoordinates.get(i).longitude)).getX() &&
                    mapview.worldToScreen(new Point(polylineCoordinates.get(i).latitude, polylineCoordinates.get(i).longitude)).getX() < display.getWidth() &&
                    0 < mapview.worldToScreen(new Point(polylineCoordinates.get(i).latitude, polylineCoordinates.get(i).longitude)).getY() &&
                    mapview.worldToScreen(new Point(polylineCoordinates.get(i).latitude, polylineCoordinates.get(i).longitude)).getY() < mapview.getMapWindow().height()
            ) ;
            else {
                maxZoom -=0.4;
                // The camera centres on the midpoint of the first and last route points, not of
                // all points. A non-empty list is required here.
                mapview.getMap().move(
                        new CameraPosition(new Point((polylineCoordinates.get(0).latitude + polylineCoordinates.get(polylineCoordinates.size()-1).latitude) / 2,
                                (polylineCoordinates.get(0).longitude + polylineCoordinates.get(polylineCoordinates.size()-1).longitude) / 2), (float) maxZoom, 0, 0));
                mapview.screenToWorld(new ScreenPoint(0 , 0));
                mapview.screenToWorld(new ScreenPoint(display.getWidth(), display.getHeight()));
                // Retry the same point at the new zoom, so i only advances once that point fits.
                // Every off-screen check lowers the zoom by another 0.4. Three failures give 16 -
                // 1.2 = 14.8.
                i--;
            }
        }
        return maxZoom;
    }
    boolean isUseBonuse=false;

    @Override
    public void get_pr_tar(Order order1){
        Log.e("kkop00io",order1.toString());
        // Prices are cleared so that tariffs missing from the new response show no old value.
        pre_tarrifs_price.clear();
        // The order button stays disabled until fresh tariff prices arrive, so an order cannot be
        // created with stale prices.
        create_order_button.setEnabled(false);
        create_order_button.setClickable(false);

        OkAsyncPost asyncPost;
        final String url = String.format("https://%s/taxi/client_app/get_taxi_light.php", TaxiService.getInstance().getIp());

        JSONObject jObject = new JSONObject();
        try {
            jObject.put("command", "get_price_by_tariffs");
            jObject.put("id_taxi", String.valueOf(TaxiService.getInstance().getId()));
            jObject.put("phone", Customer.getInstance().getPhone());
            jObject.put("code", Customer.getInstance().getCode());
            jObject.put("id_route", TaxiService.getInstance().getId_route());
            Log.e("dfggi545",String.valueOf(order1.getPaymentType()));
            // Payment types map to 0 for cash, 1 for cashless and 2 for card. Any other type is
            // sent as cash.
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

            // "advanced" is sent only for pre-orders. Otherwise the key is absent.
            if (order1.getPreOrderTime().isPreOrder()) {
                jObject.put("advanced", order1.getPreOrderTime().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String requestUrl = String.format(url);
        Log.e("dfldfgjgfjgf",jObject.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar_tariff.setVisibility(View.VISIBLE);
            }
        });
        asyncPost = new OkAsyncPost(requestUrl);
        asyncPost.addHeader("Content-Type", "application/json");
        asyncPost.addBodyString(jObject.toString());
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

                        // This call already runs on the UI thread, so runOnUiThread runs the
                        // runnable immediately.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar_tariff.setVisibility(View.VISIBLE);
                            }
                        });

                        JSONObject jObjectResult = null;
                        try {
                            jObjectResult = new JSONObject(value);
                            JSONArray jArray = jObjectResult.getJSONArray("get_price_by_tariffs");
                            for (int i = 0; i < jArray.length(); i++) {
                                try {
                                    JSONObject oneObject = new JSONObject(jArray.get(i).toString());
                                    // Pulling items from the array
                                    double new_price = proporse_list.get(i) + Double.parseDouble(oneObject.getString("base_price"));
                                    // Three parallel lists are built, one entry per response item.
                                    // tarif_price is base plus proposal, tarif_price2 is base
                                    // alone, and tarif_price_bonus is the bonus price plus
                                    // proposal. With proposal 50, base_price "300" and price
                                    // "250", they get 350, 300 and 300.
                                    tarif_price.add(new_price);
                                    tarif_price2.add(Double.parseDouble(oneObject.getString("base_price")));

                                    double new_price2 = proporse_list.get(i) + Double.parseDouble(oneObject.getString("price"));

                                    tarif_price_bonus.add(new_price2);

                                    // Only the item at index posit, the selected tariff, sets the
                                    // order prices and the price label.
                                    if (posit == i) {
                                        order_price = new_price;
                                    }
                                    if (posit == i) {
                                        order_price_bonus = new_price2;
                                    }
                                    try {
                                        if(posit == i) {
                                            boolean severalRoutes = TaxiService.getInstance().getSizeId_route()>1;
                                            if(severalRoutes){
                                                // The (int) cast truncates, so 349.9 shows as 349.
                                                // Several routes give a "~" prefix, and one route
                                                // gives the "from" text.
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
                                        // price_tarif1 is overwritten for every item, so after the
                                        // loop it holds the last item's base price, not the
                                        // selected one.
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
                            // JSONException at 183 or 184, or a failed request, leaves it
                            // disabled.
                            create_order_button.setEnabled(true);
                            create_order_button.setSelected(true);
                            create_order_button.setClickable(true);
                            CenterZoomLayoutManager centerZoomLayoutManager = new CenterZoomLayoutManager(OrderActivity.this, RecyclerView.HORIZONTAL, false);
                            RecyclerView recyclerView = findViewById(R.id.tarrif_info_list);
                            recyclerView.setLayoutManager(centerZoomLayoutManager);
                            // Names and car types are keyed by list position, matching the
                            // positions the adapter reports on click.
                            for (int s = 0; s < getCurrentTariffs().getTariffList().size(); s++) {
                                mTarifName.put(s,getCurrentTariffs().getTariffList().get(s).getName()) ;
                                mTarifCartype.put(s,getCurrentTariffs().getTariffList().get(s).getCarType()) ;
                            }
                            RecyclerTariffListInfo adapter = new
                                    RecyclerTariffListInfo(OrderActivity.this.getApplicationContext(), mTarifName, mTarifCartype,  pre_tarrifs_price, proporse_list, OrderActivity.this, img_list, note_list,description_list,progressBar_tariff);

                            recyclerView.setAdapter(adapter);

                            // The stored car type is used as an adapter position here and at 273
                            // and 275, so car types must match list order.
                            centerZoomLayoutManager.scrollToPositionWithOffset(TaxiService.getInstance().get_Cartype(), 200);
                            OrderActivity.this.recyclerView.scrollToPosition(TaxiService.getInstance().get_Cartype());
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

                            adapter.setClickListener(new RecyclerTariffListInfo.ItemClickListener() {
                                @Override
                                public void onItemClick(View view, final int position) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar_tariff.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    TaxiService.getInstance().setProporsePrice(0.0);

                                    // In a new order every proposal is reset to zero before the
                                    // selected tariff changes.
                                    if(TaxiService.getInstance().get_isNewOrderActivity()) {
                                        for (int s = 0; s < getCurrentTariffs().getTariffList().size(); s++) {
                                            proporse_list.put(s, Double.valueOf(0));
                                        }
                                    }
                                    // The stored car type comes from the clicked position, through
                                    // mTarifCartype.
                                    TaxiService.getInstance().set_Cartype(mTarifCartype.get(position));
                                        order1.setTariffCar(getCurrentTariffs().getTariff(position).getCarType());
                                        doFillTariffName(getCurrentTariffs().getTariff(position));
                                        posit = position;
                                        doPayCheckEnabled(getCurrentTariffs().getTariff(position).getOrder_type_in_app());
                                        String name = mTarifName.get(position);
                                        String id_miltarif = String.valueOf(mTarifCartype.get(position));

                                        // The lookup key is the car type in decimal, so the
                                        // server's "tariff" value must match that text exactly. On
                                        // no match, get returns null and Html.fromHtml receives
                                        // "null" or null.
                                        price_tarif1 = pre_tarrifs_price.get(id_miltarif)+ " ";

                                        if (isUseBonuse) {
                                            presenter.doCalculatePrice();

                                            String dd = pre_tarrifs_price.get(id_miltarif) + " <font color=\"#57CA3B\">" + price_bonus1 + "</font>";
                                            if(text_proporse_price!=null) {
                                                text_proporse_price.setText(Html.fromHtml(dd));
                                            }

                                        } else {
                                            presenter.doCalculatePrice();

                                            String dd = pre_tarrifs_price.get(id_miltarif);
                                            if(text_proporse_price!=null) {
                                                text_proporse_price.setText(Html.fromHtml(dd));
                                            }
                                        }

                                        TaxiService.getInstance().set_New_dialog_type_pay(0);

                                    // The selected order price is the plain base price, without
                                    // the proposal, unlike the response loop above. position must
                                    // be below the number of parsed items, or get throws.
                                    order_price = tarif_price2.get(posit);
                                    order_price_bonus = tarif_price_bonus.get(posit);

                                    progressBar_tariff.setVisibility(View.GONE);
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

            }
            @Override
            public void onFailure(String error) {
            }
        });

    }

    @Override
    public void update_additional_text() {
        TextView textView = findViewById(R.id.text_additionall);
        // Shows the count of chosen extra services, or the "add" label when none are chosen.
        if(getOrder().getTariffAdditional().size()>0){
            textView.setText(getString(R.string.services2)+" "+getOrder().getTariffAdditional().size());
        } else {
            textView.setText(getString(R.string.add));
        }
    }

    @Override
    public TaxiServiceInfo getCurrentInfo() {
        // A new BaseHelper is created on every call.
        BaseHelper baseHelper = new BaseHelper(getApplicationContext());
        return baseHelper.getInfo();
    }
    }
