// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.indoor;

public interface IndoorStateListener {
    void onActivePlanFocused(IndoorPlan plan);

    void onActivePlanLeft();

    void onActiveLevelChanged(String levelId);
}
