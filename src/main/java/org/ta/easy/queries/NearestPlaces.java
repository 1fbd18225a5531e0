/*
 * Looks up places near a location and hands them to a listener as AddressPush entries. The
 * constructor picks one source from the settings and the API level of the TaxiService singleton:
 * the taxi service's own "nearest" command, a Visicom search or a Google nearby search. It sends
 * that request through the inherited getQuery. When the response arrives, onParse repeats the same
 * choice to pick the matching JSON reader, so mServicePlaces, mMapType and the API level must
 * still match what the constructor saw. A failed request sets mTimeOut, and after that every
 * reader reports HTTP_TIMEOUT instead of parsing.
 */
package org.ta.easy.queries;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.MapType;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Ближайшие заведения
 */

public class NearestPlaces extends OkAsyncQuery {

    private final OnNearestPlacesListen mListener;
    /**
     * Set only by onError; the readers check it so that a response handled after a failure is
     * reported as a timeout rather than parsed.
     */
    private boolean mTimeOut = false;
    /**
     * True when the settings ask for the taxi service's own place list; onParse checks it before
     * mMapType, which stays null in that case.
     */
    private boolean mServicePlaces = false;
    private MapType mMapType;

    /**
     * If TaxiService or settings is null, no request is sent and the listener is never called. A
     * map type with no case below also sends nothing.
     */
    public NearestPlaces(TaxiServiceSettings settings, LatLng location, OnNearestPlacesListen listener) {
        super();
        mListener = listener;
        if (location == null) {
            // A missing location is replaced by 0,0 so the URL builders always get coordinates.
            location = new LatLng(0, 0);
        }
        TaxiService taxiService = TaxiService.getInstance();
        if (taxiService != null) {
            if (settings != null) {
                mServicePlaces = settings.isServiceAutoComplete();
                if (mServicePlaces) {
                    // Показываем места таксометра
                    getQuery(getTakeTaxiServiceUrl(taxiService, location));
                } else {
                    mMapType = settings.getMapType();
                    switch (mMapType) {
                        case VISICOM: {
                            // Визиком в данном случае является картой
                            Customer customer = Customer.getInstance();
                            getQuery(new VisicomApi(settings.getMapKey(), taxiService.getId(), customer.getPhone(),
                                    customer.getCode())
                                    .getNearBySearch(location));
                            break;
                        }
                        case GOOGLE: {
                            getQuery(new GoogleApi(settings.getMapKey())
                                    .setLanguage(taxiService.getCountryCode())
                                    .getNearBySearch(location));
                            break;
                        }
                        case GOOGLE_YANDEX:
                        case OSM:
                        case YANDEX: {
                            // The API level picks the source: at 50 or above these maps use the
                            // Visicom search, below it the taxi service URL. For example, OSM at
                            // API 49 sends command=nearest. onParse must make the same choice.
                            if (TaxiService.getInstance().getApi() >= 50) {
                                Customer customer = Customer.getInstance();
                                getQuery(new VisicomApi(settings.getMapKey(), taxiService.getId(), customer.getPhone(),
                                        customer.getCode())
                                        .getNearBySearch(location));
                            } else {
                                getQuery(getTakeTaxiServiceUrl(taxiService, location));
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onParse(ResponseBody response, String result, String request, int RequestResultCode) {
        if (mServicePlaces) {
            getJsonTaxiService(result);
        } else {
            switch (mMapType) {
                case VISICOM: {
                    getJsonVisicom(result);
                    break;
                }
                case GOOGLE: {
                    getJsonGoogle(result);
                    break;
                }
                case GOOGLE_YANDEX:
                case OSM:
                case YANDEX: {
                    // From api 50 the constructor asked the Visicom nearby search.
                    if (TaxiService.getInstance().getApi() >= 50) {
                        getJsonVisicom(result);
                    } else {
                        getJsonTaxiService(result);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onError(IOException e, int RequestResultCode) {
        // Recorded so that later parsing gives up and reports a timeout too.
        mTimeOut = true;
        if (mListener != null) {
            // Every I/O failure is reported as HTTP_TIMEOUT, whatever its cause.
            mListener.onError(ServerFails.HTTP_TIMEOUT);
        }
    }

    private String getTakeTaxiServiceUrl(TaxiService taxiService, LatLng location) {
        // Adds the query to the service URI. For a location 50.45, 30.52 this gives
        // command=nearest&lat=50.45&lng=30.52, followed by the service id and the customer's phone
        // and code.
        return taxiService.getServiceUri()
                .appendQueryParameter("command", "nearest")
                .appendQueryParameter("lat", String.valueOf(location.latitude))
                .appendQueryParameter("lng", String.valueOf(location.longitude))
                .appendQueryParameter("id_taxi", String.valueOf(taxiService.getId()))
                .appendQueryParameter("phone", Customer.getInstance().getPhone())
                .appendQueryParameter("code", Customer.getInstance().getCode())
                .build().toString();
    }

    /**
     * Разбор ответа таксометра
     *
     * @param response Ответ переданный сервером в формате json
     */
    private void getJsonTaxiService(String response) {
        if (!mTimeOut && response != null) {
            List<AddressPush> list = new ArrayList<>();
            try {
                JSONObject jObj = new JSONObject(response);
                // A missing or null "nearest" array, or an empty one, leaves the list empty. In
                // that case neither onSuccess nor onError is called.
                if (jObj.has("nearest") && !jObj.isNull("nearest")) {
                    JSONArray places = jObj.getJSONArray("nearest");
                    if (places.length() > 0) {
                        JSONObject place;
                        for (int i = 0; i < places.length(); i++) {
                            place = places.getJSONObject(i);
                            AddressPush sp = new AddressPush();
                            sp.setDataType(1);
                            // Missing fields fall back to an empty name and a coordinate of 0, so
                            // one incomplete entry does not fail the whole list.
                            sp.setPoint(place.optString("name", ""));
                            sp.setLongitude(place.optDouble("lng", 0));
                            sp.setLatitude(place.optDouble("lat", 0));
                            list.add(sp);
                        }
                    }
                }
                if (mListener != null) {
                    // Unlike the Visicom and Google readers, this one never delivers an empty
                    // list.
                    if (!list.isEmpty()) {
                        mListener.onSuccess(list);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON ends the whole parse; entries read before the error are dropped
                // and SERVER_ERROR is reported.
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onError(ServerFails.SERVER_ERROR);
                }
            }
        } else {
            if (mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
        }
    }

    private void getJsonVisicom(String response) {
        if (!mTimeOut && response != null) {
            List<AddressPush> list = new ArrayList<>();
            try {
                JSONObject jObj = new JSONObject(response);
                // At API 50 or above the reply wraps places in "map_nearest"; if that key is
                // absent or null, no callback is made.
                if (TaxiService.getInstance().getApi() >= 50) {
                    if (jObj.has("map_nearest") && !jObj.isNull("map_nearest")) {
                        JSONArray places = jObj.getJSONArray("map_nearest");
                        for (int i = 0; i < places.length(); i++) {
                            list.add(jsonAddressVisicom((JSONObject) places.get(i)));
                        }
                        if (mListener != null) {
                            mListener.onSuccess(list);
                        }
                    }
                } else {
                    // Older replies are either a collection with "features" or a single feature
                    // object. An object with no keys produces no callback.
                    if (jObj.names() != null && jObj.names().length() > 0) {
                        if (jObj.has("features") && !jObj.isNull("features")) {
                            JSONArray places = jObj.getJSONArray("features");
                            for (int i = 0; i < places.length(); i++) {
                                list.add(jsonAddressVisicom((JSONObject) places.get(i)));
                            }
                        } else {
                            // With no "features" key, the object itself is read as one place.
                            list.add(jsonAddressVisicom(jObj));
                        }
                        if (mListener != null) {
                            mListener.onSuccess(list);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onError(ServerFails.SERVER_ERROR);
                }
            }
        } else {
            if (mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
        }
    }

    /**
     * Builds one AddressPush from a Visicom item. The layout it expects depends on the API level,
     * the same test used for the request.
     */
    private AddressPush jsonAddressVisicom(JSONObject geoObject) throws JSONException {
        AddressPush sp = new AddressPush();
        sp.setDataType(1);
        if (TaxiService.getInstance().getApi() >= 50) {
            // The "coords" value is parsed again from its text, so either a nested object or a
            // JSON string holding one is accepted. Its lat and lng are read as text and converted
            // to double.
            JSONObject jCoord = new JSONObject(geoObject.get("coords").toString());
            String lat = jCoord.get("lat").toString();
            String lon = jCoord.get("lng").toString();
            sp.setLongitude(Double.parseDouble(lon));
            sp.setLatitude(Double.parseDouble(lat));
            if (geoObject.has("placeName")) {
                sp.setPoint(geoObject.getString("placeName"));
            }
            // Absent values come back as the text "null". A missing city moves placeName into the
            // street slot, with single-space placeholders for the other parts. A missing "city",
            // "street" or "home" key, or a missing "placeName" here, throws and fails the whole
            // response.
            if (!geoObject.getString("city").equals("null")) {
                sp.setCity(geoObject.getString("city"));
                if (!geoObject.getString("street").equals("null")) {
                    sp.setStreet(geoObject.getString("street"));
                } else {
                    sp.setStreet(" ");
                }
                if (!geoObject.getString("home").equals("null")) {
                    sp.setHouse(geoObject.getString("home"));
                } else {
                    sp.setHouse(" ");
                }
            } else {
                sp.setCity(" ");
                sp.setStreet(geoObject.getString("placeName"));
                sp.setHouse(" ");
            }
        } else {
            JSONObject properties = geoObject.getJSONObject("properties");
            sp.setPoint(properties.optString("name", ""));
            // "vitrine", when present, overrides "name"; otherwise the name is kept.
            sp.setPoint(properties.optString("vitrine", sp.getPoint()));
            if (properties.has("address") && !properties.isNull("address")) {
                String addressLine = properties.getString("address");
                // The address is split on commas without trimming. "Kyiv, Khreshchatyk, 1" gives
                // city "Kyiv", street " Khreshchatyk" and house " 1"; any parts after the third
                // are ignored.
                String[] address = addressLine.split(",");
                if (address.length > 0) {
                    sp.setCity(address[0]);
                }
                if (address.length > 1) {
                    sp.setStreet(address[1]);
                }
                if (address.length > 2) {
                    sp.setHouse(address[2]);
                }
            }
            JSONObject coordinates = geoObject.getJSONObject("geo_centroid");
            JSONArray jsonCoordinates = coordinates.getJSONArray("coordinates");
            // The coordinate pair is ordered longitude then latitude, as in GeoJSON, so index 1 is
            // latitude.
            double lat = jsonCoordinates.getDouble(1);
            double lon = jsonCoordinates.getDouble(0);
            sp.setLatitude(lat);
            sp.setLongitude(lon);
        }
        return sp;
    }

    private void getJsonGoogle(String response) {
        if (!mTimeOut && response != null) {
            List<AddressPush> list = new ArrayList<>();
            try {
                JSONObject jObj = new JSONObject(response);
                // A reply with no "results" array throws and is reported as SERVER_ERROR.
                JSONArray places = jObj.getJSONArray("results");
                JSONObject place;
                for (int i = 0; i < places.length(); i++) {
                    place = (JSONObject) places.get(i);
                    AddressPush sp = new AddressPush();
                    sp.setDataType(1);
                    if (!place.isNull("place_id")) {
                        sp.setPlaceId(place.getString("place_id"));
                    }
                    sp.setPoint(place.optString("name", ""));
                    String vicinity = place.optString("vicinity", "");
                    // Removes the service's country and city suffixes from the vicinity. For
                    // example, "Main St 5, Kyiv" with the city Kyiv becomes "Main St 5".
                    sp.setStreet(vicinity.replace(", " + TaxiService.getInstance().getCountry(), "")
                            .replace(", " + TaxiService.getInstance().getCity(), "").trim());
                    JSONObject geometry = place.getJSONObject("geometry");
                    JSONObject lat_lng = geometry.getJSONObject("location");
                    // getString returns the number's text, which is then parsed back to double.
                    sp.setLatitude(Double.parseDouble(lat_lng.getString("lat")));
                    sp.setLongitude(Double.parseDouble(lat_lng.getString("lng")));
                    list.add(sp);
                }
                if (mListener != null) {
                    mListener.onSuccess(list);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onError(ServerFails.SERVER_ERROR);
                }
            }
        } else {
            if (mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
        }
    }

    /**
     * onError receives either HTTP_TIMEOUT or SERVER_ERROR. onSuccess receives the parsed places,
     * which can be an empty list from the Visicom or Google readers.
     */
    public interface OnNearestPlacesListen {

        void onError(ServerFails error);

        void onSuccess(List<AddressPush> list);
    }
}
