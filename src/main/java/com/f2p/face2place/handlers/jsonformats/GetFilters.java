package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

/**
 * Place categories offered as filters, each with an id, a title and an icon URL.
 */
public class GetFilters {
    private ArrayList<GetFilterList> filters;

    public ArrayList<GetFilterList> getFilters() { return filters; }

    public class GetFilterList {
        private String id;
        private String title;
        private String icon;

        public String getId() { return id; }
        public String getTitle() { return title; }
        public String getIcon() { return icon; }
    }
}
