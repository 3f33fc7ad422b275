/*
 * Carries a scanner reply: an Integer status plus name, text and guests strings, with no
 * validation. guests is a String here rather than the numeric counts used in GetEvent.
 */
package com.f2p.face2place.handlers.jsonformats;

public class GetEventScanner {
    private Integer status;
    private String name;
    private String text;
    private String guests;

    public GetEventScanner(Integer status, String name,String text,String guests){
        this.status = status;
        this.name = name;
        this.text = text;
        this.guests = guests;
    }

    public Integer getStatus() {
        return status;
    }
    public String getName() {
        return name;
    }
    public String getText() {
        return text;
    }
    public String getGuests() {
        return guests;
    }
}
