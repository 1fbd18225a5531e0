/*
 * Builds a GoogleMap through its hidden View constructor and lets ChooserMap configure it from
 * settings carrying each MapType. It then reads the map type and the tile overlays back from the
 * map's private fields. Each overlay's provider is asked for the url of one tile, after unwrapping
 * a CanvasTileProvider to the url provider inside, so the base map and tile address for each type
 * compare as a single string.
 */
package org.ta.easy.map;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.instances.TaxiServiceSettings;

@RunWith(RobolectricTestRunner.class)
public class ChooserMapTest {

    /**
     * Reads a private field declared on the object's own class only, not an inherited one; a
     * renamed field fails with NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The map type the map is set to, and the url of tile (1, 2) at zoom 3 of each overlay. */
    private static String chosen(MapType type) throws Exception {
        Constructor<GoogleMap> constructor = GoogleMap.class.getDeclaredConstructor(View.class);
        constructor.setAccessible(true);
        GoogleMap map = constructor.newInstance(new View(RuntimeEnvironment.getApplication()));
        // map_type is stored as the enum's ordinal, so reordering MapType changes which type a
        // stored number means.
        new ChooserMap(map, new TaxiServiceSettings(new JSONObject().put("map_type", type.ordinal())
                .put("map_tiles", "https://tiles.own.example/{z}/{x}/{y}.png"))).chooserMap();
        List<String> tiles = new ArrayList<>();
        for (Object overlay : (List<?>) field(map, "mTileOverlays")) {
            Object provider = field(overlay, "tileProvider");
            if (provider instanceof CanvasTileProvider) provider = field(provider, "mSource");
            tiles.add(((UrlTileProvider) provider).getTileUrl(1, 2, 3).toString());
        }
        return field(map, "mMapType") + " " + tiles;
    }

    @Test
    public void eachMapTypeGetsItsBaseMapAndTiles() throws Exception {
        // The Google types keep the normal base map with no overlays. OSM and YANDEX share one
        // tile source on an empty base map.
        String osm = GoogleMap.MAP_TYPE_NONE + " [https://tile.osmand.net/hd/3/1/2.png]";
        String google = GoogleMap.MAP_TYPE_NORMAL + " []";
        assertEquals(google, chosen(MapType.GOOGLE));
        assertEquals(google, chosen(MapType.GOOGLE_YANDEX));
        assertEquals(osm, chosen(MapType.OSM));
        assertEquals(osm, chosen(MapType.YANDEX));
        // VISICOM gives y as 5 instead of 2 at zoom 3, which matches a flipped row: 2^3 - 1 - 2 =
        // 5.
        assertEquals(GoogleMap.MAP_TYPE_NONE + " [https://tms1.visicom.ua/2.0.0/planet3/base/3/1/5.png]", chosen(MapType.VISICOM));
        assertEquals(GoogleMap.MAP_TYPE_NONE + " [https://tiles.own.example/3/1/2.png]", chosen(MapType.OSMPERSONAL));
        // OSMCUSTOMTILE ignores the map_tiles given in the settings and uses its own host.
        assertEquals(GoogleMap.MAP_TYPE_NONE + " [http://tiles.service.example:8061/hot/3/1/2.png]", chosen(MapType.OSMCUSTOMTILE));
    }
}
