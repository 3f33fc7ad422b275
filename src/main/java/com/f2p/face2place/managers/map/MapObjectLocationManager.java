/*
 * Passes a map point (coordinates and icon) to MapObjectLocationFragment through static fields,
 * then shows that fragment as a dialog tagged "map_object_location".
 */
package com.f2p.face2place.managers.map;

import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.controllers.maps.MapObjectLocationFragment;

public class MapObjectLocationManager {
    public static Double latitude;
    public static Double longitude;
    public static String icon;

    /**
     * The fields must be set before show, because the fragment gets no arguments and can only read
     * them from here.
     */
    public static void open(NavigationActivity activity, Double latitude, Double longitude, String icon) {
        MapObjectLocationManager.latitude = latitude;
        MapObjectLocationManager.longitude = longitude;
        MapObjectLocationManager.icon = icon;

        MapObjectLocationFragment fragment = MapObjectLocationFragment.newInstance();
        fragment.show(activity.getSupportFragmentManager(), "map_object_location");
    }
}
