// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.search;

public class SuggestOptions {
    private int suggestTypes;

    /** An OR of SuggestType values; 0 means every type. */
    public SuggestOptions setSuggestTypes(int suggestTypes) {
        this.suggestTypes = suggestTypes;
        return this;
    }

    int getSuggestTypes() { return suggestTypes; }
}
