// Stand-in for Yandex MapKit's MapKitFactory (MapKit is not served here): keeps the API key and
// the one MapKit made by initialize.
package com.yandex.mapkit;

import android.content.Context;

public class MapKitFactory {

    private static String sApiKey;
    private static MapKit sInstance;

    public static void setApiKey(String apiKey) {
        sApiKey = apiKey;
    }

    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new MapKit(sApiKey);
        }
    }

    public static MapKit getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("MapKitFactory.initialize must be called first");
        }
        return sInstance;
    }
}
