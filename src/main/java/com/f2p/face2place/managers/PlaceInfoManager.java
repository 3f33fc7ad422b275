/*
 * Opens a place's detail screen by pushing a new PlaceInfoFragment onto tabController. place_id
 * serves both as the fragment's input and as the key passed to push, and the second overload also
 * sets open_fs_pay.
 */
package com.f2p.face2place.managers;

import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.controllers.places.PlaceInfoFragment;

public class PlaceInfoManager {
    public static void open(NavigationActivity tabController, String place_id) {
        PlaceInfoFragment fragment = new PlaceInfoFragment();
        fragment.place_id = place_id;
        tabController.push(fragment, place_id);
    }

    public static void open(NavigationActivity tabController, String place_id, Boolean open_fs_pay) {
        PlaceInfoFragment fragment = new PlaceInfoFragment();
        fragment.place_id = place_id;
        fragment.open_fs_pay = open_fs_pay;
        tabController.push(fragment, place_id);
    }
}
