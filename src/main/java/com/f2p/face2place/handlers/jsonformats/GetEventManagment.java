/*
 * Holds one person's avatar, name, id and facestat number, set once by the constructor. As a
 * top-level class, it can be built without an enclosing instance.
 */
package com.f2p.face2place.handlers.jsonformats;

public class GetEventManagment {
    private String avatar;
    private String name;
    private String id;
    private Integer facestat;

    /**
     * The order is avatar, name, id, unlike GetEvent.GetEventResultManagment, which takes id
     * first. All three are Strings, so a mix-up compiles.
     */
    public GetEventManagment(String avatar, String name, String id, Integer facestat){
        this.avatar = avatar;
        this.name = name;
        this.id = id;
        this.facestat = facestat;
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
}
