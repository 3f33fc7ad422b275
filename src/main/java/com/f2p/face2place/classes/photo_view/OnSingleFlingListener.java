package com.f2p.face2place.classes.photo_view;

import android.view.MotionEvent;

/**
 * A callback to be invoked when the ImageView
 * has a fling action and returns appropriate velocity as
 * 'pixels/second for x and y axis'
 *
 */
public interface OnSingleFlingListener {

    /**
     * A callback to receive upon single fling touch
     * gestures and returns pixels per second for x and y directions.
     *
     * @param e1 - the down motion event that started the fling
     * @param e2 - the move motion event that triggered the current onFling
     */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
