// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;

public class MapObjectCollection extends BaseMapObjectCollection {

    MapObjectCollection(Map map) { this.map = map; }

    /** strokeWidth in dp; colours are ARGB. */
    public CircleMapObject addCircle(Circle circle, int strokeColor, float strokeWidth, int fillColor) {
        return add(new CircleMapObject(circle, strokeColor, strokeWidth, fillColor));
    }

    public MapObjectCollection addCollection() {
        return add(new MapObjectCollection(map));
    }

    public ClusterizedPlacemarkCollection addClusterizedPlacemarkCollection(ClusterListener listener) {
        ClusterizedPlacemarkCollection collection = add(new ClusterizedPlacemarkCollection(listener));
        map.clusterCollections.add(collection);
        return collection;
    }
}
