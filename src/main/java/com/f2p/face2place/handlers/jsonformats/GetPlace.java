/*
 * Holds one place record as a tree of plain value objects: GetPlace carries a status and a
 * GetPlaceInfo, which in turn holds the nested parts (face statistics, gallery items, reviews,
 * check-ins, advices, map position, internal data, permissions and chat). Each nested type is a
 * non-static inner class, so each instance is made through an existing GetPlace, e.g. outer.new
 * GetPlaceInfo(...). Every field is set once in its constructor and there are no setters. The only
 * later change is through the ArrayList objects that the getters hand out. No constructor checks
 * its arguments, so any field may be null.
 */
package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

public class GetPlace {

    /**
     * Boxed, so it may be null. Two Integer objects both holding 200 can compare false with ==,
     * because only small values are cached, so compare with equals or after unboxing.
     */
    private Integer status;
    /**
     * May be null; getPlace() then returns null and any chained call on it throws
     * NullPointerException.
     */
    private GetPlaceInfo place;

    /**
     * Stores both references as given, with no copying or validation.
     */
    public GetPlace(Integer status, GetPlaceInfo place){
        this.status = status;
        this.place = place;
    }

    public Integer getStatus(){
        return status;
    }

    public GetPlaceInfo getPlace(){
        return place;
    }

    /**
     * Being non-static, a GetPlaceInfo needs an enclosing GetPlace to exist first. The GetPlace
     * constructor in turn takes a finished GetPlaceInfo, so the enclosing instance used to build
     * it is never the GetPlace that later holds it.
     */
    public class GetPlaceInfo {

        private String image;
        private String name;
        private String description;
        private GetPlaceInfoFacestat facestat;
        /**
         * The lists are kept by reference, so an outside change to the list passed in shows
         * through the getters here.
         */
        private ArrayList<GetPlaceInfoGallery> gallery;
        private ArrayList<GetPlaceInfoReviews> reviews;
        private ArrayList<GetPlaceInfoCheakins> user_cheakins;
        private ArrayList<GetPlaceInfoAdvices> advices;
        private GetPlaceInfoMap map;
        private String info;
        /**
         * Boxed Boolean gives three states (true, false, null); if (getSubscribed()) throws
         * NullPointerException when it is null.
         */
        private Boolean subscribed;
        private Boolean favorite;
        private String link;
        private String owner_text;
        private String owner;
        private GetPlaceInfoInternalData internal_data;
        private ArrayList<GetPlaceInfoUserPermission> user_permissions;
        /**
         * Unlike the other lists, this one holds plain strings rather than nested objects.
         */
        private ArrayList<String> geocoders;
        private String owner_confirm_url;
        private GetPlaceInfoChat chat;

        /**
         * All twenty arguments are positional and many share the type String or ArrayList.
         * Swapping two of them, such as link and owner_text, still compiles and silently stores
         * each in the other's field.
         */
        public GetPlaceInfo(String image, String name, String description, GetPlaceInfoFacestat facestat, ArrayList<GetPlaceInfoGallery> gallery, ArrayList<GetPlaceInfoReviews> reviews, ArrayList<GetPlaceInfoCheakins> user_cheakins, ArrayList<GetPlaceInfoAdvices> advices, GetPlaceInfoMap map, String info, Boolean subscribed, Boolean favorite, String link, String owner_text, String owner, GetPlaceInfoInternalData internal_data, ArrayList<GetPlaceInfoUserPermission> user_permissions, ArrayList<String> geocoders, String owner_confirm_url, GetPlaceInfoChat chat) {
            this.image = image;
            this.name = name;
            this.description = description;
            this.facestat = facestat;
            this.gallery = gallery;
            this.reviews = reviews;
            this.user_cheakins = user_cheakins;
            this.advices = advices;
            this.map = map;
            this.info = info;
            this.subscribed = subscribed;
            this.favorite = favorite;
            this.link = link;
            this.owner_text = owner_text;
            this.owner = owner;
            this.internal_data = internal_data;
            this.user_permissions = user_permissions;
            this.geocoders = geocoders;
            this.owner_confirm_url = owner_confirm_url;
            this.chat = chat;
        }

        public String getImage(){
            return image;
        }

        public String getName(){
            return name;
        }

        public String getDescription(){
            return description;
        }

        public GetPlaceInfoFacestat getFacestat(){return facestat;}

        /**
         * Returns the stored list itself, not a copy, so adding or removing items changes this
         * GetPlaceInfo.
         */
        public ArrayList<GetPlaceInfoGallery> getGallery(){
            return gallery;
        }

        public ArrayList<GetPlaceInfoReviews> getReviews(){return reviews;}

        public ArrayList<GetPlaceInfoCheakins> getUserCheakins(){return user_cheakins;}

        public ArrayList<GetPlaceInfoAdvices> getAdvices(){return advices;}

        public GetPlaceInfoMap getMap(){return map;}

        public String getInfo(){return info;}

        /**
         * Unboxing a null here, as in boolean b = getSubscribed(), throws NullPointerException.
         */
        public Boolean getSubscribed(){return subscribed;}

        public Boolean getFavorite(){return favorite;}

        public String getLink(){return link;}

        public String getOwnerText(){return owner_text;}

        public String getOwner(){return owner;}

        public GetPlaceInfoInternalData getInternalData(){return internal_data;}

        public ArrayList<GetPlaceInfoUserPermission> getUserPermissions(){return user_permissions;}

        public ArrayList<String> getGeocoders(){return geocoders;}

        public String getOwnerConfirmUrl(){return owner_confirm_url;}

