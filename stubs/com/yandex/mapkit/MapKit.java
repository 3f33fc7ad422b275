// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit;

/** Counts onStart/onStop pairs; nothing native runs behind it. */
public class MapKit {
    private int started;

    public void onStart() { started++; }

    public void onStop() { if (started > 0) started--; }
}
