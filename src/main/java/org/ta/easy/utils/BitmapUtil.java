/*
 * Turns drawable resources into bitmaps for Google Maps marker icons. getBitmap, or a tinted draw,
 * makes the bitmap, and bitmapSizeByScale scales it and wraps it with BitmapDescriptorFactory.
 * Vector and other non-bitmap drawables go through draw, which paints them onto a new ARGB_8888
 * canvas. saveImageFile, the only static method, writes a bitmap as PNG to a fixed file under the
 * app's files directory.
 */
package org.ta.easy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps for map markers, and saving a picture to the app's files.
 */
public class BitmapUtil {

    private static final String TAG = "BitmapUtil";
    private static final String AVATAR_FILE = "taxiadmin";

    /**
     * Draws a drawable resource (bitmap or vector) into a bitmap of its own size.
     *
     * @return null when the resource is not a drawable
     */
    @Nullable
    public Bitmap getBitmap(Context context, @DrawableRes int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap is returned as it is, without drawing. A bitmap drawable
        // that has no bitmap falls through to draw.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return draw(drawable);
    }

    /**
     * @return the bitmap scaled by scale as a marker icon, null when there is no bitmap
     */
    @Nullable
    public BitmapDescriptor bitmapSizeByScale(@Nullable Bitmap bitmap, float scale) {
        if (bitmap == null) {
            return null;
        }
        // Each side is rounded and kept at least 1 pixel. For example, 40x60 at scale 0.5 gives
        // 20x30. At 0.01 the sides round to 0 and 1, which become 1x1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    @Nullable
    public BitmapDescriptor bitmapSizeByScale(Context context, @DrawableRes int drawableId, float scale) {
        // Null comes back when the resource gives no drawable, through getBitmap's null.
        return bitmapSizeByScale(getBitmap(context, drawableId), scale);
    }

    /**
     * Like {@link #bitmapSizeByScale(Context, int, float)}, with the drawable tinted by a color
     * resource.
     */
    @Nullable
    public BitmapDescriptor bitmapSizeByScale(Context context, @DrawableRes int drawableId,
                                              @ColorRes int colorId, float scale) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state, so the tint does not carry over to other
        // drawables loaded from the same resource.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorId));
        // The drawable is always drawn here, even for a bitmap resource, so the tint ends up in
        // the pixels.
        return bitmapSizeByScale(draw(drawable), scale);
    }

    /**
     * Saves the bitmap as the app's avatar picture, replacing the previous one.
     *
     * @return the file's path, null when it could not be written
     */
    @Nullable
    public static String saveImageFile(Context context, Bitmap bitmap) {
        // The file name is fixed, so each save overwrites the last picture.
        File file = new File(context.getFilesDir(), AVATAR_FILE);
        // try-with-resources closes the stream on every path, including the early null return.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value. When compress returns false, null is
            // returned just as for an IOException.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Saving the picture failed", e);
            return null;
        }
    }

    private Bitmap draw(Drawable drawable) {
        // A drawable with no intrinsic size reports -1, which becomes 1 so that createBitmap gets
        // a valid size.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before draw; otherwise the drawable paints into its previous or
        // empty bounds.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
