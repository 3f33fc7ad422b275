// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.search;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.GeoObjectCollection;
import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.network.NetworkError;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Answers from the Places table, on the main looper. */
public class SearchManager {
    /** Reverse search finds places within this many metres of the point. */
    private static final double RADIUS = 50000;
    private static final int LIMIT = 10;
    final Handler handler = new Handler(Looper.getMainLooper());

    SearchManager() {
    }

    public SuggestSession createSuggestSession() {
        return new SuggestSession(this);
    }

    /** The named places nearest to point, nearest first; NetworkError when the data can't be read. */
    public Session submit(Point point, Integer zoom, SearchOptions options, Session.SearchListener listener) {
        handler.post(() -> {
            List<Places.Place> all = Places.all();
            if (all == null) {
                listener.onSearchError(new NetworkError());
                return;
            }
            List<Places.Place> near = new ArrayList<>();
            for (Places.Place p : all) if (Places.distance(p.point, point) <= RADIUS) near.add(p);
            near.sort(Comparator.comparingDouble(p -> Places.distance(p.point, point)));
            List<GeoObjectCollection.Item> items = new ArrayList<>();
            for (Places.Place p : near.subList(0, Math.min(LIMIT, near.size()))) items.add(new GeoObjectCollection.Item(p.toGeoObject()));
            listener.onSearchResponse(new Response(new GeoObjectCollection(items)));
        });
        return new Session();
    }
}
