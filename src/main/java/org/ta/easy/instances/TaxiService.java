/*
 * Describes one taxi server the client talks to, built from a server JSON record, a database row
 * or a Parcel. Through the getInstance singleton it is also the app-wide holder of the selected
 * server plus session state such as the current order, route ids, map markers and payment flags. A
 * chosen service is copied into the singleton with changeTaxi, after which getServiceUri and its
 * variants turn the stored protocol, host and path into request URLs. The raw JSON is kept so
 * getContentValues can persist the record and the Cursor constructor can rebuild it. Parcel
 * support carries only the server description, not the session fields.
 */
package org.ta.easy.instances;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.map.PlacemarkMapObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.utils.base.BaseHelper;

/**
 * Instances sort by the first letter of their name only, so two services sharing an initial
 * compare as equal.
 */
public class TaxiService implements Comparable<TaxiService>, Parcelable {
    public static final Creator<TaxiService> CREATOR = new Creator<TaxiService>() {
        @Override
        public TaxiService createFromParcel(Parcel in) {
            return new TaxiService(in);
        }

        @Override
        public TaxiService[] newArray(int size) {
            return new TaxiService[size];
        }
    };
    private final String yandex_key = "YOUR_YANDEX_MAPKIT_API_KEY";
    /**
     * Markers keyed by integer id; the getter hands out this live map, so callers that mutate it
     * change this object's state directly.
     */
    Map<Integer, PlacemarkMapObject> listMarker_yandex = new HashMap<>();
    /**
     * Places added with addElementlistPlace_yandex are read back by list index, so indices follow
     * insertion order.
     */
    List<ModelPoint> listPlace_yandex = new ArrayList<>();
    Map<Integer, PlacemarkMapObject> listMarkerPlace_yandex = new HashMap<>();
    /**
     * The fields from here through new_dialog_type_pay are neither parceled nor copied by
     * changeTaxi; they exist only in the object they were set on.
     */
    String orderId = "0";
    String ip2 = "";
    String get_route_id = "";
    int current_cartype_tariff;
    Context ctx;
    OrderActivity.ProposePrice mProposePrice;
    Integer brandColor = Color.parseColor("#05C800");
    double proporse_price = 0;
    boolean isNewOrderActivity = false;
    boolean isCardpayEnable = false;
    boolean isOrderEnd = false;
    int new_dialog_type_pay = 0;
    /**
     * Full JSON text of the record this service was built from; getContentValues stores it and
     * writeToParcel writes it first.
     */
    private String $json;
    /**
     * Held with its "://" suffix; the URI builders strip that, lower-case and trim it before using
     * it as a scheme.
     */
    private String _protocol = "http://";
    private String _ip = "";
    private String _path = "/taxi/client_app/get_taxi_light.php";
    private int _id = 0;
    private String _countryCode;
    private String _name;
    private String _city = "";
    private String _country = "";
    private String userResponseToken = " ";
    /**
     * Coordinates kept by the no-arg constructor; the JSON constructor replaces them, using 0 for
     * a missing lat or lng.
     */
    private LatLng _latlng = new LatLng(46.975484, 31.99387);
    private String _phoneFormat;
    private String _currency;
    private boolean _cashless_payment;
    private int _measure = R.string.measure_global;
    private TaxiServiceTariffs _tariffs = new TaxiServiceTariffs();
    private List<AddressPush> _topOrders = new ArrayList<>();
    private List<AddressPush> _topOrdersTo = new ArrayList<>();
    private FormStatus _form;
    /**
     * Read by getApi, which needs at least three numeric dot-separated parts; this default yields
     * API 0.
     */
    private String server_version = "0.0.0";
    private String default_card_name = "0";
    private int SizeIdRoute = 0;
    private String id_route = "-1";
    private TaxiServiceSettings _settings = new TaxiServiceSettings();
    String json;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other makes every later field read from the wrong position. Strings that were null when
     * written come back as empty strings.
     */
    protected TaxiService(Parcel in) {
        $json = readString(in);
        _protocol = readString(in);
        _ip = readString(in);
        _path = readString(in);
        _id = in.readInt();
        _countryCode = readString(in);
        _name = readString(in);
        _city = readString(in);
        _country = readString(in);
        _latlng = in.readParcelable(LatLng.class.getClassLoader());
        _phoneFormat = readString(in);
        _currency = readString(in);
        _cashless_payment = in.readByte() != 0;
        _measure = in.readInt();
        _tariffs = in.readParcelable(TaxiServiceTariffs.class.getClassLoader());
        _form = in.readParcelable(FormStatus.class.getClassLoader());
        _topOrders = in.createTypedArrayList(AddressPush.CREATOR);
        _topOrdersTo = in.createTypedArrayList(AddressPush.CREATOR);
        _settings = in.readParcelable(TaxiServiceSettings.class.getClassLoader());
    }

