// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.map;

public interface ClusterTapListener {
    /** true consumes the tap. */
    boolean onClusterTap(Cluster cluster);
}
