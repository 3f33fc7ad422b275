// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.layers;

import com.yandex.mapkit.GeoObject;

public class GeoObjectTapEvent {
    private final GeoObject geoObject;

    public GeoObjectTapEvent(GeoObject geoObject) { this.geoObject = geoObject; }

    public GeoObject getGeoObject() { return geoObject; }
}
