package com.f2p.face2place.handlers.jsonformats;

/**
 * Top-level copy of GetEvent.GetEventResultInvited for the requests list, in the style of
 * GetEventManagment: the constructor starts with avatar, not id.
 */
public class GetEventInvites {
    private String avatar;
    private String name;
    private String id;
    private Integer facestat;
    private Integer status;

    public GetEventInvites(String avatar, String name, String id, Integer facestat, Integer status){
        this.avatar = avatar;
        this.name = name;
        this.id = id;
        this.facestat = facestat;
        this.status = status;
    }

    public String getAvatar() {
        return avatar;
    }
    public String getName() {
        return name;
    }
    public String getId() {
        return id;
    }
    public Integer getFacestat() {
        return facestat;
    }
    public Integer getStatus() {
        return status;
    }
    public void setStatus(Integer status) {
        this.status = status;
    }
}
