// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public interface MapObjectTapListener {
    /** true consumes the tap. */
    boolean onMapObjectTap(MapObject mapObject, Point point);
}
