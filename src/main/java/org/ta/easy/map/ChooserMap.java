/*
 * Configures a GoogleMap's base layer from a MapType. Types not listed in the switch keep the
 * normal Google map. The listed types turn the base map off and add a tile overlay built from
 * URL-based tile providers. Create the object with either constructor, then call chooserMap; each
 * call adds one more overlay to the map.
 */
package org.ta.easy.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import org.ta.easy.instances.TaxiServiceSettings;

/**
 * Sets up the map type and tile overlay for the selected map provider
 */

public class ChooserMap {

    private final GoogleMap mGoogleMap;
    private final MapType mMapType;
    /**
     * Set only by the settings constructor and used as the tile URL template for OSMPERSONAL, so
     * with the type-only constructor it stays null.
     */
    private String mMapTile;

    public ChooserMap(GoogleMap map, MapType typeMap) {
        mGoogleMap = map;
        mMapType = typeMap;
    }
    public ChooserMap(GoogleMap map, TaxiServiceSettings settings) {
        mGoogleMap = map;
        mMapType = settings.getMapType();
        mMapTile = settings.getMapTilesUrl();
    }

    /**
     * mMapType must not be null, because a switch on a null enum throws NullPointerException.
     * YANDEX shares the OSM tile source.
     */
    public void chooserMap(){
        switch (mMapType){
            case VISICOM:
                Visicom();
                break;

            case YANDEX:
            case OSM:
                OpenStreet();
                break;

            case OSMPERSONAL:
                OpenStreetPersonal();
                break;

            case OSMCUSTOMTILE:
                OpenStreetCustom();
                break;

            default:
                Google();
                break;
        }
    }

    private void Google() {
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Uses 256-pixel tiles, unlike the 512-pixel tiles of the other overlays, and wraps the
     * provider in CanvasTileProvider before adding it.
     */
    private void Visicom() {
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        final TileProvider tileProvider = new UrlTileProviderVisicom(256, 256, Tiles.VISICOM);
          mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new CanvasTileProvider(tileProvider)));
    }

    private void OpenStreet() {
        final int TILE_WIDTH=512;
        final int TILE_HEIGHT=512;

        // MAP_TYPE_NONE hides Google's base tiles so that only the overlay is drawn.
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        final TileProvider tileProvider = new UrlTileProviderCustom(TILE_WIDTH, TILE_HEIGHT, "https://tile.osmand.net/hd/{z}/{x}/{y}.png");
        mGoogleMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(tileProvider));
    }

    private void OpenStreetCustom() {
        final int TILE_WIDTH=512;
        final int TILE_HEIGHT=512;


        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        final TileProvider tileProvider = new UrlTileProviderCustom(TILE_WIDTH, TILE_HEIGHT, "http://tiles.service.example:8061/hot/{z}/{x}/{y}.png");
        mGoogleMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(tileProvider));
    }

    private void OpenStreetPersonal() {
        final int TILE_WIDTH=512;
        final int TILE_HEIGHT=512;


        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        final TileProvider tileProvider = new UrlTileProviderCustom(TILE_WIDTH, TILE_HEIGHT, mMapTile);
        mGoogleMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(tileProvider));
    }
}
