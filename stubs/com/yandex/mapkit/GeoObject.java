// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit;

import com.yandex.mapkit.geometry.Geometry;
import com.yandex.runtime.any.Collection;

import java.util.List;

/**
 * It carries only a name, geometry and metadata, while MapKit's GeoObject also has a description,
 * a bounding box and references.
 */
public class GeoObject {
    private final String name;
    private final List<Geometry> geometry;
    private final Collection metadata;

    public GeoObject(String name, List<Geometry> geometry, Collection metadata) {
        this.name = name;
        this.geometry = geometry;
        this.metadata = metadata;
    }

    public String getName() { return name; }

    public List<Geometry> getGeometry() { return geometry; }

    public Collection getMetadataContainer() { return metadata; }
}
