/*
 * Holds one user profile as nested value objects: GetProfile wraps a status and a GetProfileUser.
 * The user holds face statistics, a string gallery, a list of check-ins (each with its own map
 * position and media gallery) and a list of settings entries. All nested types are non-static
 * inner classes, so each is created through an existing GetProfile instance. Fields are set only
 * by constructors, with no setters or argument checks. Getters return the stored references, lists
 * included.
 */
package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

public class GetProfile {

    /**
     * An Integer, while GetProfileUser.status below is a String. The two are unrelated fields and
     * cannot be compared directly.
     */
    private Integer status;

    /**
     * May be null, since the constructor does not check it.
     */
    private GetProfileUser user;

    public GetProfile(Integer status, GetProfileUser user){
        this.status = status;
        this.user = user;
    }

    public Integer getStatus(){
        return status;
    }

    public GetProfileUser getUser(){
        return user;
    }

    /**
     * Needs an enclosing GetProfile to be created, e.g. profile.new GetProfileUser(...), and keeps
     * a hidden reference to that instance.
     */
    public class GetProfileUser {

        private String phone;
        private String avatar;
        private String avatar_original;
        private String name;
        private String username;
        private String id;
        private String status;
        private GetProfileUserFacestat facestat;
        /**
         * subscribers and followers are separate boxed counts. Either may be null, and nothing
         * relates them.
         */
        private Integer subscribers;
        private Integer followers;
        /**
         * A list of plain strings, unlike the check-in gallery, which holds
         * GetProfileUserCheckinGallery objects.
         */
        private ArrayList<String> gallery;
        private ArrayList<GetProfileUserCheckin> cheakins;
        /**
         * instagram_gallery and subscribed are boxed, so each may be null, and unboxing a null
         * throws NullPointerException.
         */
        private Boolean instagram_gallery;
        private Boolean subscribed;
        private String cheakins_note;
        private String gallery_note;
        private String link;
        private String primary_color;
        private String inventory_url;
        private String chat_url;
        /**
         * Entries are free strings. No set of allowed values is enforced here.
         */
        private ArrayList<String> user_state;
        private ArrayList<GetProfileUserSettings> settings;
        private String status_url;

        /**
         * Twenty-three positional arguments, most of them String. Misordering two of them, such as
         * inventory_url and chat_url, compiles without error and stores the wrong values.
         */
        public GetProfileUser(String phone, String avatar, String avatar_original, String name, String username, String id, String status, GetProfileUserFacestat facestat, Integer subscribers, Integer followers, ArrayList<String> gallery, ArrayList<GetProfileUserCheckin> cheakins, Boolean instagram_gallery, Boolean subscribed, String cheakins_note, String gallery_note, String link, String primary_color, String inventory_url, String chat_url, ArrayList<String> user_state, ArrayList<GetProfileUserSettings> settings, String status_url) {
            this.phone = phone;
            this.avatar = avatar;
            this.avatar_original = avatar_original;
            this.name = name;
            this.username = username;
            this.id = id;
            this.status = status;
            this.facestat = facestat;
            this.subscribers = subscribers;
            this.followers = followers;
            this.gallery = gallery;
            this.cheakins = cheakins;
            this.instagram_gallery = instagram_gallery;
            this.subscribed = subscribed;
            this.cheakins_note = cheakins_note;
            this.gallery_note = gallery_note;
            this.link = link;
            this.primary_color = primary_color;
            this.inventory_url = inventory_url;
            this.chat_url = chat_url;
            this.user_state = user_state;
            this.settings = settings;
            this.status_url = status_url;
        }

        public String getPhone(){
            return phone;
        }

        public String getAvatar(){
            return avatar;
        }

        public String getAvatarOriginal(){
            return avatar_original;
        }

        public String getName(){
            return name;
        }

        public String getUsername(){
            return username;
        }

        public String getId(){
            return id;
        }

        public String getStatus(){
            return status;
        }

        public GetProfileUserFacestat getFacestat(){
            return facestat;
        }

        public Integer getSubscribers(){
            return subscribers;
        }

        public Integer getFollowers(){
            return followers;
        }

        public ArrayList<String> getGallery(){
            return gallery;
        }

        /**
         * Returns the live list, so changes made by the caller alter this profile.
         */
        public ArrayList<GetProfileUserCheckin> getCheakins(){
            return cheakins;
        }

        public Boolean getInstagramGallery(){
            return instagram_gallery;
        }

        public Boolean getSubscribed(){
            return subscribed;
        }

        public String getCheakinsNote(){
            return cheakins_note;
        }

        public String getGalleryNote(){
            return gallery_note;
        }

        public String getLink(){
            return link;
        }

        public String getPrimaryColor(){
            return primary_color;
        }

        public String getInventoryUrl(){
            return inventory_url;
        }

        public String getChatUrl(){
            return chat_url;
        }

        public ArrayList<String> getUserState(){
            return user_state;
        }

        public ArrayList<GetProfileUserSettings> getSettings(){
            return settings;
        }