        public GetPlaceInfoChat getChat(){return chat;}
    }

    /**
     * Holds two independent boxed counts. Nothing ties percent to count or keeps either within any
     * range.
     */
    public class GetPlaceInfoFacestat {

        private Integer count;
        private Integer percent;

        public GetPlaceInfoFacestat(Integer count, Integer percent){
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
     * Every field, the ids included, is a String, so ids are compared with equals, not
     * numerically.
     */
    public class GetPlaceInfoGallery {

        private String file;
        private String thumbnail;
        private String id;
        private String ch_id;

        public GetPlaceInfoGallery(String file, String thumbnail, String id, String ch_id) {
            this.file = file;
            this.thumbnail = thumbnail;
            this.id = id;
            this.ch_id = ch_id;
        }

        public String getFile(){
            return file;
        }

        public String getThumbnail(){
            return thumbnail;
        }

        public String getId(){
            return id;
        }

        public String getChId(){
            return ch_id;
        }
    }

    /**
     * rating and ratext are stored side by side with no check that they agree.
     */
    public class GetPlaceInfoReviews {

        private String uid;
        private String name;
        private String ratext;
        private Integer rating;
        private String text;
        private String avatar;

        public GetPlaceInfoReviews(String uid, String name, String ratext, Integer rating, String text, String avatar) {
            this.uid = uid;
            this.name = name;
            this.ratext = ratext;
            this.rating = rating;
            this.text = text;
            this.avatar = avatar;
        }

        public String getUid(){
            return uid;
        }

        public String getName(){
            return name;
        }

        public String getRatext(){
            return ratext;
        }

        public Integer getRating(){
            return rating;
        }

        public String getText(){
            return text;
        }

        public String getAvatar(){
            return avatar;
        }
    }

    /**
     * Holds only an id and an avatar per check-in. The fuller check-in shape lives in
     * GetProfile.GetProfileUserCheckin, a separate type.
     */
    public class GetPlaceInfoCheakins {

        private String id;
        private String avatar;

        public GetPlaceInfoCheakins(String id, String avatar) {
            this.id = id;
            this.avatar = avatar;
        }

        public String getId(){
            return id;
        }

        public String getAvatar(){
            return avatar;
        }
    }

    /**
     * price is kept as text, so arithmetic on it needs parsing first. facestat here is a Boolean,
     * unlike the count/percent object held by GetPlaceInfo.
     */
    public class GetPlaceInfoAdvices {

        private String id;
        private String title;
        private String price;
        private String text;
        private String cover;
        private Boolean facestat;

        public GetPlaceInfoAdvices(String id, String title, String price, String text, String cover, Boolean facestat) {
            this.id = id;
            this.title = title;
            this.price = price;
            this.text = text;
            this.cover = cover;
            this.facestat = facestat;
        }

        public String getId(){
            return id;
        }

        public String getTitle(){
            return title;
        }

        public String getPrice(){
            return price;
        }

        public String getText(){
            return text;
        }

        public String getCover(){
            return cover;
        }

        public Boolean getFacestat(){
            return facestat;
        }
    }

    /**
     * Nests the coordinates in a separate location object. getMap().getLocation().getLatitude()
     * throws NullPointerException if either link in that chain is null.
     */
    public class GetPlaceInfoMap {

        private String point_icon;
        private GetPlaceInfoLocation location;

        public GetPlaceInfoMap(String point_icon, GetPlaceInfoLocation location) {
            this.point_icon = point_icon;
            this.location = location;
        }

        public String getPointIcon(){
            return point_icon;
        }

        public GetPlaceInfoLocation getLocation(){
            return location;
        }
    }

    public class GetPlaceInfoLocation {

        /**
         * Boxed Double, so a missing coordinate is null rather than 0.0, and unboxing it throws
         * NullPointerException.
         */
        private Double latitude;
        private Double longitude;

        public GetPlaceInfoLocation(Double latitude, Double longitude) {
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

    public class GetPlaceInfoUserPermission {

        private String text;
        private String icon;
        /**
         * Declared as Object, so callers must test its runtime type with instanceof before
         * casting.
         */
        private Object action;
        private String status;

        public GetPlaceInfoUserPermission(String text, String icon, Object action, String status) {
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

        public Object getAction(){
            return action;
        }

        public String getStatus(){
            return status;
        }

    }

    /**
     * Reaching the edit time takes two hops, getInternalData().getLastPlaceEdit().getTimeAgo(),
     * and both intermediate objects must be non-null.
     */
    public class GetPlaceInfoInternalData {

        private GetPlaceInfoLastPlaceEdit last_place_edit;
        private String meta_link;

        public GetPlaceInfoInternalData(GetPlaceInfoLastPlaceEdit last_place_edit, String meta_link) {
            this.last_place_edit = last_place_edit;
            this.meta_link = meta_link;
        }

        public GetPlaceInfoLastPlaceEdit getLastPlaceEdit(){
            return last_place_edit;
        }

        public String getMetaLink(){
            return meta_link;
        }
    }

    public class GetPlaceInfoLastPlaceEdit {

        /**
         * Kept as the text it was given, with no parsing into a date or duration.
         */
        private String time_ago;

        public GetPlaceInfoLastPlaceEdit(String time_ago) {
            this.time_ago = time_ago;
        }

        public String getTimeAgo (){
            return  time_ago;
        }
    }

    public class GetPlaceInfoChat {

        private String url;

        public GetPlaceInfoChat(String url) {
            this.url = url;
        }

        public String getUrl(){
            return url;
        }
    }

}
