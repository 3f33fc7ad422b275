package com.f2p.face2place.controllers.gallery;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gesture hooks for a gallery page. Unlike OnSwipeTouchListener it never consumes the touch, so
 * the zoomable view under it still pans and scales. Taps come twice: onClick(e, false) at once on
 * release, and onClick(e, true) once the tap is confirmed not to be part of a double tap; the
 * receiver picks the one matching its double-tap mode. onLongClick(true) starts a long press and
 * onLongClick(false) ends it on release or cancel.
 */
abstract class OnGalleryTouchListener implements View.OnTouchListener {

    private static final int SWIPE_THRESHOLD = 50;
    private static final int SWIPE_VELOCITY_THRESHOLD = 50;

    private final GestureDetector gestureDetector;
    private boolean isLongPressed = false;

    OnGalleryTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null) return false;
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only mostly vertical flings count; horizontal ones belong to the pager.
                if (Math.abs(diffY) > Math.abs(diffX) && Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) onSwipeDown();
                    else onSwipeUp();
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onClick(e, false);
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onClick(e, true);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onDoubleClick();
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                isLongPressed = true;
                onLongClick(true);
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isLongPressed) {
            isLongPressed = false;
            onLongClick(false);
        }
        return false;
    }

    public void onSwipeUp() { }

    public void onSwipeDown() { }

    public void onDoubleClick() { }

    public void onClick(MotionEvent event, Boolean isDoubleTapClick) { }

    public void onLongClick(Boolean isInBackground) { }
}
