package com.f2p.face2place.handlers.jsonformats;

/**
 * Reply of facestat: status 1 is done, 0 comes with an alert to show.
 */
public class GetFaceStat {
    private Integer status;
    private GetFaceStatAlert alert;

    public Integer getStatus() { return status; }
    public GetFaceStatAlert getAlert() { return alert; }

    public class GetFaceStatAlert {
        private String title;
        private String text;

        public String getTitle() { return title; }
        public String getText() { return text; }
    }
}
