// Stand-in for Google Play services' OnMapReadyCallback (the real maps library needs Google Play
// services on the device): told by SupportMapFragment.getMapAsync when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
