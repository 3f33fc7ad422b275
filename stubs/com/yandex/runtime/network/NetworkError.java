// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.runtime.network;

import com.yandex.runtime.Error;

/** The service's data could not be reached. */
public class NetworkError extends Error {
}
