package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

/**
 * One entry of the socket "map_indicators" array. The buttons carry the same content as
 * GetAppAction.AppActionNotificationButtons.
 */
public class GetMapIndicator {
    private String symbol;
    private String title;
    private String text;
    private Double opacity;
    private ArrayList<GetMapIndicatorButtons> buttons;

    public String getSymbol() { return symbol; }
    public String getTitle() { return title; }
    public String getText() { return text; }
    public Double getOpacity() { return opacity; }
    public ArrayList<GetMapIndicatorButtons> getButtons() { return buttons; }

    public class GetMapIndicatorButtons {
        private Integer type;
        private String text;
        private String link;
        private Object data;
        private String frame;

        public Integer getType() { return type; }
        public String getText() { return text; }
        public String getLink() { return link; }
        public Object getData() { return data; }
        public String getFrame() { return frame; }
    }
}
