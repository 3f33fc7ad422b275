// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.map;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.yandex.mapkit.ScreenRect;

/** Ties a Map to the view that shows it; MapView forwards drawing and touches here. */
public class MapWindow {
    final View view;
    final Map map;
    ScreenRect focusRect;

    public MapWindow(View view) {
        this.view = view;
        map = new Map(this);
    }

    public Map getMap() { return map; }

    /** The camera target is shown at the centre of this rect (of the view when null). */
    public void setFocusRect(ScreenRect focusRect) {
        this.focusRect = focusRect;
        map.changed();
    }

    public void draw(Canvas canvas) { map.draw(canvas); }

    public boolean onTouchEvent(MotionEvent event) { return map.onTouchEvent(event); }
}
