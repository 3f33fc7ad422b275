// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.user_location;

/** Only named as a field type by the app; it never creates one. */
public interface UserLocationLayer {
}
