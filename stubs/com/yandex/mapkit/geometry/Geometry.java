// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.geometry;

public class Geometry {
    private final Point point;

    private Geometry(Point point) { this.point = point; }

    public static Geometry fromPoint(Point point) { return new Geometry(point); }

    /** Null when the geometry is not a point. */
    public Point getPoint() { return point; }
}
