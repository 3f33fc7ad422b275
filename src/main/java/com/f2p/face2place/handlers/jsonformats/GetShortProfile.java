/*
 * Models a short profile response as a tree of holder objects. The root carries a status code, one
 * GetShortProfileUser, a prefetch size and index, a list of scanner condition strings and a
 * GetShortProfileNotification. The user node holds a facestat pay block with title/value hints, a
 * feed filter, two option lists and many flag and code fields; the notification holds a list of
 * buttons. Every class only stores constructor arguments and returns them from getters, so lists
 * are shared by reference: editing a returned list changes the stored one. Nested types are
 * non-static inner classes and need an enclosing GetShortProfile instance to be constructed.
 */
package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

public class GetShortProfile
{
    /**
     * Boxed Integer, so the status can be null; no particular values are checked here.
     */
    private Integer status;
    private GetShortProfileUser user;
    /**
     * Size and index are stored independently. Nothing keeps prefetch_index within 0 to
     * prefetch_size minus 1, so a reader must check the range before using the index.
     */
    private Integer prefetch_size;
    private Integer prefetch_index;
    /**
     * The list passed in is kept as the same object, so later changes made by the caller show
     * through getScannerConditions.
     */
    private ArrayList<String> scanner_conditions;
    private GetShortProfileNotification notification;

    public GetShortProfile(Integer status, GetShortProfileUser user, Integer prefetch_size, Integer prefetch_index, ArrayList<String> scanner_conditions, GetShortProfileNotification notification)
    {
        this.status = status;
        this.user = user;
        this.prefetch_size = prefetch_size;
        this.prefetch_index = prefetch_index;
        this.scanner_conditions = scanner_conditions;
        this.notification = notification;
    }

    public Integer getStatus() { return status; }
    public GetShortProfileUser getUser() { return user; }
    public Integer getPrefetchSize() { return prefetch_size; }
    public Integer getPrefetchIndex() { return prefetch_index; }
    public ArrayList<String> getScannerConditions() { return scanner_conditions; }
    public GetShortProfileNotification getNotification() { return notification; }

    public class GetShortProfileUser
    {
        private String avatar;
        private String id;
        private Integer group;
        private String camera_quality;
        private Boolean data_save_mode;
        private GetShortProfileUserFaceStatPay facestat_pay;
        /**
         * Stored as a Double rather than a flag; any value, including null, passes through
         * unchanged.
         */
        private Double inaccurate_location;
        private Boolean poor_network;
        private String name;
        private Integer facestat;
        private GetShortProfileFeedFilter feed_filter;
        private String web_key;
        /**
         * Both option lists are held by reference, and a null list stays null, so code iterating
         * them must guard against null.
         */
        private ArrayList<String> debug_options;
        private ArrayList<String> active_options;
        private Boolean nds;
        private Boolean nds_scan;
        private Integer privacy_mode;

        /**
         * Seventeen positional parameters, several sharing a type (String, Boolean, Integer).
         * Swapping two same-typed arguments still compiles but stores the values in the wrong
         * fields, so keep the call order matched to this signature.
         */
        public GetShortProfileUser(String avatar, String id, Integer group, String camera_quality, Boolean data_save_mode, GetShortProfileUserFaceStatPay facestat_pay, Double inaccurate_location, Boolean poor_network, String name, Integer facestat, GetShortProfileFeedFilter feed_filter, String web_key, ArrayList<String> debug_options, ArrayList<String> active_options, Boolean nds, Boolean nds_scan, Integer privacy_mode)
        {
            this.avatar = avatar;
            this.id = id;
            this.group = group;
            this.camera_quality = camera_quality;
            this.data_save_mode = data_save_mode;
            this.facestat_pay = facestat_pay;
            this.inaccurate_location = inaccurate_location;
            this.poor_network = poor_network;
            this.name = name;
            this.facestat = facestat;
            this.feed_filter = feed_filter;
            this.web_key = web_key;
            this.debug_options = debug_options;
            this.active_options = active_options;
            this.nds = nds;
            this.nds_scan = nds_scan;
            this.privacy_mode = privacy_mode;
        }

        public String getAvatar() { return avatar; }
        public String getId() { return id; }
        public Integer getGroup() { return group; }
        public String getCameraQuality() { return camera_quality; }
        public Boolean getDataSaveMode() { return data_save_mode; }
        public GetShortProfileUserFaceStatPay getFacestatPay() { return facestat_pay; }
        public Double getInaccurateLocation() { return inaccurate_location; }
        public Boolean getPoorNetwork() { return poor_network; }
        public String getName() { return name; }
        public Integer getFacestat() { return facestat; }
        public GetShortProfileFeedFilter getFeedFilter() { return feed_filter; }
        public String getWebKey() { return web_key; }
        public ArrayList<String> getDebugOptions() { return debug_options; }
        public ArrayList<String> getActiveOptions() { return active_options; }
        public Boolean getNDS() { return nds; }
        public Boolean getNdsScan() { return nds_scan; }
        public Integer getPrivacyMode() { return privacy_mode; }
    }

    public class GetShortProfileUserFaceStatPay
    {
        /**
         * Each hint pairs a title with an Integer value. The list may be empty or null, and its
         * order is whatever the caller supplied.
         */
        private ArrayList<GetShortProfileUserFaceStatPayHints> hints;

        public GetShortProfileUserFaceStatPay(ArrayList<GetShortProfileUserFaceStatPayHints> hints)
        {
            this.hints = hints;
        }

        public ArrayList<GetShortProfileUserFaceStatPayHints> getHints() { return hints; }
    }

    public class GetShortProfileUserFaceStatPayHints
    {
        private String title;
        private Integer value;

        public GetShortProfileUserFaceStatPayHints(String title, Integer value)
        {
            this.title = title;
            this.value = value;
        }

        public String getTitle() { return title; }
        public Integer getValue() { return value; }
    }

    public class GetShortProfileFeedFilter
    {
        private String title;
        private String text;

        public GetShortProfileFeedFilter(String title, String text)
        {
            this.title = title;
            this.text = text;
        }

        public String getTitle() { return title; }
        public String getText() { return text; }
    }

    public class GetShortProfileNotification
    {
        private String title;
        private String text;
        /**
         * Buttons keep the caller's list order. Each one carries an Integer type plus text, link
         * and frame strings, none of which are validated here.
         */
        private ArrayList<GetShortProfileNotificationButtons> buttons;

        public GetShortProfileNotification(String title, String text, ArrayList<GetShortProfileNotificationButtons> buttons)
        {
            this.title = title;
            this.text = text;
            this.buttons = buttons;
        }

        public String getTitle() { return title; }
        public String getText() { return text; }
        public ArrayList<GetShortProfileNotificationButtons> getButtons() { return buttons; }
    }

    public class GetShortProfileNotificationButtons
    {
        /**
         * type is a bare Integer code with no mapping in this class; link and frame are stored as
         * raw strings.
         */
        private Integer type;
        private String text;
        private String link;
        private String frame;

        public GetShortProfileNotificationButtons(Integer type, String text, String link, String frame)
        {
            this.type = type;
            this.text = text;
            this.link = link;
            this.frame = frame;
        }

        public Integer getType() { return type; }
        public String getText() { return text; }
        public String getLink() { return link; }
        public String getFrame() { return frame; }
    }
}
