/*
 * Fetches the list of taxi services from a fixed directory endpoint, optionally filtered by a
 * location, and passes the parsed TaxiService objects to a listener. The constructor starts the
 * GET request, and onParse turns each element of the taxi_list array into a TaxiService. onError
 * marks the request as timed out, reports a reason and then asks the listener to read its cache.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class TaxiServices extends OkAsyncQuery {


    private final OnTaxiServiceTaskListener mListener;

    /**
     * Set by onError; once it is true, onParse reports HTTP_TIMEOUT instead of parsing the reply.
     */
    private boolean mTimeOut = false;

    public TaxiServices(LatLng latLng, OnTaxiServiceTaskListener listener) {

        mListener = listener;


        Uri.Builder builder = Uri.parse("https://taxi-list.example")
                .buildUpon()
                .encodedPath(String.format("/taxi_list/%s", "taxi_list_service.php"))
                .appendQueryParameter("get_taxi_list", "1")
                .appendQueryParameter("json_view", "1")
        ;

        // Coordinates are sent only when a location is given; without one the request asks for the
        // list with no location.
        if (latLng != null)
            builder.appendQueryParameter("lat", String.valueOf(latLng.latitude))
                    .appendQueryParameter("lng", String.valueOf(latLng.longitude));

        getQuery(builder.build().toString());
    }

    @Override
    protected void onParse(ResponseBody body, String response, String requestUrl, int code) {
        if (mTimeOut || response == null) {
            if (mListener != null)
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }
        List<TaxiService> taxiServices = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getJSONArray throws when the key is missing or not an array, so that case reaches
            // the catch and is reported as SERVER_ERROR.
            JSONArray taxi_list = jsonObject.getJSONArray("taxi_list");

            if (taxi_list == null) {
                if (mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
                return;
            }

            for (int i = 0; i < taxi_list.length(); i++) {
                taxiServices.add(new TaxiService(taxi_list.getJSONObject(i)));
            }

            // An empty list triggers no callback at all: the listener gets neither onSuccess nor
            // onError.
            if (mListener != null) {
                if (!taxiServices.isEmpty())
                    mListener.onSuccess(taxiServices);
            }




        } catch (JSONException e) {
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }

    }

    @Override
    public void onError(IOException e, int code) {
        mTimeOut = true;

        if (mListener != null) {
            // A code from 200 to 300 gives SERVER_ERROR, and any other code gives HTTP_OTHER.
            // onCacheRead then follows in both cases.
            if(code>=HttpURLConnection.HTTP_OK && code<= HttpURLConnection.HTTP_MULT_CHOICE)mListener.onError(ServerFails.SERVER_ERROR);
            else mListener.onError(ServerFails.HTTP_OTHER);
            mListener.onCacheRead();
        }
    }

    public interface OnTaxiServiceTaskListener {

        void onSuccess(List<TaxiService> taxiServices);

        void onError(ServerFails reason);

        void onCacheRead();


    }

}
