// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.map;

/** Identifies a base-map object for Map.selectGeoObject. */
public class GeoObjectSelectionMetadata {
    private final String id, layerId;

    public GeoObjectSelectionMetadata(String id, String layerId) {
        this.id = id;
        this.layerId = layerId;
    }

    public String getId() { return id; }

    public String getLayerId() { return layerId; }
}
