package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

/**
 * Payload of the socket "search_results" event. distance is display text.
 */
public class GetMapSearch {
    private ArrayList<GetMapSearchResult> results;

    public ArrayList<GetMapSearchResult> getResults() { return results; }

    public class GetMapSearchLocation {
        private Double latitude;
        private Double longitude;

        public Double getLatitude() { return latitude; }
        public Double getLongitude() { return longitude; }
    }

    public class GetMapSearchMap {
        private String point_icon;
        private GetMapSearchLocation location;

        public String getPointIcon() { return point_icon; }
        public GetMapSearchLocation getLocation() { return location; }
    }

    public class GetMapSearchResult {
        private String id;
        private String title;
        private String sub_title;
        private String s_icon;
        private String distance;
        private GetMapSearchMap map;

        public String getId() { return id; }
        public String getTitle() { return title; }
        public String getSubTitle() { return sub_title; }
        public String getSIcon() { return s_icon; }
        public String getDistance() { return distance; }
        public GetMapSearchMap getMap() { return map; }
    }
}
