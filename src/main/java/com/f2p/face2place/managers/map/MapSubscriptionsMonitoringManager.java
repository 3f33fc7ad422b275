/*
 * Passes a map point, icon and subscription id to MapSubscriptionsMonitoringFragment through
 * static fields, then shows that fragment as a dialog tagged "map_subscription".
 */
package com.f2p.face2place.managers.map;

import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.controllers.maps.MapSubscriptionsMonitoringFragment;

public class MapSubscriptionsMonitoringManager {
    public static Double latitude;
    public static Double longitude;
    public static String icon;
    /**
     * Starts at 0 and keeps the last value passed to open until the next call replaces it.
     */
    public static Integer id = 0;

    public static void open(NavigationActivity activity, Double latitude, Double longitude, String icon, Integer id) {
        MapSubscriptionsMonitoringManager.latitude = latitude;
        MapSubscriptionsMonitoringManager.longitude = longitude;
        MapSubscriptionsMonitoringManager.icon = icon;
        MapSubscriptionsMonitoringManager.id = id;

        MapSubscriptionsMonitoringFragment fragment = MapSubscriptionsMonitoringFragment.newInstance();
        fragment.show(activity.getSupportFragmentManager(), "map_subscription");
    }
}
