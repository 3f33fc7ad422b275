/*
 * Holds shared map filter state: the five category keys, a parallel status list that starts empty,
 * and a flag for the friends filter.
 */
package com.f2p.face2place.managers.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapFilterManager {
    public static List<String> categories = new ArrayList<>(Arrays.asList("friends", "strangers", "checkins", "events", "poi"));
    public static List<Boolean> status = new ArrayList<>();
    public static Boolean isOpenFriends = true;
}
