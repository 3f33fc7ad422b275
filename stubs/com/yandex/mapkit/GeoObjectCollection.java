// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit;

import java.util.List;

public class GeoObjectCollection {
    /**
     * An item here holds only an object, while MapKit's items may hold a nested collection
     * instead.
     */
    public static class Item {
        private final GeoObject obj;

        public Item(GeoObject obj) { this.obj = obj; }

        public GeoObject getObj() { return obj; }
    }

    private final List<Item> children;

    public GeoObjectCollection(List<Item> children) { this.children = children; }

    public List<Item> getChildren() { return children; }
}
