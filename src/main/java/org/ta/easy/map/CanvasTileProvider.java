/*
 * Wraps another tile provider and hands each of its tiles on redrawn at 512 by 512 px. A real tile
 * is decoded, scaled onto a fresh canvas with bitmap filtering and encoded again as PNG. Null
 * tiles, NO_TILE and tiles without data pass through untouched. Data that cannot be decoded
 * becomes NO_TILE.
 */
package org.ta.easy.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

/**
 * Draws the tiles of another provider through a canvas at 512 px, the size of the other overlays,
 * so 256 px tiles are smoothed up instead of being shown small and sharp-edged.
 */
public class CanvasTileProvider implements TileProvider {

    private static final int TILE_SIZE = 512;
    private final TileProvider mSource;

    public CanvasTileProvider(TileProvider source) {
        mSource = source;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Tile tile = mSource.getTile(x, y, zoom);
        // null asks the map to try again later; NO_TILE means there is none: both pass as they are
        if (tile == null || tile == NO_TILE || tile.data == null) {
            return tile;
        }
        // decodeByteArray gives null for bytes that are not an image, and that tile is reported as
        // absent instead of being asked for again.
        Bitmap source = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        if (source == null) {
            return NO_TILE;
        }
        Bitmap bitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A null source rect draws the whole source image, and the filter flag smooths the
        // enlargement, so a 256 px tile spreads each pixel over a blended 2 by 2 area.
        canvas.drawBitmap(source, null, new Rect(0, 0, TILE_SIZE, TILE_SIZE),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // Both bitmaps are recycled only after compress has written the bytes, since a recycled
        // bitmap can no longer be drawn or compressed.
        source.recycle();
        bitmap.recycle();
        return new Tile(TILE_SIZE, TILE_SIZE, stream.toByteArray());
    }
}
