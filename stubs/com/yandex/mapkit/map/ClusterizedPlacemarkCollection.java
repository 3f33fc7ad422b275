// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.map;

import com.yandex.mapkit.ScreenPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Placemarks that, once clusterPlacemarks was called, are grouped whenever the camera stops: below
 * minZoom, placemarks within clusterRadius (dp on screen) of a group's first one form a cluster.
 */
public class ClusterizedPlacemarkCollection extends BaseMapObjectCollection {
    private final ClusterListener listener;
    private final List<Cluster> clusters = new ArrayList<>();
    private double clusterRadius = -1;
    private int minZoom;

    ClusterizedPlacemarkCollection(ClusterListener listener) { this.listener = listener; }

    public void clusterPlacemarks(double clusterRadius, int minZoom) {
        this.clusterRadius = clusterRadius;
        this.minZoom = minZoom;
        recluster();
    }

    void recluster() {
        if (clusterRadius < 0 || map == null) return;
        for (MapObject o : children) ((PlacemarkMapObject) o).cluster = null;
        clusters.clear();
        if (map.getCameraPosition().getZoom() < minZoom) {
            double radius = clusterRadius * map.density();
            for (int i = 0; i < children.size(); i++) {
                PlacemarkMapObject first = (PlacemarkMapObject) children.get(i);
                if (first.cluster != null) continue;
                ScreenPoint a = map.toScreen(first.getGeometry());
                List<PlacemarkMapObject> group = new ArrayList<>();
                group.add(first);
                for (int j = i + 1; j < children.size(); j++) {
                    PlacemarkMapObject other = (PlacemarkMapObject) children.get(j);
                    ScreenPoint b = map.toScreen(other.getGeometry());
                    if (other.cluster == null && Math.hypot(a.getX() - b.getX(), a.getY() - b.getY()) < radius) group.add(other);
                }
                if (group.size() > 1) clusters.add(new Cluster(group, map));
            }
        }
        changed();
        for (Cluster c : new ArrayList<>(clusters)) listener.onClusterAdded(c);
    }

    @Override
    public void remove(MapObject object) {
        super.remove(object);
        Cluster cluster = object instanceof PlacemarkMapObject ? ((PlacemarkMapObject) object).cluster : null;
        if (cluster == null) return;
        cluster.placemarks.remove(object);
        ((PlacemarkMapObject) object).cluster = null;
        if (cluster.placemarks.size() < 2) {
            for (PlacemarkMapObject p : cluster.placemarks) p.cluster = null;
            clusters.remove(cluster);
        }
    }

    @Override
    public void clear() {
        for (MapObject o : children) ((PlacemarkMapObject) o).cluster = null;
        clusters.clear();
        super.clear();
    }

    @Override
    void collect(List<MapObject> out) {
        for (MapObject o : children) if (((PlacemarkMapObject) o).cluster == null) out.add(o);
        for (Cluster c : clusters) out.add(c.appearance);
    }
}
