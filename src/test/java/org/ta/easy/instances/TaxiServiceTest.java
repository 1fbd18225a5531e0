/*
 * Round-trips the service and its settings through the three forms they take: built from the
 * server's JSON, copied through a Parcel, and written to and read back from the local database
 * through BaseHelper. A describe helper flattens each object into one pipe-joined line, so one
 * string comparison covers every getter, and a field lost on any path shows up as a differing
 * segment. The last test runs the order-screen choice on a thread of its own, on a TaxiService
 * with no context.
 */
package org.ta.easy.instances;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.utils.base.BaseHelper;

@RunWith(RobolectricTestRunner.class)
public class TaxiServiceTest {

    /**
     * Writes with the value's own writeToParcel and reads with the given creator after rewinding,
     * so it serves both TaxiService and TaxiServiceSettings.
     */
    private static <T extends Parcelable> T throughParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    /**
     * The form is checked only for presence; every other getter goes in as its string.
     */
    private static String describe(TaxiService s) {
        return s.getId() + "|" + s.getName() + "|" + s.getUrlString() + "|" + s.getCity() + "|" + s.getLatLng() + "|"
                + s.getCurrency() + "|" + s.getCashless() + "|" + s.getPhoneFormat() + "|" + (s.getForm() != null);
    }

    private static String describe(TaxiServiceSettings s) {
        return s.isShowCarsOnMap() + "|" + s.isShowPayCard() + "|" + s.getMapType() + "|" + s.getMapKey() + "|"
                + s.getMapTilesUrl() + "|" + s.isRequireEndAddress() + "|" + s.getTariffDefault() + "|"
                + s.isUseDriverRate() + "|" + s.isTariffsDialogNeedOpen() + "|" + s.getIdPaymentSys() + "|"
                + s.IsSet_cashless_by_default() + "|" + s.IsUse_bonuses_by_default() + "|" + s.isUsepropose_price();
    }

    @Test
    public void serviceFromJsonThroughParcelAndStoredRow() throws Exception {
        TaxiService service = new TaxiService(new JSONObject("{\"id_taxi\":7,\"name\":\"Blue Cab\",\"ip\":\"taxi.example:8443\","
                + "\"ip_http\":\"https://\",\"city\":\"Mykolaiv\",\"lat\":46.97,\"lng\":31.99,\"currency\":\"UAH\","
                + "\"use_cashless_payment\":\"TRUE\",\"user_info\":\"name,phone\",\"phone_format\":\"+380 ##\"}"));
        // The url joins ip_http, ip and a fixed path. lat and lng become a LatLng that prints as
        // "lat/lng: (46.97,31.99)". "TRUE" reads as cashless true, and user_info "name,phone"
        // gives a non-null form.
        assertEquals("7|Blue Cab|https://taxi.example:8443/taxi/client_app/get_taxi_light.php|Mykolaiv|"
                + "lat/lng: (46.97,31.99)|UAH|true|+380 ##|true", describe(service));
        assertEquals(describe(service), describe(throughParcel(service, TaxiService.CREATOR)));

        // The activity only gives BaseHelper a context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new BaseHelper(activity).addCompany(service.getContentValues());
        // addCompany stores the row built by getContentValues, and getCompanies(7) reads it back
        // by the service's id.
        assertEquals(describe(service), describe(new BaseHelper(activity).getCompanies(7)));
    }

    @Test
    public void settingsFromJsonThroughParcelAndStoredRow() throws Exception {
        TaxiServiceSettings settings = new TaxiServiceSettings(new JSONObject("{\"show_cars\":false,\"show_pay_card\":false,"
                + "\"map_type\":5,\"map_key\":\"key\",\"map_tiles\":\"https://t/{z}.png\",\"require_end_address\":true,"
                + "\"tariff_default\":2,\"use_driver_rate\":false,\"show_tariffs_dlg\":true,\"payment_system\":3,\"propose_price\":true,"
                + "\"set_cashless_by_default\":true,\"use_bonuses_by_default\":true}"));
        // map_type 5 reads as OSMPERSONAL, the MapType constant at ordinal 5, and payment_system 3
        // comes back from getIdPaymentSys.
        assertEquals("false|false|OSMPERSONAL|key|https://t/{z}.png|true|2|false|true|3|true|true|true", describe(settings));
        assertEquals(describe(settings), describe(throughParcel(settings, TaxiServiceSettings.CREATOR)));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Stored through TaxiService.setSettings and read through BaseHelper, so this also checks
        // that setting the settings persists them.
        TaxiService.getInstance().setSettings(settings, activity);
        TaxiServiceSettings stored = new BaseHelper(activity).getSettings();
        assertEquals(describe(settings), describe(stored));
    }

    @Test
    public void orderScreenChoiceBeforeAContextIsTheClassicOne() throws Exception {
        // The choice runs on a separate daemon thread with a ten-second limit, so a call that
        // blocks fails by timeout instead of hanging the run. A fresh TaxiService must answer
        // false.
        FutureTask<Boolean> choice = new FutureTask<>(new TaxiService()::get_isNewOrderActivity);
        Thread thread = new Thread(choice);
        thread.setDaemon(true);
        thread.start();
        assertFalse(choice.get(10, TimeUnit.SECONDS));
    }
}
