/*
 * Turns one URL template into tile URLs for a Google Maps tile overlay, filling in zoom, x and y
 * each time the map asks for a tile. Rows are passed on as Google numbers them, from the north,
 * and any failure gives null instead of a URL.
 */
package org.ta.easy.map;

import android.util.Log;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tiles from a URL template with {z}, {x} and {y} in it, e.g. "https://host/{z}/{x}/{y}.png".
 * A null or empty template gives no tiles.
 */
public class UrlTileProviderCustom extends UrlTileProvider {

    private static final String TAG = "UrlTileProviderCustom";
    private final String mTemplate;

    public UrlTileProviderCustom(int width, int height, String template) {
        super(width, height);
        mTemplate = template;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // Null tells the map there is no tile here, so an unset template leaves the overlay empty.
        if (mTemplate == null || mTemplate.isEmpty()) {
            return null;
        }
        // Only these three placeholders are filled; any other text in the template passes through
        // unchanged.
        String url = mTemplate.replace("{z}", String.valueOf(zoom))
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y));
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Bad tile url: " + url);
            return null;
        }
    }
}
