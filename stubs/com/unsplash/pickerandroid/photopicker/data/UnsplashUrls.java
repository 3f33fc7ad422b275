// Stand-in for the Unsplash photo picker's UnsplashUrls (com.unsplash.pickerandroid.photopicker.data): the photo's size URLs.
package com.unsplash.pickerandroid.photopicker.data;

public class UnsplashUrls {
    /**
     * Only the regular size is held; the real class also carries the other size URLs.
     */
    private final String regular;

    public UnsplashUrls(String regular) {
        this.regular = regular;
    }

    public String getRegular() {
        return regular;
    }
}
