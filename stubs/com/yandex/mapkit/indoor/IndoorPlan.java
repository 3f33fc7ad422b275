// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.indoor;

import java.util.List;

public class IndoorPlan {
    private final List<IndoorLevel> levels;
    private final List<IndoorStateListener> listeners;
    private String activeLevelId;

    /** listeners: the map's indoor listeners, told when the active level changes. */
    public IndoorPlan(List<IndoorLevel> levels, String activeLevelId, List<IndoorStateListener> listeners) {
        this.levels = levels;
        this.activeLevelId = activeLevelId;
        this.listeners = listeners;
    }

    public List<IndoorLevel> getLevels() { return levels; }

    public String getActiveLevelId() { return activeLevelId; }

    public void setActiveLevelId(String id) {
        if (id.equals(activeLevelId)) return;
        activeLevelId = id;
        for (IndoorStateListener l : listeners) l.onActiveLevelChanged(id);
    }
}
