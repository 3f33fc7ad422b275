// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.map;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class MapObject {
    BaseMapObjectCollection parent;
    Map map;
    float zIndex;
    private Object userData;
    private boolean draggable;

    public Object getUserData() { return userData; }

    public void setUserData(Object userData) { this.userData = userData; }

    /**
     * The flag is stored but never read, so objects cannot be dragged in this stub, unlike MapKit.
     */
    public void setDraggable(boolean draggable) { this.draggable = draggable; }

    /** Objects with a higher z-index are drawn above and tapped first. */
    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed();
    }

    void changed() {
        if (map != null) map.changed();
    }

    void draw(Canvas canvas, Paint paint) {
    }

    boolean hit(float x, float y) {
        return false;
    }
}
