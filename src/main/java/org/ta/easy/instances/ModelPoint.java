/*
 * Holds a place parsed from JSON and, at construction, works out its straight-line distance in
 * meters from the search center with Location.distanceBetween. The distance is fixed once computed
 * and does not follow later moves of the user.
 */
package org.ta.easy.instances;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

/**
 * A named place the service marks on the map, with its distance from the point it was searched
 * around.
 */
public class ModelPoint {

    private final int _id;
    private final String _name;
    private final LatLng _latlng;
    private final float _distance;

    /**
     * center is the point the places were searched around; the distance is measured from it.
     */
    public ModelPoint(JSONObject obj, LatLng center) {
        _id = obj.optInt("id", 0);
        _name = obj.optString("name", "");
        // Missing coordinates give 0, 0, and the distance is then measured to that position.
        _latlng = new LatLng(obj.optDouble("lat", 0), obj.optDouble("lng", 0));
        // distanceBetween writes the distance into the first element of the array and fills later
        // elements with bearings only when the array is longer, so one slot is enough.
        float[] result = new float[1];
        Location.distanceBetween(center.latitude, center.longitude, _latlng.latitude, _latlng.longitude, result);
        _distance = result[0];
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public LatLng getLatLng() {
        return _latlng;
    }

    public float getDistanceInMeter() {
        return _distance;
    }

    /**
     * A point without a name is empty.
     */
    public boolean isEmpty() {
        return _name == null || _name.trim().isEmpty();
    }
}
