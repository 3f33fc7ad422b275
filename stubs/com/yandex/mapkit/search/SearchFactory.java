// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.search;

import android.content.Context;

public class SearchFactory {
    private static SearchFactory instance;

    private SearchFactory() {
    }

    public static void initialize(Context context) {
        if (instance == null) instance = new SearchFactory();
    }

    public static SearchFactory getInstance() {
        if (instance == null) throw new IllegalStateException("SearchFactory.initialize was not called");
        return instance;
    }

    /**
     * The type is ignored, and every manager answers from the Places table.
     */
    public SearchManager createSearchManager(SearchManagerType type) {
        return new SearchManager();
    }
}
