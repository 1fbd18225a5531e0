/*
 * Holds a taxi service's client-side configuration. The values come from a JSON object, given
 * either directly or as text in the first column of a cursor. The raw JSON text is kept so
 * getContentValues can write it back as a "setup" row, and the parsed values are exposed through
 * plain getters. As a Parcelable, writeToParcel and the Parcel constructor must handle the fields
 * in exactly the same order and encoding: booleans as single bytes, the map type as an ordinal
 * with -1 for null, and strings as a length followed by UTF-8 bytes. A new field must be added at
 * the same position in both.
 */
package org.ta.easy.instances;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.map.MapType;

/**
 * // TAXI SERVICE
 * "show_cars": true // показывать ли машины на карте
 * "set_cashless_by_default": false // по умолчанию безнал - оплата картой
 * "use_bonuses_by_default": false // по умолчанию списывать бонусы в счет оплаты
 * // MAP
 * "map_type": 0 // тип карты
 * "map_key": "<MAP_API_KEY>" // ключ доступа к google maps api
 * // ADDRESSES
 * "require_end_address": true // Требуется ли указывать конечный адрес
 * // ORDER PARAMS
 * "show_driver_phone": true // показывать ли телефоны водителей
 */

public class TaxiServiceSettings implements Parcelable {

    /**
     * Android uses this to rebuild instances through the protected Parcel constructor when
     * unparcelling this class, for example from an Intent extra.
     */
    public static final Creator<TaxiServiceSettings> CREATOR = new Creator<TaxiServiceSettings>() {
        @Override
        public TaxiServiceSettings createFromParcel(Parcel in) {
            return new TaxiServiceSettings(in);
        }

        @Override
        public TaxiServiceSettings[] newArray(int size) {
            return new TaxiServiceSettings[size];
        }
    };

    boolean cashless_by_default;
    boolean bonuses_by_default;
    private boolean showCarsOnMap;      // показывать ли машины на карте
    private boolean useBonusSystem;     // признак использования бонусной системы
    private boolean selectCar;          // доступно ли выбор машин к заказу

    private boolean useAdvancedOrder;
    private boolean useHandAddressPriority;
    private boolean cardPayEnable;
    private boolean showRequestInvoice;
    private boolean showPayCard = true;

    private MapType mapType = MapType.OSM;
    private String mapKey;
    private String mapTilesUrl;
    private String mapGeocodeUrl;
    private boolean requireEndAddress;
    private boolean showDriverPhone;

    /**
     * Stays -1 only when no JSON is given (default constructor or null object); a JSON object
     * without "tariff_default" sets 0 instead.
     */
    private int _tariff_default = -1;
    private boolean _privacy = false;
    private boolean _local_autocomplete = false;
    private boolean _places_on_map = true;
    private boolean _show_address_dlg = true;
    private boolean _use_driver_rate = true;
    private boolean _show_tariffs_dlg = false;
    private int _pay_sys_id;
    /**
     * Text of the JSON object this instance was parsed from, or null if none was given;
     * getContentValues persists it and it is parcelled last.
     */
    private String _json;

    /**
     * Filled from the same "show_pay_card" key as showPayCard but with the opposite default, so
     * when the key is absent this is false while showPayCard is true.
     */
    private boolean show_pay_card = false;
    private boolean propose_price = false;


