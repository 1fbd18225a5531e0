// Stand-in for Yandex MapKit's CameraUpdateSource (MapKit is not served here): whether a camera
// change came from the user's gestures or from the application.
package com.yandex.mapkit.map;

public enum CameraUpdateSource {
    GESTURES,
    APPLICATION
}
