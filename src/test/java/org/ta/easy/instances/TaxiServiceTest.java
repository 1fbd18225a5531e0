package org.ta.easy.instances;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.utils.base.BaseHelper;

@RunWith(RobolectricTestRunner.class)
public class TaxiServiceTest {

    private static final String RECORD = "{\"id_taxi\":7,\"name\":\"Blue Cab\",\"ip\":\"taxi.example:8443\",\"ip_http\":\"https://\","
            + "\"city\":\"Mykolaiv\",\"country\":\"Ukraine\",\"lat\":46.97,\"lng\":31.99,\"currency\":\"UAH\","
            + "\"use_cashless_payment\":\"TRUE\",\"user_info\":\"name,phone\",\"phone_format\":\"+380 (##) ###-##-##\"}";

    private static final String SETTINGS = "{\"show_cars\":false,\"use_bonus_system\":true,\"select_car\":true,"
            + "\"use_advanced_order\":true,\"hand_address_priority\":true,\"card_pay_enable\":true,\"show_request_invoice\":true,"
            + "\"show_pay_card\":false,\"map_type\":5,\"map_key\":\"key\",\"map_tiles\":\"https://t/{z}/{x}/{y}.png\","
            + "\"map_geocoder\":\"https://g\",\"require_end_address\":true,\"show_driver_phone\":false,\"tariff_default\":2,"
            + "\"privacy_policy_agree\":true,\"use_local_autocomplete\":true,\"show_places_on_map\":false,"
            + "\"show_address_dlg\":false,\"use_driver_rate\":false,\"show_tariffs_dlg\":true,\"payment_system\":3,"
            + "\"propose_price\":true,\"set_cashless_by_default\":true,\"use_bonuses_by_default\":true}";

    private static <T extends Parcelable> T throughParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    private static String describe(TaxiService s) {
        return s.getId() + "|" + s.getName() + "|" + s.getUrlString() + "|" + s.getCity() + "|" + s.getCountry() + "|"
                + s.getLatLng() + "|" + s.getCurrency() + "|" + s.getCashless() + "|" + s.getPhoneFormat() + "|"
                + s.getJson() + "|" + (s.getForm() != null);
    }

    /** What the parcel carries; the stored row (Cursor) also gives the last part back. */
    private static String describe(TaxiServiceSettings s, boolean stored) {
        return s.isShowCarsOnMap() + "|" + s.isUseBonusSystem() + "|" + s.isCarSelectAvailable() + "|" + s.isUseAdvancedOrder()
                + "|" + s.isUseHandAddressPriority() + "|" + s.isCardPayEnable() + "|" + s.isShowRequestInvoice() + "|"
                + s.isShowPayCard() + "|" + s.getMapType() + "|" + s.getMapKey() + "|" + s.getMapTilesUrl() + "|"
                + s.getMapGeocodeUrl() + "|" + s.isRequireEndAddress() + "|" + s.isShowDriverPhone() + "|"
                + s.getTariffDefault() + "|" + s.getPrivacyPolicyAgree() + "|" + s.isServiceAutoComplete() + "|"
                + s.isServiceAllowPlacesOnMap() + "|" + s.isServiceRequiredAddressParams() + "|" + s.isUseDriverRate() + "|"
                + s.isTariffsDialogNeedOpen() + "|" + s.getIdPaymentSys()
                + (stored ? "|" + s.isUsepropose_price() + "|" + s.IsSet_cashless_by_default() + "|" + s.IsUse_bonuses_by_default() : "");
    }

    @Test
    public void serviceFromJsonThroughParcelAndStoredRow() throws Exception {
        TaxiService service = new TaxiService(new JSONObject(RECORD));
        assertEquals("7|Blue Cab|https://taxi.example:8443/taxi/client_app/get_taxi_light.php|Mykolaiv|Ukraine|"
                + "lat/lng: (46.97,31.99)|UAH|true|+380 (##) ###-##-##|" + service.getJson() + "|true", describe(service));
        assertEquals(describe(service), describe(throughParcel(service, TaxiService.CREATOR)));

        BaseHelper helper = new BaseHelper(RuntimeEnvironment.getApplication());
        helper.addCompany(service.getContentValues());
        assertEquals(describe(service), describe(helper.getCompanies(7)));
    }

    @Test
    public void settingsFromJsonThroughParcelAndStoredRow() throws Exception {
        TaxiServiceSettings settings = new TaxiServiceSettings(new JSONObject(SETTINGS));
        assertEquals("false|true|true|true|true|true|true|false|OSMPERSONAL|key|https://t/{z}/{x}/{y}.png|https://g|true|false|"
                + "2|true|true|false|false|false|true|3|true|true|true", describe(settings, true));
        assertEquals(describe(settings, false), describe(throughParcel(settings, TaxiServiceSettings.CREATOR), false));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TaxiService.getInstance().setSettings(settings, activity);
        assertEquals(describe(settings, true), describe(new BaseHelper(activity).getSettings(), true));
    }
}