    public TaxiServiceSettings() {
        cashless_by_default = false;
        bonuses_by_default = false;
    }
    /**
     * Reads the fields in the order writeToParcel writes them, and one mismatch shifts every later
     * value. This order differs from the declaration order: show_pay_card and propose_price come
     * right after the two default-payment flags.
     */
    protected TaxiServiceSettings(Parcel in) {
        cashless_by_default = in.readByte() != 0;
        bonuses_by_default = in.readByte() != 0;
        show_pay_card = in.readByte() != 0;
        propose_price = in.readByte() != 0;

        showCarsOnMap = in.readByte() != 0;
        useBonusSystem = in.readByte() != 0;
        selectCar = in.readByte() != 0;
        useAdvancedOrder = in.readByte() != 0;
        useHandAddressPriority = in.readByte() != 0;
        cardPayEnable = in.readByte() != 0;
        showRequestInvoice = in.readByte() != 0;
        showPayCard = in.readByte() != 0;
        int tmpMapType = in.readInt();
        // -1 is the marker writeToParcel uses for a null map type; any other value indexes
        // MapType.values(), so the enum's constant order must be the same on both sides.
        mapType = tmpMapType == -1 ? null : MapType.values()[tmpMapType];
        // A null string written by writeString comes back as an empty string, not as null.
        mapKey = readString(in);
        mapTilesUrl = readString(in);
        mapGeocodeUrl = readString(in);
        requireEndAddress = in.readByte() != 0;
        showDriverPhone = in.readByte() != 0;
        _tariff_default = in.readInt();
        _privacy = in.readByte() != 0;
        _local_autocomplete = in.readByte() != 0;
        _places_on_map = in.readByte() != 0;
        _show_address_dlg = in.readByte() != 0;
        _use_driver_rate = in.readByte() != 0;
        _show_tariffs_dlg = in.readByte() != 0;
        _pay_sys_id = in.readInt();
        _json = readString(in);

    }

    /**
     * Reads each setting with optBoolean, optInt or optString, so a missing key or a value that
     * cannot be converted falls back to the given default instead of throwing. With a null object
     * only the two default-payment flags are set, and every other field keeps its initializer, for
     * example mapType OSM and _tariff_default -1.
     */
    public TaxiServiceSettings(JSONObject jsonobject) {
        cashless_by_default = false;
        bonuses_by_default = false;

        // необходимо для инициализации нулевым значением !!!!
        if(jsonobject == null) return;
        // Saved before parsing so getContentValues and the parcel carry the full original object,
        // including keys this class never reads.
        _json = jsonobject.toString();

        show_pay_card = jsonobject.optBoolean("show_pay_card", false);
        cardPayEnable = jsonobject.optBoolean("card_pay_enable", false);
        showRequestInvoice = jsonobject.optBoolean("show_request_invoice", false);
        showCarsOnMap = jsonobject.optBoolean("show_cars", true);
        useBonusSystem = jsonobject.optBoolean("use_bonus_system", false);
        selectCar = jsonobject.optBoolean( "select_car", false);
        useHandAddressPriority = jsonobject.optBoolean("hand_address_priority", false);
        useAdvancedOrder = jsonobject.optBoolean("use_advanced_order", false);
        // "map_type" is an integer code passed to MapType.getMapType; when the key is missing, the
        // OSM ordinal is used.
        mapType = MapType.getMapType(jsonobject.optInt("map_type", MapType.OSM.ordinal()));
        // Unlike the two URLs below, which use optString's built-in fallback, a missing "map_key"
        // gets an explicit single-space default.
        mapKey =  jsonobject.optString("map_key"," ");
        propose_price = jsonobject.optBoolean("propose_price", false);
        mapTilesUrl = jsonobject.optString("map_tiles");
        mapGeocodeUrl = jsonobject.optString("map_geocoder");
        requireEndAddress = jsonobject.optBoolean("require_end_address", false);
        showDriverPhone = jsonobject.optBoolean("show_driver_phone",true);
        // Same key as show_pay_card above, but here a missing key yields true.
        showPayCard = jsonobject.optBoolean("show_pay_card", true);
        _tariff_default = jsonobject.optInt("tariff_default", 0);
        _privacy = jsonobject.optBoolean("privacy_policy_agree", false);
        _local_autocomplete = jsonobject.optBoolean("use_local_autocomplete", false);
        _places_on_map = jsonobject.optBoolean("show_places_on_map", true);
        _show_address_dlg = jsonobject.optBoolean("show_address_dlg", true);
        _use_driver_rate = jsonobject.optBoolean("use_driver_rate", true);
        _show_tariffs_dlg = jsonobject.optBoolean("show_tariffs_dlg", false);
        _pay_sys_id = jsonobject.optInt("payment_system", 0);
        cashless_by_default = jsonobject.optBoolean("set_cashless_by_default", false);
        bonuses_by_default = jsonobject.optBoolean("use_bonuses_by_default", false);
    }

