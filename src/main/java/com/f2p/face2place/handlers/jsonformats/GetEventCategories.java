/*
 * Wraps a status code with a list of categories, each an Integer id paired with a title. Both
 * levels are filled only through constructors. getCategories returns the stored ArrayList itself,
 * so changes made through it alter this object.
 */
package com.f2p.face2place.handlers.jsonformats;

import java.util.ArrayList;

public class GetEventCategories {
    private Integer status;
    private ArrayList<GetEventsCategoriesInfo> categories;

    public GetEventCategories(Integer status, ArrayList<GetEventsCategoriesInfo> categories){
        this.status = status;
        this.categories = categories;
    }

    public Integer getStatus(){
        return this.status;
    }
    public ArrayList<GetEventsCategoriesInfo> getCategories(){
        return this.categories;
    }

    /**
     * Inner class, so building an entry needs an enclosing GetEventCategories instance.
     */
    public class GetEventsCategoriesInfo{
        private Integer id;
        private String title;

        public GetEventsCategoriesInfo(Integer id, String title){
            this.id = id;
            this.title = title;
        }
        public Integer getId() {
            return id;
        }
        public String getTitle() {
            return title;
        }
    }
}
