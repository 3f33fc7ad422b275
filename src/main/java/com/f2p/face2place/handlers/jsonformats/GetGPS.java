/*
 * Wraps a single media string, set by the constructor and returned unchanged by getMedia.
 */
package com.f2p.face2place.handlers.jsonformats;

public class GetGPS {
    private String media;

    public GetGPS(String media){
        this.media = media;
    }

    public String getMedia() {
        return media;
    }
}
