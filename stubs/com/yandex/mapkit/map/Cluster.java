// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Placemarks drawn as one: the appearance placemark sits at their mean position. */
public class Cluster {
    final List<PlacemarkMapObject> placemarks;
    final List<ClusterTapListener> tapListeners = new CopyOnWriteArrayList<>();
    final PlacemarkMapObject appearance;

    Cluster(List<PlacemarkMapObject> placemarks, Map map) {
        this.placemarks = placemarks;
        double lat = 0, lon = 0;
        for (PlacemarkMapObject p : placemarks) {
            p.cluster = this;
            lat += p.getGeometry().getLatitude();
            lon += p.getGeometry().getLongitude();
        }
        appearance = new PlacemarkMapObject(new Point(lat / placemarks.size(), lon / placemarks.size()));
        appearance.map = map;
        appearance.appearanceOf = this;
    }

    public PlacemarkMapObject getAppearance() { return appearance; }

    public int getSize() { return placemarks.size(); }

    public void addClusterTapListener(ClusterTapListener listener) {
        if (!tapListeners.contains(listener)) tapListeners.add(listener);
    }
}
