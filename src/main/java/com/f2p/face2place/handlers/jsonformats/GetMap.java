package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

/**
 * Reply of get_map. The item classes stay distinct because the map keeps them as placemark user
 * data and tells them apart with instanceof.
 */
public class GetMap {
    private String style;
    private Boolean cluster_mode;
    private Long distance;
    private GetMapInfo info;
    private ArrayList<GetMapUsers> users;
    private ArrayList<GetMapPlaces> places;
    private ArrayList<GetMapEvents> events;
    private ArrayList<GetMapCheckins> checkins;
    private ArrayList<GetMapPoi> poi;

    public String getStyle() { return style; }
    public Boolean getClusterMode() { return cluster_mode; }
    public Long getDistance() { return distance; }
    public GetMapInfo getInfo() { return info; }
    public ArrayList<GetMapUsers> getUsers() { return users; }
    public ArrayList<GetMapPlaces> getPlaces() { return places; }
    public ArrayList<GetMapEvents> getEvents() { return events; }
    public ArrayList<GetMapCheckins> getCheckins() { return checkins; }
    public ArrayList<GetMapPoi> getPoi() { return poi; }

    public class GetMapInfo {
        private Integer users;
        private Integer places;

        public Integer getUsers() { return users; }
        public Integer getPlaces() { return places; }
    }

    public class GetMapLocation {
        private Double latitude;
        private Double longitude;

        public Double getLatitude() { return latitude; }
        public Double getLongitude() { return longitude; }
    }

    public class GetMapUsers {
        private String id;
        private String icon;
        private GetMapLocation location;

        public String getId() { return id; }
        public String getIcon() { return icon; }
        public GetMapLocation getLocation() { return location; }
    }

    public class GetMapPlaces {
        private String id;
        private String icon;
        private String name;
        private GetMapLocation location;

        public String getId() { return id; }
        public String getIcon() { return icon; }
        public String getName() { return name; }
        public GetMapLocation getLocation() { return location; }
    }

    /**
     * type selects the badge colour: 0 red, 1 green, 2 yellow, anything else gray.
     */
    public class GetMapEvents {
        private String id;
        private Integer type;
        private GetMapLocation location;

        public String getId() { return id; }
        public Integer getType() { return type; }
        public GetMapLocation getLocation() { return location; }
    }

    /**
     * user is the id of the check-in's author.
     */
    public class GetMapCheckins {
        private String id;
        private String icon;
        private String user;
        private String text;
        private GetMapLocation location;

        public String getId() { return id; }
        public String getIcon() { return icon; }
        public String getUser() { return user; }
        public String getText() { return text; }
        public GetMapLocation getLocation() { return location; }
    }

    /**
     * type is "user", "place", "event" or "checkin"; frame and url open a link instead.
     */
    public class GetMapPoi {
        private String id;
        private String icon;
        private String type;
        private String text;
        private String user;
        private String frame;
        private String url;
        private GetMapLocation location;

        public String getId() { return id; }
        public String getIcon() { return icon; }
        public String getType() { return type; }
        public String getText() { return text; }
        public String getUser() { return user; }
        public String getFrame() { return frame; }
        public String getUrl() { return url; }
        public GetMapLocation getLocation() { return location; }
    }
}
