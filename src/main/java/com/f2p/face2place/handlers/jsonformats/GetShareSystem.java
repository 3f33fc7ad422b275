/*
 * Immutable holder for four strings, namely an action, the alert's action title, its title and its
 * text. They are set once in the constructor and read back through getters, with no checks or
 * defaults.
 */
package com.f2p.face2place.handlers.jsonformats;

public class GetShareSystem
{
    private String action;
    private String alert_action_title;
    private String alert_title;
    private String alert_text;

    public GetShareSystem(String action, String alert_action_title, String alert_title, String alert_text)
    {
        this.action = action;
        this.alert_action_title = alert_action_title;
        this.alert_title = alert_title;
        this.alert_text = alert_text;
    }

    public String getAction() { return action; }
    public String getAlertActionTitle() { return alert_action_title; }
    public String getAlertTitle() { return alert_title; }
    public String getAlertText() { return alert_text; }
}
