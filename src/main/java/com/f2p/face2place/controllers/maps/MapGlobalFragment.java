/*
 * Shows a full-screen MapKit map that asks the server for places, events, users, check-ins and
 * points of interest in the visible region, and keeps one placemark per returned item. It adds the
 * items it lacks and removes the ones the latest response drops. reLoad is the one fetch path: the
 * first timed load, finished camera moves, activation and a one-second polling chain all call it,
 * and the isReload flag lets one request run at a time. A user-location placemark with an accuracy
 * circle moves the camera according to the shared MapGlobalManager.location_status, which the
 * round location button, map gestures and search results switch between follow, followHeading,
 * compass and return. onCreateView sets up every view, marker and listener, so the other methods
 * assume it has already run.
 */
package com.f2p.face2place.controllers.maps;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.f2p.face2place.CenterLayoutManager;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.BoundsOffsetDecoration;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.MapUserLocationView;
import com.f2p.face2place.classes.OnSwipeTouchListener;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.controllers.gallery.ActivityGalleryController;
import com.f2p.face2place.controllers.gallery.GalleryHandler;
import com.f2p.face2place.controllers.maps.filter.ActivityMapFilter;
import com.f2p.face2place.handlers.adapters.MapFloorSwitchAdapter;
import com.f2p.face2place.handlers.jsonformats.GetMap;
import com.f2p.face2place.handlers.jsonformats.GetMapSearch;
import com.f2p.face2place.handlers.jsonformats.GetMarker;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.PlaceInfoManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.event.EventInfoManager;
import com.f2p.face2place.managers.map.MapFilterManager;
import com.f2p.face2place.managers.map.MapGlobalManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.UserProfileManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.URLManager;
import com.google.gson.Gson;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.varunjohn1990.iosdialogs4android.IOSDialog;
import com.wang.avi.AVLoadingIndicatorView;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.ScreenRect;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.indoor.IndoorPlan;
import com.yandex.mapkit.indoor.IndoorStateListener;
import com.yandex.mapkit.layers.GeoObjectTapEvent;
import com.yandex.mapkit.layers.GeoObjectTapListener;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.Cluster;
import com.yandex.mapkit.map.ClusterListener;
import com.yandex.mapkit.map.ClusterTapListener;
import com.yandex.mapkit.map.ClusterizedPlacemarkCollection;
import com.yandex.mapkit.map.GeoObjectSelectionMetadata;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * Registers itself with its own map as camera, cluster, cluster-tap, indoor-state, geo-object-tap
 * and input listener. DelegateControllers.mapGlobalFragment points back at it so other screens can
 * reach it. Taps on the fragment's own placemarks go through the separate mapObjectTapListener
 * field; taps on the base map's objects go through onObjectTap.
 */
