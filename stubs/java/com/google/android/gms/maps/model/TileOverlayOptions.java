// Stand-in for Google Play services' TileOverlayOptions (the real maps library needs Google Play
// services on the device): the tile provider a tile overlay is added with.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
