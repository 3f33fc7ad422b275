package com.f2p.face2place.classes.photo_view;

import android.view.View;

/**
 * A callback to be invoked when the ImageView is tapped with a single
 * tap.
 * 
 */
public interface OnViewTapListener {

    /**
     * A callback to receive where the user taps on the view.
     *
     * @param view - View the user tapped.
     * @param x - where the user tapped from the left of the View, as percentage of the
     *            View width.
     * @param y - where the user tapped from the top of the View, as percentage of the
     *            View height.
     */
    void onViewTap(View view, float x, float y);
    
}
