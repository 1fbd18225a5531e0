// Stand-in for Yandex MapKit's MapKit (MapKit is not served here): counts its started users and
// makes user location layers for a map window.
package com.yandex.mapkit;

import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.user_location.UserLocationLayer;

public class MapKit {

    private final String mApiKey;
    private int mStarted;

    MapKit(String apiKey) {
        mApiKey = apiKey;
    }

    public UserLocationLayer createUserLocationLayer(MapWindow mapWindow) {
        return new UserLocationLayer(mapWindow);
    }

    public void onStart() {
        mStarted++;
    }

    public void onStop() {
        if (mStarted > 0) mStarted--;
    }
}
