/*
 * Holds event filter settings next to a status code and a label. They are category, type, format
 * and owner strings, three Boolean flags, date bounds as strings and price bounds as Integers. The
 * twelve-argument constructor sets everything once, and getters read it back with no parsing or
 * range checks.
 */
package com.f2p.face2place.handlers.jsonformats;

public class GetFiltersEvents {
    private Integer status;
    private GetFilterEventsResult result;
    private String label;

    public GetFiltersEvents(Integer status, GetFilterEventsResult result, String label){
        this.status = status;
        this.result = result;
        this.label = label;
    }

    public Integer getStatus() {
        return status;
    }
    public GetFilterEventsResult getResult() {
        return result;
    }
    public String getLabel() {
        return label;
    }

    public class GetFilterEventsResult{
        private String category;
        /**
         * Read through getEType.
         */
        private String e_type;
        private String format;
        private String owner;
        private Boolean with_friends;
        private Boolean free;
        private Boolean hide_promo;
        /**
         * Dates stay as raw strings, so comparing date_from with date_to needs parsing by the
         * caller. Nothing here checks that from comes before to.
         */
        private String date_from;
        private String date_to;
        private String date_tot;
        /**
         * Price bounds are boxed and either may be null. Nothing ensures price_from is at most
         * price_to; for example, 500 and 100 are stored as given.
         */
        private Integer price_from;
        private Integer price_to;

        /**
         * Parameters come in groups: four Strings, three Booleans, three Strings, then two
         * Integers. A swap within a group compiles, so dateFrom, dateTo and dateTot must be passed
         * in exactly that order.
         */
        public GetFilterEventsResult(String category, String eType, String format, String owner, Boolean withFriends, Boolean free, Boolean hidePromo, String dateFrom, String dateTo, String dateTot, Integer priceFrom, Integer priceTo){
            this.category = category;
            this.e_type = eType;
            this.format = format;
            this.owner = owner;
            this.with_friends = withFriends;
            this.free = free;
            this.hide_promo = hidePromo;
            this.date_from = dateFrom;
            this.date_to = dateTo;
            this.date_tot = dateTot;
            this.price_from = priceFrom;
            this.price_to = priceTo;
        }

        public String getCategory() {
            return category;
        }
        public String getEType() {
            return e_type;
        }
        public String getFormat() {
            return format;
        }
        public String getOwner() {
            return owner;
        }
        public Boolean getWithFriends() {
            return with_friends;
        }
        public Boolean getFree() {
            return free;
        }
        public Boolean getHidePromo() {
            return hide_promo;
        }
        public String getDateFrom() {
            return date_from;
        }
        public String getDateTo() {
            return date_to;
        }
        public String getDateTot() {
            return date_tot;
        }
        public Integer getPriceFrom() {
            return price_from;
        }
        public Integer getPriceTo() {
            return price_to;
        }
    }
}
