// Stand-in for the Unsplash photo picker's UnsplashPhoto (com.unsplash.pickerandroid.photopicker.data): a Parcelable photo with its URLs.
package com.unsplash.pickerandroid.photopicker.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UnsplashPhoto implements Parcelable {
    private final UnsplashUrls urls;

    public UnsplashPhoto(UnsplashUrls urls) {
        this.urls = urls;
    }

    public UnsplashUrls getUrls() {
        return urls;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the regular URL is parcelled, while the real photo class parcels all of its fields.
        dest.writeString(urls.getRegular());
    }

    public static final Creator<UnsplashPhoto> CREATOR = new Creator<UnsplashPhoto>() {
        @Override
        public UnsplashPhoto createFromParcel(Parcel in) {
            return new UnsplashPhoto(new UnsplashUrls(in.readString()));
        }

        @Override
        public UnsplashPhoto[] newArray(int size) {
            return new UnsplashPhoto[size];
        }
    };
}
