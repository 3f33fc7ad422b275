package com.f2p.face2place.managers.system;

import android.content.Intent;

import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.controllers.gallery.ActivityGalleryController;
import com.f2p.face2place.controllers.gallery.GalleryHandler;
import com.f2p.face2place.handlers.jsonformats.GetAppAction;
import com.f2p.face2place.managers.AdviceManager;
import com.f2p.face2place.managers.PlaceInfoManager;
import com.f2p.face2place.managers.event.EventInfoManager;
import com.f2p.face2place.managers.map.MapObjectLocationManager;
import com.f2p.face2place.managers.profile.UserProfileManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Opens what a resolved deep link (socket app_action "deeplink") names. The outgoing link itself
 * goes to the server through managers.DeepLink.
 * type: user, place, event, advice, checkin, web (url), location, picker. auto_action "fs_pay"
 * opens the FaceStat payment on a place or profile. A checkin_id also opens that check-in's
 * gallery over the screen.
 */
public class DeepLinkManager {

    public static void open(GetAppAction action) {
        if (action == null || action.getType() == null) return;
        NavigationActivity navigation = App.getActivity() instanceof NavigationActivity ? (NavigationActivity) App.getActivity() : DelegateControllers.tabController;
        if (navigation == null) return;
        boolean fsPay = "fs_pay".equals(action.getAutoAction());
        String id = action.getId();

        switch (action.getType()) {
            case "user":
                if (id != null) UserProfileManager.open(navigation, id, fsPay);
                break;
            case "place":
                if (id != null) PlaceInfoManager.open(navigation, id, fsPay);
                break;
            case "event":
                if (id != null) EventInfoManager.open(navigation, id);
                break;
            case "advice":
                if (id != null) AdviceManager.open(navigation, id);
                break;
            case "checkin":
                if (action.getCheckinId() == null && id != null) openGallery(navigation, id);
                break;
            case "web":
                if (action.getUrl() != null) URLManager.open(action.getUrl(), "_self");
                break;
            case "location":
                if (action.getLocation() != null && action.getLocation().getLatitude() != null && action.getLocation().getLongitude() != null)
                    MapObjectLocationManager.open(navigation, action.getLocation().getLatitude(), action.getLocation().getLongitude(), null);
                break;
            case "picker":
                ImagePickerManager.getInstance().handleRemote(action);
                break;
        }

        if (action.getCheckinId() != null) openGallery(navigation, action.getCheckinId());
    }

    private static void openGallery(NavigationActivity navigation, String checkinId) {
        GalleryHandler.array_checkins = new ArrayList<>(Collections.singletonList(checkinId));
        navigation.startActivity(new Intent(navigation, ActivityGalleryController.class));
    }
}
