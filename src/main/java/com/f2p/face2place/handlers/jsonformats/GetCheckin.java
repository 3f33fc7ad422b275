/*
 * Holds a status code, a file name string and an id string, set once in the constructor and
 * exposed through getters with no checks.
 */
package com.f2p.face2place.handlers.jsonformats;

public class GetCheckin {

    private Integer status;
    private String file_name, id;

    public GetCheckin(Integer status, String file_name, String id) {
        this.status = status;
        this.file_name = file_name;
        this.id = id;
    }

    public Integer getStatus() {
        return status;
    }

    public String getFileName() {
        return file_name;
    }

    public String getId() {
        return id;
    }

}
