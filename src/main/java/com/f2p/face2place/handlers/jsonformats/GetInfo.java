package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

/**
 * Reply of get_info: one page (step, from 1) of the places feed or of the events list.
 */
public class GetInfo {
    private Integer status;
    private Integer step;
    private Boolean last_step;
    private GetInfoPlaces places;
    private ArrayList<GetInfoEvents> events;

    public Integer getStatus() { return status; }
    public Integer getStep() { return step; }
    public Boolean getLastStep() { return last_step; }
    public GetInfoPlaces getPlaces() { return places; }
    public ArrayList<GetInfoEvents> getEvents() { return events; }

    public class GetInfoPlaces {
        private ArrayList<GetInfoPlacesAdvices> advices;
        private ArrayList<GetInfoPlacesFeed> feeds;

        public ArrayList<GetInfoPlacesAdvices> getAdvices() { return advices; }
        public ArrayList<GetInfoPlacesFeed> getFeeds() { return feeds; }
    }

    public class GetInfoLocation {
        private Double latitude;
        private Double longitude;

        public Double getLatitude() { return latitude; }
        public Double getLongitude() { return longitude; }
    }

    public class GetInfoMap {
        private String point_icon;
        private GetInfoLocation location;

        public String getPointIcon() { return point_icon; }
        public GetInfoLocation getLocation() { return location; }
    }

    public class GetInfoPlacesAdvices {
        private String id;
        private String place_id;
        private String name;
        private String address;
        private String city;
        private String timestamp;
        private String icon;
        private GetInfoMap map;

        public String getId() { return id; }
        public String getPlaceId() { return place_id; }
        public String getName() { return name; }
        public String getAddress() { return address; }
        public String getCity() { return city; }
        public String getTimestamp() { return timestamp; }
        public String getIcon() { return icon; }
        public GetInfoMap getMap() { return map; }
    }

    /**
     * A user id of "0" marks an entry without a real author.
     */
    public class GetInfoPlacesFeedUser {
        private String id;
        private String name;
        private String avatar;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getAvatar() { return avatar; }
    }

    public class GetInfoPlacesFeed {
        private String id;
        private String place_id;
        private String name;
        private String icon;
        private String thumbnail;
        private String address;
        private String city;
        private String timestamp;
        private String content_type;
        private ArrayList<Object> gallery;
        private String primary_color;
        private String link;
        private ArrayList<String> allowed_actions;
        private GetInfoMap map;
        private GetInfoPlacesFeedUser user;

        public String getId() { return id; }
        public String getPlaceId() { return place_id; }
        public String getName() { return name; }
        public String getIcon() { return icon; }
        public String getThumbnail() { return thumbnail; }
        public String getAddress() { return address; }
        public String getCity() { return city; }
        public String getTimestamp() { return timestamp; }
        public String getContentType() { return content_type; }
        public ArrayList<Object> getGallery() { return gallery; }
        public String getPrimaryColor() { return primary_color; }
        public String getLink() { return link; }
        public ArrayList<String> getAllowedActions() { return allowed_actions; }
        public GetInfoMap getMap() { return map; }
        public GetInfoPlacesFeedUser getUser() { return user; }
    }

    public class GetInfoEventsGuests {
        private Integer now;
        private Integer total;

        public Integer getNow() { return now; }
        public Integer getTotal() { return total; }
    }

    public class GetInfoEventsStatus {
        private String text;
        private Integer color;
        private Integer processed;

        public String getText() { return text; }
        public Integer getColor() { return color; }
        public Integer getProcessed() { return processed; }
    }

    public class GetInfoEventsOwner {
        private String id;
        private String name;
        private String type;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getType() { return type; }
    }

    public class GetInfoEventsTicket {
        private Integer event_type;

        public Integer getEventType() { return event_type; }
    }

    public class GetInfoEvents {
        private String id;
        private String title;
        private String cover;
        private String date;
        private String time_range;
        private Boolean favorite;
        private GetInfoEventsGuests guests;
        private GetInfoEventsStatus status;
        private GetInfoEventsOwner owner;
        private GetInfoEventsTicket ticket;
        private String primary_color;
        private ArrayList<String> icon_tags;
        private String link;

        public String getId() { return id; }
        public String getTitle() { return title; }
        public String getCover() { return cover; }
        public String getDate() { return date; }
        public String getTimeRange() { return time_range; }
        public Boolean getFavorite() { return favorite; }
        public GetInfoEventsGuests getGuests() { return guests; }
        public GetInfoEventsStatus getStatus() { return status; }
        public GetInfoEventsOwner getOwner() { return owner; }
        public GetInfoEventsTicket getTicket() { return ticket; }
        public String getPrimaryColor() { return primary_color; }
        public ArrayList<String> getIconTags() { return icon_tags; }
        public String getLink() { return link; }
    }
}
