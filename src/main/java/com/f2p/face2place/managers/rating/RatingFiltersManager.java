/*
 * Two public static lists shared across the app; the rating request reads categories to build its
 * filter parameter.
 */
package com.f2p.face2place.managers.rating;

import java.util.ArrayList;
import java.util.List;

public class RatingFiltersManager {

    public static List<String> categories = new ArrayList<>();
    public static List<Boolean> status = new ArrayList<>();

}
