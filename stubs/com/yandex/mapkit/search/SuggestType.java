// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.search;

/** Bit flags for SuggestOptions.setSuggestTypes. */
public enum SuggestType {
    GEO(1), BIZ(2), TRANSIT(4);

    public final int value;

    SuggestType(int value) { this.value = value; }
}
