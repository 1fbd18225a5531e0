/*
 * Builds the Google Places nearby-search URL for a point from an API key and an optional language.
 * setLanguage returns the same object, so it can be chained after the constructor. getNearBySearch
 * reads the language each time it is called, so a later setLanguage changes later URLs.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

/**
 * Builds the Google Places requests; NearestPlaces reads their answers.
 */
public class GoogleApi {

    private static final String NEARBY_SEARCH = "https://maps.googleapis.com/maps/api/place/nearbysearch/json";
    /** Radius of the nearby search, in metres. */
    private static final int NEARBY_RADIUS = 100;

    private final String mKey;
    /**
     * Not final: it stays null until setLanguage is called, and no language parameter is sent in
     * that case.
     */
    private String mLanguage;

    public GoogleApi(String key) {
        mKey = key;
    }

    /**
     * @param language language of the names in the answer; null or empty leaves Google's default
     */
    public GoogleApi setLanguage(String language) {
        mLanguage = language;
        return this;
    }

    /**
     * @return url of the places around the location; the answer lists them under "results"
     */
    public String getNearBySearch(LatLng location) {
        // The point goes in as latitude then longitude, for example 50.5,30.25, and the radius is
        // always the fixed 100 metres.
        Uri.Builder builder = Uri.parse(NEARBY_SEARCH).buildUpon()
                .appendQueryParameter("location", location.latitude + "," + location.longitude)
                .appendQueryParameter("radius", String.valueOf(NEARBY_RADIUS))
                .appendQueryParameter("key", mKey);
        if (mLanguage != null && !mLanguage.isEmpty()) {
            builder.appendQueryParameter("language", mLanguage);
        }
        // A new builder is made on each call, so repeated calls never pile up parameters.
        return builder.build().toString();
    }
}
