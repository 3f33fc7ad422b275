// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.geometry;

public class Circle {
    private final Point center;
    private final float radius;

    /** radius in metres. */
    public Circle(Point center, float radius) {
        this.center = center;
        this.radius = radius;
    }

    public Point getCenter() { return center; }

    public float getRadius() { return radius; }
}
