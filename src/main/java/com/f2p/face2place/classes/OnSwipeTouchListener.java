/*
 * Feeds each touch to a GestureDetector and maps the gestures it reports to overridable no-op
 * hooks: swipes in four directions, click, double click and long click. onLongClick(Boolean)
 * receives true when a long press is recognised and false on every up or cancel, so subclasses can
 * track when a press ends.
 */
package com.f2p.face2place.classes;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context ctx){
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Thresholds are in pixels for distance and in pixels per second for velocity.
         */
        private static final int SWIPE_THRESHOLD = 50;
        private static final int SWIPE_VELOCITY_THRESHOLD = 50;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here lets the detector receive the rest of the gesture.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger axis decides: dx 80 and dy -30 count as horizontal, and they give a
                // right swipe if the x velocity is above 50.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onClick();
            // This also fires on the first tap of a double tap, so onClick runs before
            // onDoubleClick.
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleClick();
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            onLongClick();
            onLongClick(true);
            super.onLongPress(e);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // This runs on every up or cancel, even when there was no long press.
                onLongClick(false);
                break;
        }
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {

    }

    public void onSwipeLeft() {

    }

    public void onSwipeUp() {

    }

    public void onSwipeDown() {

    }

    public void onClick() {

    }

    public void onDoubleClick() {

    }

    public void onLongClick() {

    }

    public void onLongClick(Boolean enabled) {

    }
}