    public TaxiService() {

    }

    /**
     * Missing keys fall back to optString's empty string, optInt's 0 and 0.0 coordinates, so a
     * record without id_taxi or ip leaves isEmpty true.
     */
    public TaxiService(JSONObject obj) {
        $json = obj.toString();
        _ip = obj.optString("ip");
        _id = obj.optInt("id_taxi");
        _name = obj.optString("name");
        _city = obj.optString("city");
        _country = obj.optString("country");
        _latlng = new LatLng(obj.optDouble("lat", 0), obj.optDouble("lng", 0));
        _currency = obj.optString("currency");
        // Only a case-insensitive "true" enables cashless payment; an absent key or any other
        // value means false.
        _cashless_payment = obj.optString("use_cashless_payment", "false").equalsIgnoreCase("true");
        _form = new FormStatus(obj.optString("user_info"));
        _phoneFormat = obj.optString("phone_format");
        if (obj.has("ip_http") && !obj.optString("ip_http", "").isEmpty()) {
            _protocol = obj.optString("ip_http");
        }
    }

    /**
     * Starts with id 0 and an empty ip, so isEmpty reports true until changeTaxi, or setId
     * together with setIp, fills it.
     */
    private static final TaxiService ourInstance = new TaxiService();

    public static TaxiService getInstance() {
        return ourInstance;
    }

    /**
     * Copies only the server identity and contact fields; $json, path, country code, measure,
     * tariffs, settings and top orders keep the values already held here, and the session fields
     * are untouched.
     */
    public void changeTaxi(TaxiService taxiService) {
        this._ip = taxiService._ip;
        this._id = taxiService._id;
        this._name = taxiService._name;
        this._city = taxiService._city;
        this._country = taxiService._country;
        this._latlng = taxiService._latlng;
        this._currency = taxiService._currency;
        this._cashless_payment = taxiService._cashless_payment;
        this._form = taxiService._form;
        this._phoneFormat = taxiService._phoneFormat;
        this._protocol = taxiService._protocol;
    }

    /**
     * Parses column 1 of the row as the service JSON and delegates to the JSON constructor; text
     * that is not a JSON object throws JSONException.
     */
    public TaxiService(Cursor cursor) throws JSONException {
        this(new JSONObject(cursor.getString(1)));
    }

    /**
     * Only the id and the raw JSON are stored; every other field is re-derived when the JSON
     * constructor parses that text again.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("srv_id", _id);
        values.put("setting", $json);
        return values;
    }

    public String get_UserResponseToken() {
        return userResponseToken;
    }

    public void set_UserResponseToken(String usertoken) {
        this.userResponseToken = usertoken;
    }

    /**
     * Packs a dotted version into one number as major*100 + minor*10 + patch, so "2.3.1" gives 200
     * + 30 + 1 = 231. The string needs at least three numeric parts, or the array indexing or
     * parseInt throws.
     */
    public int getApi() {
        String[] versions = server_version.split("\\.");
        return Integer.parseInt(versions[0]) * 100 + Integer.parseInt(versions[1]) * 10 + Integer.parseInt(versions[2]);
    }