public class MapGlobalFragment extends UniversalFragment implements CameraListener, ClusterListener, ClusterTapListener, IndoorStateListener, GeoObjectTapListener, InputListener {
    /**
     * Margin and stroke sizes, in dp, that TextImageProvider multiplies by screen density to pad
     * cluster badges. FONT_SIZE is the badge text size on the same scale.
     */
    private static final float MARGIN_SIZE = 3;
    private static final float STROKE_SIZE = 3;
    private static final float FONT_SIZE = 15;
    public View view;
    /**
     * Polling timer created by the first successful reLoad. update_timer schedules one task at a
     * time on it. active(true) and update_timer drop it, and it is set back to null, so a later
     * successful load can start a new chain.
     */
    public Timer updateTimer;
    /**
     * View drawn inside locationMarker. It receives the camera azimuth, and it reports marker
     * moves through onUserLocationDidMoveListener so the camera can follow.
     */
    public MapUserLocationView locationView;
    public RecyclerView floor_switch_recyclerView;
    private RelativeLayout floor_switch_view;
    RelativeLayout activityMapIndicatorLayout;
    /**
     * The single placemark added for the chosen search result. Its user data is the
     * GetMapSearchResult, which onSearchResult compares by id to tell a repeat selection from a
     * new one.
     */
    PlacemarkMapObject searchMarker;
    MapSearchFragment mapSearchFragment;
    /**
     * Cluster collection that holds all data placemarks while the server asks for cluster mode.
     * Outside that mode the placemarks go straight into the map's object collection.
     */
    ClusterizedPlacemarkCollection collection;
    /**
     * Placemark for the device position, drawn above the other placemarks. accuracyMarker below is
     * the translucent circle around it, whose radius follows the fix accuracy in metres.
     */
    PlacemarkMapObject locationMarker;
    CircleMapObject accuracyMarker;
    /**
     * Holds the most recently added data placemark for a moment, between adding it and storing it
     * in one of the saved_ lists; nothing else reads it.
     */
    PlacemarkMapObject selectMarker;
    LinearLayout mapIndicatorsLayout;
    RelativeLayout navigation_filter_view, navigation_search_view, navigation_location_view;
    ImageView navigation_location_view_icon;
    /**
     * Latest fix from LocationManager. The return button centres on it, and the move listener
     * reads its bearing when speed is above the walking threshold.
     */
    Location storied_location;
    MapView mapView;
    /**
     * Style string last applied to the map. It starts empty, so the first non-null style in a
     * response is applied, and later responses apply a style only when it differs.
     */
    String style;
    /**
     * Time of the last successful load. update_timer forces a new load once more than 10 seconds
     * have passed since it.
     */
    Date lastUpdateLocation;
    Boolean isSystemMove = false;
    /**
     * Placemarks on the map, one list per category. Each placemark's user data is the response
     * item that created it, and reLoad matches items against these lists to decide what to add or
     * remove.
     */
    ArrayList<PlacemarkMapObject> saved_places, saved_events, saved_users, saved_checkins, saved_poi;
    /**
     * Adapter position of the floor that last snapped to the centre of the picker, or -1 if none.
     * It keeps the adapter from being told the same selection on every scroll tick.
     */
    private Integer snapPosition = -1;
    private MapFloorSwitchAdapter mapFloorSwitchAdapter;
    /**
     * Handles taps on placemarks added by this fragment. It dispatches on the type of the
     * placemark's user data to open a place, event, profile, gallery, dialog or URL. Every path
     * returns false.
     */
    final MapObjectTapListener mapObjectTapListener = new MapObjectTapListener() {
        public boolean onMapObjectTap(final MapObject mapObject, final Point point) {
            // MapGlobalManager.isOpen is a shared one-second lock. While it is set, taps are
            // ignored, so a double tap cannot open two screens.
            if (MapGlobalManager.isOpen) {
                return false;
            }
            // The location marker and the accuracy circle carry no user data, so tapping them does
            // nothing.
            if (mapObject.getUserData() == null) {
                return false;
            }
            // Sets the lock, then a non-daemon Timer clears it after 1000 ms. The clearing is
            // posted to the main looper so the flag is written on the UI thread, like the reads.
            MapGlobalManager.isOpen = true;
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    new Handler(Looper.getMainLooper()).post(() -> MapGlobalManager.isOpen = false);
                }
            };
            new Timer(false).schedule(timerTask, 1000);
            // Closes the search sheet before any screen opens on top of the map.
            if (mapSearchFragment != null && isMapSearchOpen) {
                mapSearchFragment.dismiss();
            }
            if (mapObject.getUserData() instanceof GetMap.GetMapPlaces) {
                PlaceInfoManager.open(navigation_controller, ((GetMap.GetMapPlaces) mapObject.getUserData()).getId());
            } else if (mapObject.getUserData() instanceof GetMap.GetMapEvents) {
                EventInfoManager.open(navigation_controller, ((GetMap.GetMapEvents) mapObject.getUserData()).getId());
            } else if (mapObject.getUserData() instanceof GetMap.GetMapUsers) {
                UserProfileManager.open(navigation_controller, ((GetMap.GetMapUsers) mapObject.getUserData()).getId());
            } else if (mapObject.getUserData() instanceof GetMap.GetMapCheckins) {
                // Check-ins with text first show a confirmation dialog with that text. Without
                // text they act at once, as in the else branch.
                if (((GetMap.GetMapCheckins) mapObject.getUserData()).getText() != null) {
                    new IOSDialog.Builder(navigation_controller)
                            .message(((GetMap.GetMapCheckins) mapObject.getUserData()).getText())
                            .cancelable(false)
                            .positiveButtonText("Посмотреть")
                            .negativeButtonText("Отменить")
                            .positiveClickListener(new IOSDialog.Listener() {
                                @Override
                                public void onClick(IOSDialog iosDialog) {
                                    iosDialog.dismiss();
                                    // When the debug option "gallery_part2" is enabled, the
                                    // check-in id becomes the one-item list GalleryHandler reads
                                    // and the gallery activity opens. Otherwise the check-in
                                    // author's profile opens.
                                    if (DebugOptionsManager.contains("gallery_part2")) {
                                        GalleryHandler.array_checkins = new ArrayList<>(Arrays.asList(((GetMap.GetMapCheckins) mapObject.getUserData()).getId()));
                                        startActivity(new Intent(navigation_controller, ActivityGalleryController.class));
                                    } else {
                                        UserProfileManager.open(navigation_controller, ((GetMap.GetMapCheckins) mapObject.getUserData()).getUser());
                                    }
                                }
                            })
                            .negativeClickListener(new IOSDialog.Listener() {
                                @Override
                                public void onClick(IOSDialog iosDialog) {
                                    iosDialog.dismiss();
                                }
                            })
                            .build()
                            .show();
                } else {
                    if (DebugOptionsManager.contains("gallery_part2")) {
                        GalleryHandler.array_checkins = new ArrayList<>(Arrays.asList(((GetMap.GetMapCheckins) mapObject.getUserData()).getId()));
                        startActivity(new Intent(navigation_controller, ActivityGalleryController.class));
                    }else{
                        UserProfileManager.open(navigation_controller, ((GetMap.GetMapCheckins) mapObject.getUserData()).getUser());
                    }

                }
            } else if (mapObject.getUserData() instanceof GetMap.GetMapPoi) {
                // POI handling falls into four cases. Text, type and id present: confirm, then
                // open by type. Type and id present: open at once. Only text: show it in an alert.
                // Frame and URL present: open the URL when the gallery debug option is on. A POI
                // matching none of these does nothing.
                if (((GetMap.GetMapPoi) mapObject.getUserData()).getText() != null && ((GetMap.GetMapPoi) mapObject.getUserData()).getType() != null && ((GetMap.GetMapPoi) mapObject.getUserData()).getId() != null) {
                    new IOSDialog.Builder(navigation_controller)
                            .message(((GetMap.GetMapPoi) mapObject.getUserData()).getText())
                            .cancelable(false)
                            .positiveButtonText("Посмотреть")
                            .negativeButtonText("Отменить")
                            .positiveClickListener(new IOSDialog.Listener() {
                                @Override
                                public void onClick(IOSDialog iosDialog) {
                                    iosDialog.dismiss();
                                    // Type strings other than "user", "place", "event" and
                                    // "checkin" fall through the switch and nothing opens.
                                    switch (((GetMap.GetMapPoi) mapObject.getUserData()).getType()) {
                                        case "user":
                                            UserProfileManager.open(navigation_controller, ((GetMap.GetMapPoi) mapObject.getUserData()).getId());
                                            break;
                                        case "place":
                                            PlaceInfoManager.open(navigation_controller, ((GetMap.GetMapPoi) mapObject.getUserData()).getId());
                                            break;
                                        case "event":
                                            EventInfoManager.open(navigation_controller, ((GetMap.GetMapPoi) mapObject.getUserData()).getId());
                                            break;
                                        case "checkin":
                                            if (DebugOptionsManager.contains("gallery_part2")) {
                                                GalleryHandler.array_checkins = new ArrayList<>(Arrays.asList(((GetMap.GetMapPoi) mapObject.getUserData()).getId()));
                                                startActivity(new Intent(navigation_controller, ActivityGalleryController.class));
                                            } else {
                                                // A check-in POI without a user id shows an alert
                                                // with a fixed message instead of opening a profile.
                                                if (((GetMap.GetMapPoi) mapObject.getUserData()).getUser() != null) {
                                                    UserProfileManager.open(navigation_controller, ((GetMap.GetMapPoi) mapObject.getUserData()).getUser());
                                                } else {
                                                    Components.alert(navigation_controller, "", "Не удалось перейти в профиль");
                                                }
                                            }
                                            break;
                                    }
                                }
                            })
                            .negativeClickListener(new IOSDialog.Listener() {
                                @Override
                                public void onClick(IOSDialog iosDialog) {
                                    iosDialog.dismiss();
                                }
                            })
                            .build()
                            .show();
                } else if (((GetMap.GetMapPoi) mapObject.getUserData()).getType() != null && ((GetMap.GetMapPoi) mapObject.getUserData()).getId() != null) {
                    switch (((GetMap.GetMapPoi) mapObject.getUserData()).getType()) {
                        case "user":
                            UserProfileManager.open(navigation_controller, ((GetMap.GetMapPoi) mapObject.getUserData()).getId());
                            break;
                        case "place":
                            PlaceInfoManager.open(navigation_controller, ((GetMap.GetMapPoi) mapObject.getUserData()).getId());
                            break;
                        case "event":
                            EventInfoManager.open(navigation_controller, ((GetMap.GetMapPoi) mapObject.getUserData()).getId());
                            break;
                        case "checkin":
                            if (DebugOptionsManager.contains("gallery_part2")) {
                                GalleryHandler.array_checkins = new ArrayList<>(Arrays.asList(((GetMap.GetMapPoi) mapObject.getUserData()).getId()));
                                startActivity(new Intent(navigation_controller, ActivityGalleryController.class));
                            } else {
                                if (((GetMap.GetMapPoi) mapObject.getUserData()).getUser() != null) {
                                    UserProfileManager.open(navigation_controller, ((GetMap.GetMapPoi) mapObject.getUserData()).getUser());
                                } else {
                                    Components.alert(navigation_controller, "", "Не удалось перейти в профиль");
                                }
                            }
                            break;
                    }
                } else if (((GetMap.GetMapPoi) mapObject.getUserData()).getText() != null) {
                    Components.alert(navigation_controller, "", ((GetMap.GetMapPoi) mapObject.getUserData()).getText());
                } else if (((GetMap.GetMapPoi) mapObject.getUserData()).getFrame() != null && ((GetMap.GetMapPoi) mapObject.getUserData()).getUrl() != null) {
                    if (DebugOptionsManager.contains("gallery_part2")) {
                        URLManager.open(((GetMap.GetMapPoi) mapObject.getUserData()).getUrl(), ((GetMap.GetMapPoi) mapObject.getUserData()).getFrame());
                    }
                }
            } else if (mapObject.getUserData() instanceof GetMapSearch.GetMapSearchResult) {
                // Taps on the search-result placemark open the place only if the result has an id.
                if (((GetMapSearch.GetMapSearchResult) mapObject.getUserData()).getId() != null) {
                    PlaceInfoManager.open(navigation_controller, ((GetMapSearch.GetMapSearchResult) mapObject.getUserData()).getId());
                }
            }
            return false;
        }
    };
    /**
     * Counters in the overlay, filled from the response's info block when it carries both counts.
     */
    private TextView users_count, places_count;
    /**
     * isReload guards reLoad against overlapping requests. isInClaster tracks which collection
     * holds markers. isFirst turns true after the first successful load and enables throttling and
     * placemark taps. isNavigationVisible and isNavigationChanged drive the floating buttons.
     * isMarkerSelected blocks base-map taps while a lookup runs.
     */
    private Boolean isInBackground = false,
            isReload = false,
            isInClaster = false,
            isFirst = false,
            isNavigationVisible = false,
            isNavigationChanged = false,
            isMarkerSelected = false;
    /**
     * Metres the camera target must move before reLoad fetches again when zoom has not changed. It
     * starts at 8000, and a response's distance field replaces it.
     */
    private long save_distance = 8000;
    /**
     * Zoom at the previous reLoad call. It is compared with the new zoom to detect a change of one
     * level or more.
     */
    private double old_zoom = 0;
    /**
     * Target of the last load that passed the distance check. The first successful response seeds
     * it.
     */
    private Location old_coordinates = new Location("");
    /**
     * Camera target from the previous camera callback. The gesture branch compares against it to
     * notice that the map was dragged.
     */
    Double saved_latitude = 0.0, saved_longitude = 0.0;
    private AVLoadingIndicatorView activityMapIndicator;
    /**
     * True while the accuracy circle's radius animation runs. New fixes that arrive meanwhile skip
     * starting another animation.
     */
    Boolean isAccuracyScaling = false;
    /**
     * heading is the latest compass heading in degrees. speed is the latest speed in km/h,
     * converted in the location listener, and is compared with 6.5 to choose between compass
     * heading and GPS bearing.
     */
    Float heading = 0.0f, speed = 0.0f;
    /**
     * While the search sheet is shown, active() ignores tab activation changes, and tap handlers
     * close the sheet before navigating.
     */
    Boolean isMapSearchOpen = false;

    /**
     * Starts the five marker lists empty and the style as an empty string. Style comparison and
     * list iteration therefore never see null before the first response.
     */
    public MapGlobalFragment() {
        saved_places = new ArrayList<>();
        saved_events = new ArrayList<>();
        saved_users = new ArrayList<>();
        saved_checkins = new ArrayList<>();
        saved_poi = new ArrayList<>();
        style = "";
    }

    /**
     * Inflates the layout and sets up the location button state machine, the filter and search
     * buttons, camera start position, user location marker, cluster collection, listeners and
     * floor picker. The first data load is deferred by 500 ms. The camera listener is attached in
     * that same delayed task, so the initial camera moves here do not trigger loads.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Publishes this instance so other controllers (filter screen, tab controller) can call
        // showOrHideNavigation, active and similar methods.
        DelegateControllers.mapGlobalFragment = this;
        view = layoutInflater.inflate(R.layout.fragment_map_global, null);
        mapView = view.findViewById(R.id.mapview);
        navigation_location_view = view.findViewById(R.id.navigation_location_view);
        navigation_location_view_icon = view.findViewById(R.id.navigation_location_view_icon);
        // All three floating buttons share the same swipe handling: a left or right swipe rotates
        // their slots, and a click runs the button's own action.
        navigation_location_view.setOnTouchListener(new OnSwipeTouchListener(requireContext()) {
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                handleNavigationSwipes("left");
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                handleNavigationSwipes("right");
            }

            public void onClick() {
                super.onClick();
                navigation_location_view.setRotation(0);
                // The click advances the state machine. follow goes to followHeading,
                // followHeading goes back to follow, compass resets north then becomes return, and
                // return recentres then becomes follow. Each new state except compass is also
                // saved to app settings.
                switch (MapGlobalManager.location_status) {
                    case "follow": {
                        MapGlobalManager.location_status = "followHeading";
                        // speed is in km/h. At 6.5 or below the camera turns to the compass
                        // heading; faster, the azimuth stays and the move listener rotates to the
                        // GPS bearing instead.
                        if (speed <= 6.5) {
                            // A zoom of exactly 16, the value the camera starts at when no fix is
                            // known, is replaced with getMaxZoom() - 4. Any other zoom the user
                            // chose is kept. The same expression recurs in every camera move
                            // below.
                            mapView.getMapWindow().getMap().move(
                                    new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 16 ? mapView.getMapWindow().getMap().getMaxZoom() - 4 : mapView.getMapWindow().getMap().getCameraPosition().getZoom(), heading, mapView.getMapWindow().getMap().getCameraPosition().getTilt()),
                                    new Animation(Animation.Type.SMOOTH, 0.3F),
                                    null);
                        } else {
                            mapView.getMapWindow().getMap().move(
                                    new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 16 ? mapView.getMapWindow().getMap().getMaxZoom() - 4 : mapView.getMapWindow().getMap().getCameraPosition().getZoom(), mapView.getMapWindow().getMap().getCameraPosition().getAzimuth(), mapView.getMapWindow().getMap().getCameraPosition().getTilt()),
                                    new Animation(Animation.Type.SMOOTH, 0.3F),
                                    null);
                        }
                        navigation_location_view_icon.setBackgroundResource(R.drawable.map_navigation_location_heading_follow_button_icon);
                        AppConfigManager.getInstance().set().getSettings().getGlobalMap().setLocationStatus("followHeading");
                        break;
                    }
                    // Leaving heading mode resets the azimuth to 0 so the map faces north again
                    // while still tracking the position.
                    case "followHeading": {
                        MapGlobalManager.location_status = "follow";
                        mapView.getMapWindow().getMap().move(
                                new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 16 ? mapView.getMapWindow().getMap().getMaxZoom() - 4 : mapView.getMapWindow().getMap().getCameraPosition().getZoom(), 0, mapView.getMapWindow().getMap().getCameraPosition().getTilt()),
                                new Animation(Animation.Type.SMOOTH, 0.3F),
                                null);
                        navigation_location_view_icon.setBackgroundResource(R.drawable.map_navigation_location_follow_button_icon);
                        AppConfigManager.getInstance().set().getSettings().getGlobalMap().setLocationStatus("follow");
                        break;
                    }
                    // The status changes to return only in the animation callback, after the map
                    // has rotated back to north. The icon and setting switch at once.
                    case "compass":
                        mapView.getMapWindow().getMap().move(
                                new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 16 ? mapView.getMapWindow().getMap().getMaxZoom() - 4 : mapView.getMapWindow().getMap().getCameraPosition().getZoom(), 0, mapView.getMapWindow().getMap().getCameraPosition().getTilt()),
                                new Animation(Animation.Type.SMOOTH, 0.3F),
                                finished -> MapGlobalManager.location_status = "return");
                        navigation_location_view_icon.setBackgroundResource(R.drawable.map_navigation_location_return_button_icon);
                        AppConfigManager.getInstance().set().getSettings().getGlobalMap().setLocationStatus("return");
                        break;
                    case "return":
                        // With no fix known yet, the camera goes to (0,0). After the 0.3-second
                        // animation the status becomes follow, so the next fix recentres the map.
                        if (storied_location != null) {
                            mapView.getMapWindow().getMap().move(
                                    new CameraPosition(new Point(storied_location.getLatitude(), storied_location.getLongitude()), mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 16 ? mapView.getMapWindow().getMap().getMaxZoom() - 4 : mapView.getMapWindow().getMap().getCameraPosition().getZoom(), 0, mapView.getMapWindow().getMap().getCameraPosition().getTilt()),
                                    new Animation(Animation.Type.SMOOTH, 0.3F),
                                    finished -> MapGlobalManager.location_status = "follow");
                        } else {
                            mapView.getMapWindow().getMap().move(
                                    new CameraPosition(new Point(0, 0), mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 16 ? mapView.getMapWindow().getMap().getMaxZoom() - 4 : mapView.getMapWindow().getMap().getCameraPosition().getZoom(), 0, mapView.getMapWindow().getMap().getCameraPosition().getTilt()),
                                    new Animation(Animation.Type.SMOOTH, 0.3F),
                                    finished -> MapGlobalManager.location_status = "follow");
                        }
                        navigation_location_view_icon.setBackgroundResource(R.drawable.map_navigation_location_follow_button_icon);
                        AppConfigManager.getInstance().set().getSettings().getGlobalMap().setLocationStatus("follow");
                        break;
                }
            }
        });
        // Restores the button icon from the persisted status. "compass" is never saved to
        // settings, so it has no case here.
        if (MapGlobalManager.location_status.equals("return")) {
            navigation_location_view_icon.setBackgroundResource(R.drawable.map_navigation_location_return_button_icon);
        } else if (MapGlobalManager.location_status.equals("follow")) {
            navigation_location_view_icon.setBackgroundResource(R.drawable.map_navigation_location_follow_button_icon);
        } else if (MapGlobalManager.location_status.equals("followHeading")) {
            navigation_location_view_icon.setBackgroundResource(R.drawable.map_navigation_location_heading_follow_button_icon);
        }

        navigation_filter_view = view.findViewById(R.id.navigation_filter_view);
        navigation_filter_view.setOnTouchListener(new OnSwipeTouchListener(requireContext()) {
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                handleNavigationSwipes("left");
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                handleNavigationSwipes("right");
            }

            public void onClick() {
                super.onClick();
                // The filter screen opens with a fade transition; changes to
                // MapFilterManager.categories are sent with the next reLoad.
                startActivity(new Intent(navigation_controller, ActivityMapFilter.class));
                Animatoo.animateFade(navigation_controller);
            }
        });

        navigation_search_view = view.findViewById(R.id.navigation_search_view);
        navigation_search_view.setOnTouchListener(new OnSwipeTouchListener(requireContext()) {
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                handleNavigationSwipes("left");
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                handleNavigationSwipes("right");
            }

            public void onClick() {
                super.onClick();
                isMapSearchOpen = true;
                // Limits the camera focus to the top half of the map while the search sheet is
                // open, so centred moves land in the visible part.
                mapView.getMapWindow().setFocusRect(new ScreenRect(new ScreenPoint(0, 0), new ScreenPoint(mapView.getWidth(), mapView.getHeight() / 2)));
                view.findViewById(R.id.close).setVisibility(View.GONE);
                view.findViewById(R.id.indicator_layout).setVisibility(View.GONE);
                // The sheet gets the current camera target as its search origin and a back
                // reference to this fragment.
                mapSearchFragment = MapSearchFragment.newInstance();
                mapSearchFragment.latitude = mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLatitude();
                mapSearchFragment.longitude = mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLongitude();
                mapSearchFragment.mapGlobalFragment = MapGlobalFragment.this;
                mapSearchFragment.listener = new MapSearchFragment.OnResultListener() {
                    @Override
                    public void onSearchCheckMarker() {
                        // Called by the sheet to drop the previous result's placemark before it
                        // shows new results.
                        if (searchMarker != null){
                            mapView.getMapWindow().getMap().getMapObjects().remove(searchMarker);
                            searchMarker = null;
                        }
                    }

                    @Override
                    public void onResult(GetMapSearch.GetMapSearchResult object) {
                        onSearchResult(object);
                    }

                    // Restores the full-map focus and the toolbar widgets hidden when search
                    // opened, and clears the flag so active() works again.
                    @Override
                    public void onSearchClose() {
                        mapView.getMapWindow().setFocusRect(null);
                        view.findViewById(R.id.close).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.indicator_layout).setVisibility(View.VISIBLE);
                        isMapSearchOpen = false;
                    }
                };
                mapSearchFragment.show(navigation_controller.getSupportFragmentManager(), "map_search");
            }
        });

        // Posted so view and tab-bar sizes are measured. The three buttons start collapsed to
        // scale 0 at the bottom centre, just above the tab bar, which is the hidden state
        // showOrHideNavigation expects.
        view.post(new Runnable() {
            public void run() {
                float density = Components.getDensity(navigation_controller);
                float height = DelegateControllers.tabController.bottom_navigation_layout.getHeight();
                navigation_search_view.animate().x((view.getWidth() / 2) - density * 23).y(view.getHeight() - height - density * 23).setDuration(0L).scaleX(0).scaleY(0).start();
                navigation_location_view.animate().x((view.getWidth() / 2) - density * 23).y(view.getHeight() - height - density * 23).setDuration(0L).scaleX(0).scaleY(0).start();
                // The filter button is offset by 27 dp from centre, where the other two use 23 dp.
                navigation_filter_view.animate().x((view.getWidth() / 2) - density * 27).y(view.getHeight() - height - density * 27).setDuration(0L).scaleX(0).scaleY(0).start();
            }
        });

        // Turns on rotation gestures, night mode and indoor plans. Indoor plans feed
        // onActivePlanFocused and onActivePlanLeft, which move the floor picker.
        mapView.getMap().setRotateGesturesEnabled(true);
        mapView.getMap().setNightModeEnabled(true);
        mapView.getMap().setIndoorEnabled(true);
        // The location marker and accuracy circle are created before the camera moves, so the move
        // listener always finds accuracyMarker set.
        createUserLocation();
        Location tempStoriedLocation = LocationManager.getInstance().getLocation();
        if (tempStoriedLocation != null) {
            storied_location = tempStoriedLocation;
            // Two instant moves to the fix. The first sets zoom 16 and the second sets
            // getMaxZoom() - 4, which is where the camera ends.
            mapView.getMapWindow().getMap().move(
                    new CameraPosition(new Point(tempStoriedLocation.getLatitude(), tempStoriedLocation.getLongitude()), 16, 0, 0));
            mapView.getMapWindow().getMap().move(
                    new CameraPosition(new Point(tempStoriedLocation.getLatitude(), tempStoriedLocation.getLongitude()), mapView.getMapWindow().getMap().getMaxZoom() - 4, 0, 0));
        } else {
            // Without a fix the camera starts at (0,0), zoom 16, and checkLocation polls until a
            // fix appears.
            mapView.getMapWindow().getMap().move(
                    new CameraPosition(new Point(0, 0), 16, 0, 0));
            checkLocation();
        }
        // Half a second after setup, on the main thread, this task attaches the camera listener
        // and makes the first unforced load. isFirst is still false, so the throttle in reLoad
        // does not apply, and the saved target is seeded for gesture detection.
        TimerTask timerTask = new TimerTask() {
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    mapView.getMap().addCameraListener(MapGlobalFragment.this);
                    reLoad(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom(), false);
                    saved_latitude = mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLatitude();
                    saved_longitude = mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLongitude();
                });
            }
        };
        new Timer().schedule(timerTask, 500);
        // Created once and kept for the fragment's lifetime. reLoad fills it in cluster mode and
        // onClusterAdded styles its clusters.
        collection = mapView.getMap().getMapObjects().addClusterizedPlacemarkCollection(this);
        activityMapIndicator = view.findViewById(R.id.activityMapIndicator);
        mapIndicatorsLayout = view.findViewById(R.id.mapIndicatorsLayout);
        activityMapIndicatorLayout = view.findViewById(R.id.activityMapIndicatorLayout);
        // The loading indicator spins until a response carries both user and place counts.
        activityMapIndicator.smoothToShow();
        users_count = view.findViewById(R.id.users_count);
        places_count = view.findViewById(R.id.places_count);
        // The close button returns to the "Main" tab; the toolbar is padded by the status-bar
        // inset so it sits below it.
        view.findViewById(R.id.close).setOnClickListener(this::close);
        view.findViewById(R.id.toolbar).setPadding(0, Components.getTopInset(navigation_controller), 0, 0);
        mapView.getMap().addTapListener(this);
        mapView.getMap().addInputListener(this);
        mapView.getMap().addIndoorStateListener(this);
        // The listener key is "global_map". Fixes update storied_location and speed even in the
        // background; only the visual updates are skipped there.
        LocationManager.getInstance().addListener("global_map", new LocationManager.OnLocationListener() {
            @Override
            public void onLocationResult(Location location) {
                storied_location = location;
                speed = 0.0f;
                // getSpeed() is m/s, so speed becomes km/h: 2 m/s / 1000 * 3600 = 7.2 km/h. It
                // stays 0 when the speed or its accuracy is negative.
                if (location.getSpeedAccuracyMetersPerSecond() >= 0 && location.getSpeed() >= 0) {
                    speed = location.getSpeed() / 1000 * 3600;
                }
                if (isInBackground) {
                    return;
                }

                // Animates the circle radius from its current value to the new accuracy over one
                // second. For example, 40 m to 15 m shrinks linearly. A fix that arrives while an
                // animation runs only updates the fields.
                if (!isAccuracyScaling && accuracyMarker != null) {
                    ValueAnimator animator = ValueAnimator.ofFloat(accuracyMarker.getGeometry().getRadius(), location.getAccuracy());
                    animator.addUpdateListener(valueAnimator -> {
                        Float animatedValue = (Float) valueAnimator.getAnimatedValue();
                        accuracyMarker.setGeometry(new Circle(accuracyMarker.getGeometry().getCenter(), animatedValue));
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            isAccuracyScaling = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            isAccuracyScaling = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    animator.setDuration(1000);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.start();
                }
            }

            @Override
            public void onHeadingResult(Float headings) {
                // An identical heading is dropped early, so steady readings do not move the
                // camera.
                if (heading != null && heading.equals(headings)) {
                    return;
                }
                heading = headings;

                if (isInBackground) {
                    return;
                }

                // In heading mode at walking speed, the map turns to the compass heading at once,
                // without animation.
                if (MapGlobalManager.location_status.equals("followHeading") && speed <= 6.5) {
                    mapView.getMapWindow().getMap().move(
                            new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 16 ? mapView.getMapWindow().getMap().getMaxZoom() - 4 : mapView.getMapWindow().getMap().getCameraPosition().getZoom(), heading, mapView.getMapWindow().getMap().getCameraPosition().getTilt()));
                }
            }
        });
        // Built last because its posted placement uses the tab bar height, like the button
        // placement above.
        initFloorSwitchView();
        return view;
    }

    /**
     * Places or reuses the search-result placemark, switches the location button to return and
     * flies the camera to the result. Choosing the result whose placemark is already shown opens
     * the place instead.
     */
    public void onSearchResult(GetMapSearch.GetMapSearchResult object) {
        if (searchMarker != null) {
            // A repeat selection with the same id closes the sheet and opens the place info. A
            // different id removes the old placemark so one result is on the map at a time.
            if (((GetMapSearch.GetMapSearchResult) searchMarker.getUserData()).getId().equals(object.getId())) {
                if (mapSearchFragment != null && isMapSearchOpen) {
                    mapSearchFragment.dismiss();
                }
                PlaceInfoManager.open(navigation_controller, object.getId());
                return;
            } else {
                mapView.getMapWindow().getMap().getMapObjects().remove(searchMarker);
                searchMarker = null;
            }
        }
        Point point = new Point(object.getMap().getLocation().getLatitude(), object.getMap().getLocation().getLongitude());
        // The placemark appears only after Glide delivers a 40 dp bitmap, or the placeholder on
        // error. A result without a point icon gets no placemark, but the camera still moves.
        if (object.getMap().getPointIcon() != null) {
            ImageView imageView = new ImageView(requireContext());
            Glide.with(requireContext()).asBitmap().override(convertDpToPixel(40), convertDpToPixel(40))
                    .load(object.getMap().getPointIcon()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.marker_placeholder).error(R.drawable.marker_placeholder)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            imageView.setImageBitmap(bitmap);
                            ViewProvider viewProvider = new ViewProvider(imageView);
                            searchMarker = mapView.getMap().getMapObjects().addPlacemark(point, viewProvider);
                            searchMarker.setUserData(object);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        }
        // Keeps the focus on the top half of the map, so the result is centred in the part the
        // sheet leaves visible.
        mapView.getMapWindow().setFocusRect(new ScreenRect(new ScreenPoint(0, 0), new ScreenPoint(mapView.getWidth(), mapView.getHeight() / 2)));
        // The user is now looking away from their position, so the status, icon and saved setting
        // all become return.
        MapGlobalManager.location_status = "return";
        navigation_location_view_icon.setBackgroundResource(R.drawable.map_navigation_location_return_button_icon);
        AppConfigManager.getInstance().set().getSettings().getGlobalMap().setLocationStatus("return");
        // Smooth one-second move to zoom getMaxZoom() - 4 with north up and no tilt.
        mapView.getMapWindow().getMap().move(new CameraPosition(point, mapView.getMapWindow().getMap().getMaxZoom() - 4, 0, 0), new Animation(Animation.Type.SMOOTH, 1.0F), null);
    }

    /**
     * Polls every 100 ms, on the main thread, for the first fix while the camera still sits at
     * (0,0). When a fix appears it jumps there with the same two moves as onCreateView; otherwise
     * it schedules itself again.
     */
    private void checkLocation() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Polling stops once the status is follow or followHeading, or the camera
                    // target has left (0,0), since the location marker or the user has taken over
                    // the camera.
                    if (MapGlobalManager.location_status.equals("follow") || MapGlobalManager.location_status.equals("followHeading") || mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLatitude() != 0 || mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLongitude() != 0) {
                        return;
                    }
                    // Polling also stops while AutoUpdate has not started.
                    if (!AutoUpdate.isStarted) {
                        return;
                    }
                    Location tempStoriedLocation = LocationManager.getInstance().getLocation();
                    if (tempStoriedLocation != null) {
                        mapView.getMapWindow().getMap().move(
                                new CameraPosition(new Point(tempStoriedLocation.getLatitude(), tempStoriedLocation.getLongitude()), 16, 0, 0));
                        mapView.getMapWindow().getMap().move(
                                new CameraPosition(new Point(tempStoriedLocation.getLatitude(), tempStoriedLocation.getLongitude()), mapView.getMapWindow().getMap().getMaxZoom() - 4, 0, 0));
                    } else {
                        // The recursion goes through a new Timer each time, so the stack does not
                        // grow.
                        checkLocation();
                    }
                });
            }
        };
        new Timer().schedule(timerTask, 100);
    }

    /**
     * Builds the vertical floor picker. A snap helper centres one floor at a time, and the scroll
     * listener tells the adapter which one is centred. The adapter gets a back reference to this
     * fragment.
     */
    private void initFloorSwitchView() {
        floor_switch_recyclerView = view.findViewById(R.id.floor_switch_recyclerView);
        // LinearSnapHelper lets a fling snap to the item nearest the centre. CenterLayoutManager
        // lays the list out vertically without reversing.
        final LinearSnapHelper pagerSnapHelper = new LinearSnapHelper();
        pagerSnapHelper.attachToRecyclerView(floor_switch_recyclerView);
        final CenterLayoutManager centerLayoutManager = new CenterLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        floor_switch_recyclerView.setLayoutManager(centerLayoutManager);
        floor_switch_recyclerView.addItemDecoration(new BoundsOffsetDecoration());
        floor_switch_recyclerView.setHasFixedSize(true);
        // Keeps up to 20 offscreen floor views cached, so scrolling a tall plan does not rebind
        // them.
        floor_switch_recyclerView.setItemViewCacheSize(20);
        floor_switch_recyclerView.setDrawingCacheEnabled(true);
        mapFloorSwitchAdapter = new MapFloorSwitchAdapter();
        mapFloorSwitchAdapter.mapGlobalFragment = MapGlobalFragment.this;
        floor_switch_recyclerView.setAdapter(mapFloorSwitchAdapter);
        floor_switch_recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The snapped view is the one nearest the centre. A null result, such as an empty
                // list, maps to position -1.
                final View centerView = pagerSnapHelper.findSnapView(centerLayoutManager);
                Integer pos;
                if (centerView == null) {
                    pos = -1;
                } else {
                    pos = centerLayoutManager.getPosition(centerView);
                }
                // Only a change of the centred position reaches the adapter. With snapPosition at
                // -1 from the start, the first centred floor is always reported.
                if (!snapPosition.equals(pos)) {
                    mapFloorSwitchAdapter.select(pos);
                    snapPosition = pos;
                }
            }
        });
        float density = Components.getDensity(navigation_controller);
        floor_switch_view = view.findViewById(R.id.floor_switch_view);
        // The panel starts 43 dp past the right edge, out of sight, until an indoor plan gains
        // focus. It is placed after layout, so view and tab bar sizes are known.
        view.post(() -> {
            float height = DelegateControllers.tabController.bottom_navigation_layout.getHeight();
            floor_switch_view.animate().y(view.getHeight() - height - density * 45).x(view.getWidth() + density * 43).setDuration(0).start();
        });
    }

    /**
     * Adds the location placemark at (0,0) with a MapUserLocationView as its content, and the
     * accuracy circle, then moves both to the current fix if one is known. The view's move
     * callback keeps the circle centred and, in follow modes, pulls the camera along.
     */
    public void createUserLocation() {
        MapObjectCollection mapObjectCollection = mapView.getMapWindow().getMap().getMapObjects();
        // Not draggable and z-index 100, so data placemarks with the default z-index draw beneath
        // it.
        locationMarker = mapObjectCollection.addPlacemark(new Point(0, 0));
        locationMarker.setOpacity(1);
        locationMarker.setDraggable(false);
        locationMarker.setZIndex(100F);
        locationView = new MapUserLocationView(requireContext(), "global_map_user_location");
        ViewProvider viewProvider = new ViewProvider(locationView);
        locationView.viewProvider = viewProvider;
        locationView.marker = locationMarker;
        // Called with the marker's new point. The accuracy circle is recentred first, keeping its
        // radius, so it tracks the marker between location fixes.
        locationView.onUserLocationDidMoveListener = point -> {
            accuracyMarker.setGeometry(new Circle(point, accuracyMarker.getGeometry().getRadius()));
            // At 6.5 km/h or less the camera uses the compass heading. Faster, it uses the GPS
            // bearing, and only when bearing accuracy is non-negative, so a fix without a usable
            // bearing leaves the camera still.
            if (speed <= 6.5) {
                if (MapGlobalManager.location_status.equals("followHeading")) {
                    mapView.getMapWindow().getMap().move(
                            new CameraPosition(point, mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 16 ? mapView.getMapWindow().getMap().getMaxZoom() - 4 : mapView.getMapWindow().getMap().getCameraPosition().getZoom(), heading, mapView.getMapWindow().getMap().getCameraPosition().getTilt()));
                }
            } else {
                if (storied_location.getBearingAccuracyDegrees() >= 0 && MapGlobalManager.location_status.equals("followHeading")) {
                    mapView.getMapWindow().getMap().move(
                            new CameraPosition(point, mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 16 ? mapView.getMapWindow().getMap().getMaxZoom() - 4 : mapView.getMapWindow().getMap().getCameraPosition().getZoom(), storied_location.getBearing(), mapView.getMapWindow().getMap().getCameraPosition().getTilt()));
                }
            }

            // Plain follow recentres the camera with north up on every move.
            if (MapGlobalManager.location_status.equals("follow")) {
                mapView.getMapWindow().getMap().move(
                        new CameraPosition(point, mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 16 ? mapView.getMapWindow().getMap().getMaxZoom() - 4 : mapView.getMapWindow().getMap().getCameraPosition().getZoom(), 0, mapView.getMapWindow().getMap().getCameraPosition().getTilt()));
            }
        };
        locationMarker.setView(viewProvider);
        // Transparent stroke of width 0, filled with #016FFF at 7% alpha. The radius starts at 0
        // until a fix sets it.
        accuracyMarker = mapObjectCollection.addCircle(new Circle(new Point(0, 0), 0), Color.TRANSPARENT, 0, Components.colorWithAlpha(Color.parseColor("#016FFF"), 0.07f));
        accuracyMarker.setDraggable(false);

        Location currentLocation = LocationManager.getInstance().getLocation();
        if (currentLocation != null) {
            locationMarker.setGeometry(new Point(currentLocation.getLatitude(), currentLocation.getLongitude()));
            accuracyMarker.setGeometry(new Circle(new Point(currentLocation.getLatitude(), currentLocation.getLongitude()), currentLocation.getAccuracy()));
        }
    }

    /**
     * Called when the map tab becomes visible or hidden. Hiding marks the fragment as in the
     * background, pauses the location view, and lets the polling timer stop itself. Showing
     * restarts MapKit, re-adds listeners and forces a load, and that load starts a fresh timer.
     */
    public void active(Boolean isActive) {
        // Ignored while the search sheet is open, so the sheet does not pause or restart the map
        // under it.
        if (isMapSearchOpen)
            return;
        isInBackground = !isActive;
        if (locationView != null) {
            locationView.pauseOrResume(isInBackground);
        }

        if (isActive) {
            // An old timer is cancelled before the forced reload, so two polling chains never
            // share updateTimer.
            if (updateTimer != null) {
                updateTimer.cancel();
                updateTimer.purge();
                updateTimer = null;
            }

            DelegateControllers.tabController.changeCenterIndicator("MapSearchFilter");
            // MapKitFactory and the MapView must both be started for the map to render after it
            // was hidden.
            MapKitFactory.getInstance().onStart();
            if (mapView != null) {
                mapView.onStart();
            }
            MapGlobalManager.isOpen = false;
            // Skipped before the first successful load. At that point onCreateView's delayed task
            // still handles listener setup and the first request.
            if (isFirst && mapView != null) {
                mapView.getMap().addCameraListener(this);
                mapView.getMap().addTapListener(this);
                mapView.getMap().addInputListener(this);
                mapView.getMap().addIndoorStateListener(this);
                if (MapGlobalManager.location_status.equals("followHeading") && speed <= 6.5) {
                    mapView.getMapWindow().getMap().move(
                            new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 16 ? mapView.getMapWindow().getMap().getMaxZoom() - 4 : mapView.getMapWindow().getMap().getCameraPosition().getZoom(), heading, mapView.getMapWindow().getMap().getCameraPosition().getTilt()));
                }
                // force is true, so the zoom and distance throttle is bypassed and the visible
                // area is refreshed at once.
                reLoad(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom(), true);
            }
        }
    }

    /**
     * Loads the plan's levels into the picker and slides the panel in 500 ms to 42 dp from the
     * right edge. For example, at density 3 on a 1080 px wide view it stops at x = 954.
     */
    public void onActivePlanFocused(IndoorPlan indoorPlan) {
        mapFloorSwitchAdapter.set(indoorPlan);
        float density = Components.getDensity(navigation_controller);
        floor_switch_view.animate().x(view.getWidth() - density * 42).setDuration(500).start();
    }

    /**
     * Slides the panel back to 43 dp past the right edge, where initFloorSwitchView put it.
     */
    public void onActivePlanLeft() {
        float density = Components.getDensity(navigation_controller);
        floor_switch_view.animate().x(view.getWidth() + density * 43).setDuration(500).start();
    }

    public void onActiveLevelChanged(String level) {
    }

    /**
     * Finds the app's place for a tapped base-map object. The cache key is "name,lat,lon". A cache
     * hit is parsed and opens the place at once. A miss or a parse failure falls back to
     * load_marker, which fills the cache and calls back in here.
     */
    private void cache_marker(String name, String location) {
        // Example key: an object named "Cafe" at 55.75, 37.61 becomes "Cafe,55.75,37.61".
        byte[] bytes = UrlCacher.getInstance().get("map_marker", String.format("%s,%s", name, location));
        if (bytes != null) {
            try {
                GetMarker getMarker = new Gson().fromJson(String.valueOf(new JSONObject(new String(bytes))), GetMarker.class);
                // Clears the base-map selection made in onObjectTap before leaving the map, and
                // reopens base-map taps.
                isMarkerSelected = false;
                mapView.getMapWindow().getMap().deselectGeoObject();
                if (mapSearchFragment != null && isMapSearchOpen) {
                    mapSearchFragment.dismiss();
                }
                PlaceInfoManager.open(navigation_controller, getMarker.getPlace().getId());
            } catch (Exception e) {
                load_marker(name, location);
            }
        } else {
            load_marker(name, location);
        }
    }

    /**
     * Posts the object's name and coordinates, with the token and the source "yandex_map", to the
     * marker-search endpoint. A reply whose place and id are both present is cached, then
     * cache_marker reads it back to open the place. Any other outcome just clears the selection.
     */
    private void load_marker(String name, String location) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        builder.add("name", name);
        builder.add("from", "yandex_map");
        builder.add("location", location);
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.MarkerSearch, builder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] bytes) {
                isMarkerSelected = false;
                mapView.getMapWindow().getMap().deselectGeoObject();
                try {
                    GetMarker getMarker = new Gson().fromJson(String.valueOf(new JSONObject(new String(bytes))), GetMarker.class);
                    // Replies without a place or an id are not cached, so the same object is
                    // looked up again on the next tap.
                    if (getMarker.getPlace() == null)
                        return;
                    if (getMarker.getPlace().getId() == null)
                        return;
                    // Only replies that parsed into a place with an id are cached, so the
                    // cache_marker call right after finds a usable entry.
                    UrlCacher.getInstance().add(bytes, "map_marker", String.format("%s,%s", name, location));
                    cache_marker(name, location);
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure() {
                // On network failure the selection is cleared and isMarkerSelected is reset, so
                // the user can tap again.
                isMarkerSelected = false;
                mapView.getMapWindow().getMap().deselectGeoObject();
            }

            @Override
            public void onProgress(double v) {
            }
        });
    }

    /**
     * Handles taps on the base map's own objects. An object with selection metadata, a name and a
     * point geometry is highlighted, then looked up through cache_marker. Returning true tells
     * MapKit the tap was consumed.
     */
    public boolean onObjectTap(GeoObjectTapEvent geoObjectTapEvent) {
        // While a previous lookup is pending, further object taps are ignored; the lookup resets
        // the flag when it ends.
        if (isMarkerSelected){
            return false;
        }
        if (MapGlobalManager.isOpen){
            return false;
        }
        // Only selectable objects carry GeoObjectSelectionMetadata; the id and layer it holds are
        // what selectGeoObject needs.
        GeoObjectSelectionMetadata metadata = geoObjectTapEvent.getGeoObject().getMetadataContainer().getItem(GeoObjectSelectionMetadata.class);
        if (metadata != null && geoObjectTapEvent.getGeoObject().getName() != null) {
            // The lookup needs a point for its location key, so objects with no geometry, or whose
            // first geometry is not a point, are passed through.
            if (geoObjectTapEvent.getGeoObject().getGeometry().isEmpty()) {
                return false;
            } else if (geoObjectTapEvent.getGeoObject().getGeometry().get(0).getPoint() == null) {
                return false;
            }
            mapView.getMap().selectGeoObject(metadata.getId(), metadata.getLayerId());
            isMarkerSelected = true;
            cache_marker(geoObjectTapEvent.getGeoObject().getName(), String.format("%s,%s", geoObjectTapEvent.getGeoObject().getGeometry().get(0).getPoint().getLatitude(), geoObjectTapEvent.getGeoObject().getGeometry().get(0).getPoint().getLongitude()));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Short taps on empty map do nothing; placemark taps go to mapObjectTapListener.
     */
    public void onMapTap(Map map, Point point) {
    }

    /**
     * A long tap near a placemark offers routes to it. Placemarks within 15 m of the tap are
     * gathered in the order users, check-ins, events, places, POI, then the search marker, and the
     * first match gives the destination. A long tap while the tap lock is set, or with nothing in
     * range, does nothing.
     */
    public void onMapLongTap(Map map, Point point) {
        if (MapGlobalManager.isOpen) {
            return;
        }

        // Despite its name, this list gathers matches from every category.
        ArrayList<PlacemarkMapObject> users = new ArrayList<>();
        Location loc2 = new Location("gps");
        loc2.setLatitude(point.getLatitude());
        loc2.setLongitude(point.getLongitude());
        if (!saved_users.isEmpty()) {
            for (PlacemarkMapObject placemark : saved_users) {
                Location loc1 = new Location("gps");
                loc1.setLatitude(placemark.getGeometry().getLatitude());
                loc1.setLongitude(placemark.getGeometry().getLongitude());
                // Location.distanceTo returns metres, so 15 is a radius of 15 m around the tapped
                // point.
                if (loc1.distanceTo(loc2) < 15) {
                    users.add(placemark);
                }
            }
        }
        if (!saved_checkins.isEmpty()) {
            for (PlacemarkMapObject placemark : saved_checkins) {
                Location loc1 = new Location("gps");
                loc1.setLatitude(placemark.getGeometry().getLatitude());
                loc1.setLongitude(placemark.getGeometry().getLongitude());
                if (loc1.distanceTo(loc2) < 15) {
                    users.add(placemark);
                }
            }
        }
        if (!saved_events.isEmpty()) {
            for (PlacemarkMapObject placemark : saved_events) {
                Location loc1 = new Location("gps");
                loc1.setLatitude(placemark.getGeometry().getLatitude());
                loc1.setLongitude(placemark.getGeometry().getLongitude());
                if (loc1.distanceTo(loc2) < 15) {
                    users.add(placemark);
                }
            }
        }
        if (!saved_places.isEmpty()) {
            for (PlacemarkMapObject placemark : saved_places) {
                Location loc1 = new Location("gps");
                loc1.setLatitude(placemark.getGeometry().getLatitude());
                loc1.setLongitude(placemark.getGeometry().getLongitude());
                if (loc1.distanceTo(loc2) < 15) {
                    users.add(placemark);
                }
            }
        }
        if (!saved_poi.isEmpty()) {
            for (PlacemarkMapObject placemark : saved_poi) {
                Location loc1 = new Location("gps");
                loc1.setLatitude(placemark.getGeometry().getLatitude());
                loc1.setLongitude(placemark.getGeometry().getLongitude());
                if (loc1.distanceTo(loc2) < 15) {
                    users.add(placemark);
                }
            }
        }
        // The search-result placemark is checked last, so a data placemark within 15 m wins over
        // it.
        if (searchMarker != null) {
            Location loc1 = new Location("gps");
            loc1.setLatitude(searchMarker.getGeometry().getLatitude());
            loc1.setLongitude(searchMarker.getGeometry().getLongitude());
            if (loc1.distanceTo(loc2) < 15) {
                users.add(searchMarker);
            }
        }
        // Ties are broken by the gathering order above. For example, a user and a place both
        // within 15 m route to the user.
        if (!users.isEmpty()) {
            openMapButtonAction(users.get(0).getGeometry().getLatitude(), users.get(0).getGeometry().getLongitude());
        }
    }

    /**
     * Builds a route-chooser alert for the point lat, lon. Each navigation-app URI gets an action
     * only if the package manager finds an activity for it. The web route link is offered whenever
     * a current fix exists, because it needs a start point.
     */
    void openMapButtonAction(Double lat, Double lon) {
        Location currentLocation = LocationManager.getInstance().getLocation();
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lon + "&mode=d");
        Intent mapsIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        Uri wazeIntentUri = Uri.parse("waze://?ll=" + lat + "," + lon + "&navigate=yes");
        Intent wazeIntent = new Intent(Intent.ACTION_VIEW, wazeIntentUri);

        Uri yandexNaviUri = Uri.parse("yandexnavi://build_route_on_map?lat_to=" + lat + "&lon_to=" + lon);
        Intent yandexNaviIntent = new Intent(Intent.ACTION_VIEW, yandexNaviUri);

        Uri yandexMapsUri = Uri.parse("yandexmaps://maps.yandex.ru/?rtext=" + lat + "," + lon + "&rtt=auto");
        Intent yandexMapsIntent = new Intent(Intent.ACTION_VIEW, yandexMapsUri);

        // This URI puts longitude before latitude in its path, unlike the other schemes, which
        // take latitude first.
        Uri _2gisUri = Uri.parse("dgis://2gis.ru/routeSearch/rsType/car/to/" + lon + "," + lat);
        Intent _2gisIntent = new Intent(Intent.ACTION_VIEW, _2gisUri);

        AlertView alert = new AlertView("Проложить маршрут", "Выберите приложение для навигации", AlertStyle.IOS);
        alert.setTheme(AlertTheme.DARK);
        PackageManager packageManager = requireActivity().getPackageManager();
        // queryIntentActivities with flags 0 lists the activities that can handle the intent. An
        // empty list means the app is not installed, and the option is left out.
        if (packageManager.queryIntentActivities(mapsIntent, 0).size() > 0) {
            alert.addAction(new AlertAction("Google Карты", AlertActionStyle.DEFAULT, action -> {
                requireActivity().startActivity(mapsIntent);
            }));
        }
        if (packageManager.queryIntentActivities(wazeIntent, 0).size() > 0) {
            alert.addAction(new AlertAction("Waze", AlertActionStyle.DEFAULT, action -> {
                requireActivity().startActivity(wazeIntent);
            }));
        }
        if (packageManager.queryIntentActivities(yandexNaviIntent, 0).size() > 0) {
            alert.addAction(new AlertAction("Яндекс.Навигатор", AlertActionStyle.DEFAULT, action -> {
                requireActivity().startActivity(yandexNaviIntent);
            }));
        }
        if (packageManager.queryIntentActivities(yandexMapsIntent, 0).size() > 0) {
            alert.addAction(new AlertAction("Яндекс.Карты", AlertActionStyle.DEFAULT, action -> {
                requireActivity().startActivity(yandexMapsIntent);
            }));
        }
        // This option is a plain https link, so it is not checked against the package manager; it
        // appears whenever a fix is known.
        if (currentLocation != null) {
            alert.addAction(new AlertAction("Яндекс.Такси", AlertActionStyle.DEFAULT, action -> {
                Uri uri = Uri.parse(
                        "https://3.redirect.appmetrica.yandex.com/route?start-lat=" + currentLocation.getLatitude() + "" +
                                "&start-lon=" + currentLocation.getLongitude() + "" +
                                "&end-lat=" + lat + "" +
                                "&end-lon=" + lon + "" +
                                "&ref=YOUR_REF_ID" +
                                "&appmetrica_tracking_id=YOUR_APPMETRICA_TRACKING_ID" +
                                "&tariffClass=econom" +
                                "&lang=ru");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                requireActivity().startActivity(intent);
            }));
        }
        if (packageManager.queryIntentActivities(_2gisIntent, 0).size() > 0) {
            alert.addAction(new AlertAction("2GIS", AlertActionStyle.DEFAULT, action -> {
                requireActivity().startActivity(_2gisIntent);
            }));
        }
        // The search sheet is closed before the alert so the alert is not shown under it.
        if (mapSearchFragment != null && isMapSearchOpen) {
            mapSearchFragment.dismiss();
        }
        alert.show(navigation_controller);
    }

    /**
     * Runs on every camera change. It feeds the azimuth to the location view, moves the location
     * button between compass, return and follow states when the user moves the map, remembers the
     * target, and requests data once a move finishes.
     */
    public void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason reason, boolean flag) {
        // The location view receives the azimuth on every frame so its drawing can account for map
        // rotation.
        if (locationView != null) {
            locationView.setAzimuth(cameraPosition.getAzimuth());
        }

        // Status changes react only to user gestures. Moves started by this code, such as follow
        // mode, do not trigger them.
        if (reason == CameraUpdateReason.GESTURES) {
            // Rotating the map away from north, outside heading mode, turns the button into a
            // compass. For example, azimuth 30 gives a rotation of 330 degrees, so the button
            // turns against the map like a needle.
            if (cameraPosition.getAzimuth() != 0 && !MapGlobalManager.location_status.equals("followHeading")) {
                MapGlobalManager.location_status = "compass";
                navigation_location_view_icon.setBackgroundResource(R.drawable.map_navigation_compass_button_icon);
                navigation_location_view.setRotation(360 - cameraPosition.getAzimuth());
                // The saved setting becomes "return" rather than "compass", so a restart shows the
                // return icon.
                AppConfigManager.getInstance().set().getSettings().getGlobalMap().setLocationStatus("return");
            } else if (cameraPosition.getAzimuth() == 0 && MapGlobalManager.location_status.equals("compass")) {
                navigation_location_view_icon.setBackgroundResource(R.drawable.map_navigation_location_return_button_icon);
                navigation_location_view.setRotation(0);
                MapGlobalManager.location_status = "return";
                mapView.getMapWindow().getMap().move(
                        new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 16 ? mapView.getMapWindow().getMap().getMaxZoom() - 4 : mapView.getMapWindow().getMap().getCameraPosition().getZoom(), 0, mapView.getMapWindow().getMap().getCameraPosition().getTilt()),
                        new Animation(Animation.Type.SMOOTH, 0.3F),
                        null);
                AppConfigManager.getInstance().set().getSettings().getGlobalMap().setLocationStatus("return");
            } else if (cameraPosition.getAzimuth() != 0 && MapGlobalManager.location_status.equals("compass")) {
                navigation_location_view.setRotation(360 - cameraPosition.getAzimuth());
            } else if (!MapGlobalManager.location_status.equals("return") && saved_latitude != cameraPosition.getTarget().getLatitude() && saved_longitude != cameraPosition.getTarget().getLongitude()) {
                MapGlobalManager.location_status = "return";
                navigation_location_view_icon.setBackgroundResource(R.drawable.map_navigation_location_return_button_icon);
                navigation_location_view.setRotation(0);
                AppConfigManager.getInstance().set().getSettings().getGlobalMap().setLocationStatus("return");
            }
        }
        // The saved target is updated on every callback, so the drag test compares consecutive
        // camera positions.
        saved_latitude = cameraPosition.getTarget().getLatitude();
        saved_longitude = cameraPosition.getTarget().getLongitude();

        // flag is MapKit's "finished" argument, so a load is requested once per completed gesture
        // or animation, not on every frame.
        if (flag) {
            // A target at latitude 0 is skipped; this covers the (0,0) start used when no fix was
            // known.
            if (cameraPosition.getTarget().getLatitude() == 0) {
                return;
            }
            reLoad(cameraPosition.getTarget(), cameraPosition.getZoom(), false);
        }
    }

    /**
     * Each new cluster shows its placemark count as a round text badge, and this fragment becomes
     * its tap listener.
     */
    public void onClusterAdded(Cluster cluster) {
        cluster.getAppearance().setIcon(new TextImageProvider(Integer.toString(cluster.getSize())));
        cluster.addClusterTapListener(this);
    }

    /**
     * Returning true consumes cluster taps, so tapping a cluster does not zoom or reach the
     * placemark tap listener.
     */
    public boolean onClusterTap(Cluster cluster) {
        return true;
    }

    /**
     * Scales dp by densityDpi / 160 (DisplayMetrics.DENSITY_DEFAULT) and truncates. For example,
     * 40 dp at 480 dpi gives 40 * 3 = 120 px.
     */
    public int convertDpToPixel(float dp) {
        Resources resources = requireContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Fetches markers for the visible region and reconciles them with the map. Unless forced, it
     * skips when zoom moved by less than one level and the target by less than save_distance
     * metres. On success it diffs each category, applies the style and counts, schedules a
     * re-cluster and starts the polling timer. isReload is cleared on every exit path.
     */
    private void reLoad(Point currant_location, float zoom, boolean force) {
        // Only one request runs at a time; calls made while one is pending are dropped, not
        // queued.
        if (isReload) {
            return;
        }
        isReload = true;
        // Unless forced, skip the request when zoom and position barely changed since the last load
        if (isFirst && !force) {
            int zoomStatus = 0;
            // old_zoom takes the new value even when the call is skipped. For example, 12.0 then
            // 12.6 skips (0.6 < 1) and stores 12.6; a later 13.7 differs by 1.1 and loads.
            if (old_zoom < zoom) {
                if ((zoom - old_zoom) < 1) {
                    isReload = false;
                    old_zoom = zoom;
                    return;
                } else {
                    old_zoom = zoom;
                }
                zoomStatus = 1;
            } else if (old_zoom > zoom) {
                if ((old_zoom - zoom) < 1) {
                    isReload = false;
                    old_zoom = zoom;
                    return;
                } else {
                    old_zoom = zoom;
                }
                zoomStatus = 1;
            }
            Location new_coordinates = new Location("");
            new_coordinates.setLatitude(currant_location.getLatitude());
            new_coordinates.setLongitude(currant_location.getLongitude());
            // With no zoom change, a target less than save_distance from old_coordinates skips the
            // request. Past that distance the new point becomes the reference. For example, with
            // the default 8000 m, a 3 km pan is skipped and a 9 km pan loads.
            if (old_coordinates.distanceTo(new_coordinates) < save_distance) {
                if (zoomStatus == 0) {
                    isReload = false;
                    return;
                }
            } else {
                old_coordinates = new_coordinates;
            }
        }
        // The request carries the token, the camera target as "lat,lon", the top-right and
        // bottom-left corners of the visible region, the zoom, and the active filter categories
        // when there are any.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        builder.add("location", currant_location.getLatitude() + "," + currant_location.getLongitude());
        builder.add("_ne", mapView.getMap().getVisibleRegion().getTopRight().getLatitude() + "," + mapView.getMap().getVisibleRegion().getTopRight().getLongitude());
        builder.add("_sw", mapView.getMap().getVisibleRegion().getBottomLeft().getLatitude() + "," + mapView.getMap().getVisibleRegion().getBottomLeft().getLongitude());
        builder.add("zoom", String.valueOf(zoom));

        // Categories are joined with commas, so ["a","b"] is sent as "a,b". With no category
        // selected the field is left out.
        if (!MapFilterManager.categories.isEmpty()) {
            builder.add("filters", TextUtils.join(",", MapFilterManager.categories));
        }
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.GetMap, builder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    GetMap response_value_map = new Gson().fromJson(String.valueOf(new JSONObject(new String(bytes))), GetMap.class);
                    // A response with all five lists and both counts null changes nothing and
                    // leaves the map as it is.
                    if (response_value_map.getEvents() == null && response_value_map.getPlaces() == null && response_value_map.getUsers() == null && response_value_map.getCheckins() == null && response_value_map.getPoi() == null && response_value_map.getInfo().getUsers() == null && response_value_map.getInfo().getPlaces() == null) {
                        isReload = false;
                        return;
                    }
                    // Snapshots of the lists before this response. The delayed re-cluster check
                    // compares them with the lists after the asynchronous icon loads have run.
                    ArrayList<PlacemarkMapObject> temped_places = new ArrayList<>(saved_places);
                    ArrayList<PlacemarkMapObject> temped_events = new ArrayList<>(saved_events);
                    ArrayList<PlacemarkMapObject> temped_users = new ArrayList<>(saved_users);
                    ArrayList<PlacemarkMapObject> temped_checkins = new ArrayList<>(saved_checkins);
                    ArrayList<PlacemarkMapObject> temped_poi = new ArrayList<>(saved_poi);

                    // The style is applied only when present and different from the current one,
                    // so repeated responses do not restyle the map.
                    if (response_value_map.getStyle() != null && !style.equals(response_value_map.getStyle())) {
                        style = response_value_map.getStyle();
                        mapView.getMapWindow().getMap().setMapStyle(style);
                    }

                    // Entering cluster mode removes all standalone placemarks and clears the
                    // lists, so they are re-added into the cluster collection below. Leaving it
                    // clears the collection and the lists, so items return as standalone
                    // placemarks.
                    if (response_value_map.getClusterMode() != null) {
                        if (!isInClaster) {
                            for (PlacemarkMapObject placemarkMapObject : saved_users) {
                                mapView.getMap().getMapObjects().remove(placemarkMapObject);
                            }
                            for (PlacemarkMapObject placemarkMapObject : saved_events) {
                                mapView.getMap().getMapObjects().remove(placemarkMapObject);
                            }
                            for (PlacemarkMapObject placemarkMapObject : saved_places) {
                                mapView.getMap().getMapObjects().remove(placemarkMapObject);
                            }
                            for (PlacemarkMapObject placemarkMapObject : saved_checkins) {
                                mapView.getMap().getMapObjects().remove(placemarkMapObject);
                            }
                            for (PlacemarkMapObject placemarkMapObject : saved_poi) {
                                mapView.getMap().getMapObjects().remove(placemarkMapObject);
                            }
                            saved_users.clear();
                            saved_events.clear();
                            saved_places.clear();
                            saved_checkins.clear();
                            saved_poi.clear();
                            isInClaster = true;
                        }
                    } else if (isInClaster) {
                        collection.clear();
                        saved_users.clear();
                        saved_events.clear();
                        saved_places.clear();
                        saved_checkins.clear();
                        saved_poi.clear();
                        isInClaster = false;
                    }

                    // The server can change how far the camera must move before the next unforced
                    // load.
                    if (response_value_map.getDistance() != null) {
                        save_distance = response_value_map.getDistance();
                    }

                    // Both counts must be present before the loading indicator gives way to the
                    // counters.
                    if (response_value_map.getInfo().getPlaces() != null && response_value_map.getInfo().getUsers() != null) {
                        activityMapIndicator.hide();
                        activityMapIndicatorLayout.setVisibility(View.GONE);
                        mapIndicatorsLayout.setVisibility(View.VISIBLE);
                        users_count.setText(String.valueOf(response_value_map.getInfo().getUsers()));
                        places_count.setText(String.valueOf(response_value_map.getInfo().getPlaces()));
                    }

                    // The five category blocks share one shape. A non-empty list adds the items
                    // not yet shown and removes shown items the list no longer has. An empty list
                    // removes all of that category. A missing list removes all of that category
                    // too.
                    if (response_value_map.getPlaces() != null) {
                        if (response_value_map.getPlaces().size() > 0) {
                            for (int i = 0; i < response_value_map.getPlaces().size(); i++) {
                                // Items missing an id, name, icon or location are skipped, so they
                                // get no placemark.
                                if (response_value_map.getPlaces().get(i).getId() == null || response_value_map.getPlaces().get(i).getName() == null || response_value_map.getPlaces().get(i).getIcon() == null || response_value_map.getPlaces().get(i).getLocation() == null) {
                                    continue;
                                }
                                boolean isFound = false;
                                // Identity is latitude, longitude and icon URL, not id. A place
                                // that moves or changes its icon is replaced, not updated.
                                for (PlacemarkMapObject placemarkMapObject : saved_places) {
                                    if (((GetMap.GetMapPlaces) placemarkMapObject.getUserData()).getLocation().getLatitude().equals(response_value_map.getPlaces().get(i).getLocation().getLatitude()) && ((GetMap.GetMapPlaces) placemarkMapObject.getUserData()).getLocation().getLongitude().equals(response_value_map.getPlaces().get(i).getLocation().getLongitude()) && ((GetMap.GetMapPlaces) placemarkMapObject.getUserData()).getIcon().equals(response_value_map.getPlaces().get(i).getIcon())) {
                                        isFound = true;
                                        break;
                                    }
                                }
                                // The placemark is added only when Glide returns the 35 dp bitmap
                                // or the placeholder, so it appears after this loop has finished
                                // and the removal pass below does not see it yet.
                                if (!isFound) {
                                    Point point = new Point(response_value_map.getPlaces().get(i).getLocation().getLatitude(), response_value_map.getPlaces().get(i).getLocation().getLongitude());
                                    ImageView imageView = new ImageView(requireContext());
                                    int finalI = i;
                                    Glide.with(requireContext()).asBitmap().override(convertDpToPixel(35), convertDpToPixel(35))
                                            .load(response_value_map.getPlaces().get(i).getIcon()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.marker_placeholder).error(R.drawable.marker_placeholder)
                                            .into(new CustomTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                    imageView.setImageBitmap(bitmap);
                                                    ViewProvider viewProvider = new ViewProvider(imageView);
                                                    // isInClaster is read when the bitmap arrives, so a
                                                    // mode switch in between sends the placemark to the
                                                    // current container.
                                                    if (isInClaster) {
                                                        selectMarker = collection.addPlacemark(point, viewProvider);
                                                    } else {
                                                        selectMarker = mapView.getMap().getMapObjects().addPlacemark(point, viewProvider);
                                                    }
                                                    selectMarker.setUserData(response_value_map.getPlaces().get(finalI));
                                                    saved_places.add(selectMarker);
                                                }

                                                @Override
                                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                                }
                                            });
                                }
                            }
                            // Iterates over a copy, because removals change saved_places during
                            // the loop.
                            ArrayList<PlacemarkMapObject> tempArray = new ArrayList<>(saved_places);
                            for (int j = 0; j < tempArray.size(); j++) {
                                boolean isFound = false;
                                for (GetMap.GetMapPlaces getMapPlaces : response_value_map.getPlaces()) {
                                    if (getMapPlaces.getLocation() == null || getMapPlaces.getIcon() == null)
                                        continue;
                                    if (getMapPlaces.getLocation().getLatitude().equals(((GetMap.GetMapPlaces) tempArray.get(j).getUserData()).getLocation().getLatitude()) && getMapPlaces.getLocation().getLongitude().equals(((GetMap.GetMapPlaces) tempArray.get(j).getUserData()).getLocation().getLongitude()) && getMapPlaces.getIcon().equals(((GetMap.GetMapPlaces) tempArray.get(j).getUserData()).getIcon())) {
                                        isFound = true;
                                        break;
                                    }
                                }
                                // Matching uses the same latitude, longitude and icon key as the
                                // add pass. Response items with no location or icon never keep a
                                // placemark.
                                if (!isFound) {
                                    if (isInClaster) {
                                        collection.remove(tempArray.get(j));
                                    } else {
                                        mapView.getMap().getMapObjects().remove(tempArray.get(j));
                                    }
                                    saved_places.remove(tempArray.get(j));
                                }
                            }
                        } else {
                            // An empty list clears the whole category from whichever container it
                            // lives in.
                            for (int j = 0; j < saved_places.size(); j++) {
                                if (isInClaster) {
                                    collection.remove(saved_places.get(j));
                                } else {
                                    mapView.getMap().getMapObjects().remove(saved_places.get(j));
                                }
                            }
                            saved_places.clear();
                        }
                    } else if (!saved_places.isEmpty()) {
                        // A missing list also clears the category, provided something is shown.
                        for (int j = 0; j < saved_places.size(); j++) {
                            if (isInClaster) {
                                collection.remove(saved_places.get(j));
                            } else {
                                mapView.getMap().getMapObjects().remove(saved_places.get(j));
                            }
                        }
                        saved_places.clear();
                    }

                    // Events are keyed by location and numeric type, and drawn from bundled badge
                    // drawables, so they are added at once with no image download.
                    if (response_value_map.getEvents() != null) {
                        if (response_value_map.getEvents().size() > 0) {
                            for (int i = 0; i < response_value_map.getEvents().size(); i++) {
                                if (response_value_map.getEvents().get(i).getId() == null || response_value_map.getEvents().get(i).getType() == null || response_value_map.getEvents().get(i).getLocation() == null)
                                    continue;
                                boolean isFound = false;
                                for (PlacemarkMapObject placemarkMapObject : saved_events) {
                                    if (((GetMap.GetMapEvents) placemarkMapObject.getUserData()).getLocation().getLatitude().equals(response_value_map.getEvents().get(i).getLocation().getLatitude()) && ((GetMap.GetMapEvents) placemarkMapObject.getUserData()).getLocation().getLongitude().equals(response_value_map.getEvents().get(i).getLocation().getLongitude()) && ((GetMap.GetMapEvents) placemarkMapObject.getUserData()).getType().equals(response_value_map.getEvents().get(i).getType())) {
                                        isFound = true;
                                        break;
                                    }
                                }
                                if (!isFound) {
                                    Point point = new Point(response_value_map.getEvents().get(i).getLocation().getLatitude(), response_value_map.getEvents().get(i).getLocation().getLongitude());
                                    // Types 0, 1 and 2 get red, green and yellow badges; any other
                                    // value falls to the gray badge.
                                    switch (response_value_map.getEvents().get(i).getType()) {
                                        case 0:
                                            if (isInClaster) {
                                                selectMarker = collection.addPlacemark(point, ImageProvider.fromResource(requireContext(), R.drawable.user_place_red_badge));
                                            } else {
                                                selectMarker = mapView.getMap().getMapObjects().addPlacemark(point, ImageProvider.fromResource(requireContext(), R.drawable.user_place_red_badge));
                                            }
                                            break;
                                        case 1:
                                            if (isInClaster) {
                                                selectMarker = collection.addPlacemark(point, ImageProvider.fromResource(requireContext(), R.drawable.user_place_green_badge));
                                            } else {
                                                selectMarker = mapView.getMap().getMapObjects().addPlacemark(point, ImageProvider.fromResource(requireContext(), R.drawable.user_place_green_badge));
                                            }
                                            break;
                                        case 2:
                                            if (isInClaster) {
                                                selectMarker = collection.addPlacemark(point, ImageProvider.fromResource(requireContext(), R.drawable.user_place_yellow_badge));
                                            } else {
                                                selectMarker = mapView.getMap().getMapObjects().addPlacemark(point, ImageProvider.fromResource(requireContext(), R.drawable.user_place_yellow_badge));
                                            }
                                            break;
                                        default:
                                            if (isInClaster) {
                                                selectMarker = collection.addPlacemark(point, ImageProvider.fromResource(requireContext(), R.drawable.user_place_gray_badge));
                                            } else {
                                                selectMarker = mapView.getMap().getMapObjects().addPlacemark(point, ImageProvider.fromResource(requireContext(), R.drawable.user_place_gray_badge));
                                            }
                                            break;
                                    }
                                    // Unlike image-backed categories, event placemarks are stored
                                    // in the same pass and are visible to the removal check below.
                                    selectMarker.setUserData(response_value_map.getEvents().get(i));
                                    saved_events.add(selectMarker);
                                }
                            }
                            ArrayList<PlacemarkMapObject> tempArray = new ArrayList<>(saved_events);
                            for (int j = 0; j < tempArray.size(); j++) {
                                boolean isFound = false;
                                for (GetMap.GetMapEvents getMapEvents : response_value_map.getEvents()) {
                                    if (getMapEvents.getLocation() == null || getMapEvents.getType() == null)
                                        continue;
                                    if (getMapEvents.getLocation().getLatitude().equals(((GetMap.GetMapEvents) tempArray.get(j).getUserData()).getLocation().getLatitude()) && getMapEvents.getLocation().getLongitude().equals(((GetMap.GetMapEvents) tempArray.get(j).getUserData()).getLocation().getLongitude()) && getMapEvents.getType().equals(((GetMap.GetMapEvents) tempArray.get(j).getUserData()).getType())) {
                                        isFound = true;
                                        break;
                                    }
                                }
                                if (!isFound) {
                                    if (isInClaster) {
                                        collection.remove(tempArray.get(j));
                                    } else {
                                        mapView.getMap().getMapObjects().remove(tempArray.get(j));
                                    }
                                    saved_events.remove(tempArray.get(j));
                                }
                            }
                        } else {
                            for (int j = 0; j < saved_events.size(); j++) {
                                if (isInClaster) {
                                    collection.remove(saved_events.get(j));
                                } else {
                                    mapView.getMap().getMapObjects().remove(saved_events.get(j));
                                }
                            }
                            saved_events.clear();
                        }
                    } else if (!saved_events.isEmpty()) {
                        for (int j = 0; j < saved_events.size(); j++) {
                            if (isInClaster) {
                                collection.remove(saved_events.get(j));
                            } else {
                                mapView.getMap().getMapObjects().remove(saved_events.get(j));
                            }
                        }
                        saved_events.clear();
                    }

                    // Users are keyed by location and icon. The icon URL also picks how the image
                    // is drawn.
                    if (response_value_map.getUsers() != null) {
                        if (response_value_map.getUsers().size() > 0) {
                            for (int i = 0; i < response_value_map.getUsers().size(); i++) {
                                if (response_value_map.getUsers().get(i).getId() == null || response_value_map.getUsers().get(i).getIcon() == null || response_value_map.getUsers().get(i).getLocation() == null) {
                                    continue;
                                }
                                boolean isFound = false;
                                for (PlacemarkMapObject placemarkMapObject : saved_users) {
                                    if (((GetMap.GetMapUsers) placemarkMapObject.getUserData()).getLocation().getLatitude().equals(response_value_map.getUsers().get(i).getLocation().getLatitude()) && ((GetMap.GetMapUsers) placemarkMapObject.getUserData()).getLocation().getLongitude().equals(response_value_map.getUsers().get(i).getLocation().getLongitude()) && ((GetMap.GetMapUsers) placemarkMapObject.getUserData()).getIcon().equals(response_value_map.getUsers().get(i).getIcon())) {
                                        isFound = true;
                                        break;
                                    }
                                }
                                if (!isFound) {
                                    Point point = new Point(response_value_map.getUsers().get(i).getLocation().getLatitude(), response_value_map.getUsers().get(i).getLocation().getLongitude());
                                    ImageView imageView = new ImageView(requireContext());
                                    int finalI = i;
                                    // An icon URL containing "checkin" is drawn 35 dp and
                                    // circle-cropped. Other user icons are drawn 40 dp and
                                    // uncropped.
                                    if (response_value_map.getUsers().get(i).getIcon().contains("checkin")) {
                                        Glide.with(requireContext()).asBitmap().override(convertDpToPixel(35), convertDpToPixel(35))
                                                .load(response_value_map.getUsers().get(i).getIcon()).circleCrop().placeholder(R.drawable.marker_placeholder).error(R.drawable.marker_placeholder).diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .into(new CustomTarget<Bitmap>() {
                                                    @Override
                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                        imageView.setImageBitmap(bitmap);
                                                        ViewProvider viewProvider = new ViewProvider(imageView);
                                                        if (isInClaster) {
                                                            selectMarker = collection.addPlacemark(point, viewProvider);
                                                        } else {
                                                            selectMarker = mapView.getMap().getMapObjects().addPlacemark(point, viewProvider);
                                                        }
                                                        selectMarker.setUserData(response_value_map.getUsers().get(finalI));
                                                        saved_users.add(selectMarker);
                                                    }

                                                    @Override
                                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                                    }
                                                });
                                        // Skips the uncropped load below, so each user gets a
                                        // single request.
                                        continue;
                                    }
                                    Glide.with(requireContext()).asBitmap().override(convertDpToPixel(40), convertDpToPixel(40))
                                            .load(response_value_map.getUsers().get(i).getIcon()).placeholder(R.drawable.marker_placeholder).error(R.drawable.marker_placeholder).diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(new CustomTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                    imageView.setImageBitmap(bitmap);
                                                    ViewProvider viewProvider = new ViewProvider(imageView);
                                                    if (isInClaster) {
                                                        selectMarker = collection.addPlacemark(point, viewProvider);
                                                    } else {
                                                        selectMarker = mapView.getMap().getMapObjects().addPlacemark(point, viewProvider);
                                                    }
                                                    selectMarker.setUserData(response_value_map.getUsers().get(finalI));
                                                    saved_users.add(selectMarker);
                                                }

                                                @Override
                                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                                }
                                            });
                                }
                            }
                            // Iterates over a copy so removals from saved_users are safe during
                            // the loop.
                            ArrayList<PlacemarkMapObject> tempArray = new ArrayList<>(saved_users);
                            for (int j = 0; j < tempArray.size(); j++) {
                                boolean isFound = false;
                                for (GetMap.GetMapUsers getMapUsers : response_value_map.getUsers()) {
                                    if (getMapUsers.getLocation() == null || getMapUsers.getIcon() == null)
                                        continue;
                                    if (getMapUsers.getLocation().getLatitude().equals(((GetMap.GetMapUsers) tempArray.get(j).getUserData()).getLocation().getLatitude()) && getMapUsers.getLocation().getLongitude().equals(((GetMap.GetMapUsers) tempArray.get(j).getUserData()).getLocation().getLongitude()) && getMapUsers.getIcon().equals(((GetMap.GetMapUsers) tempArray.get(j).getUserData()).getIcon())) {
                                        isFound = true;
                                        break;
                                    }
                                }
                                if (!isFound) {
                                    if (isInClaster) {
                                        collection.remove(tempArray.get(j));
                                    } else {
                                        mapView.getMap().getMapObjects().remove(tempArray.get(j));
                                    }
                                    saved_users.remove(tempArray.get(j));
                                }
                            }
                        } else {
                            for (int j = 0; j < saved_users.size(); j++) {
                                if (isInClaster) {
                                    collection.remove(saved_users.get(j));
                                } else {
                                    mapView.getMap().getMapObjects().remove(saved_users.get(j));
                                }
                            }
                            saved_users.clear();
                        }
                    } else if (!saved_users.isEmpty()) {
                        for (int j = 0; j < saved_users.size(); j++) {
                            if (isInClaster) {
                                collection.remove(saved_users.get(j));
                            } else {
                                mapView.getMap().getMapObjects().remove(saved_users.get(j));
                            }
                        }
                        saved_users.clear();
                    }

                    // Check-ins also need a user id, which the tap handler opens when the gallery
                    // option is off.
                    if (response_value_map.getCheckins() != null) {
                        if (response_value_map.getCheckins().size() > 0) {
                            for (int i = 0; i < response_value_map.getCheckins().size(); i++) {
                                if (response_value_map.getCheckins().get(i).getId() == null || response_value_map.getCheckins().get(i).getUser() == null || response_value_map.getCheckins().get(i).getIcon() == null || response_value_map.getCheckins().get(i).getLocation() == null)
                                    continue;
                                boolean isFound = false;
                                for (PlacemarkMapObject placemarkMapObject : saved_checkins) {
                                    if (((GetMap.GetMapCheckins) placemarkMapObject.getUserData()).getLocation().getLatitude().equals(response_value_map.getCheckins().get(i).getLocation().getLatitude()) && ((GetMap.GetMapCheckins) placemarkMapObject.getUserData()).getLocation().getLongitude().equals(response_value_map.getCheckins().get(i).getLocation().getLongitude()) && ((GetMap.GetMapCheckins) placemarkMapObject.getUserData()).getIcon().equals(response_value_map.getCheckins().get(i).getIcon())) {
                                        isFound = true;
                                        break;
                                    }
                                }
                                if (!isFound) {
                                    Point point = new Point(response_value_map.getCheckins().get(i).getLocation().getLatitude(), response_value_map.getCheckins().get(i).getLocation().getLongitude());
                                    ImageView imageView = new ImageView(requireContext());
                                    int finalI = i;
                                    // Check-in images are drawn 35 dp and circle-cropped.
                                    Glide.with(requireContext()).asBitmap().override(convertDpToPixel(35), convertDpToPixel(35))
                                            .load(response_value_map.getCheckins().get(i).getIcon()).circleCrop().placeholder(R.drawable.marker_placeholder).error(R.drawable.marker_placeholder).diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(new CustomTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                    imageView.setImageBitmap(bitmap);
                                                    ViewProvider viewProvider = new ViewProvider(imageView);
                                                    if (isInClaster) {
                                                        selectMarker = collection.addPlacemark(point, viewProvider);
                                                    } else {
                                                        selectMarker = mapView.getMap().getMapObjects().addPlacemark(point, viewProvider);
                                                    }
                                                    selectMarker.setUserData(response_value_map.getCheckins().get(finalI));
                                                    saved_checkins.add(selectMarker);
                                                }

                                                @Override
                                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                                }
                                            });
                                }
                            }
                            ArrayList<PlacemarkMapObject> tempArray = new ArrayList<>(saved_checkins);
                            for (int j = 0; j < tempArray.size(); j++) {
                                boolean isFound = false;
                                for (GetMap.GetMapCheckins getMapCheckins : response_value_map.getCheckins()) {
                                    if (getMapCheckins.getLocation() == null || getMapCheckins.getIcon() == null)
                                        continue;
                                    if (getMapCheckins.getLocation().getLatitude().equals(((GetMap.GetMapCheckins) tempArray.get(j).getUserData()).getLocation().getLatitude()) && getMapCheckins.getLocation().getLongitude().equals(((GetMap.GetMapCheckins) tempArray.get(j).getUserData()).getLocation().getLongitude()) && getMapCheckins.getIcon().equals(((GetMap.GetMapCheckins) tempArray.get(j).getUserData()).getIcon())) {
                                        isFound = true;
                                        break;
                                    }
                                }
                                if (!isFound) {
                                    if (isInClaster) {
                                        collection.remove(tempArray.get(j));
                                    } else {
                                        mapView.getMap().getMapObjects().remove(tempArray.get(j));
                                    }
                                    saved_checkins.remove(tempArray.get(j));
                                }
                            }
                        } else {
                            for (int j = 0; j < saved_checkins.size(); j++) {
                                if (isInClaster) {
                                    collection.remove(saved_checkins.get(j));
                                } else {
                                    mapView.getMap().getMapObjects().remove(saved_checkins.get(j));
                                }
                            }
                            saved_checkins.clear();
                        }
                    } else if (!saved_checkins.isEmpty()) {
                        for (int j = 0; j < saved_checkins.size(); j++) {
                            if (isInClaster) {
                                collection.remove(saved_checkins.get(j));
                            } else {
                                mapView.getMap().getMapObjects().remove(saved_checkins.get(j));
                            }
                        }
                        saved_checkins.clear();
                    }

                    // POIs need only an icon and a location. Id, type and text are optional, and
                    // the tap handler handles each combination.
                    if (response_value_map.getPoi() != null) {
                        if (response_value_map.getPoi().size() > 0) {
                            for (int i = 0; i < response_value_map.getPoi().size(); i++) {
                                if (response_value_map.getPoi().get(i).getIcon() == null || response_value_map.getPoi().get(i).getLocation() == null)
                                    continue;
                                boolean isFound = false;
                                for (PlacemarkMapObject placemarkMapObject : saved_poi) {
                                    if (((GetMap.GetMapPoi) placemarkMapObject.getUserData()).getLocation().getLatitude().equals(response_value_map.getPoi().get(i).getLocation().getLatitude()) && ((GetMap.GetMapPoi) placemarkMapObject.getUserData()).getLocation().getLongitude().equals(response_value_map.getPoi().get(i).getLocation().getLongitude()) && ((GetMap.GetMapPoi) placemarkMapObject.getUserData()).getIcon().equals(response_value_map.getPoi().get(i).getIcon())) {
                                        isFound = true;
                                        break;
                                    }
                                }
                                if (!isFound) {
                                    Point point = new Point(response_value_map.getPoi().get(i).getLocation().getLatitude(), response_value_map.getPoi().get(i).getLocation().getLongitude());
                                    ImageView imageView = new ImageView(requireContext());
                                    int finalI = i;
                                    // An icon URL containing "_r" is drawn 35 dp and
                                    // circle-cropped; other POI icons are 40 dp and uncropped.
                                    if (response_value_map.getPoi().get(i).getIcon().contains("_r")) {
                                        Glide.with(requireContext()).asBitmap().override(convertDpToPixel(35), convertDpToPixel(35))
                                                .load(response_value_map.getPoi().get(i).getIcon()).circleCrop().placeholder(R.drawable.marker_placeholder).error(R.drawable.marker_placeholder).diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .into(new CustomTarget<Bitmap>() {
                                                    @Override
                                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                        imageView.setImageBitmap(bitmap);
                                                        ViewProvider viewProvider = new ViewProvider(imageView);
                                                        if (isInClaster) {
                                                            selectMarker = collection.addPlacemark(point, viewProvider);
                                                        } else {
                                                            selectMarker = mapView.getMap().getMapObjects().addPlacemark(point, viewProvider);
                                                        }
                                                        selectMarker.setUserData(response_value_map.getPoi().get(finalI));
                                                        saved_poi.add(selectMarker);
                                                    }

                                                    @Override
                                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                                    }
                                                });
                                        continue;
                                    }
                                    Glide.with(requireContext()).asBitmap().override(convertDpToPixel(40), convertDpToPixel(40))
                                            .load(response_value_map.getPoi().get(i).getIcon()).placeholder(R.drawable.marker_placeholder).error(R.drawable.marker_placeholder).diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(new CustomTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                                    imageView.setImageBitmap(bitmap);
                                                    ViewProvider viewProvider = new ViewProvider(imageView);
                                                    if (isInClaster) {
                                                        selectMarker = collection.addPlacemark(point, viewProvider);
                                                    } else {
                                                        selectMarker = mapView.getMap().getMapObjects().addPlacemark(point, viewProvider);
                                                    }
                                                    selectMarker.setUserData(response_value_map.getPoi().get(finalI));
                                                    saved_poi.add(selectMarker);
                                                }

                                                @Override
                                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                                }
                                            });
                                }
                            }
                            // Copy for safe removal, as in the other categories.
                            ArrayList<PlacemarkMapObject> tempArray = new ArrayList<>(saved_poi);
                            for (int j = 0; j < tempArray.size(); j++) {
                                boolean isFound = false;
                                for (GetMap.GetMapPoi getMapPoi : response_value_map.getPoi()) {
                                    if (getMapPoi.getLocation() == null || getMapPoi.getIcon() == null)
                                        continue;
                                    if (getMapPoi.getLocation().getLatitude().equals(((GetMap.GetMapPoi) tempArray.get(j).getUserData()).getLocation().getLatitude()) && getMapPoi.getLocation().getLongitude().equals(((GetMap.GetMapPoi) tempArray.get(j).getUserData()).getLocation().getLongitude()) && getMapPoi.getIcon().equals(((GetMap.GetMapPoi) tempArray.get(j).getUserData()).getIcon())) {
                                        isFound = true;
                                        break;
                                    }
                                }
                                if (!isFound) {
                                    if (isInClaster) {
                                        collection.remove(tempArray.get(j));
                                    } else {
                                        mapView.getMap().getMapObjects().remove(tempArray.get(j));
                                    }
                                    saved_poi.remove(tempArray.get(j));
                                }
                            }
                        } else {
                            for (int j = 0; j < saved_poi.size(); j++) {
                                if (isInClaster) {
                                    collection.remove(saved_poi.get(j));
                                } else {
                                    mapView.getMap().getMapObjects().remove(saved_poi.get(j));
                                }
                            }
                            saved_poi.clear();
                        }
                    } else if (!saved_poi.isEmpty()) {
                        for (int j = 0; j < saved_poi.size(); j++) {
                            if (isInClaster) {
                                collection.remove(saved_poi.get(j));
                            } else {
                                mapView.getMap().getMapObjects().remove(saved_poi.get(j));
                            }
                        }
                        saved_poi.clear();
                    }

                    // The first successful response seeds the throttle reference points. From then
                    // on unforced calls are throttled.
                    if (!isFirst) {
                        old_zoom = zoom;
                        old_coordinates.setLatitude(currant_location.getLatitude());
                        old_coordinates.setLongitude(currant_location.getLongitude());
                        isFirst = true;
                        // The placemark tap listener is attached once, here, so taps on data
                        // placemarks only work after the first load.
                        mapView.getMap().getMapObjects().addTapListener(mapObjectTapListener);
                    }
                    // Re-cluster once the asynchronously loaded markers have been added
                    TimerTask timerTask = new TimerTask() {
                        public void run() {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // Re-clusters only in cluster mode, with at least one placemark
                                // shown, and when some list now differs from its snapshot. Cluster
                                // radius is 60 and clustering stops from zoom 16 up. The 500 ms
                                // delay lets most Glide callbacks add their placemarks first.
                                if (isInClaster && (!saved_places.isEmpty() || !saved_events.isEmpty() || !saved_users.isEmpty() || !saved_checkins.isEmpty() || !saved_poi.isEmpty()) && (!temped_places.equals(saved_places) || !temped_events.equals(saved_events) || !temped_users.equals(saved_users) || !temped_checkins.equals(saved_checkins) || !temped_poi.equals(saved_poi))) {
                                    collection.clusterPlacemarks(60, 16);
                                }
                            });
                        }
                    };
                    new Timer().schedule(timerTask, 500);
                    // Cleared before the timer starts, so the first polling tick can load again.
                    isReload = false;
                    lastUpdateLocation = Calendar.getInstance().getTime();
                    // Polling starts once and runs until the fragment goes to the background;
                    // later loads just refresh lastUpdateLocation.
                    if (updateTimer == null) {
                        updateTimer = new Timer();
                        update_timer();
                    }
                } catch (Exception e) {
                    // A parse error or any other exception in handling still releases the request
                    // lock, so the next call can load.
                    isReload = false;
                }
            }

            @Override
            public void onFailure() {
                // Network failure releases the lock too; polling retries after 10 seconds.
                isReload = false;
            }

            @Override
            public void onProgress(double v) {
            }
        });
    }

    /**
     * Bound to the toolbar close button; switches the tab controller to its "Main" page.
     */
    private void close(View view) {
        DelegateControllers.tabController.changePage("Main");
    }

    /**
     * Toggle with normal timing. Callers outside swipes use it to show or hide the three buttons.
     */
    public void showOrHideNavigation() {
        showOrHideNavigation(false);
    }

    /**
     * Toggles the three floating buttons between collapsed at the bottom centre and spread over
     * slots 1, 2 and 3. isFilter forces 750 ms for every button, which swipes use to make a
     * rearrangement move together. A 750 ms lock ignores calls that come during an animation.
     */
    public void showOrHideNavigation(Boolean isFilter) {
        // Toggle lock: released after 750 ms, the longest animation below, so a second call cannot
        // reverse an animation halfway.
        if (isNavigationChanged) {
            return;
        } else {
            isNavigationChanged = true;
        }

        TimerTask timerTask = new TimerTask() {
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> isNavigationChanged = false);
            }
        };
        // Timer(false) makes a non-daemon thread; the release is posted to the main thread, where
        // the flag is read.
        new Timer(false).schedule(timerTask, 750);
        float density = Components.getDensity(navigation_controller);
        float height = DelegateControllers.tabController.bottom_navigation_layout.getHeight();
        long searchTime;
        long locationTime;
        long filterTime;
        // Hiding collapses each button to scale 0 at the bottom centre. Slot 3 collapses first
        // (250 ms), slot 2 in 500 ms and slot 1 last (750 ms), so they close from right to left.
        if (isNavigationVisible) {
            isNavigationVisible = false;
            searchTime = MapGlobalManager.navigation_positions.getSearchPosition() == 2 ? 500 : MapGlobalManager.navigation_positions.getSearchPosition() == 3 ? 250 : MapGlobalManager.navigation_positions.getSearchPosition() == 1 ? 750 : 0;
            navigation_search_view.animate().x((view.getWidth() / 2) - density * 23).y(view.getHeight() - height - density * 23).setDuration(searchTime).scaleX(0).scaleY(0).setInterpolator(new LinearInterpolator()).start();
            locationTime = MapGlobalManager.navigation_positions.getLocationPosition() == 2 ? 500 : MapGlobalManager.navigation_positions.getLocationPosition() == 3 ? 250 : MapGlobalManager.navigation_positions.getLocationPosition() == 1 ? 750 : 0;
            navigation_location_view.animate().x((view.getWidth() / 2) - density * 23).y(view.getHeight() - height - density * 23).setDuration(locationTime).scaleX(0).scaleY(0).setInterpolator(new LinearInterpolator()).start();
            filterTime = MapGlobalManager.navigation_positions.getFilterPosition() == 2 ? 500 : MapGlobalManager.navigation_positions.getFilterPosition() == 3 ? 250 : MapGlobalManager.navigation_positions.getFilterPosition() == 1 ? 750 : 0;
            navigation_filter_view.animate().x((view.getWidth() / 2) - density * 23).y(view.getHeight() - height - density * 23).setDuration(filterTime).scaleX(0).scaleY(0).setInterpolator(new LinearInterpolator()).start();
        } else {
            // Showing staggers the other way: slot 1 at 250 ms, slot 2 at 500 ms, slot 3 at 750
            // ms.
            isNavigationVisible = true;
            long filterTime1, locationTime1, searchTime1;

            filterTime1 = MapGlobalManager.navigation_positions.getFilterPosition() == 2 ? 500 : MapGlobalManager.navigation_positions.getFilterPosition() == 1 ? 250 : MapGlobalManager.navigation_positions.getFilterPosition() == 3 ? 750 : 0;
            // Slot 2 is centred at width/2 - 23 dp, slot 3 at width/2 + 47 dp and slot 1 at
            // width/2 - 93 dp. For example, width 1080 px at density 3 gives x = 471, 681 and 261.
            float filterX = MapGlobalManager.navigation_positions.getFilterPosition() == 2 ? ((view.getWidth() / 2) - density * 23) : MapGlobalManager.navigation_positions.getFilterPosition() == 3 ? ((view.getWidth() / 2) - density * 27 + 54 * density + 20 * density) : MapGlobalManager.navigation_positions.getFilterPosition() == 1 ? ((view.getWidth() / 2) - density * 27 - (46 * density + 20 * density)) : 0;
            // y lifts the button above the tab bar by 54 dp plus 60 dp in slot 2 or 20 dp
            // elsewhere, so the centre button sits 40 dp higher. Slot 2 is also scaled to 1.174.
            navigation_filter_view.animate().x(filterX).y(view.getHeight() - (height + 54 * density + (MapGlobalManager.navigation_positions.getFilterPosition() == 2 ? 60 : 20) * density)).setDuration(isFilter ? 750 : filterTime1).scaleX(MapGlobalManager.navigation_positions.getFilterPosition() == 2 ? 1.174f : 1).scaleY(MapGlobalManager.navigation_positions.getFilterPosition() == 2 ? 1.174f : 1).setInterpolator(new LinearInterpolator()).start();

            locationTime1 = MapGlobalManager.navigation_positions.getLocationPosition() == 2 ? 500 : MapGlobalManager.navigation_positions.getLocationPosition() == 1 ? 250 : MapGlobalManager.navigation_positions.getLocationPosition() == 3 ? 750 : 0;
            float locationX = MapGlobalManager.navigation_positions.getLocationPosition() == 2 ? ((view.getWidth() / 2) - density * 23) : MapGlobalManager.navigation_positions.getLocationPosition() == 3 ? ((view.getWidth() / 2) - density * 27 + 54 * density + 20 * density) : MapGlobalManager.navigation_positions.getLocationPosition() == 1 ? ((view.getWidth() / 2) - density * 27 - (46 * density + 20 * density)) : 0;
            navigation_location_view.animate().x(locationX).y(view.getHeight() - (height + 54 * density + (MapGlobalManager.navigation_positions.getLocationPosition() == 2 ? 60 : 20) * density)).setDuration(isFilter ? 750 : locationTime1).scaleX(MapGlobalManager.navigation_positions.getLocationPosition() == 2 ? 1.174f : 1).scaleY(MapGlobalManager.navigation_positions.getLocationPosition() == 2 ? 1.174f : 1).setInterpolator(new LinearInterpolator()).start();

            searchTime1 = MapGlobalManager.navigation_positions.getSearchPosition() == 2 ? 500 : MapGlobalManager.navigation_positions.getSearchPosition() == 1 ? 250 : MapGlobalManager.navigation_positions.getSearchPosition() == 3 ? 750 : 0;
            float searchX = MapGlobalManager.navigation_positions.getSearchPosition() == 2 ? ((view.getWidth() / 2) - density * 23) : MapGlobalManager.navigation_positions.getSearchPosition() == 3 ? ((view.getWidth() / 2) - density * 27 + 54 * density + 20 * density) : MapGlobalManager.navigation_positions.getSearchPosition() == 1 ? ((view.getWidth() / 2) - density * 27 - (46 * density + 20 * density)) : 0;
            navigation_search_view.animate().x(searchX).y(view.getHeight() - (height + 54 * density + (MapGlobalManager.navigation_positions.getSearchPosition() == 2 ? 60 : 20) * density)).setDuration(isFilter ? 750 : searchTime1).scaleX(MapGlobalManager.navigation_positions.getSearchPosition() == 2 ? 1.174f : 1).scaleY(MapGlobalManager.navigation_positions.getSearchPosition() == 2 ? 1.174f : 1).setInterpolator(new LinearInterpolator()).start();

        }
    }

    /**
     * Rotates the three buttons one slot for a swipe, saves the arrangement and shows them again
     * with uniform 750 ms motion. Swipes while the buttons are hidden or animating are ignored.
     */
    public void handleNavigationSwipes(final String type) {
        if (!isNavigationVisible) {
            return;
        }
        if (isNavigationChanged) {
            return;
        }
        // Marking the buttons hidden makes the showOrHideNavigation(true) call below take its show
        // branch and animate into the new slots.
        isNavigationVisible = false;
        if (type.equals("right")) {
            // The case key is the location button's slot, and all three slots are written, so the
            // arrangement stays a rotation of location, filter, search. A right swipe moves each
            // button one slot right with wrap-around: (1,2,3) becomes (2,3,1).
            switch (MapGlobalManager.navigation_positions.getLocationPosition()) {
                case 1: {
                    MapGlobalManager.navigation_positions.setLocationPosition(2);
                    MapGlobalManager.navigation_positions.setFilterPosition(3);
                    MapGlobalManager.navigation_positions.setSearchPosition(1);
                    break;
                }
                case 2: {
                    MapGlobalManager.navigation_positions.setLocationPosition(3);
                    MapGlobalManager.navigation_positions.setFilterPosition(1);
                    MapGlobalManager.navigation_positions.setSearchPosition(2);
                    break;
                }
                case 3: {
                    MapGlobalManager.navigation_positions.setLocationPosition(1);
                    MapGlobalManager.navigation_positions.setFilterPosition(2);
                    MapGlobalManager.navigation_positions.setSearchPosition(3);
                    break;
                }
            }
        } else if (type.equals("left")) {
            // A left swipe rotates the other way: location 1, filter 2, search 3 becomes 3, 1, 2.
            switch (MapGlobalManager.navigation_positions.getLocationPosition()) {
                case 1: {
                    MapGlobalManager.navigation_positions.setLocationPosition(3);
                    MapGlobalManager.navigation_positions.setFilterPosition(1);
                    MapGlobalManager.navigation_positions.setSearchPosition(2);
                    break;
                }
                case 2: {
                    MapGlobalManager.navigation_positions.setLocationPosition(1);
                    MapGlobalManager.navigation_positions.setFilterPosition(2);
                    MapGlobalManager.navigation_positions.setSearchPosition(3);
                    break;
                }
                case 3: {
                    MapGlobalManager.navigation_positions.setLocationPosition(2);
                    MapGlobalManager.navigation_positions.setFilterPosition(3);
                    MapGlobalManager.navigation_positions.setSearchPosition(1);
                    break;
                }
            }
        }
        // The arrangement is persisted before it is animated.
        MapGlobalManager.saveNavigationPositions();
        // isNavigationChanged was checked false above, so this call goes ahead and takes the lock
        // itself.
        showOrHideNavigation(true);
    }

    /**
     * One link of the polling chain. Each tick runs on the main thread one second after it was
     * scheduled, forces a load when more than 10 seconds have passed since the last success, and
     * then schedules the next tick. The chain stops when updateTimer is null or the fragment is in
     * the background.
     */
    public void update_timer() {
        TimerTask timerTask = new TimerTask() {
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // In the background the timer is cancelled and nulled, so the next successful
                    // reLoad can start a new chain.
                    if (isInBackground) {
                        if (updateTimer != null) {
                            updateTimer.cancel();
                            updateTimer.purge();
                            updateTimer = null;
                        }
                        return;
                    }

                    if (lastUpdateLocation != null) {
                        long diff = Calendar.getInstance().getTime().getTime() - lastUpdateLocation.getTime();
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
                        // Skips while a request is pending or before the first load. For example,
                        // a last success 11 s ago triggers a forced load; 10 s exactly does not,
                        // because seconds are truncated and the test is strictly greater.
                        if (seconds > 10 && !isReload && isFirst) {
                            reLoad(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom(), true);
                        }
                    }
                    // Reschedules even after starting a load, so the chain continues; the next
                    // tick sees the updated lastUpdateLocation.
                    update_timer();
                });
            }
        };
        // If active(true) cancelled and nulled the timer in the meantime, nothing is scheduled and
        // this chain ends.
        if (updateTimer != null) {
            updateTimer.schedule(timerTask, 1000);
        }
    }

    /**
     * Image for cluster placemarks: the cluster-background drawable scaled to a square just big
     * enough for the count text, with the count drawn in white at its centre.
     */
    public class TextImageProvider extends ImageProvider {
        private final String text;

        public TextImageProvider(String text) {
            this.text = text;
        }

        @Override
        public String getId() {
            // MapKit identifies images by this id, so clusters of the same size share one id, for
            // example "text_12".
            return "text_" + text;
        }

        @Override
        public Bitmap getImage() {
            // Reads display density from the window manager, so text size, stroke and margin scale
            // with the screen.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) navigation_controller.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);

            Paint textPaint = new Paint();
            // 15 times density; at density 3 the text is 45 px.
            textPaint.setTextSize(FONT_SIZE * metrics.density);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);

            // Badge side fits the text diagonal plus stroke and margin on each side
            float widthF = textPaint.measureText(text);
            Paint.FontMetrics textMetrics = textPaint.getFontMetrics();
            float heightF = Math.abs(textMetrics.bottom) + Math.abs(textMetrics.top);
            float textRadius = (float) Math.sqrt(widthF * widthF + heightF * heightF) / 2;
            float textPadding = STROKE_SIZE * metrics.density + MARGIN_SIZE * metrics.density;
            float internalRadius = textRadius + textPadding;
            // Example at density 3: text 50 px wide and 52 px high gives a half-diagonal of about
            // 36.1, plus padding (3 + 3) * 3 = 18 gives 54.1, so the side is (int)(108.2 + 0.5) =
            // 108 px.
            int width = (int) (2 * internalRadius + 0.5);

            // The background is decoded and scaled to width by width with no filtering; the count
            // is drawn on this scaled copy.
            Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.claster_background), width, width, false);

            Canvas canvas = new Canvas(bitmap);
            // The baseline sits half of (ascent + descent) below the centre, and ascent is
            // negative, so the glyphs are centred vertically; Align.CENTER centres them
            // horizontally on width/2.
            canvas.drawText(text, width / 2, width / 2 - (textMetrics.ascent + textMetrics.descent) / 2, textPaint);

            return bitmap;
        }
    }
}
