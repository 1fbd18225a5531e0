// Stand-in for Yandex MapKit's ImageProvider (MapKit is not served here): the image of a
// placemark, kept as a bitmap or as a drawable resource of a context.
package com.yandex.runtime.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Unlike MapKit's, this ImageProvider has no getImage(); its fields are never read.
 */
public class ImageProvider {

    private final Bitmap mBitmap;
    private final Context mContext;
    private final int mResourceId;

    private ImageProvider(Bitmap bitmap, Context context, int resourceId) {
        mBitmap = bitmap;
        mContext = context;
        mResourceId = resourceId;
    }

    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider(bitmap, null, 0);
    }

    public static ImageProvider fromResource(Context context, int resourceId) {
        return new ImageProvider(null, context, resourceId);
    }
}
