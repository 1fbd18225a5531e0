/*
 * Fetches the cars near a map point with the taxi server's info_cars GET command and passes them
 * as Driver objects to an OnCarPositionListener. The constructor starts the query. The base class
 * then calls onParse with the body text, or onError on a transport failure. Each of these ends in
 * one listener call, which is skipped when the listener is null.
 */
package org.ta.easy.queries.api;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Driver;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Asks the taxi server for the cars near a point (command "info_cars"). The query starts from the
 * constructor; the listener is called on the main thread, with an empty list when no car is near.
 */
public class InfoCars extends OkAsyncQuery {

    private final OnCarPositionListener mListener;

    public InfoCars(Options options, LatLng position, OnCarPositionListener listener) {
        mListener = listener;
        getQuery(options.getPointCommandUri("info_cars", position));
    }

    @Override
    protected void onParse(ResponseBody body, String result, String request, int code) {
        if (mListener == null) {
            return;
        }
        // A null body text is reported as a timeout rather than as a parse error.
        if (result == null) {
            mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }
        try {
            // getJSONArray throws when info_cars is missing or is not an array, so such an answer
            // becomes a SERVER_ERROR, not an empty list. An empty array does reach onSuccess, as
            // an empty list.
            JSONArray cars = new JSONObject(result).getJSONArray("info_cars");
            List<Driver> list = new ArrayList<>();
            for (int i = 0; i < cars.length(); i++) {
                // An element that is not an object throws and fails the whole answer, so no
                // partial list is ever delivered.
                list.add(new Driver(cars.getJSONObject(i)));
            }
            mListener.onSuccess(list);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    @Override
    protected void onError(IOException e, int code) {
        if (mListener != null) {
            mListener.onError(code == 0 ? ServerFails.HTTP_TIMEOUT : ServerFails.HTTP_OTHER);
        }
    }

    public interface OnCarPositionListener {
        void onError(ServerFails error);

        void onSuccess(List<Driver> carList);
    }
}
