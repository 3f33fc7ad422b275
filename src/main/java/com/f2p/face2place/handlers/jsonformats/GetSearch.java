/*
 * Holds a search response: a status and a list of results, each with display text, a type, an id,
 * an integer facestat and a coordinate pair. Results and their locations are non-static inner
 * classes created through a GetSearch instance. All values are stored as passed, and the results
 * list is returned by reference.
 */
package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

public class GetSearch {

    private Integer status;

    private ArrayList<GetSearchResult> results;

    public GetSearch(Integer status, ArrayList<GetSearchResult> results){
        this.status = status;
        this.results = results;
    }

    public Integer getStatus(){
        return status;
    }

    public ArrayList<GetSearchResult> getResults(){
        return results;
    }

    /**
     * Needs an enclosing GetSearch, e.g. search.new GetSearchResult(...).
     */
    public class GetSearchResult {

        private String image;
        private String title;
        private String subtitle;
        private String distance;
        private String type;
        private String id;
        /**
         * An Integer here, whereas GetPlace uses an object with count and percent and a Boolean
         * for its advices, so values cannot be moved between these types unchanged.
         */
        private Integer facestat;
        private GetSearchResultLocation location;

        public GetSearchResult(String image, String title, String subtitle, String distance, String type, String id, Integer facestat, GetSearchResultLocation location){
            this.image = image;
            this.title = title;
            this.subtitle = subtitle;
            this.distance = distance;
            this.type = type;
            this.id = id;
            this.facestat = facestat;
            this.location = location;
        }

        public String getImage(){
            return image;
        }

        public String getTitle(){
            return title;
        }

        public String getSubtitle(){
            return subtitle;
        }

        public String getDistance(){
            return distance;
        }

        public String getType(){
            return type;
        }

        public String getId(){
            return id;
        }

        public Integer getFacestat(){
            return facestat;
        }

        public GetSearchResultLocation getLocation(){
            return location;
        }
    }

    /**
     * Both coordinates are boxed and may be null. Unboxing a null throws NullPointerException.
     */
    public class GetSearchResultLocation {

        private Double latitude;
        private Double longitude;

        public GetSearchResultLocation(Double latitude, Double longitude){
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

}
