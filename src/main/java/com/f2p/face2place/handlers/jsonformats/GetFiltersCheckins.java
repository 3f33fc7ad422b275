/*
 * Holds check-in filter settings: a status code, a label, and a result with smart, strangers and
 * media flags, a radius, a sort string and a list of hidden people. Values are fixed at
 * construction, with no setters. getHide returns the stored ArrayList, so edits made through it
 * change the filter.
 */
package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

public class GetFiltersCheckins {
    private Integer status;
    private GetFilterCheckinsResult result;
    private String label;

    public GetFiltersCheckins(Integer status, GetFilterCheckinsResult result, String label){
        this.status = status;
        this.result = result;
        this.label = label;
    }

    public Integer getStatus() {
        return status;
    }
    public GetFilterCheckinsResult getResult() {
        return result;
    }
    public String getLabel() {
        return label;
    }

    /**
     * One hidden person, with the same id, avatar, name and facestat shape as the management
     * entries in GetEvent.
     */
    public class GetFilterCheckinsResultHiden{
        private String id;
        private String avatar;
        private String name;
        private Integer facestat;

        public GetFilterCheckinsResultHiden (String id, String avatar, String name, Integer facestat){
            this.id = id;
            this.avatar = avatar;
            this.name = name;
            this.facestat = facestat;
        }


        public String getId() {
            return id;
        }
        public String getAvatar() {
            return avatar;
        }
        public String getName() {
            return name;
        }
        public Integer getFacestat() {
            return facestat;
        }
    }

    public class GetFilterCheckinsResult{
        private Boolean smart;
        private Boolean strangers;
        private Boolean with_media;
        private Integer radius;
        private ArrayList<GetFilterCheckinsResultHiden> hide;
        private String sort;

        /**
         * radius is taken as a primitive int and autoboxed into the Integer field, so the stored
         * radius is never null. A caller passing a null Integer gets a NullPointerException at
         * this call rather than a stored null. The three flags stay boxed and may be null.
         */
        public GetFilterCheckinsResult(Boolean smart, Boolean strangers, Boolean with_media, int radius, ArrayList<GetFilterCheckinsResultHiden> hide, String sort){
            this.smart = smart;
            this.strangers = strangers;
            this.with_media = with_media;
            this.radius = radius;
            this.hide = hide;
            this.sort = sort;
        }

        public Boolean getSmart() {
            return smart;
        }
        public Boolean getStrangers() {
            return strangers;
        }
        /**
         * Field with_media is exposed as getWithMedia.
         */
        public Boolean getWithMedia() { return with_media; }
        public Integer getRadius() {
            return radius;
        }
        public ArrayList<GetFilterCheckinsResultHiden> getHide() {
            return hide;
        }
        public String getSort() {
            return sort;
        }
    }
}
