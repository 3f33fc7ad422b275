/*
 * Receives drag, fling and scale gestures; the second onScale overload also carries a pan offset
 * alongside the scale.
 */
package com.f2p.face2place.classes.photo_view;

interface OnGestureListener {

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX,
			float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);

    void onScale(float scaleFactor, float focusX, float focusY,
                 float dx, float dy);
}
