/*
 * Holds a list of place entries and a list of advice groups, and both can carry a map record made
 * of an icon string and a latitude/longitude pair. A caller builds the innermost records first
 * (location, then map, then the place or advice group with its advice items) and passes the
 * finished lists to the outer constructor; the getters hand back those same objects. Every nested
 * class is inner, so each constructor call needs an existing GetAdvicesList as the enclosing
 * instance, and none of them reads that instance.
 */
package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

public class GetAdvicesList {

    /**
     * Both lists are kept by reference and may be null.
     */
    private ArrayList<GetAdvicesListPlaces> places;
    private ArrayList<GetAdvicesListAdvices> advices;

    public GetAdvicesList(ArrayList<GetAdvicesListPlaces> places, ArrayList<GetAdvicesListAdvices> advices) {
        this.places = places;
        this.advices = advices;
    }

    public ArrayList<GetAdvicesListPlaces> getPlaces() {
        return places;
    }

    public ArrayList<GetAdvicesListAdvices> getAdvices() {
        return advices;
    }

    /**
     * In the constructor, facestat comes third, between name and distance, unlike the field
     * declarations, so keep call sites in constructor order.
     */
    public class GetAdvicesListPlaces {

        /**
         * distance is a plain string; nothing here derives it from the map coordinates.
         */
        private String id, name, distance, image, map_holder;
        private Integer facestat;
        private GetAdvicesMap map;

        public GetAdvicesListPlaces(String id, String name, Integer facestat, String distance,
                                    String image, String map_holder, GetAdvicesMap map) {
            this.id = id;
            this.name = name;
            this.facestat = facestat;
            this.distance = distance;
            this.image = image;
            this.map_holder = map_holder;
            this.map = map;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Integer getFacestat() {
            return facestat;
        }

        public String getDistance() {
            return distance;
        }

        public String getImage() {
            return image;
        }

        public String getMapHolder() {
            return map_holder;
        }

        public GetAdvicesMap getMap() {
            return map;
        }

    }

    /**
     * Advice group for one place, holding place_id, display strings, a map record and its list of
     * advice items. place_id is not checked against any place entry's id.
     */
    public class GetAdvicesListAdvices {

        private String place_id, name, image, distance;
        private ArrayList<GetAdvicesListAdvicesPlace> advices;
        private GetAdvicesMap map;

        /**
         * map comes before advices here, though the fields are declared the other way round.
         */
        public GetAdvicesListAdvices(String place_id, String name, String image, String distance,
                                     GetAdvicesMap map, ArrayList<GetAdvicesListAdvicesPlace> advices) {
            this.place_id = place_id;
            this.name = name;
            this.image = image;
            this.distance = distance;
            this.map = map;
            this.advices = advices;
        }

        public String getPlaceId() {
            return place_id;
        }

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }

        public String getDistance() {
            return distance;
        }

        public GetAdvicesMap getMap() {
            return map;
        }

        /**
         * Returns the stored list object, so edits through it show up in this group.
         */
        public ArrayList<GetAdvicesListAdvicesPlace> getAdvices() {
            return advices;
        }

    }

    /**
     * A single advice item with four string fields and no link back to its group.
     */
    public class GetAdvicesListAdvicesPlace {

        private String id, title, text, image;

        public GetAdvicesListAdvicesPlace(String id, String title, String text, String image) {
            this.id = id;
            this.title = title;
            this.text = text;
            this.image = image;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public String getImage() {
            return image;
        }

    }

    /**
     * Wrapper type shared by place entries and advice groups; a null location is accepted.
     */
    public class GetAdvicesMap {

        private String point_icon;
        private GetAdvicesLocation location;

        public GetAdvicesMap(String point_icon, GetAdvicesLocation location) {
            this.point_icon = point_icon;
            this.location = location;
        }

        public String getPointIcon() {
            return point_icon;
        }

        public GetAdvicesLocation getLocation() {
            return location;
        }

    }

    /**
     * Latitude and longitude are boxed with no range check, and unboxing a null throws
     * NullPointerException.
     */
    public class GetAdvicesLocation {

        private Double latitude, longitude;

        public GetAdvicesLocation(Double latitude, Double longitude) {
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

}
