/*
 * Plain holders for the gallery pager. Each Author is one page and owns an ordered list of
 * AuthorContent items, a cursor into that list, subscription flags and an optional AuthorLocation.
 * AuthorContent carries one item's media URLs, comment link and counts, and keeps the users who
 * reacted as AuthorContentReactions. Most fields are fixed at construction. Only the page cursor,
 * the load status, the two subscription flags and the current user's reaction counts and list
 * change afterwards, so code that edits a page goes through those setters.
 */
package com.f2p.face2place.controllers.gallery;

import java.util.ArrayList;

/**
 * Gallery model: one Author per pager page, each holding the check-in's content items. Filled by
 * GalleryHandler from GetCheckinInfo; GalleryFragment seeds placeholders with status none.
 */
public class GalleryData {

    public enum ContentType { photo, video, map }

    /**
     * Load state of a page. GalleryFragment.prefetch acts only on a page that is still none with
     * null content, so once a page moves to any other state it is never prefetched again.
     */
    public enum ContentStatus { none, loading, error, broken, ready }

    /**
     * Tap zones of a page: left and right quarters and the middle half.
     */
    public enum InterfaceDirection { left, right, center }

    /**
     * One pager page, which is one check-in. The page's own position is its index in
     * GalleryFragment.authors, while indexInPlaces is the row of that check-in in the list it came
     * from.
     */
    public static class Author {
        private ArrayList<AuthorContent> content;
        /**
         * Index into content of the item on screen. GalleryUserCommentsView reads
         * content.get(contentPosition) without a range check, so this must stay below
         * content.size() whenever content is non-empty.
         */
        private Integer contentPosition;
        private String userAvatar;
        private String userId;
        private Boolean userSubscribed;
        private String placeAvatar;
        private String placeId;
        private String placeName;
        private Boolean placeSubscribed;
        private String id;
        private Integer indexInPlaces;
        /**
         * GalleryFragment seeds every page with none and skips prefetching any page whose status
         * has moved past it.
         */
        private ContentStatus status;
        private AuthorLocation location;
        private String chatLink;

        /**
         * content is null while the status is none or loading and nothing has been loaded yet.
         */
        public Author(ArrayList<AuthorContent> content, Integer contentPosition, String userAvatar, String userId, Boolean userSubscribed, String placeAvatar, String placeId, String placeName, Boolean placeSubscribed, String id, Integer indexInPlaces, ContentStatus status, AuthorLocation location, String chatLink) {
            this.content = content;
            this.contentPosition = contentPosition;
            this.userAvatar = userAvatar;
            this.userId = userId;
            this.userSubscribed = userSubscribed;
            this.placeAvatar = placeAvatar;
            this.placeId = placeId;
            this.placeName = placeName;
            this.placeSubscribed = placeSubscribed;
            this.id = id;
            this.indexInPlaces = indexInPlaces;
            this.status = status;
            this.location = location;
            this.chatLink = chatLink;
        }

        public ArrayList<AuthorContent> getContent() { return content; }
        public Integer getContentPosition() { return contentPosition; }
        public String getUserAvatar() { return userAvatar; }
        public String getUserId() { return userId; }
        public Boolean getUserSubscribed() { return userSubscribed; }
        public String getPlaceAvatar() { return placeAvatar; }
        public String getPlaceId() { return placeId; }
        public String getPlaceName() { return placeName; }
        public Boolean getPlaceSubscribed() { return placeSubscribed; }
        public String getId() { return id; }
        public Integer getIndexInPlaces() { return indexInPlaces; }
        public ContentStatus getStatus() { return status; }
        public AuthorLocation getLocation() { return location; }
        public String getChatLink() { return chatLink; }

        public void setContentPosition(Integer contentPosition) { this.contentPosition = contentPosition; }
        public void setStatus(ContentStatus status) { this.status = status; }
        public void setUserSubscribed(Boolean userSubscribed) { this.userSubscribed = userSubscribed; }
        public void setPlaceSubscribed(Boolean placeSubscribed) { this.placeSubscribed = placeSubscribed; }
    }

