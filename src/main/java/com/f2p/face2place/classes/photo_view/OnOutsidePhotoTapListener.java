package com.f2p.face2place.classes.photo_view;

import android.widget.ImageView;

/**
 * A callback to be invoked when the ImageView is tapped with a single
 * tap outside the photo.
 * 
 */
public interface OnOutsidePhotoTapListener {

    /**
     * A callback to receive taps outside the photo. For taps on the photo itself use
     * {@link OnPhotoTapListener} instead.
     *
     * @param imageView - ImageView the user tapped.
     */
	void onOutsidePhotoTap(ImageView imageView);
    
}
