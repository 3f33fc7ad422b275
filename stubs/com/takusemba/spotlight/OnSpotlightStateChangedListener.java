// Stand-in for the Spotlight library (com.takusemba.spotlight): start and end of the whole spotlight.
package com.takusemba.spotlight;

public interface OnSpotlightStateChangedListener {
    void onStarted();
    void onEnded();
}
