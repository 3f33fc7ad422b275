// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.search;

import com.yandex.runtime.Error;

/** One search request; its answer goes to the listener on the main looper. */
public class Session {
    public interface SearchListener {
        void onSearchResponse(Response response);

        void onSearchError(Error error);
    }

    /**
     * Offers no cancel, unlike MapKit's session, so a posted answer always reaches its listener.
     */
    Session() {
    }
}
