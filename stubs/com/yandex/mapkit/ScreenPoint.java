// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit;

public class ScreenPoint {
    private final float x, y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }

    public float getY() { return y; }
}
