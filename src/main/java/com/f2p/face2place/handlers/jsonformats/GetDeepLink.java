/*
 * Carries five strings for a link target: an id, a type, an error text, a check-in id and an auto
 * action. The constructor stores them unchecked, so any may be null, and there are no setters.
 */
package com.f2p.face2place.handlers.jsonformats;

public class GetDeepLink {
    private String id;
    private String type;
    private String error;
    private String checkin_id;
    private String auto_action;

    public GetDeepLink(String id, String type, String error, String checkinId, String autoAction){
        this.id = id;
        this.type = type;
        this.error = error;
        this.checkin_id = checkinId;
        this.auto_action = autoAction;
    }

    public String getId() {
        return id;
    }
    public String getType() {
        return type;
    }
    public String getError() {
        return error;
    }
    public String getCheckinId() {
        return checkin_id;
    }
    public String getAutoAction(){
        return this.auto_action;
    }
}