    /**
     * One media item on a page, with its counters and the users who reacted to it.
     */
    public static class AuthorContent {
        private String id;
        private ContentType type;
        private String url;
        private String comment;
        private String timeStamp;
        private String timestampFull;
        /**
         * reactionsTotalCount counts over all users and reactionsMyCount counts the current user's
         * reactions. Both are boxed, so they hold whatever the constructor was given, including
         * null.
         */
        private Integer reactionsTotalCount;
        private Integer reactionsMyCount;
        private ArrayList<AuthorContentReactions> reactionsUsers;
        private String link;
        private String commentsUrl;
        private Integer commentsCount;
        private Boolean isMuted;
        private String originalFile;
        private String preview;
        private String downloadUrl;

        public AuthorContent(String id, ContentType type, String url, String comment, String timeStamp, String timestampFull, Integer reactionsTotalCount, Integer reactionsMyCount, ArrayList<AuthorContentReactions> reactionsUsers, String link, String commentsUrl, Integer commentsCount, Boolean isMuted, String originalFile, String preview, String downloadUrl) {
            this.id = id;
            this.type = type;
            this.url = url;
            this.comment = comment;
            this.timeStamp = timeStamp;
            this.timestampFull = timestampFull;
            this.reactionsTotalCount = reactionsTotalCount;
            this.reactionsMyCount = reactionsMyCount;
            // A null list becomes an empty one, so setReactionsUser and callers of
            // getReactionsUsers can add or remove without a null check. A non-null list is kept as
            // the same object rather than copied.
            this.reactionsUsers = reactionsUsers != null ? reactionsUsers : new ArrayList<>();
            this.link = link;
            this.commentsUrl = commentsUrl;
            this.commentsCount = commentsCount;
            this.isMuted = isMuted;
            this.originalFile = originalFile;
            this.preview = preview;
            this.downloadUrl = downloadUrl;
        }

        public String getId() { return id; }
        public ContentType getType() { return type; }
        public String getUrl() { return url; }
        public String getComment() { return comment; }
        public String getTimeStamp() { return timeStamp; }
        public String getTimestampFull() { return timestampFull; }
        public Integer getReactionsTotalCount() { return reactionsTotalCount; }
        public Integer getReactionsMyCount() { return reactionsMyCount; }
        /**
         * The stored list itself, so callers may remove entries from it.
         */
        public ArrayList<AuthorContentReactions> getReactionsUsers() { return reactionsUsers; }
        public String getLink() { return link; }
        public String getCommentsUrl() { return commentsUrl; }
        public Integer getCommentsCount() { return commentsCount; }
        public Boolean getIsMuted() { return isMuted; }
        public String getOriginalFile() { return originalFile; }
        public String getPreview() { return preview; }
        public String getDownloadUrl() { return downloadUrl; }

        public void setReactionsMyCount(Integer reactionsMyCount) { this.reactionsMyCount = reactionsMyCount; }
        /**
         * Takes a primitive int, so unlike the constructor it can never set the total back to
         * null.
         */
        public void setReactionsTotalCount(int reactionsTotalCount) { this.reactionsTotalCount = reactionsTotalCount; }

        /**
         * Adds one reacting user to the list (the current user's own reaction after a like).
         */
        public void setReactionsUser(AuthorContentReactions reaction) { reactionsUsers.add(reaction); }
    }

    /**
     * One reacting user. GalleryLikedFragment loads the avatar as a circle, shows count after a
     * heart, and opens the profile for id on a row tap.
     */
    public static class AuthorContentReactions {
        private String id;
        private String avatar;
        private Integer count;

        public AuthorContentReactions(String id, String avatar, Integer count) {
            this.id = id;
            this.avatar = avatar;
            this.count = count;
        }

        public String getId() { return id; }
        public String getAvatar() { return avatar; }
        public Integer getCount() { return count; }
    }

    /**
     * Map point of a page. The coordinates are boxed, so null is accepted here.
     */
    public static class AuthorLocation {
        private String pointIcon;
        private Double latitude;
        private Double longitude;

        public AuthorLocation(String pointIcon, Double latitude, Double longitude) {
            this.pointIcon = pointIcon;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getPointIcon() { return pointIcon; }
        public Double getLatitude() { return latitude; }
        public Double getLongitude() { return longitude; }
    }
}
