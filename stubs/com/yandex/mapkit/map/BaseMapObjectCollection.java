// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Common part of the plain and the clusterized collections. */
public abstract class BaseMapObjectCollection extends MapObject {
    final List<MapObject> children = new ArrayList<>();
    final List<MapObjectTapListener> tapListeners = new CopyOnWriteArrayList<>();

    <T extends MapObject> T add(T object) {
        object.parent = this;
        object.map = map;
        children.add(object);
        changed();
        return object;
    }

    public PlacemarkMapObject addPlacemark(Point point) {
        return add(new PlacemarkMapObject(point));
    }

    public PlacemarkMapObject addPlacemark(Point point, ViewProvider view) {
        PlacemarkMapObject placemark = addPlacemark(point);
        placemark.setView(view);
        return placemark;
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image) {
        PlacemarkMapObject placemark = addPlacemark(point);
        placemark.setIcon(image);
        return placemark;
    }

    /** Listens to taps on every object of this collection and of collections inside it. */
    public void addTapListener(MapObjectTapListener listener) {
        if (!tapListeners.contains(listener)) tapListeners.add(listener);
    }

    /** An object that is not in this collection is ignored. */
    public void remove(MapObject object) {
        if (children.remove(object)) {
            object.parent = null;
            changed();
        }
    }

    public void clear() {
        for (MapObject o : children) o.parent = null;
        children.clear();
        changed();
    }

    /** Adds the drawable objects, nested collections flattened. */
    void collect(List<MapObject> out) {
        for (MapObject o : children) {
            if (o instanceof BaseMapObjectCollection) ((BaseMapObjectCollection) o).collect(out);
            else out.add(o);
        }
    }
}
