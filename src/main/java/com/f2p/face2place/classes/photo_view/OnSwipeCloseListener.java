package com.f2p.face2place.classes.photo_view;

/**
 * A callback to be invoked when the swipe close action of an ImageView occurs.
 *
 */
public interface OnSwipeCloseListener {

    /**
     * We return current progress percentage when an
     * ImageView has swiped verticaly downward
     *
     * @param percent current swipe distance
     */
    void onProgress(float percent);

    /**
     * We call this when an
     * ImageView has swiped verticaly downward less than threshold distance
     */
    void onCancel();

    /**
     * We call this when an
     * ImageView to be closed
     */
    void onFinish();
}
