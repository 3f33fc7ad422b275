// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.search;

import com.yandex.mapkit.GeoObjectCollection;

public class Response {
    private final GeoObjectCollection collection;

    Response(GeoObjectCollection collection) { this.collection = collection; }

    public GeoObjectCollection getCollection() { return collection; }
}
