/*
 * Chooses where the nearby-place lookup for a point goes and builds its URL. The target is either
 * the taxi server's map_nearest command or Visicom's geocode endpoint with the map key. The choice
 * is made on every call from the current TaxiService singleton's api level, so the same object can
 * give either form. The id, phone and code are fixed at construction and are used only in the
 * server form.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import org.ta.easy.instances.TaxiService;

/**
 * Builds the Visicom requests; NearestPlaces reads their answers. From server api 50 the taxi server
 * answers them itself (command "map_nearest"); below it Visicom's data api is asked directly with
 * the map key.
 */
public class VisicomApi {

    /**
     * For the direct form the point is sent longitude first, so latitude 50.5 with longitude 30.25
     * becomes near=30.25,50.5, with at most 10 places within 100 metres.
     */
    private static final String GEOCODE = "https://api.visicom.ua/data-api/5.0/uk/geocode.json";
    /** Radius of the nearby search, in metres. */
    private static final int NEARBY_RADIUS = 100;
    /** Most places in one answer. */
    private static final int NEARBY_LIMIT = 10;

    private final String mKey;
    private final int mIdTaxi;
    private final String mPhone;
    private final String mCode;

    public VisicomApi(String key, int idTaxi, String phone, String code) {
        mKey = key;
        mIdTaxi = idTaxi;
        mPhone = phone;
        mCode = code;
    }

    /**
     * @return url of the places around the location
     */
    public String getNearBySearch(LatLng location) {
        TaxiService taxiService = TaxiService.getInstance();
        // At api 50 or above the server form is used, and at 49 or below Visicom's. mKey is read
        // only in the latter.
        if (taxiService.getApi() >= 50) {
            // The id and credentials come from the constructor, not from the Customer singleton,
            // so they stay as they were when this object was built.
            return taxiService.getServiceUri()
                    .appendQueryParameter("command", "map_nearest")
                    .appendQueryParameter("lat", String.valueOf(location.latitude))
                    .appendQueryParameter("lng", String.valueOf(location.longitude))
                    .appendQueryParameter("id_taxi", String.valueOf(mIdTaxi))
                    .appendQueryParameter("phone", mPhone)
                    .appendQueryParameter("code", mCode)
                    .build().toString();
        }
        // Visicom takes the point as longitude first.
        return Uri.parse(GEOCODE).buildUpon()
                .appendQueryParameter("near", location.longitude + "," + location.latitude)
                .appendQueryParameter("r", String.valueOf(NEARBY_RADIUS))
                .appendQueryParameter("l", String.valueOf(NEARBY_LIMIT))
                .appendQueryParameter("key", mKey)
                .build().toString();
    }
}