    /**
     * Expects column 0 of the cursor's current row to contain JSON object text; throws
     * JSONException if that text does not parse as an object.
     */
    public TaxiServiceSettings(Cursor cursor) throws JSONException {
        this(new JSONObject(cursor.getString(0)));
    }

    /**
     * Builds a row with "val" set to "setup" and "title" holding the raw JSON, so the row alone is
     * enough to rebuild the settings. "title" is null when the instance was created without JSON.
     */
    public ContentValues getContentValues(){
        final ContentValues cv = new ContentValues();
        cv.put("val", "setup");
        cv.put("title", _json);
        return cv;
    }

    /**
     * From "show_tariffs_dlg", false when the key is absent.
     */
    public boolean isTariffsDialogNeedOpen(){
        return _show_tariffs_dlg;
    }

    /**
     * From "payment_system", 0 when the key is absent.
     */
    public int getIdPaymentSys(){
        return _pay_sys_id;
    }

    /**
     * From "privacy_policy_agree", false when the key is absent.
     */
    public boolean getPrivacyPolicyAgree(){
        return _privacy;
    }

    /**
     * From "use_local_autocomplete", false when the key is absent.
     */
    public boolean isServiceAutoComplete(){
        return _local_autocomplete;
    }

    /**
     * From "show_places_on_map", true when the key is absent.
     */
    public boolean isServiceAllowPlacesOnMap(){
        return _places_on_map;
    }

    /**
     * From "show_address_dlg", true when the key is absent.
     */
    public boolean isServiceRequiredAddressParams(){
        return _show_address_dlg;
    }

    /**
     * From "use_driver_rate", true when the key is absent.
     */
    public boolean isUseDriverRate(){
        return _use_driver_rate;
    }

    /**
     * получет значение по умолчанию
     * @return tariff id
     */
    public int getTariffDefault(){
        return _tariff_default;
    }

    /**
     * @return признак необходимости отображать автомобили на карте
     */
    public boolean isShowCarsOnMap() {
        return showCarsOnMap;
    }

    /**
     * получет признак поддержки списывания бонусов за поездку\
     * @return признак поддержки списывания бонусов за поездку
     */
    public boolean isUseBonusSystem() {
        return useBonusSystem;
    }

    /**
     * получет признак доступноти выбора автомобиля для заказа
     * @return признак доступноти выбора автомобиля для заказа
     */
    public boolean isCarSelectAvailable() {
        return selectCar;
    }

    /**
     * Использовать ли расширенный заказ
     * @return флаг
     */
    public boolean isUseAdvancedOrder() {
        return useAdvancedOrder;
    }

    /**
     * From "propose_price", false when the key is absent.
     */
    public boolean isUsepropose_price() {
        return propose_price;
    }

    /**
     * Использовать адреса во вноих подсказок
     * @return флаг
     */
    public boolean isUseHandAddressPriority() {
        return useHandAddressPriority;
    }

    /**
     * доступна ли оплата картой
     * @return флаг
     */
    public boolean isCardPayEnable() {
        return cardPayEnable;
    }

    /**
     * Вывод кнопки на запрос печатной квитанции
     * @return флаг
     */
    public boolean isShowRequestInvoice() {
        return showRequestInvoice;
    }

    /**
     * Требуется ли указывать конечный адрес
     * @return флаг
     */
    public boolean isRequireEndAddress() {
        return requireEndAddress;
    }

    /**
     * Нужно ли отображать телефон водителя
     * @return флаг
     */
    public boolean isShowDriverPhone() {
        return showDriverPhone;
    }

    /**
     * получет признак доступноти выбора оплаты картой
     * @return признак доступноти выбора оплаты картой
     */
    public boolean isShowPayCard() {
        return showPayCard;
    }

    /**
     * Backed by show_pay_card, not showPayCard; the two differ when the JSON has no
     * "show_pay_card" key.
     */
    public boolean isShow_pay_card() {
        return show_pay_card;
    }

