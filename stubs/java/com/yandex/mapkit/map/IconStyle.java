// Stand-in for Yandex MapKit's IconStyle (MapKit is not served here): anchor, scale and rotation
// type of a placemark icon.
package com.yandex.mapkit.map;

import android.graphics.PointF;

public class IconStyle {

    private PointF anchor = new PointF(0.5f, 0.5f);
    private float scale = 1f;
    private RotationType rotationType = RotationType.NO_ROTATION;

    public IconStyle setAnchor(PointF anchor) {
        this.anchor = anchor;
        return this;
    }

    public IconStyle setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public IconStyle setRotationType(RotationType rotationType) {
        this.rotationType = rotationType;
        return this;
    }
}
