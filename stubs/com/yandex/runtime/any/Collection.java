// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.runtime.any;

public class Collection {
    private final Object[] items;

    public Collection(Object... items) { this.items = items; }

    /** The first item of the given class, or null. */
    public <T> T getItem(Class<T> cls) {
        for (Object o : items) if (cls.isInstance(o)) return cls.cast(o);
        return null;
    }
}
