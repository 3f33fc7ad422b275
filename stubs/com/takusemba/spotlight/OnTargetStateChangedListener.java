// Stand-in for the Spotlight library (com.takusemba.spotlight): start and end of one target.
package com.takusemba.spotlight;

public interface OnTargetStateChangedListener<T> {
    void onStarted(T target);
    void onEnded(T target);
}
