/*
 * Holds a status code and one result record, which in turn holds display strings, a like flag and
 * a nested place record; every value is set once through a constructor and read back through
 * getters without checks. GetAdviceResult and GetAdviceResultPlace are inner classes, so creating
 * one needs a GetAdvice instance, as in advice.new GetAdviceResultPlace(...).
 */
package com.f2p.face2place.handlers.jsonformats;

public class GetAdvice {

    /**
     * Boxed status: compare with equals, because == on two Integer objects outside -128 to 127
     * compares references, so two values of 1000 can test unequal.
     */
    private Integer status;
    private GetAdviceResult result;

    public GetAdvice(Integer status, GetAdviceResult result) {
        this.status = status;
        this.result = result;
    }

    public Integer getStatus() {
        return status;
    }

    public GetAdviceResult getResult() {
        return result;
    }

    public class GetAdviceResult {

        /**
         * price and rating_s stay strings, so no numeric parsing or validation happens here.
         */
        private String title, price, text, rating_s, place_image;
        private Boolean is_liked;
        private GetAdviceResultPlace place;

        /**
         * Five String parameters come in a row, and a swapped pair still compiles.
         */
        public GetAdviceResult(String title, String price, String text, String rating_s,
                               String place_image, Boolean is_liked, GetAdviceResultPlace place) {
            this.title = title;
            this.price = price;
            this.text = text;
            this.rating_s = rating_s;
            this.place_image = place_image;
            this.is_liked = is_liked;
            this.place = place;
        }

        public String getTitle() {
            return title;
        }

        public String getPrice() {
            return price;
        }

        public String getText() {
            return text;
        }

        public String getRatingS() {
            return rating_s;
        }

        public String getPlaceImage() {
            return place_image;
        }

        public Boolean getIsLiked() {
            return is_liked;
        }

        public GetAdviceResultPlace getPlace() {
            return place;
        }

    }

    public class GetAdviceResultPlace {

        private String name, id, image;
        private Integer facestat;

        public GetAdviceResultPlace(String name, String id, String image, Integer facestat) {
            this.name = name;
            this.id = id;
            this.image = image;
            this.facestat = facestat;
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public Integer getFacestat() {
            return facestat;
        }

    }

}
