/*
 * Holds a check-in reply as a status code plus a result, which carries a check-in flag, an award
 * count, a color string and a place with id and name. Values come in through constructors and go
 * out through getters, and no class here has setters. CheckinQRResult and CheckinQRResultPlace are
 * inner (non-static) classes, so creating one needs an existing GetCheckinQR, as in outer.new
 * CheckinQRResultPlace(id, name).
 */
package com.f2p.face2place.handlers.jsonformats;

public class GetCheckinQR {
    private Integer status;
    private CheckinQRResult result;


    public GetCheckinQR(Integer status, CheckinQRResult result){
        this.status = status;
        this.result = result;
    }

    public Integer getStatus(){
        return this.status;
    }

    public CheckinQRResult getResult(){
        return this.result;
    }

    public class CheckinQRResultPlace{
        private String id;
        private String name;

        public CheckinQRResultPlace(String id,String name){
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
    public class CheckinQRResult{
        private Boolean checkin;
        /**
         * Stored under the snake_case name fs_award but read through getFsAward.
         */
        private Integer fs_award;
        private String color;
        private CheckinQRResultPlace place;

        public CheckinQRResult(Boolean checkin, Integer fs_award, String color, CheckinQRResultPlace place){
            this.checkin = checkin;
            this.fs_award = fs_award;
            this.color = color;
            this.place = place;
        }

        public Boolean getCheckin() {
            return checkin;
        }

        public Integer getFsAward() {
            return fs_award;
        }

        public String getColor() {
            return color;
        }

        public CheckinQRResultPlace getPlace() {
            return place;
        }
    }

}