    public void setApi(String server_version) {
        this.server_version = server_version;
    }

    public String getJson() {
        return $json;
    }

    public String getCard_default() {
        return default_card_name;
    }

    public void setCard_default(String default_card_name) {
        this.default_card_name = default_card_name;
    }

    public String getYandex_key() {
        return yandex_key;
    }

    public Map<Integer, PlacemarkMapObject> getListMarker_yandex() {
        return listMarker_yandex;
    }

    public void setListMarker_yandex(Map<Integer, PlacemarkMapObject> listMarker) {
        this.listMarker_yandex = listMarker;
    }


    public List<ModelPoint> getListPlace_yandex() {
        return listPlace_yandex;
    }

    public void setListPlace_yandex(List<ModelPoint> list) {
        this.listPlace_yandex = list;
    }


    public void addElementlistPlace_yandex(ModelPoint point) {
        this.listPlace_yandex.add(point);
    }

    public ModelPoint getElementlistPlace_yandex(int id) {
        return this.listPlace_yandex.get(id);
    }


    public Map<Integer, PlacemarkMapObject> getListMarkerPlace_yandex() {
        return listMarkerPlace_yandex;
    }


    public void setListMarkerPlace_yandex(Map<Integer, PlacemarkMapObject> listMarker) {
        this.listMarkerPlace_yandex = listMarker;
    }


    public PlacemarkMapObject getElementListMarkerPlace_yandex(int id) {
        return this.listMarkerPlace_yandex.get(id);
    }

    public String getIp() {
        return _ip;
    }


    public void setIp(String ip) {
        _ip = ip;
    }


    public String getorderId() {
        return orderId;
    }


    public void setorderId(String orderId) {
        this.orderId = orderId;
    }


    public String getIp2() {
        return ip2;
    }


    public void setIp2(String ip2) {
        this.ip2 = ip2;
    }


    public String getId_route() {
        return id_route;
    }


    public void setId_route(String id_route) {
        this.id_route = id_route;
    }


    public String get_route_id() {
        return get_route_id;
    }


    public void set_route_id(String route_id) {
        this.get_route_id = route_id;
    }


    /**
     * brandColor is a boxed Integer that is unboxed here; it starts as the color parsed from the
     * hex literal.
     */
    public int getBrandColor() {
        return brandColor;
    }


    public void setBrandColor(int brandColor) {
        this.brandColor = brandColor;
    }


    public Double getProporsePrice() {
        return proporse_price;
    }


    public void setProporsePrice(double proporse_price) {
        this.proporse_price = proporse_price;
    }


    /**
     * The result comes from the "isNew_Activity" preference in the UserInfo file, not from the
     * flag passed to set_isNewOrderActivity.
     */
    public boolean get_isNewOrderActivity() {

        // Before set_isNewOrderActivity has supplied a context the classic screen is used
        if (ctx != null)
            return ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean("isNew_Activity", false);
        else
            return false;
    }


    public void set_isNewOrderActivity(Context context, boolean isNewOrderActivity) {
        while (context == null)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        // Keeps the context so later get_isNewOrderActivity calls can open the preferences.
        this.ctx = context;
        this.isNewOrderActivity = isNewOrderActivity;

    }


    public boolean get_isCardpayEnable() {
        return isCardpayEnable;
    }


    public void set_isCardpayEnable(boolean isCardpayEnable) {
        this.isCardpayEnable = isCardpayEnable;
    }


    public boolean get_isOrderEnd() {
        return isOrderEnd;
    }


    public void set_isOrderEnd(boolean isOrderEnd) {
        this.isOrderEnd = isOrderEnd;
    }


