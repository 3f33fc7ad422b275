/*
 * Holds a status code and one result record with id and display strings, a user record, a place
 * record, a map record with coordinates, and a gallery list. Each gallery entry carries a
 * timestamp pair, reaction counts with per-user entries, and a comments record. Objects are built
 * from the leaves up and handed to each parent's constructor; getters return the same objects, and
 * nothing computes, validates or links values between records. Every nested class is inner, so
 * each needs an existing GetCheckinInfo as enclosing instance and keeps that hidden reference.
 */
package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

public class GetCheckinInfo {

    /**
     * Null is allowed here, and unboxing a null status throws NullPointerException.
     */
    private Integer status;
    private GetCheckinInfoResult result;

    public GetCheckinInfo(Integer status, GetCheckinInfoResult result) {
        this.status = status;
        this.result = result;
    }

    public Integer getStatus() {
        return status;
    }

    public GetCheckinInfoResult getResult() {
        return result;
    }

    /**
     * Top-level result holding thirteen values, each stored as given.
     */
    public class GetCheckinInfoResult {

        /**
         * The constructor interleaves these Strings with user, place, map and gallery, so match
         * call sites to the parameter list, not this declaration.
         */
        private String id, name, icon, thumbnail, address, city, content_type,
                primary_color, promo_icon;
        private GetCheckinInfoUser user;
        private GetCheckinInfoMap map;
        private GetCheckinInfoPlace place;
        private ArrayList<GetCheckinInfoGallery> gallery;

