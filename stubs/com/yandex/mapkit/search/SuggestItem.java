// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.search;

public class SuggestItem {
    private final String displayText;

    SuggestItem(String displayText) { this.displayText = displayText; }

    public String getDisplayText() { return displayText; }
}
