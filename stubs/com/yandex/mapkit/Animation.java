// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit;

public class Animation {
    public enum Type { SMOOTH }

    private final Type type;
    private final float duration;

    /** duration in seconds. */
    public Animation(Type type, float duration) {
        this.type = type;
        this.duration = duration;
    }

    public float getDuration() { return duration; }
}
