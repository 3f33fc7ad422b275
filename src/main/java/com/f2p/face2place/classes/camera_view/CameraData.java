/*
 * Read-only holder pairing a camera's id with its facing value and flash flag, all set once in the
 * constructor and then only read back.
 */
package com.f2p.face2place.classes.camera_view;

public class CameraData {
    private String id;
    private Integer facing;
    private Boolean flash;

    public CameraData(String id, Integer facing, Boolean flash) {
        this.id = id;
        this.facing = facing;
        this.flash = flash;
    }

    public String getId() {
        return id;
    }

    public Integer getFacing() {
        return facing;
    }

    public Boolean getFlash() {
        return flash;
    }
}
