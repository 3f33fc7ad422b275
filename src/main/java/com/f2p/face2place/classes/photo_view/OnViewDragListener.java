package com.f2p.face2place.classes.photo_view;

/**
 * Callback when the user dragging an ImageView.
 * Returns
 * dx - The change of the coordinate in the current viewport of the x-axis
 * dy - The change of the coordinate in the current viewport of the y-axis
 */
public interface OnViewDragListener {

    /**
     *
     * Callback for when the user drags the View.
     *
     * @param dx - dx The change of the coordinate in the current viewport of the x-axis
     * @param dy - dy The change of the coordinate in the current viewport of the y-axis
     */
    void onDrag(float dx, float dy);
}
