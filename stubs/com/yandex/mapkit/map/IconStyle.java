// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.map;

/** Default style: the icon is centred on the placemark's point. */
public class IconStyle {
}
