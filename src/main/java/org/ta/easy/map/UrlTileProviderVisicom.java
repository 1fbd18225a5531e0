/*
 * Google Maps tile provider that takes each address from a Tiles constant, which handles the
 * server rotation and the row flip, and only turns the text into a URL.
 */
package org.ta.easy.map;

import android.util.Log;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tiles from one of the {@link Tiles} servers (Visicom numbers its rows from the south).
 */
public class UrlTileProviderVisicom extends UrlTileProvider {

    private static final String TAG = "UrlTileProviderVisicom";
    private final Tiles mTiles;

    public UrlTileProviderVisicom(int width, int height, Tiles tiles) {
        super(width, height);
        mTiles = tiles;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // Passes Google's north-first y; getUrl does the flip itself.
        String url = mTiles.getUrl(x, y, zoom);
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Bad tile url: " + url);
            return null;
        }
    }
}
