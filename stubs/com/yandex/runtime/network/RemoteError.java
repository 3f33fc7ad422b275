// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.runtime.network;

import com.yandex.runtime.Error;

/** The service answered with an error. */
public class RemoteError extends Error {
}
