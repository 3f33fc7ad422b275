/*
 * Holds shared state for the global map screen: an open flag, coordinates, a location status, and
 * button positions read from app config when the class loads. It also holds the current search
 * results, query text and position. clear resets only the search fields. getNavigationPositions
 * and saveNavigationPositions move the NavigationStruct to and from the config as a JSON string.
 */
package com.f2p.face2place.managers.map;

import com.f2p.face2place.handlers.jsonformats.GetMapSearch;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class MapGlobalManager {
    public static Boolean isOpen = false;

    public static Double latitude = 0.0;
    /**
     * Starts at the same 0.0 as latitude; because Double is immutable, later assigning latitude
     * does not change longitude.
     */
    public static Double longitude = latitude;

    /**
     * Read once when the class initializes, so later config changes show up here only if the field
     * is reassigned.
     */
    public static String location_status = AppConfigManager.getInstance().get().getSettings().getGlobalMap().getLocationStatus();

    /**
     * Loaded when the class initializes through getNavigationPositions, so it is never null: a
     * missing or malformed config value falls back to the slots 1, 2, 3.
     */
    public static NavigationStruct navigation_positions = MapGlobalManager.getNavigationPositions();

    /**
     * Default slot numbers used by the fallback NavigationStruct: location gets 1, filter 2 and
     * search 3.
     */
    public static final int left = 1;
    public static final int center = 2;
    public static final int right = 3;

    public static ArrayList<GetMapSearch.GetMapSearchResult> search = new ArrayList<>();
    public static String search_text = "";
    public static int position = 0;


    public static void clear() {
        MapGlobalManager.position = 0;
        MapGlobalManager.search.clear();
        MapGlobalManager.search_text = "";
    }

    public static NavigationStruct getNavigationPositions() {
        try {
            String navigation_positions = AppConfigManager.getInstance().get().getSettings().getGlobalMap().getNavigationPositions();
            // Gson returns null for a null or empty string, which reaches the default return
            // below; a malformed string throws and is caught instead.
            NavigationStruct struct = new Gson().fromJson(navigation_positions, NavigationStruct.class);
            if (struct != null)
                return struct;
        } catch (Exception e) {
            return  new NavigationStruct(left, center, right);
        }

        return new NavigationStruct(left, center, right);
    }

    public static void saveNavigationPositions() {
        // Serializes the current struct, including any setter changes, and writes it to config;
        // without this call such changes live only in memory.
        String navigation_positions = new Gson().toJson(MapGlobalManager.navigation_positions);
        AppConfigManager.getInstance().set().getSettings().getGlobalMap().setNavigationPositions(navigation_positions);
    }


    public static class NavigationStruct implements Serializable {
        private Integer locationPosition;
        private Integer filterPosition;
        private Integer searchPosition;

        public NavigationStruct(Integer locationPosition, Integer filterPosition, Integer searchPosition) {
            this.locationPosition = locationPosition;
            this.filterPosition = filterPosition;
            this.searchPosition = searchPosition;
        }

        public Integer getLocationPosition() {
            return locationPosition;
        }

        public Integer getFilterPosition() {
            return filterPosition;
        }

        public Integer getSearchPosition() {
            return searchPosition;
        }

        public void setLocationPosition(Integer locationPosition) {
            this.locationPosition = locationPosition;
        }

        public void setFilterPosition(Integer filterPosition) {
            this.filterPosition = filterPosition;
        }

        public void setSearchPosition(Integer searchPosition) {
            this.searchPosition = searchPosition;
        }
    }
}
