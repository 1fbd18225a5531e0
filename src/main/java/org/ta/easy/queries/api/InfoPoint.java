/*
 * Looks up the service's place points around a map point with the info_point GET command and
 * reports them as ModelPoint objects to an OnPointMapListener. The constructor stores the
 * position, registers the optional finally callback, and only then starts the query, so both are
 * in place before any answer. onParse or onError then makes one listener call. Unlike InfoCars, a
 * missing list is not an error here and leads to onPointsEmpty.
 */
package org.ta.easy.queries.api;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.ModelPoint;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Asks the taxi server for the service's place points near a point (command "info_point"), nearest
 * first. The query starts from the constructor; the listener is called on the main thread and the
 * finally callback, when given, after it.
 */
public class InfoPoint extends OkAsyncQuery {

    /**
     * Kept so that each ModelPoint is built relative to the point that was asked about.
     */
    private final LatLng mPosition;
    private final OnPointMapListener mListener;

    public InfoPoint(Options options, LatLng position, OnPointMapListener listener,
                     @Nullable OnFinallyQuery query) {
        mPosition = position;
        mListener = listener;
        // Must come before getQuery so the callback is registered before the query can finish.
        setOnFinallyQuery(query);
        getQuery(options.getPointCommandUri("info_point", position));
    }

    @Override
    protected void onParse(ResponseBody body, String result, String request, int code) {
        if (mListener == null) {
            return;
        }
        if (result == null) {
            mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }
        try {
            // optJSONArray gives null for a missing or non-array info_point, and that case is
            // handled as no points.
            JSONArray points = new JSONObject(result).optJSONArray("info_point");
            List<ModelPoint> list = new ArrayList<>();
            if (points != null) {
                for (int i = 0; i < points.length(); i++) {
                    // An element that is not an object throws and turns the whole answer into a
                    // SERVER_ERROR.
                    list.add(new ModelPoint(points.getJSONObject(i), mPosition));
                }
            }
            // A missing array and an empty one both end in onPointsEmpty, so onPointsFound always
            // receives at least one point.
            if (list.isEmpty()) {
                mListener.onPointsEmpty();
            } else {
                mListener.onPointsFound(list);
            }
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

    public interface OnPointMapListener {
        void onError(ServerFails error);

        void onPointsFound(List<ModelPoint> points);

        void onPointsEmpty();
    }
}