    public OrderActivity.ProposePrice get_ProposePrice() {
        return mProposePrice;
    }


    public void set_ProposePrice(OrderActivity.ProposePrice ProposePrice) {
        this.mProposePrice = ProposePrice;
    }

    public int get_New_dialog_type_pay() {
        return new_dialog_type_pay;
    }


    public void set_New_dialog_type_pay(int new_dialog_type_pay) {
        this.new_dialog_type_pay = new_dialog_type_pay;
    }

    public int get_Cartype() {
        return current_cartype_tariff;
    }


    public void set_Cartype(int current_cartype_tariff) {
        this.current_cartype_tariff = current_cartype_tariff;
    }


    public int getSizeId_route() {
        return SizeIdRoute;
    }


    public void setSizeId_route(int route) {
        this.SizeIdRoute = route;
    }

    public void setPostJson(String mjson) {
        this.json = mjson;
    }

    public String getPostJson() {
        return json;
    }

    public int getId() {
        return _id;
    }

    public void setId(int _id) {
        this._id = _id;
    }

    public String getName() {
        return _name;
    }

    public String getCity() {
        return _city;
    }

    public void setCity(String _city) {
        this._city = _city;
    }

    public String getCountry() {
        return _country;
    }

    public void setCountry(String _country) {
        this._country = _country;
    }

    public LatLng getLatLng() {
        return _latlng;
    }

    public void setLatLng(LatLng latlng) {
        this._latlng = latlng;
    }

    public String getPhoneFormat() {
        return _phoneFormat;
    }

    public void setPhoneFormat(String _phoneFormat) {
        this._phoneFormat = _phoneFormat;
    }

    public void setCurrency(String currency) {
        this._currency = currency;
    }

    public String getCurrency() {
        return _currency;
    }

    public void setCashless(boolean isCashless) {
        this._cashless_payment = isCashless;
    }

    public boolean getCashless() {
        return _cashless_payment;
    }

    public void setMeasure(int measure) {
        this._measure = measure;
    }

    /**
     * Resolves the stored string resource id against the given context; this is measure_global
     * unless setMeasure changed it.
     */
    public String getMeasure(Context context) {
        return context.getString(_measure);
    }

    /**
     * Delegates to the held TaxiServiceTariffs, which is a fresh instance until setTariffsList
     * replaces it.
     */
    public List<TaxiServiceTariffs.Tariff> getTariffsList() {
        return _tariffs.getTariffList();
    }

    public void setTariffsList(TaxiServiceTariffs tariffs) {
        this._tariffs = tariffs;
    }

    public String getCountryCode() {
        return _countryCode;
    }

    public void setCountryCode(String _countryCode) {
        this._countryCode = _countryCode;
    }

    public FormStatus getForm() {
        return _form;
    }

    public TaxiServiceSettings getSettings() {
        return _settings;
    }

    /**
     * Replaces the in-memory settings and also persists them through BaseHelper with the
     * application context, so the activity must be non-null.
     */
    public void setSettings(TaxiServiceSettings settings, Activity activity) {
        this._settings = settings;
        new BaseHelper(activity.getApplicationContext()).addSettings(settings.getContentValues());
    }

    public String getProtocol() {
        return _protocol;
    }

    public void setProtocol(String protocol) {
        _protocol = protocol;
    }

    public String getUrlString() {
        return getServiceUri().build().toString();
    }

    public String getUrlString(String path) {
        return getServiceUri(path).build().toString();
    }

    public String getPromoUri(String code) {
        return getServiceUri("/taxi/bonus/")
                .scheme("http")
                .appendQueryParameter("promo", code)
                .appendQueryParameter("id_taxi", String.valueOf(_id))
                .build().toString();
    }

    public Uri.Builder getServiceUri() {
        return new Uri.Builder()
                .scheme(_protocol.replace("://", "").toLowerCase().trim())
                .encodedAuthority(_ip)
                .encodedPath(_path);
    }

