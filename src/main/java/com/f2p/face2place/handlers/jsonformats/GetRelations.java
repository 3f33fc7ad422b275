/*
 * Holds two parallel lists, nearby users and nearby places, whose entry types share the same seven
 * fields and the same location type. Unlike the other holders there is no status field. Nested
 * types are non-static inner classes created through a GetRelations instance. Values are stored as
 * given with no checks.
 */
package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

public class GetRelations {

    /**
     * Both lists are stored and returned by reference, so changes through getUsers() or
     * getPlaces() alter this object.
     */
    private ArrayList<GetRelationsUsers>  users;
    private ArrayList<GetRelationsPlaces>  places;

    public GetRelations(ArrayList<GetRelationsUsers>  users, ArrayList<GetRelationsPlaces>  places){
        this.users = users;
        this.places = places;
    }

    public ArrayList<GetRelationsUsers> getUsers(){
        return users;
    }

    public ArrayList<GetRelationsPlaces> getPlaces(){
        return places;
    }

    /**
     * Creating an entry requires an existing GetRelations, e.g. relations.new
     * GetRelationsUsers(...).
     */
    public class GetRelationsUsers{

        private String id;
        private String name;
        private String status;
        /**
         * distance is text, so sorting by it as a string puts "10" before "9"; parse it before any
         * numeric comparison.
         */
        private String distance;
        /**
         * Boxed, may be null, and unboxing a null throws NullPointerException.
         */
        private Integer badge;
        private String avatar;
        private GetRelationsLocations location;

        public GetRelationsUsers(String id, String name, String status, String distance, Integer badge, String avatar, GetRelationsLocations location) {
            this.id = id;
            this.name = name;
            this.status = status;
            this.distance = distance;
            this.badge = badge;
            this.avatar = avatar;
            this.location = location;
        }

        public String getId(){
            return id;
        }

        public String getName(){
            return name;
        }

        public String getStatus(){
            return status;
        }

        public String getDistance(){
            return distance;
        }

        public Integer getBadge(){
            return badge;
        }

        public String getAvatar(){
            return avatar;
        }

        public GetRelationsLocations getLocation(){
            return location;
        }
    }

    /**
     * Field for field identical to GetRelationsUsers but a separate type, so code handling both
     * kinds must be written for each or go through common getters by hand.
     */
    public class GetRelationsPlaces{

        private String id;
        private String name;
        private String status;
        private String distance;
        private Integer badge;
        private String avatar;
        private GetRelationsLocations location;

        public GetRelationsPlaces(String id, String name, String status, String distance, Integer badge, String avatar, GetRelationsLocations location) {
            this.id = id;
            this.name = name;
            this.status = status;
            this.distance = distance;
            this.badge = badge;
            this.avatar = avatar;
            this.location = location;
        }

        public String getId(){
            return id;
        }

        public String getName(){
            return name;
        }

        public String getStatus(){
            return status;
        }

        public String getDistance(){
            return distance;
        }

        public Integer getBadge(){
            return badge;
        }

        public String getAvatar(){
            return avatar;
        }

        public GetRelationsLocations getLocation(){
            return location;
        }
    }

    /**
     * Flattens the icon and both coordinates into one object, where GetPlace and GetProfile nest
     * the coordinates inside a map object.
     */
    public class GetRelationsLocations {

        private String point_icon;
        private Double latitude;
        private Double longitude;

        public GetRelationsLocations(String point_icon, Double latitude, Double longitude) {
            this.point_icon = point_icon;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getPointIcon(){
            return point_icon;
        }

        public Double getLatitude(){
            return latitude;
        }

        public Double getLongitude(){
            return longitude;
        }
    }


}
