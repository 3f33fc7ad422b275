// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.search;

import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.Error;
import com.yandex.runtime.network.NetworkError;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Suggests the Places whose names contain the text (case-insensitive, ё = е), of the requested
 * types: word-prefix matches inside the window first. A newer request drops an older pending one.
 */
public class SuggestSession {
    public interface SuggestListener {
        void onResponse(List<SuggestItem> items);

        void onError(Error error);
    }

    private static final int LIMIT = 10;
    private final SearchManager manager;
    private int requests;

    SuggestSession(SearchManager manager) { this.manager = manager; }

    /**
     * Only the type mask of options is read and the window only orders hits, while MapKit asks its
     * suggest server.
     */
    public void suggest(String text, BoundingBox window, SuggestOptions options, SuggestListener listener) {
        int request = ++requests;
        manager.handler.post(() -> {
            if (request != requests) return;
            List<Places.Place> all = Places.all();
            if (all == null) {
                listener.onError(new NetworkError());
                return;
            }
            String q = norm(text).trim();
            int types = options.getSuggestTypes();
            List<Places.Place> hits = new ArrayList<>();
            if (!q.isEmpty()) {
                for (Places.Place p : all) {
                    if ((types == 0 || (types & p.type) != 0) && norm(p.name).contains(q)) hits.add(p);
                }
            }
            hits.sort(Comparator.comparingInt(p -> rank(p, q, window)));
            List<SuggestItem> items = new ArrayList<>();
            for (Places.Place p : hits.subList(0, Math.min(LIMIT, hits.size()))) items.add(new SuggestItem(p.name + ", " + Places.CITY));
            listener.onResponse(items);
        });
    }

    private static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    private static int rank(Places.Place p, String q, BoundingBox box) {
        String name = norm(p.name);
        boolean prefix = name.startsWith(q) || name.contains(" " + q);
        return (inside(p.point, box) ? 0 : 2) + (prefix ? 0 : 1);
    }

    private static boolean inside(Point p, BoundingBox box) {
        return box != null && p.getLatitude() >= box.getSouthWest().getLatitude() && p.getLatitude() <= box.getNorthEast().getLatitude()
                && p.getLongitude() >= box.getSouthWest().getLongitude() && p.getLongitude() <= box.getNorthEast().getLongitude();
    }
}
