/*
 * Holds a status code and a list of name/placeid pairs, set through constructors and read back
 * through getters. GetCheckinPlaceList is a static nested class, so it can be built without a
 * GetCheckinPlace instance, which lets GetAppAction hold a list of these pairs directly.
 */
package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

public class GetCheckinPlace {

    private Integer status;
    private ArrayList<GetCheckinPlaceList> list;

    public GetCheckinPlace(Integer status, ArrayList<GetCheckinPlaceList> list) {
        this.status = status;
        this.list = list;
    }

    public Integer getStatus() {
        return status;
    }

    public ArrayList<GetCheckinPlaceList> getList() {
        return list;
    }

    public static class GetCheckinPlaceList {

        private String name, placeid;

        public GetCheckinPlaceList(String name, String placeid) {
            this.name = name;
            this.placeid = placeid;
        }

        public String getName() {
            return name;
        }

        /**
         * The field is placeid and the getter getPlaceid, so renaming one leaves the other
         * unchanged.
         */
        public String getPlaceid() {
            return placeid;
        }

    }

}
