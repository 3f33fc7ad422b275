package com.f2p.face2place.handlers.jsonformats;

/**
 * Reply of marker_search: the place behind a tapped base-map object.
 */
public class GetMarker {
    private GetMarkerPlace place;

    public GetMarkerPlace getPlace() { return place; }

    public class GetMarkerPlace {
        private String id;

        public String getId() { return id; }
    }
}