    /**
     * Получить тип map который применяется
     * @return тип элемента мар
     */
    public MapType getMapType() {
        // Can be null when the parcel carried the -1 marker.
        return mapType;
    }

    /**
     * получить api key для google maps
     * @return  api key для google maps
     */
    public String getMapKey(){ return mapKey; }

    /**
     * From "map_geocoder".
     */
    public String getMapGeocodeUrl(){ return mapGeocodeUrl; }

    /**
     * From "map_tiles"; ChooserMap uses it as the tile URL template for the OSMPERSONAL type.
     */
    public String getMapTilesUrl(){ return mapTilesUrl; }

    public boolean IsUse_bonuses_by_default() { return bonuses_by_default;}

    public boolean IsSet_cashless_by_default() {return cashless_by_default;    }

    /**
     * Lists only eight flags; the map settings, the URL and key strings and the
     * underscore-prefixed fields are left out.
     */
    @Override
    public String toString() {
        return "TaxiServiceSettings{" +
                "showCarsOnMap=" + showCarsOnMap +
                ", useBonusSystem=" + useBonusSystem +
                ", selectCar=" + selectCar +
                ", useAdvancedOrder=" + useAdvancedOrder +
                ", useHandAddressPriority=" + useHandAddressPriority +
                ", cardPayEnable=" + cardPayEnable +
                ", requireEndAddress=" + requireEndAddress +
                ", showDriverPhone=" + showDriverPhone +
                '}';
    }

    /**
     * Reads the length written by writeString and sizes the buffer from it. Parcel.readByteArray
     * requires the buffer length to match the array length stored in the parcel, so the two must
     * stay in step.
     */
    private String readString(Parcel in) {
        final int len = in.readInt();
        final byte[] bytes = new byte[len];
        in.readByteArray(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Writes the UTF-8 byte count, not the character count, before the array. For example, a
     * two-letter Cyrillic string writes length 4. A null string is written as a zero-length array.
     */
    private void writeString(Parcel dest, String str) {
        if (str != null) {
            byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
            dest.writeInt(bytes.length);
            dest.writeByteArray(bytes);
        } else {
            dest.writeInt(0);
            dest.writeByteArray(new byte[0]);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mirror of the Parcel constructor; any change to the field order here must be made there too.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (cashless_by_default ? 1 : 0));
        dest.writeByte((byte) (bonuses_by_default ? 1 : 0));
        dest.writeByte((byte) (show_pay_card ? 1 : 0));
        dest.writeByte((byte) (propose_price ? 1 : 0));
        dest.writeByte((byte) (showCarsOnMap ? 1 : 0));
        dest.writeByte((byte) (useBonusSystem ? 1 : 0));
        dest.writeByte((byte) (selectCar ? 1 : 0));
        dest.writeByte((byte) (useAdvancedOrder ? 1 : 0));
        dest.writeByte((byte) (useHandAddressPriority ? 1 : 0));
        dest.writeByte((byte) (cardPayEnable ? 1 : 0));
        dest.writeByte((byte) (showRequestInvoice ? 1 : 0));
        dest.writeByte((byte) (showPayCard ? 1 : 0));
        // -1 marks a null map type; otherwise the enum ordinal is written.
        dest.writeInt(mapType == null ? -1 : mapType.ordinal());
        writeString(dest, mapKey);
        writeString(dest, mapTilesUrl);
        writeString(dest, mapGeocodeUrl);
        dest.writeByte((byte) (requireEndAddress ? 1 : 0));
        dest.writeByte((byte) (showDriverPhone ? 1 : 0));
        dest.writeInt(_tariff_default);
        dest.writeByte((byte) (_privacy ? 1 : 0));
        dest.writeByte((byte) (_local_autocomplete ? 1 : 0));
        dest.writeByte((byte) (_places_on_map ? 1 : 0));
        dest.writeByte((byte) (_show_address_dlg ? 1 : 0));
        dest.writeByte((byte) (_use_driver_rate ? 1 : 0));
        dest.writeByte((byte) (_show_tariffs_dlg ? 1 : 0));
        dest.writeInt(_pay_sys_id);
        writeString(dest, _json);
    }
}
