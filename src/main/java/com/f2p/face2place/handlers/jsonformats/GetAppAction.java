/*
 * Holds one instruction record: an action string plus optional parts, namely a count, identifiers
 * and links, a notification with buttons, a theme, a location, a list of check-in places and an
 * image picker setup. The caller fills whichever parts apply and leaves the rest null, and the
 * class never checks which combination is present, so readers must null-check each getter. The
 * check-in place list reuses the static nested GetCheckinPlace.GetCheckinPlaceList, while the
 * records declared here are inner classes that need a GetAppAction as enclosing instance.
 */
package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

public class GetAppAction {

    /**
     * Constructor order differs from this declaration: count is second, and notification sits
     * between media and checkin_id. Swapped String arguments still compile.
     */
    private String action, type, url, id, media, checkin_id, auto_action;
    private Integer count;
    private AppActionNotification notification;
    private AppActionTheme theme;
    private AppActionLocation location;
    /**
     * Uses a static nested type, so these entries can be built without any GetCheckinPlace
     * instance, unlike the inner records below.
     */
    private ArrayList<GetCheckinPlace.GetCheckinPlaceList> checkin_places;
    private AppActionPicker picker;

    public GetAppAction(String action, Integer count, String type, String url, String id,
                        String media, AppActionNotification notification, String checkin_id,
                        String auto_action, AppActionTheme theme, AppActionLocation location,
                        ArrayList<GetCheckinPlace.GetCheckinPlaceList> checkin_places, AppActionPicker picker) {
        this.action = action;
        this.count = count;
        this.type = type;
        this.url = url;
        this.id = id;
        this.media = media;
        this.notification = notification;
        this.checkin_id = checkin_id;
        this.auto_action = auto_action;
        this.theme = theme;
        this.location = location;
        this.checkin_places = checkin_places;
        this.picker = picker;
    }

    public String getAction() {
        return action;
    }

    public Integer getCount() {
        return count;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getMedia() {
        return media;
    }

    public AppActionNotification getNotification() {
        return notification;
    }

    public String getCheckinId() {
        return checkin_id;
    }

    public String getAutoAction() {
        return auto_action;
    }

    public AppActionTheme getTheme() {
        return theme;
    }

    public AppActionLocation getLocation() {
        return location;
    }

    /**
     * Returns the stored list reference, not a copy.
     */
    public ArrayList<GetCheckinPlace.GetCheckinPlaceList> getCheckinPlaces() {
        return checkin_places;
    }

    public AppActionPicker getPicker() {
        return picker;
    }

    /**
     * Notification setup with type and position strings, title and text, a boxed duration and a
     * button list; no unit or range is applied to duration here.
     */
    public class AppActionNotification {

        private String type, position, title, text;
        private Integer duration;
        private ArrayList<AppActionNotificationButtons> buttons;

        public AppActionNotification(String type, String position, String title, String text, Integer duration,
                                     ArrayList<AppActionNotificationButtons> buttons) {
            this.type = type;
            this.position = position;
            this.title = title;
            this.text = text;
            this.duration = duration;
            this.buttons = buttons;
        }

        public String getType() {
            return type;
        }

        public String getPosition() {
            return position;
        }

        public String getTitle() {
            return title;
        }

        public Integer getDuration() {
            return duration;
        }

        public String getText() {
            return text;
        }

        public ArrayList<AppActionNotificationButtons> getButtons() {
            return buttons;
        }

    }

    /**
     * Button entry whose type is an Integer, while the notification's type is a String, so the two
     * can't be compared without conversion.
     */
    public class AppActionNotificationButtons {

        private Integer type;
        private String text;
        /**
         * Declared as Object, so any value is accepted. Readers must check the runtime type with
         * instanceof before casting, or a ClassCastException follows.
         */
        private Object data;
        private String frame;
        private String link;

        public AppActionNotificationButtons(Integer type, String text, Object data, String frame, String link) {
            this.type = type;
            this.text = text;
            this.data = data;
            this.frame = frame;
            this.link = link;
        }

        public Integer getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        public Object getData() {
            return data;
        }

        public String getFrame() {
            return frame;
        }

        public String getLink() {
            return link;
        }

    }

    /**
     * Two strings, background and app_icon, held with no format check.
     */
    public class AppActionTheme {

        private String background, app_icon;

        public AppActionTheme(String background, String app_icon) {
            this.background = background;
            this.app_icon = app_icon;
        }

        public String getBackground() {
            return background;
        }

        public String getAppIcon() {
            return app_icon;
        }

    }

    /**
     * Coordinates are boxed, so double lat = getLatitude() throws NullPointerException when the
     * field is null.
     */
    public class AppActionLocation {

        private Double latitude, longitude;

        public AppActionLocation(Double latitude, Double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

    }

    /**
     * Picker setup made of titles, a list of param strings, an aspect ratio, a circle flag and
     * four upload strings.
     */
    public class AppActionPicker {

        /**
         * aspect_ratio is held as a string and not parsed into numbers here.
         */
        private String title, sub_title, aspect_ratio;
        private ArrayList<String> params;
        private Boolean circle_style;
        private String upload_url, upload_params, upload_original_name, upload_edited_name;

        /**
         * Nine parameters, seven of them Strings, with params third, between sub_title and
         * aspect_ratio, unlike the field order.
         */
        public AppActionPicker(String title, String sub_title, ArrayList<String> params, String aspect_ratio,
                        Boolean circle_style, String upload_url, String upload_params,
                        String upload_original_name, String upload_edited_name) {
            this.title = title;
            this.sub_title = sub_title;
            this.params = params;
            this.aspect_ratio = aspect_ratio;
            this.circle_style = circle_style;
            this.upload_url = upload_url;
            this.upload_params = upload_params;
            this.upload_original_name = upload_original_name;
            this.upload_edited_name = upload_edited_name;
        }

        public String getTitle() {
            return title;
        }

        public String getSubTitle() {
            return sub_title;
        }

        /**
         * Returns the stored list itself, so changes made through it are seen by every holder of
         * this picker.
         */
        public ArrayList<String> getParams() {
            return params;
        }

        public String getAspectRatio() {
            return aspect_ratio;
        }

        public Boolean getCircleStyle() {
            return circle_style;
        }

        public String getUploadUrl() {
            return upload_url;
        }

        public String getUploadParams() {
            return upload_params;
        }

        public String getUploadOriginalName() {
            return upload_original_name;
        }

        public String getUploadEditedName() {
            return upload_edited_name;
        }

    }

}
