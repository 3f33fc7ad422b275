// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.runtime;

/** Base of the errors MapKit reports to listeners. */
public class Error {
}