        public String getStatusUrl(){
            return status_url;
        }

    }

    /**
     * Same shape as GetPlace.GetPlaceInfoFacestat but a distinct type, so values of one cannot be
     * assigned to the other.
     */
    public class GetProfileUserFacestat {

        private Integer count;
        private Integer percent;

        public GetProfileUserFacestat(Integer count, Integer percent){
            this.count = count;
            this.percent = percent;
        }

        public Integer getCount(){
            return count;
        }

        public Integer getPercent(){
            return percent;
        }
    }

    /**
     * The fuller check-in record; GetPlace keeps only id and avatar for its check-ins.
     */
    public class GetProfileUserCheckin {

        private String id;
        private String place_id;
        private String name;
        private String icon;
        private String thumbnail;
        private String address;
        private String city;
        /**
         * Stored as a String, so ordering check-ins by time needs parsing; string order may not
         * match time order.
         */
        private String timestamp;
        private GetProfileUserCheckinMap map;
        private String content_type;
        private ArrayList<GetProfileUserCheckinGallery> gallery;
        private String primary_color;
        private String link;
        /**
         * Kept by reference, like the other lists; an outside change to the list that was passed
         * in shows here.
         */
        private  ArrayList<String> allowed_actions;

        /**
         * Fourteen positional arguments, mostly String, so an ordering slip compiles silently.
         */
        public GetProfileUserCheckin(String id, String place_id, String name, String icon, String thumbnail, String address, String city, String timestamp, GetProfileUserCheckinMap map, String content_type, ArrayList<GetProfileUserCheckinGallery> gallery, String primary_color, String link, ArrayList<String> allowed_actions) {
            this.id = id;
            this.place_id = place_id;
            this.name = name;
            this.icon = icon;
            this.thumbnail = thumbnail;
            this.address = address;
            this.city = city;
            this.timestamp = timestamp;
            this.map = map;
            this.content_type = content_type;
            this.gallery = gallery;
            this.primary_color = primary_color;
            this.link = link;
            this.allowed_actions = allowed_actions;
        }

        public String getId(){
            return id;
        }

        public String getPlaceId(){
            return place_id;
        }

        public String getName(){
            return name;
        }

        public String getIcon(){
            return icon;
        }

        public String getThumbnail(){
            return thumbnail;
        }

        public String getAddress(){
            return address;
        }

        public String getCity(){
            return city;
        }

        public String getTimestamp(){
            return timestamp;
        }

        public GetProfileUserCheckinMap getMap(){
            return map;
        }

        public String getContentType(){
            return content_type;
        }

        public ArrayList<GetProfileUserCheckinGallery> getGallery(){
            return gallery;
        }

        public String getPrimaryColor(){
            return primary_color;
        }

        public String getLink(){
            return link;
        }

        public ArrayList<String> getAllowedActions(){
            return allowed_actions;
        }

    }

    /**
     * All four fields are free strings. type is not checked against any fixed set.
     */
    public class GetProfileUserCheckinGallery {

        private String url;
        private String type;
        private String caption;
        private String thumbnail;

        public GetProfileUserCheckinGallery(String url, String type, String caption, String thumbnail) {
            this.url = url;
            this.type = type;
            this.caption = caption;
            this.thumbnail = thumbnail;
        }

        public String getUrl(){
            return url;
        }

        public String getType(){
            return type;
        }

        public String getCaption(){
            return caption;
        }

        public String getThumbnail(){
            return thumbnail;
        }
    }

    /**
     * Nests coordinates one level down, so getMap().getLocation() must be checked for null at both
     * steps.
     */
    public class GetProfileUserCheckinMap {

        private String point_icon;
        private GetProfileUserCheckinLocation location;

        public GetProfileUserCheckinMap(String point_icon, GetProfileUserCheckinLocation location) {
            this.point_icon = point_icon;
            this.location = location;
        }

        public String getPointIcon(){
            return point_icon;
        }

        public GetProfileUserCheckinLocation getLocation(){
            return location;
        }
    }

    /**
     * Boxed Double, so a missing coordinate stays null rather than becoming 0.0.
     */
    public class GetProfileUserCheckinLocation {

        private Double latitude;
        private Double longitude;

        public GetProfileUserCheckinLocation(Double latitude, Double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public Double getLatitude(){
            return latitude;
        }

        public Double getLongitude(){
            return longitude;
        }
    }

    /**
     * Same four fields as GetPlace.GetPlaceInfoUserPermission, but a separate type.
     */
    public class GetProfileUserSettings {

        private String text;
        private String icon;
        private Object action;
        private String status;

        public GetProfileUserSettings(String text, String icon, Object action, String status) {
            this.text = text;
            this.icon = icon;
            this.action = action;
            this.status = status;
        }

        public String getText(){
            return text;
        }

        public String getIcon(){
            return icon;
        }

        /**
         * Returns an Object of unspecified runtime type, so it must be type-tested before any
         * cast.
         */
        public Object getAction(){
            return action;
        }

        public String getStatus(){
            return status;
        }
    }
}
