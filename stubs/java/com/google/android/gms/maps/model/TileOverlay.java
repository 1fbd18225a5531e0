// Stand-in for Google Play services' TileOverlay (the real maps library needs Google Play services
// on the device): a tile layer on the stand-in map that keeps its provider and leaves the map on
// remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;

    /** Made by GoogleMap.addTileOverlay; owner is the map's overlay list. */
    public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
        this.owner = owner;
        this.tileProvider = options.tileProvider;
    }

    public void remove() {
        owner.remove(this);
    }
}
