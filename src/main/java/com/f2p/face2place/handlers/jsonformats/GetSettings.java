/*
 * Holds a nested, read-only tree of a user's settings. A GetSettings wraps one GetSettingsMain,
 * which carries the name, username, a profile card with image and url strings, and a
 * GetSettingsUser grouping notification, privacy and data sub-objects. Every class only stores its
 * constructor arguments and hands them back through getters, with no validation, defaults or
 * copying. The nested types are non-static inner classes, so each instance must be created through
 * an enclosing GetSettings object. Because each constructor takes its children, the tree is built
 * leaves first and passed upward to GetSettingsMain and finally to the GetSettings constructor.
 */
package com.f2p.face2place.handlers.jsonformats;

public class GetSettings
{
    /**
     * Single root value of the tree; if the constructor received null, getUser also returns null.
     */
    private GetSettingsMain user;

    public GetSettings(GetSettingsMain user)
    {
        this.user = user;
    }

    /**
     * Returns the same GetSettingsMain object given to the constructor, not a copy.
     */
    public GetSettingsMain getUser()
    {
        return user;
    }

    /**
     * Non-static inner class, so constructing one needs an existing GetSettings instance as its
     * enclosing object. Creating it that way does not set that instance's user field.
     */
    public class GetSettingsMain
    {
        private GetSettingsUser settings;
        private String name;
        private String username;
        private GetSettingsProfileCard profile_card;

        public GetSettingsMain(GetSettingsUser settings, String name, String username, GetSettingsProfileCard profile_card)
        {
            this.settings = settings;
            this.name = name;
            this.username = username;
            this.profile_card = profile_card;
        }

        public GetSettingsUser getSettings() { return settings; }
        public String getName() { return name; }
        public String getUsername() { return username; }
        public GetSettingsProfileCard getProfileCard() { return profile_card; }
    }

    /**
     * img and url are kept as raw strings; nothing parses or checks them on construction.
     */
    public class GetSettingsProfileCard
    {
        private String img;
        private String url;

        public GetSettingsProfileCard(String img, String url)
        {
            this.img = img;
            this.url = url;
        }

        public String getImg() { return img; }
        public String getUrl() { return url; }
    }

    public class GetSettingsUser
    {
        private GetSettingsNotification notification;
        private GetSettingsPrivacy privacy;
        private GetSettingsData data;

        public GetSettingsUser(GetSettingsNotification notification, GetSettingsPrivacy privacy, GetSettingsData data)
        {
            this.notification = notification;
            this.privacy = privacy;
            this.data = data;
        }

        public GetSettingsNotification getNotification() { return notification; }
        public GetSettingsPrivacy getPrivacy() { return privacy; }
        public GetSettingsData getData() { return data; }
    }

    public class GetSettingsNotification
    {
        /**
         * Boxed Boolean fields can hold null as well as true or false. A caller that unboxes a
         * null getter result into a primitive boolean gets a NullPointerException.
         */
        private Boolean event_invitations;
        private Boolean new_subscribers;
        private Boolean chats_actions;
        private Boolean nearby_events;
        private Boolean nearby_offers;
        private Boolean global;

        public GetSettingsNotification(Boolean event_invitations, Boolean new_subscribers, Boolean chats_actions, Boolean nearby_events, Boolean nearby_offers, Boolean global)
        {
            this.event_invitations = event_invitations;
            this.new_subscribers = new_subscribers;
            this.chats_actions = chats_actions;
            this.nearby_events = nearby_events;
            this.nearby_offers = nearby_offers;
            this.global = global;
        }

        public Boolean getEventInvitations() { return event_invitations; }
        public Boolean getNewSubscribers() { return new_subscribers; }
        public Boolean getChatsActions() { return chats_actions; }
        public Boolean getNearbyEvents() { return nearby_events; }
        public Boolean getNearbyOffers() { return nearby_offers; }
        public Boolean getGlobal() { return global; }
    }

    public class GetSettingsPrivacy
    {
        /**
         * Privacy levels are Integer codes while the remaining switches are Boolean. No range is
         * enforced on the integers, so any value, null included, is stored and returned unchanged.
         */
        private Integer checkins;
        private Integer photos;
        private Integer location;
        private Integer reviews;
        private Boolean near_friends;
        private Boolean search_visibility;
        private Boolean public_activity;
        private Boolean map_activity;

        public GetSettingsPrivacy(Integer checkins, Integer photos, Integer location, Integer reviews, Boolean near_friends, Boolean search_visibility, Boolean public_activity, Boolean map_activity)
        {
            this.checkins = checkins;
            this.photos = photos;
            this.location = location;
            this.reviews = reviews;
            this.near_friends = near_friends;
            this.search_visibility = search_visibility;
            this.public_activity = public_activity;
            this.map_activity = map_activity;
        }

        public Integer getCheckins() { return checkins; }
        public Integer getPhotos() { return photos; }
        public Integer getLocation() { return location; }
        public Integer getReviews() { return reviews; }
        public Boolean getNearFriends() { return near_friends; }
        public Boolean getSearchVisibility() { return search_visibility; }
        public Boolean getPublicActivity() { return public_activity; }
        public Boolean getMapActivity() { return map_activity; }
    }

    public class GetSettingsData
    {
        /**
         * Quality values are plain Integers with no range check; negative, zero or null values are
         * stored exactly as given.
         */
        private Integer upload_media_quality;
        private Integer request_media_quality;
        private Boolean save_data_mode;
        private Boolean nds;

        public GetSettingsData(Integer upload_media_quality, Integer request_media_quality, Boolean save_data_mode, Boolean nds)
        {
            this.upload_media_quality = upload_media_quality;
            this.request_media_quality = request_media_quality;
            this.save_data_mode = save_data_mode;
            this.nds = nds;
        }

        public Integer getUploadMediaQuality() { return upload_media_quality; }
        public Integer getRequestMediaQuality() { return request_media_quality; }
        public Boolean getSaveDataMode() { return save_data_mode; }
        public Boolean getNDS() { return nds; }
    }
}
