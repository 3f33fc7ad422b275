// Stand-in for the Unsplash photo picker (com.unsplash.pickerandroid.photopicker): the Unsplash service is not available here, so init has nothing to set up.
package com.unsplash.pickerandroid.photopicker;

import android.app.Application;

public final class UnsplashPhotoPicker {
    public static final UnsplashPhotoPicker INSTANCE = new UnsplashPhotoPicker();

    private UnsplashPhotoPicker() {}

    /**
     * Every argument is ignored, while the real picker keeps the keys, application and page size
     * for its Unsplash requests.
     */
    public void init(Application application, String accessKey, String secretKey, int pageSize) {}
}
