// Stand-in for Yandex MapKit's UserLocationLayer (MapKit is not served here): the layer that
// would show the device position on a map window; keeps whether it is shown and with heading.
package com.yandex.mapkit.user_location;

import com.yandex.mapkit.map.MapWindow;

public class UserLocationLayer {

    private final MapWindow mMapWindow;
    private boolean mVisible;
    private boolean mHeadingEnabled;

    public UserLocationLayer(MapWindow mapWindow) {
        mMapWindow = mapWindow;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setHeadingEnabled(boolean headingEnabled) {
        mHeadingEnabled = headingEnabled;
    }
}
