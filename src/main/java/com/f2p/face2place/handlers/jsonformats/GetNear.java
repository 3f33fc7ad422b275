package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

/**
 * Reply of near: people nearby. status is a colour hex for Color.parseColor.
 */
public class GetNear {
    private ArrayList<GetNearUsers> users;

    public ArrayList<GetNearUsers> getUsers() { return users; }

    public class GetNearUsersLocation {
        private String point_icon;
        private Double latitude;
        private Double longitude;

        public String getPointIcon() { return point_icon; }
        public Double getLatitude() { return latitude; }
        public Double getLongitude() { return longitude; }
    }

    public class GetNearUsersBage {
        private String text;
        private String tip;
        private GetNearUsersLocation location;

        public String getText() { return text; }
        public String getTip() { return tip; }
        public GetNearUsersLocation getLocation() { return location; }
    }

    public class GetNearUsers {
        private String id;
        private String name;
        private String avatar;
        private Integer age;
        private String status;
        private GetNearUsersBage bage;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getAvatar() { return avatar; }
        public Integer getAge() { return age; }
        public String getStatus() { return status; }
        public GetNearUsersBage getBage() { return bage; }
    }
}