        public GetCheckinInfoResult(String id, String name, GetCheckinInfoUser user, GetCheckinInfoPlace place,
                                    String icon, String thumbnail, String address, String city,
                                    GetCheckinInfoMap map, String content_type, ArrayList<GetCheckinInfoGallery> gallery,
                                    String primary_color, String promo_icon) {
            this.id = id;
            this.name = name;
            this.user = user;
            this.place = place;
            this.icon = icon;
            this.thumbnail = thumbnail;
            this.address = address;
            this.city = city;
            this.map = map;
            this.content_type = content_type;
            this.gallery = gallery;
            this.primary_color = primary_color;
            this.promo_icon = promo_icon;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public GetCheckinInfoUser getUser() {
            return user;
        }

        public GetCheckinInfoPlace getPlace() {
            return place;
        }

        public String getIcon() {
            return icon;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public GetCheckinInfoMap getMap() {
            return map;
        }

        public String getContentType() {
            return content_type;
        }

        /**
         * Returns the gallery list itself, so adding an entry through it changes this result.
         */
        public ArrayList<GetCheckinInfoGallery> getGallery() {
            return gallery;
        }

        public String getPrimaryColor() {
            return primary_color;
        }

        public String getPromoIcon() {
            return promo_icon;
        }

    }

    /**
     * User summary with id, name, avatar and chat strings plus a subscribed flag; the flag is
     * fourth in the constructor, before chat.
     */
    public class GetCheckinInfoUser {

        private String id, name, avatar, chat;
        private Boolean subscribed;

        public GetCheckinInfoUser(String id, String name, String avatar, Boolean subscribed, String chat) {
            this.id = id;
            this.name = name;
            this.avatar = avatar;
            this.subscribed = subscribed;
            this.chat = chat;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }

        public Boolean getSubscribed() {
            return subscribed;
        }

        public String getChat() {
            return chat;
        }

    }

    /**
     * Place reference with its own subscribed flag, stored separately from the user's and never
     * compared with it here.
     */
    public class GetCheckinInfoPlace {

        private String id;
        private Boolean subscribed;

        public GetCheckinInfoPlace(String id, Boolean subscribed) {
            this.id = id;
            this.subscribed = subscribed;
        }

        public String getId() {
            return id;
        }

        public Boolean getSubscribed() {
            return subscribed;
        }

    }

    /**
     * A null location is stored without complaint, so callers of getLocation must check it before
     * reading coordinates.
     */
    public class GetCheckinInfoMap {

        private String point_icon;
        private GetCheckinInfoMapLocation location;

        public GetCheckinInfoMap(String point_icon, GetCheckinInfoMapLocation location) {
            this.point_icon = point_icon;
            this.location = location;
        }

        public String getPointIcon() {
            return point_icon;
        }

        public GetCheckinInfoMapLocation getLocation() {
            return location;
        }

    }

    /**
     * Coordinates are boxed and stored with no range check.
     */
    public class GetCheckinInfoMapLocation {

        private Double latitude, longitude;

        public GetCheckinInfoMapLocation(Double latitude, Double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

    }

    /**
     * Gallery entry made of eight strings, three nested records and a muted flag. The
     * twelve-parameter constructor mixes them, so swapping url and type still compiles.
     */
    public class GetCheckinInfoGallery {

        /**
         * url, link, original_file, preview and download_url are separate strings, and nothing
         * here derives one from another.
         */
        private String id, url, type, caption, link, original_file, preview, download_url;
        private GetCheckinInfoGalleryTimestamp timestamp;
        private GetCheckinInfoGalleryReactions reactions;
        private GetCheckinInfoGalleryComments comments;
        /**
         * Boxed flag, so if (getMuted()) throws NullPointerException when it is null.
         */
        private Boolean muted;

        public GetCheckinInfoGallery(String id, String url, String type, String caption,
                                     GetCheckinInfoGalleryTimestamp timestamp, GetCheckinInfoGalleryReactions reactions,
                                     String link, GetCheckinInfoGalleryComments comments, Boolean muted,
                                     String original_file, String preview, String download_url) {
            this.id = id;
            this.url = url;
            this.type = type;
            this.caption = caption;
            this.timestamp = timestamp;
            this.reactions = reactions;
            this.link = link;
            this.comments = comments;
            this.muted = muted;
            this.original_file = original_file;
            this.preview = preview;
            this.download_url = download_url;
        }

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        public String getType() {
            return type;
        }

        public String getCaption() {
            return caption;
        }

        public GetCheckinInfoGalleryTimestamp getTimestamp() {
            return timestamp;
        }

        public GetCheckinInfoGalleryReactions getReactions() {
            return reactions;
        }

        public String getLink() {
            return link;
        }

        public GetCheckinInfoGalleryComments getComments() {
            return comments;
        }

        public Boolean getMuted() {
            return muted;
        }

        public String getOriginalFile() {
            return original_file;
        }

        public String getPreview() {
            return preview;
        }

        public String getDownloadUrl() {
            return download_url;
        }

    }

    /**
     * Two strings, full and min, kept as text with no date parsing here.
     */
    public class GetCheckinInfoGalleryTimestamp {

        private String full, min;

        public GetCheckinInfoGalleryTimestamp(String full, String min) {
            this.full = full;
            this.min = min;
        }

        public String getFull() {
            return full;
        }

        public String getMin() {
            return min;
        }

    }

    /**
     * total_count and my_count are kept as given, and the users list is neither summed nor checked
     * against them. For example, total_count 5 with two users of count 1 each is stored as is.
     */
    public class GetCheckinInfoGalleryReactions {

        private Integer total_count, my_count;
        private ArrayList<GetCheckinInfoGalleryReactionsUsers> users;

        public GetCheckinInfoGalleryReactions(Integer total_count, Integer my_count,
                                              ArrayList<GetCheckinInfoGalleryReactionsUsers> users) {
            this.total_count = total_count;
            this.my_count = my_count;
            this.users = users;
        }

        public Integer getTotalCount() {
            return total_count;
        }

        public Integer getMyCount() {
            return my_count;
        }

        public ArrayList<GetCheckinInfoGalleryReactionsUsers> getUsers() {
            return users;
        }

    }

    /**
     * Per-user reaction entry holding an id, an avatar and that user's own count.
     */
    public class GetCheckinInfoGalleryReactionsUsers {

        private String id, avatar;
        private Integer count;

        public GetCheckinInfoGalleryReactionsUsers(String id, String avatar, Integer count) {
            this.id = id;
            this.avatar = avatar;
            this.count = count;
        }

        public String getId() {
            return id;
        }

        public String getAvatar() {
            return avatar;
        }

        public Integer getCount() {
            return count;
        }

    }

    /**
     * Comments record with a url string and a count; no tie is enforced between the two.
     */
    public class GetCheckinInfoGalleryComments {

        private String url;
        private Integer count;

        public GetCheckinInfoGalleryComments(String url, Integer count) {
            this.url = url;
            this.count = count;
        }

        public String getUrl() {
            return url;
        }

        public Integer getCount() {
            return count;
        }

    }

}
