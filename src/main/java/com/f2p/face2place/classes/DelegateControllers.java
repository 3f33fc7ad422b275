/*
 * A static registry of the live screen controllers and fragments. Each field holds one instance or
 * null, and clear sets all thirteen back to null.
 */
package com.f2p.face2place.classes;

import com.f2p.face2place.controllers.ActivityLoading;
import com.f2p.face2place.controllers.FavoriteFragment;
import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.controllers.advices.ActivityAdviceController;
import com.f2p.face2place.controllers.cameras.CheckinCommentFragment;
import com.f2p.face2place.controllers.filters.ActivityMainCheckinsFilterNavigation;
import com.f2p.face2place.controllers.filters.MainFiltersFragment;
import com.f2p.face2place.controllers.main.MainFragment;
import com.f2p.face2place.controllers.maps.MapGlobalFragment;
import com.f2p.face2place.controllers.profiles.ProfileFragment;
import com.f2p.face2place.controllers.profiles.ProfileSettingsFragment;
import com.f2p.face2place.controllers.search.ActivitySearchController;
import com.f2p.face2place.controllers.subscriptions.SubscriptionsFragment;

public class DelegateControllers {
    /**
     * Static fields outlive any single screen, so a reference stays here until it is overwritten
     * or clear runs.
     */
    public static ProfileFragment profileFragment;
    public static ProfileSettingsFragment profileSettingsFragment;
    public static MainFragment mainFragment;
    public static MapGlobalFragment mapGlobalFragment;
    public static FavoriteFragment favoriteFragment;
    public static SubscriptionsFragment subscriptionsFragment;
    public static CheckinCommentFragment checkinCommentFragment;
    public static MenuTabController tabController;
    public static ActivitySearchController activitySearchController;
    public static ActivityAdviceController activityAdviceController;
    public static ActivityMainCheckinsFilterNavigation activityMainCheckinsFilterNavigation;
    public static MainFiltersFragment mainFiltersFragment;
    public static ActivityLoading activityLoading;



    /**
     * Each locationView is cleared before its fragment reference is dropped, because afterwards it
     * can no longer be reached from here. A null fragment or a null locationView is skipped. The
     * remaining eleven references are simply set to null, in no required order.
     */
    public static void clear(){
        if (mainFragment != null){
            if (mainFragment.locationView != null)
                mainFragment.locationView.clear();
        }
        mainFragment = null;
        if (mapGlobalFragment != null){
            if (mapGlobalFragment.locationView != null)
                mapGlobalFragment.locationView.clear();
        }
        mapGlobalFragment = null;
        favoriteFragment = null;
        profileFragment = null;
        profileSettingsFragment = null;
        subscriptionsFragment = null;
        checkinCommentFragment = null;
        activitySearchController = null;
        activityAdviceController = null;
        activityLoading = null;
        activityMainCheckinsFilterNavigation = null;
        mainFiltersFragment = null;
        tabController = null;
    }
}
