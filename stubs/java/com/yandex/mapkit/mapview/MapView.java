// Stand-in for Yandex MapKit's MapView (MapKit is not served here): a plain FrameLayout, usable
// from layouts, that holds a MapWindow with its Map and converts between map points and pixels.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;

public class MapView extends FrameLayout {

    private final MapWindow mMapWindow;
    private boolean mStarted;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMapWindow = new MapWindow(this);
    }

    public Map getMap() {
        return mMapWindow.getMap();
    }

    public MapWindow getMapWindow() {
        return mMapWindow;
    }

    public void onStart() {
        mStarted = true;
    }

    public void onStop() {
        mStarted = false;
    }

    public ScreenPoint worldToScreen(Point worldPoint) {
        return mMapWindow.worldToScreen(worldPoint);
    }

    public Point screenToWorld(ScreenPoint screenPoint) {
        return mMapWindow.screenToWorld(screenPoint);
    }
}
