// Stand-in for Yandex MapKit's CameraListener (MapKit is not served here): told of every camera
// change of a Map, with finished true once the camera has stopped.
package com.yandex.mapkit.map;

public interface CameraListener {

    void onCameraPositionChanged(Map map, CameraPosition cameraPosition,
                                 CameraUpdateSource cameraUpdateSource, boolean finished);
}
