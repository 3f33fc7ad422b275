// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

/** The geographic points under the view's bottom-left and top-right corners. */
public class VisibleRegion {
    private final Point bottomLeft, topRight;

    public VisibleRegion(Point bottomLeft, Point topRight) {
        this.bottomLeft = bottomLeft;
        this.topRight = topRight;
    }

    public Point getBottomLeft() { return bottomLeft; }

    public Point getTopRight() { return topRight; }
}
