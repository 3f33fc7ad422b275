// Stand-in for the AlertView library (com.irozon.alertview): one action with its title, style and callback.
package com.irozon.alertview.objects;

import com.irozon.alertview.enums.AlertActionStyle;

public class AlertAction {
    public interface Action { void onActionClick(AlertAction action); }

    private final String title;
    private final AlertActionStyle style;
    private final Action action;

    public AlertAction(String title, AlertActionStyle style, Action action) {
        this.title = title;
        this.style = style;
        this.action = action;
    }

    public String getTitle() { return title; }
    public AlertActionStyle getStyle() { return style; }
    public Action getAction() { return action; }
}
