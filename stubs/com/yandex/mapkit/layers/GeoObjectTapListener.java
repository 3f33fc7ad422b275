// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.layers;

public interface GeoObjectTapListener {
    /** true consumes the tap. */
    boolean onObjectTap(GeoObjectTapEvent event);
}
