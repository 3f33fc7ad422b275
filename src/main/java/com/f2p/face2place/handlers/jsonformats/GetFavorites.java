/*
 * Describes a list of favorite events as a status code plus a GetFavoritesResult whose only
 * content is a list of GetFavoritesEvents. Each event combines summary fields with small nested
 * objects for guests, status, owner and ticket. Reading goes outer to inner, e.g.
 * favorites.getResult().getEvents().get(0).getGuests().getNow(). Any level may be null and the
 * list may be empty, so get(0) needs a size check first. No class here has setters, but getEvents
 * and getIconTags return the stored lists rather than copies.
 */
package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

public class GetFavorites {
    private GetFavoritesResult result;
    private Integer status;

    public GetFavorites(GetFavoritesResult result, Integer status){
        this.result = result;
        this.status = status;
    }

    public GetFavoritesResult getResult() {
        return result;
    }
    public Integer getStatus() {
        return status;
    }

    /**
     * Ticket summary with a numeric event_type and a display text. Unlike GetEvent's ticket, it
     * has no url or status.
     */
    public class GetFavoritesEventsTicket{
        private Integer event_type;
        private String text;

        public GetFavoritesEventsTicket (Integer eventType,String text){
            this.event_type = eventType;
            this.text = text;
        }

        public Integer getEventType() {
            return event_type;
        }
        public String getText() {
            return text;
        }
    }

    /**
     * Owner reference whose constructor takes id before name, the reverse of
     * GetEvent.GetEventResultOwner. Both are Strings, so a swap compiles and stores them crossed.
     */
    public class GetFavoritesEventsOwner{
        private String id;
        private String name;
        private String type;

        public GetFavoritesEventsOwner (String id, String name, String type){
            this.id = id;
            this.name = name;
            this.type = type;
        }

        public String getId() {
            return id;
        }
        public String getName() {
            return name;
        }
        public String getType() {
            return type;
        }
    }

    /**
     * Status block whose constructor takes color first, whereas GetEvent.GetEventResultStatus
     * takes text first. color and processed are both Integer, so swapping those two compiles
     * silently.
     */
    public class GetFavoritesEventsStatus{
        private Integer color;
        private String text;
        private Integer processed;

        public GetFavoritesEventsStatus (Integer color, String text, Integer processed){
            this.color = color;
            this.text = text;
            this.processed = processed;
        }

        public Integer getColor() {
            return color;
        }
        public String getText() {
            return text;
        }
        public Integer getProcessed() {
            return processed;
        }
    }

    /**
     * Only current and total guest counts, without the men and women split found in GetEvent.
     * Nothing checks that now stays within total; for example, 12 and 10 are stored as given.
     */
    public class GetFavoritesEventsGuests{
        private Integer now;
        private Integer total;

        public GetFavoritesEventsGuests(Integer now, Integer total){
            this.now = now;
            this.total = total;
        }

        public Integer getNow() {
            return now;
        }
        public Integer getTotal() {
            return total;
        }
    }

    /**
     * One favorite event summary, built by a 14-argument constructor in field order.
     */
    public class GetFavoritesEvents{
        private String id;
        private String title;
        private Integer price;
        /**
         * favorite is a boxed Boolean; testing it with if unboxes it and throws
         * NullPointerException when it is null.
         */
        private Boolean favorite;
        private String date;
        private String time_range;
        private String cover;
        private GetFavoritesEventsGuests guests;
        private GetFavoritesEventsStatus status;
        private GetFavoritesEventsOwner owner;
        private GetFavoritesEventsTicket ticket;
        private String primary_color;
        /**
         * Icon tags are plain strings, kept in the list given to the constructor.
         */
        private ArrayList<String> icon_tags;
        private String link;

        /**
         * Several adjacent parameters are Strings (date, timeRange, cover), so a misordered call
         * still compiles.
         */
        public GetFavoritesEvents(String id,String title,Integer price,Boolean favorite,String date,String timeRange,String cover,GetFavoritesEventsGuests guests,GetFavoritesEventsStatus status,GetFavoritesEventsOwner owner,GetFavoritesEventsTicket ticket,String primaryColor,ArrayList<String> iconTags,String link){
            this.id = id;
            this.title = title;
            this.price = price;
            this.favorite = favorite;
            this.date = date;
            this.time_range = timeRange;
            this.cover = cover;
            this.guests = guests;
            this.status = status;
            this.owner = owner;
            this.ticket = ticket;
            this.primary_color = primaryColor;
            this.icon_tags = iconTags;
            this.link = link;
        }

        public String getId() {
            return id;
        }
        public String getTitle() {
            return title;
        }
        public Integer getPrice() {
            return price;
        }
        public Boolean getFavorite() {
            return favorite;
        }
        public String getDate() {
            return date;
        }
        public String getTimeRange() {
            return time_range;
        }
        public String getCover() {
            return cover;
        }
        public GetFavoritesEventsGuests getGuests() {
            return guests;
        }
        public GetFavoritesEventsStatus getStatus() {
            return status;
        }
        public GetFavoritesEventsOwner getOwner() {
            return owner;
        }
        public GetFavoritesEventsTicket getTicket() {
            return ticket;
        }
        public String getPrimaryColor() {
            return primary_color;
        }
        /**
         * Returns the stored list itself, so callers that modify it change this event.
         */
        public ArrayList<String> getIconTags() {
            return icon_tags;
        }
        public String getLink() {
            return link;
        }
    }

    /**
     * Wrapper whose only field is the event list. getEvents returns null if the constructor was
     * given null.
     */
    public class GetFavoritesResult{
        private ArrayList<GetFavoritesEvents> events;

        public GetFavoritesResult(ArrayList<GetFavoritesEvents> events){
            this.events = events;
        }

        public ArrayList<GetFavoritesEvents> getEvents() {
            return events;
        }
    }
}