    /**
     * Same as getServiceUri but with the caller's path, which is also placed unescaped.
     */
    public Uri.Builder getServiceUri(String path) {
        return new Uri.Builder()
                .scheme(_protocol.replace("://", "").toLowerCase().trim())
                .encodedAuthority(_ip)
                .encodedPath(path);
    }

    public List<AddressPush> getTopOrders() {
        return this._topOrders;
    }

    public void setTopOrders(List<AddressPush> orders) {
        this._topOrders = orders;
    }

    public List<AddressPush> getTopOrdersTo() {
        return this._topOrdersTo;
    }

    public void setTopOrdersTo(List<AddressPush> orders) {
        this._topOrdersTo = orders;
    }

    /**
     * A zero id or a null or empty ip is enough on its own to make the service count as empty.
     */
    public boolean isEmpty() {
        return (_id == 0 || _ip == null || _ip.isEmpty());
    }

    @Override
    public String toString() {
        return "TaxiService{, protocol='" + _protocol + '\'' +
                ", ip='" + _ip + '\'' +
                ", path='" + _path + '\'' +
                ", id=" + _id +
                ", countryCode='" + _countryCode + '\'' +
                ", name='" + _name + '\'' +
                ", city='" + _city + '\'' +
                ", country='" + _country + '\'' +
                ", latlang =" + _latlng +
                ", phoneFormat='" + _phoneFormat + '\'' +
                ", currency='" + _currency + '\'' +
                ", form=" + _form +
                ", settingsView=" + _settings +
                '}';
    }

    @Override
    public int compareTo(TaxiService taxi) {
        // Subtracts the upper-cased first characters, e.g. "alpha" against "Bravo" gives 'A' - 'B'
        // = -1; both names must be non-empty and non-null, since charAt(0) on an empty string
        // throws and a null name throws NullPointerException.
        return this._name.toUpperCase().charAt(0) - taxi.getName().toUpperCase().charAt(0);
    }

    // Strings are stored as a length-prefixed UTF-8 byte array
    private String readString(Parcel in) {
        // The length prefix sizes the buffer to match the array that writeByteArray wrote, which
        // readByteArray requires.
        int length = in.readInt();
        byte[] buf = new byte[length];
        in.readByteArray(buf);
        return new String(buf, StandardCharsets.UTF_8);
    }

    /**
     * Null is written as length 0 with an empty array, so the reader cannot tell it from "" and
     * returns "" for both.
     */
    private void writeString(Parcel out, String val) {
        if (val != null) {
            byte[] buf = val.getBytes(StandardCharsets.UTF_8);
            out.writeInt(buf.length);
            out.writeByteArray(buf);
        } else {
            out.writeInt(0);
            out.writeByteArray(new byte[]{});
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the Parcel layout the Parcel constructor reads. Session fields are
        // not written, so an unparceled copy has default order id, route ids, markers and flags.
        writeString(dest, $json);
        writeString(dest, _protocol);
        writeString(dest, _ip);
        writeString(dest, _path);
        dest.writeInt(_id);
        writeString(dest, _countryCode);
        writeString(dest, _name);
        writeString(dest, _city);
        writeString(dest, _country);
        // LatLng, tariffs, form and settings are written as Parcelables, read back in the
        // constructor with their own class loaders.
        dest.writeParcelable(_latlng, flags);
        writeString(dest, _phoneFormat);
        writeString(dest, _currency);
        // The boolean travels as one byte, 1 or 0, and is read back as true for any non-zero byte.
        dest.writeByte((byte) (_cashless_payment ? 1 : 0));
        dest.writeInt(_measure);
        dest.writeParcelable(_tariffs, flags);
        dest.writeParcelable(_form, flags);
        dest.writeTypedList(_topOrders);
        dest.writeTypedList(_topOrdersTo);
        dest.writeParcelable(_settings, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
