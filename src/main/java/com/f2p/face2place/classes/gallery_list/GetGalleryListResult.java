/*
 * Parcelable gallery item holding a media link, an optional comment, an optional thumbnail and an
 * optional type string such as "video". Parcelling lets a list of items travel as an intent extra
 * to the gallery screen. The getters turn null fields into empty strings.
 */
package com.f2p.face2place.classes.gallery_list;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GetGalleryListResult implements Parcelable {
    /**
     * Rebuilds items from a parcel through the protected Parcel constructor.
     */
    public static final Creator<GetGalleryListResult> CREATOR = new Creator<GetGalleryListResult>() {
        @Override
        public GetGalleryListResult createFromParcel(Parcel in) {
            return new GetGalleryListResult(in);
        }

        @Override
        public GetGalleryListResult[] newArray(int size) {
            return new GetGalleryListResult[size];
        }
    };
    private String comment;
    private String link;
    private String thumbnail;
    private String type;

    public GetGalleryListResult(@NonNull String link, @Nullable String comment, @Nullable String thumbnail) {
        this.link = link;
        this.comment = comment;
        this.thumbnail = thumbnail;
        this.type = type;
    }

    public GetGalleryListResult(@NonNull String link) {
        this.link = link;
    }

    public String getLink() {
        // Returns "" instead of null, so callers can use string methods without a null check.
        return link == null ? "" : link;
    }

    public String getComment() {
        return comment == null ? "" : comment;
    }

    public String getThumbnail() {
        return thumbnail == null ? "" : thumbnail;
    }

    public String getType() {
        return type == null ? "" : type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of link, comment, thumbnail and type must match the read order in the
        // Parcel constructor; any mismatch would shift values between fields.
        dest.writeString(this.link);
        dest.writeString(this.comment);
        dest.writeString(this.thumbnail);
        dest.writeString(this.type);
    }

    protected GetGalleryListResult(Parcel in) {
        this.link = in.readString();
        this.comment = in.readString();
        this.thumbnail = in.readString();
        this.type = in.readString();
    }

    public GetGalleryListResult(@NonNull String link, @Nullable String string, boolean isComment) {
        this.link = link;
        // The flag chooses whether the second string becomes the comment or the thumbnail; the
        // other field stays null.
        if (isComment) {
            this.comment = string;
        } else {
            this.thumbnail = string;
        }
    }

    public GetGalleryListResult(@NonNull String link, @Nullable String type) {
        this.link = link;
        this.type = type;
    }
}
