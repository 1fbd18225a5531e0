// Stand-in for Google Play services' TileProvider (the real maps library needs Google Play
// services on the device): gives the tile image for x, y and zoom; NO_TILE for none.
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
