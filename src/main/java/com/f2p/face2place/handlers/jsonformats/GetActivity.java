/*
 * Holds two lists of entries, one of users and one of places, where each entry carries display
 * strings, an optional map position and a list of action entries. Data flows one way: a caller
 * builds the nested objects through constructors, passes the finished lists to the outer
 * constructor, and reads them back through getters, and nothing here computes or checks a value.
 * The nested classes are inner (non-static), so each must be created from an existing GetActivity,
 * as in activity.new GetActivityActions(...). That enclosing instance can be one built with null
 * lists, since no inner class reads its fields.
 */
package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

public class GetActivity {

    /**
     * Stored as passed, without a copy, so the caller's list and this field are the same object;
     * null is accepted.
     */
    private ArrayList<GetActivityUsers> users;
    private ArrayList<GetActivityPlaces> places;

    public GetActivity(ArrayList<GetActivityUsers> users, ArrayList<GetActivityPlaces> places) {
        this.users = users;
        this.places = places;
    }

    /**
     * Returns the stored list itself, so adding or removing entries through it changes what later
     * callers see.
     */
    public ArrayList<GetActivityUsers> getUsers() {
        return users;
    }

    public ArrayList<GetActivityPlaces> getPlaces() {
        return places;
    }

    /**
     * Per-user entry whose fields and constructor order match GetActivityPlaces exactly, yet the
     * two types are unrelated, so a list of one can't be passed where the other is expected.
     */
    public class GetActivityUsers {

        /**
         * These six Strings don't follow constructor order: badge sits between distance and avatar
         * there. The compiler won't catch two swapped String arguments, so write call sites
         * against the parameter list.
         */
        private String id, name, status, distance, avatar, onclick;
        /**
         * Boxed values may be null; unboxing a null badge, as in int b = getBadge(), throws
         * NullPointerException.
         */
        private Integer badge;
        private GetActivityLocations location;
        private Boolean prohibit_navigation;
        private ArrayList<GetActivityActions> actions;

        public GetActivityUsers(String id, String name, String status, String distance, Integer badge, String avatar, GetActivityLocations location,
                                String onclick, Boolean prohibit_navigation, ArrayList<GetActivityActions> actions) {
            this.id = id;
            this.name = name;
            this.status = status;
            this.distance = distance;
            this.badge = badge;
            this.avatar = avatar;
            this.location = location;
            this.onclick = onclick;
            this.prohibit_navigation = prohibit_navigation;
            this.actions = actions;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getStatus() {
            return status;
        }

        public String getDistance() {
            return distance;
        }

        public Integer getBadge() {
            return badge;
        }

        public String getAvatar() {
            return avatar;
        }

        public GetActivityLocations getLocation() {
            return location;
        }

        /**
         * The getter is camelCase while the field is onclick, so renaming one leaves the other
         * unchanged.
         */
        public String getOnClick() {
            return onclick;
        }

        /**
         * Returns the boxed flag, so if (getProhibitNavigation()) throws NullPointerException when
         * the stored value is null.
         */
        public Boolean getProhibitNavigation() {
            return prohibit_navigation;
        }

        public ArrayList<GetActivityActions> getActions() {
            return actions;
        }

    }

    /**
     * Place entry with the same ten fields as the user entry; an edit to one of the two classes is
     * not carried over to the other.
     */
    public class GetActivityPlaces {

        private String id, name, status, distance, avatar, onclick;
        private Integer badge;
        private GetActivityLocations location;
        private Boolean prohibit_navigation;
        private ArrayList<GetActivityActions> actions;

        public GetActivityPlaces(String id, String name, String status, String distance, Integer badge, String avatar, GetActivityLocations location,
                                 String onclick, Boolean prohibit_navigation, ArrayList<GetActivityActions> actions) {
            this.id = id;
            this.name = name;
            this.status = status;
            this.distance = distance;
            this.badge = badge;
            this.avatar = avatar;
            this.location = location;
            this.onclick = onclick;
            this.prohibit_navigation = prohibit_navigation;
            this.actions = actions;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getStatus() {
            return status;
        }

        public String getDistance() {
            return distance;
        }

        public Integer getBadge() {
            return badge;
        }

        public String getAvatar() {
            return avatar;
        }

        public GetActivityLocations getLocation() {
            return location;
        }

        public String getOnClick() {
            return onclick;
        }

        public Boolean getProhibitNavigation() {
            return prohibit_navigation;
        }

        public ArrayList<GetActivityActions> getActions() {
            return actions;
        }

    }

    /**
     * Map position used by both user and place entries. Latitude and longitude are stored with no
     * range check, so 200.0 or null are kept as given.
     */
    public class GetActivityLocations {

        private String point_icon;
        private Double latitude, longitude;

        public GetActivityLocations(String point_icon, Double latitude, Double longitude) {
            this.point_icon = point_icon;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getPointIcon() {
            return point_icon;
        }

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

    }

    /**
     * One action entry made of display text, an action string and a destructive flag; nothing here
     * interprets the action string.
     */
    public class GetActivityActions {

        private String text, action;
        private Boolean destructive;

        public GetActivityActions(String text, String action, Boolean destructive) {
            this.text = text;
            this.action = action;
            this.destructive = destructive;
        }

        public String getText() {
            return text;
        }

        public String getAction() {
            return action;
        }

        public Boolean getDestructive() {
            return destructive;
        }

    }

}
