/*
 * Models one event reply: a status code and a GetEventResult that gathers the event's dates, text,
 * owner, guest counts, location, ticket, chat, people lists, permissions and display settings.
 * Each part is its own inner class, filled through its constructor. GetEventResultInvited is the
 * only nested class with setters, so every other part keeps the values it was built with. The
 * lists it hands out are the stored ArrayList objects, so callers can still change their contents.
 * Building any inner class needs an enclosing GetEvent, e.g. event.new GetEventResultChat(url).
 */
package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

public class GetEvent {
    private GetEventResult result;
    /**
     * status is a boxed Integer and may be null; unboxing it into an int would throw a
     * NullPointerException.
     */
    private Integer status;

    /**
     * Takes result before status, the reverse of GetCheckinQR's constructor; the types differ, so
     * a swap fails to compile rather than storing wrong data.
     */
    public GetEvent(GetEventResult result, Integer status){
        this.result = result;
        this.status = status;
    }

    public GetEventResult getResult() {
        return result;
    }
    public Integer getStatus() {
        return status;
    }

    /**
     * Wraps the single url for the event's chat, reached through GetEventResult.getChat.
     */
    public class GetEventResultChat{
        private String url;

        public GetEventResultChat(String url){
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Ticket data: a numeric event_type plus a url and a status. Unlike the numeric status codes
     * elsewhere in this file, this status is a String.
     */
    public class GetEventResultTicket{
        private Integer event_type;
        private String url;
        private String status;

        public GetEventResultTicket(Integer eventType,String url,String status){
            this.event_type = eventType;
            this.url = url;
            this.status = status;
        }

        public Integer getEventType() {
            return event_type;
        }
        public String getUrl() {
            return url;
        }
        public String getStatus() {
            return status;
        }
    }

    /**
     * Event location as two coordinates plus descriptive strings for the point icon, address,
     * description and platform. The coordinates are boxed Double values, so either may be null and
     * must be checked before unboxing.
     */
    public class GetEventResultLocation{
        private String point_icon;
        private Double longitude;
        private Double latitude;
        private String address;
        private String location_description;
        private String platform_url;
        private String platform_name;

        /**
         * Longitude comes before latitude here, and both are Double, so swapped arguments compile
         * and silently store transposed coordinates.
         */
        public GetEventResultLocation(String pointIcon, Double longitude, Double latitude, String address,String locationDescription,String platformUrl,String platformName){
            this.point_icon = pointIcon;
            this.longitude = longitude;
            this.latitude = latitude;
            this.address = address;
            this.location_description = locationDescription;
            this.platform_url = platformUrl;
            this.platform_name = platformName;
        }

        public String getPointIcon() {
            return point_icon;
        }
        public Double getLongitude() {
            return longitude;
        }
        public Double getLatitude() {
            return latitude;
        }
        public String getAddress() {
            return address;
        }
        public String getLocationDescription() {
            return location_description;
        }
        public String getPlatformUrl() {
            return platform_url;
        }
        public String getPlatformName() {
            return platform_name;
        }
    }

    /**
     * Entry type of requests_list in GetEventResult. It has the same id, avatar, name and facestat
     * as GetEventResultManagment plus an Integer status. Because it has setters, a caller can
     * update an entry in place, for example changing its status. The change is then seen through
     * every reference to that list.
     */
    public class GetEventResultInvited{
        private String id;
        private String avatar;
        private String name;
        private Integer facestat;
        private Integer status;

        public GetEventResultInvited(String id,String avatar,String name,Integer facestat,Integer status){
            this.id = id;
            this.avatar = avatar;
            this.name = name;
            this.facestat = facestat;
            this.status = status;
        }

        public String getId() {
            return id;
        }
        public String getAvatar() {
            return avatar;
        }
        public String getName() {
            return name;
        }
        public Integer getFacestat() {
            return facestat;
        }
        public Integer getStatus() {
            return status;
        }

        /**
         * Each setter replaces one field without checks, and null is accepted for every one.
         */
        public void setId(String id){
            this.id = id;
        }
        public void setAvatar(String avatar){
            this.avatar = avatar;
        }
        public void setName(String name){
            this.name = name;
        }
        public void setFacestat(Integer facestat){
            this.facestat = facestat;
        }
        public void setStatus(Integer status){
            this.status = status;
        }
    }

    /**
     * Person entry shared by the ushers, admins and invited lists of GetEventResult. It has no
     * status and no setters, unlike GetEventResultInvited.
     */
    public class GetEventResultManagment{
        private String id;
        private String avatar;
        private String name;
        private Integer facestat;

        public GetEventResultManagment(String id,String avatar,String name,Integer facestat){
            this.id = id;
            this.avatar = avatar;
            this.name = name;
            this.facestat = facestat;
        }

        public String getId() {
            return id;
        }
        public String getAvatar() {
            return avatar;
        }
        public String getName() {
            return name;
        }
        public Integer getFacestat() {
            return facestat;
        }
    }

    /**
     * Status block with a text, an Integer color and an Integer processed value. Here color is
     * numeric, unlike the String primary_color of GetEventResult.
     */
    public class GetEventResultStatus{
        private String text;
        private Integer color;
        private Integer processed;

        public GetEventResultStatus(String text,Integer color, Integer processed){
            this.text = text;
            this.color = color;
            this.processed = processed;
        }

        public String getText() {
            return text;
        }
        public Integer getColor() {
            return color;
        }
        public Integer getProcessed() {
            return processed;
        }
    }

    /**
     * Guest counts held as four separate Integers. Nothing here computes or checks total against
     * men and women, so each value is whatever the constructor received.
     */
    public class GetEventResultGuests{
        private Integer men;
        private Integer women;
        private Integer total;
        private Integer now;

        public GetEventResultGuests(Integer men, Integer women, Integer total, Integer now){
            this.men = men;
            this.women = women;
            this.total = total;
            this.now = now;
        }

        public Integer getMen() {
            return men;
        }
        public Integer getWomen() {
            return women;
        }
        public Integer getTotal() {
            return total;
        }
        public Integer getNow() {
            return now;
        }
    }

    /**
     * Event owner identified by name, id and a type string. The constructor takes name before id,
     * and both are Strings.
     */
    public class GetEventResultOwner{
        private String name;
        private String id;
        private String type;

        public GetEventResultOwner(String name,String id,String type){
            this.name = name;
            this.id = id;
            this.type = type;
        }

        public String getName() {
            return name;
        }
        public String getId() {
            return id;
        }
        public String getType() {
            return type;
        }
    }

    /**
     * Entry of friends_in: only an id and an avatar, with no name.
     */
    public class GetEventResultFriends{
        private String id;
        private String avatar;

        public GetEventResultFriends(String id,String avatar){
            this.id = id;
            this.avatar = avatar;
        }

        public String getId() {
            return id;
        }
        public String getAvatar() {
            return avatar;
        }
    }

    /**
     * Gallery item with file and thumbnail references, its own id, and a ch_id read through
     * getChId.
     */
    public class GetEventResultGallery{
        private String file;
        private String thumbnail;
        private String id;
        private String ch_id;

        public GetEventResultGallery(String file,String thumbnail,String id,String chId){
            this.file = file;
            this.thumbnail = thumbnail;
            this.id = id;
            this.ch_id = chId;
        }

        public String getFile() {
            return file;
        }
        public String getThumbnail() {
            return thumbnail;
        }
        public String getId() {
            return id;
        }
        public String getChId() {
            return ch_id;
        }
    }

    /**
     * Gathers every event detail into one object. Lists of gallery items, friends, ushers, admins,
     * invited people, requests, permissions and prohibited changes sit beside single nested
     * objects and plain strings.
     */
    public class GetEventResult{
        private String time_range;
        private String start_date;
        private String end_date;
        private String date;
        private String description;
        private String link;
        private ArrayList<GetEventResultGallery> gallery;
        private ArrayList<GetEventResultFriends> friends_in;
        private GetEventResultOwner owner;
        private String note;
        private GetEventResultGuests guests;
        private String id;
        /**
         * favorite is a boxed Boolean; using it directly as an if condition unboxes it and throws
         * NullPointerException when it is null.
         */
        private Boolean favorite;
        private String title;
        private String cover;
        /**
         * price is an Integer with no unit or range enforced here.
         */
        private Integer price;
        private GetEventResultStatus status;
        private GetEventResultLocation location;
        private String payment_scheme;
        private String category;
        private String type;
        /**
         * ushers, admins and invited share the element type GetEventResultManagment. A list passed
         * for the wrong one of the three still compiles.
         */
        private ArrayList<GetEventResultManagment> ushers;
        private ArrayList<GetEventResultManagment> admins;
        private ArrayList<GetEventResultManagment> invited;
        /**
         * Unlike the three lists above, requests_list holds GetEventResultInvited entries, which
         * add a status and setters.
         */
        private ArrayList<GetEventResultInvited> requests_list;
        private GetEventResultTicket ticket;
        private String metrics;
        /**
         * Permission entries, like prohibited_changes below, are plain strings that this class
         * does not interpret.
         */
        private ArrayList<String> user_permissions;
        private String сommission_from;
        private String primary_color;
        private ArrayList<String> prohibited_changes;
        private String online_url;
        private String format;
        private GetEventResultChat chat;

        /**
         * Takes 34 arguments in the same order as the fields. Many neighbouring parameters share a
         * type: startDate, endDate and date are all Strings, and ushers, admins and invited are
         * all lists of GetEventResultManagment. A misplaced argument therefore compiles and only
         * shows up as wrong data.
         */
        public GetEventResult(String timeRange, String startDate, String endDate, String date, String description, String link, ArrayList<GetEventResultGallery> gallery, ArrayList<GetEventResultFriends> friendsIn, GetEventResultOwner owner, String note, GetEventResultGuests guests, String id, Boolean favorite,String title, String cover, Integer price,GetEventResultStatus status, GetEventResultLocation location,String paymentScheme, String category, String type,ArrayList<GetEventResultManagment> ushers, ArrayList<GetEventResultManagment> admins,ArrayList<GetEventResultManagment> invited, ArrayList<GetEventResultInvited> requests_list,GetEventResultTicket ticket, String metrics, ArrayList<String> userPermissions,String commissionFrom, String primaryColor, ArrayList<String> prohibitedChanges, String onlineUrl, String format, GetEventResultChat chat){
            this.time_range = timeRange;
            this.start_date = startDate;
            this.end_date = endDate;
            this.date = date;
            this.description = description;
            this.link = link;
            this.gallery = gallery;
            this.friends_in = friendsIn;
            this.owner = owner;
            this.note = note;
            this.guests = guests;
            this.id = id;
            this.favorite = favorite;
            this.title = title;
            this.cover = cover;
            this.price = price;
            this.status = status;
            this.location = location;
            this.payment_scheme = paymentScheme;
            this.category = category;
            this.type = type;
            this.ushers = ushers;
            this.admins = admins;
            this.invited = invited;
            // The requests_list parameter keeps the field's snake_case spelling, so the assignment
            // relies on this to tell the field from the parameter.
            this.requests_list = requests_list;
            this.ticket = ticket;
            this.metrics = metrics;
            this.user_permissions = userPermissions;
            this.сommission_from = commissionFrom;
            this.primary_color = primaryColor;
            this.prohibited_changes = prohibitedChanges;
            this.online_url = onlineUrl;
            this.format = format;
            this.chat = chat;
        }

        public String getTimeRange() {
            return time_range;
        }
        public String getStartDate() {
            return start_date;
        }
        public String getEndDate() {
            return end_date;
        }
        public String getDate() {
            return date;
        }
        public String getDescription() {
            return description;
        }
        public String getLink() {
            return link;
        }
        /**
         * This and the other list getters return the stored ArrayList, not a copy, so adding or
         * removing elements through the result changes this object.
         */
        public ArrayList<GetEventResultGallery> getGallery(){ return gallery; }
        public ArrayList<GetEventResultFriends> getFriendsIn(){return friends_in; }
        public GetEventResultOwner getOwner() {
            return owner;
        }
        public String getNote() {
            return note;
        }
        public GetEventResultGuests getGuests() {
            return guests;
        }
        public String getId() {
            return id;
        }
        public Boolean getFavorite() {
            return favorite;
        }
        public String getTitle() {
            return title;
        }
        public String getCover() {
            return cover;
        }
        public Integer getPrice() {
            return price;
        }
        public GetEventResultStatus getStatus() {
            return status;
        }
        public GetEventResultLocation getLocation(){
            return location;
        }
        public String getPaymentScheme() {
            return payment_scheme;
        }
        public String getCategory() {
            return category;
        }
        public String getType() {
            return type;
        }
        public ArrayList<GetEventResultManagment> getUshers() {
            return ushers;
        }
        public ArrayList<GetEventResultManagment> getAdmins() {
            return admins;
        }
        public ArrayList<GetEventResultManagment> getInvited() {
            return invited;
        }
        public ArrayList<GetEventResultInvited> getRequestsList() {
            return requests_list;
        }
        public GetEventResultTicket getTicket() {
            return ticket;
        }
        public String getMetrics() {
            return metrics;
        }
        public ArrayList<String> getUserPermissions(){
            return user_permissions;
        }
        public String getCommissionFrom(){ return сommission_from; }
        public String getPrimaryColor(){ return primary_color; }
        public ArrayList<String> getProhibitedChanges(){
            return prohibited_changes;
        }
        public String getOnlineUrl(){return online_url;}
        public String getFormat(){return format;}
        public GetEventResultChat getChat(){ return chat; }
    }
}
