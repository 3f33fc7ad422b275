// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit;

public class Animation {
    public enum Type { SMOOTH }

    private final float duration;

    /** duration in seconds. */
    public Animation(Type type, float duration) {
        this.duration = duration;
    }

    public float getDuration() { return duration; }
}
