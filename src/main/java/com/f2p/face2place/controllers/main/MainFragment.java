/*
 * Runs the main screen: a display-only map card of nearby places, events, users, check-ins and
 * points of interest, above a two-page pager of event and place feeds. reLoad posts the visible
 * map region and diffs the reply against the saved_* placemark lists, and update_timer forces
 * another reLoad once ten seconds pass without one. load and wait_update fetch a feed page and
 * hand it to cache_load, which filters items into the shared response lists. A skip of zero marks
 * the cached, timer-refreshed first page. active(true) and active(false) must follow visibility,
 * since they start and stop the map, the timers and the socket listeners.
 */
package com.f2p.face2place.controllers.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.CheckinUploadProgressView;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.MapUserLocationView;
import com.f2p.face2place.classes.OnSwipeTouchListener;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.controllers.webviews.WebViewBottomFragment;
import com.f2p.face2place.handlers.adapters.AppIndicatorsAdapter;
import com.f2p.face2place.handlers.adapters.CategoriesPagerAdapter;
import com.f2p.face2place.handlers.jsonformats.GetInfo;
import com.f2p.face2place.handlers.jsonformats.GetMap;
import com.f2p.face2place.handlers.jsonformats.GetMapIndicator;
import com.f2p.face2place.managers.FiltersManager;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.checkin.CheckinStorageManager;
import com.f2p.face2place.managers.debug.DebugLogsManager;
import com.f2p.face2place.managers.debug.DebugManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.map.MapFilterManager;
import com.f2p.face2place.managers.map.MapGlobalManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.rating.RatingUpdateManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.AppIndicatorsManager;
import com.f2p.face2place.managers.system.ContactsManager;
import com.f2p.face2place.managers.system.ManualsManager;
import com.f2p.face2place.managers.system.NetworkManager;
import com.f2p.face2place.managers.system.ShareSystemManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.takusemba.spotlight.OnSpotlightStateChangedListener;
import com.takusemba.spotlight.OnTargetStateChangedListener;
import com.takusemba.spotlight.Spotlight;
import com.takusemba.spotlight.shape.RoundedRectangle;
import com.takusemba.spotlight.target.SimpleTarget;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.wang.avi.AVLoadingIndicatorView;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.Cluster;
import com.yandex.mapkit.map.ClusterListener;
import com.yandex.mapkit.map.ClusterTapListener;
import com.yandex.mapkit.map.ClusterizedPlacemarkCollection;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the camera listener of its map, which drives reLoad, and as the listener of
 * its cluster collection, which gives each new cluster a numbered bubble and a tap handler. The
 * fragment's fields are shared by the map path, the feed path and the tour, so the flags below are
 * read and written from several callbacks, all posted to the main thread.
 */
public class MainFragment extends UniversalFragment implements CameraListener, ClusterListener, ClusterTapListener
{
//TODO-F2P: Fragment Elements
    private View view;
    /**
     * Pager adapter holding the two feed fragments in the order set by isFirstPlaces; its move
     * call rearranges them when the user picks a different first tab from the long-press chooser.
     */
    CategoriesPagerAdapter adapter;
    public CheckinUploadProgressView checkin_upload_progress;
    /**
     * View drawn inside locationMarker. active pauses or resumes it together with the screen, and
     * onCameraPositionChanged passes it the camera azimuth on each camera change.
     */
    public MapUserLocationView locationView;

// MapView Elements
    MapView mapView;
    /**
     * Placemark that carries locationView. createUserLocation adds it at point (0, 0) and moves it
     * to the last known fix when one exists.
     */
    PlacemarkMapObject locationMarker;
    /**
     * Translucent circle around the user. The location listener animates its radius toward each
     * fix's accuracy, and userLocationDidMove moves its center to the marker's new point.
     */
    CircleMapObject accuracyMarker;
    /**
     * Scratch reference to the placemark just added in reLoad. Each add assigns it and then sets
     * its user data and stores it in a saved list, so its value is read right after the add that
     * set it.
     */
    PlacemarkMapObject selectMarker;
    /**
     * Latest fix from the location listener. userLocationDidMove reads its bearing when the speed
     * is above 6.5 km/h, and speed can only rise above 0 in the same callback that assigns this
     * field first.
     */
    Location storied_location;

    /**
     * Cluster collection on the map. While isInClaster is true new markers go here instead of into
     * the plain map objects, and removals have to target the same container the marker was added
     * to.
     */
    ClusterizedPlacemarkCollection collection;
    /**
     * Counters filled from the info block of a map reply; they become visible together once a
     * reply carries both the user count and the place count.
     */
    private TextView places_count;
    RecyclerView indicatorsRecyclerView;
    private TextView users_count;
    private AppIndicatorsAdapter appIndicatorsAdapter;

    /**
     * Card holding the map. Swipes hide and show it once location has been accepted, and the tour
     * spotlights it in its sixth step.
     */
    private CardView map_card;
    private AVLoadingIndicatorView activityMapIndicator;
    /**
     * Spinner layer over the map card. It is hidden, and mapIndicatorsLayout shown in its place,
     * when a map reply carries both counts.
     */
    RelativeLayout activityMapIndicatorLayout;
    LinearLayout mapIndicatorsLayout;
    private AVLoadingIndicatorView activityEventsIndicator;
    private AVLoadingIndicatorView activityPlacesIndicator;
    /**
     * Per-feed spinner layouts whose visibility the code treats as state: INVISIBLE for a feed
     * that has not finished loading, GONE for one that has, VISIBLE while spinning. onPageSelected
     * reads these values to decide whether to show a spinner or reveal the pager.
     */
    LinearLayout activityEventsIndicatorLayout;
    LinearLayout activityPlacesIndicatorLayout;

    /**
     * Progress overlay that wait_update dismisses on its exits. It is dereferenced there without a
     * null check, so it must be assigned before wait_update runs.
     */
    public KProgressHUD hud;

    private SmartTabLayout tabLayout;
    public ViewPager viewPager;

    Button rating;
    RelativeLayout signed;
    CardView signed_badge;
    TextView signed_badge_text;
    RelativeLayout tabs_layout;

//TODO-F2P: Fragment Fields
    public Timer timer;
    /**
     * Timer owning the update_timer loop; null means the loop is stopped. reLoad starts it after a
     * successful reply, and active cancels it on both show and hide.
     */
    public Timer updateTimer;
    /**
     * Time of the last successful map reply; update_timer forces a reload once it is more than ten
     * seconds old.
     */
    Date lastUpdateLocation;
    /**
     * Requests made in the current wait_update cycle. A call that finds 3 here ends the cycle
     * after three requests, and success or an early exit resets it to 0.
     */
    int wait_update_counter = 0;
    /**
     * Category open when the tour started, stored as places or events; the last tour step reopens
     * that category and resets this to an empty string.
     */
    String saved_category = "";

    /**
     * True when the visible page is the places feed; which page index that is depends on
     * isFirstPlaces. onPageSelected keeps it in step with the pager and persists it to the app
     * settings.
     */
    public Boolean isOpenPlaces = false;
    /**
     * True when the places feed is page 0 and events page 1, false for the reverse order. Read
     * from settings at creation and changed through the long-press chooser on either tab button.
     */
    public Boolean isFirstPlaces = false;
    /**
     * Set while a map request is pending so reLoad cannot overlap itself. reLoad clears it on its
     * early returns and its callbacks clear it when the request ends, so a new path added there
     * must clear it as well.
     */
    private Boolean isReload = false;
    /**
     * True while markers live in the cluster collection rather than the plain map objects; reLoad
     * flips it according to whether a map reply carries a cluster mode.
     */
    private Boolean isInClaster = false;
    Boolean isSystemMove = false;
    /**
     * Becomes true after the first successful map reply. Before that, reLoad skips its zoom and
     * distance thresholds, update_timer does not reload, and active does not touch the camera
     * listener.
     */
    private Boolean isFirst = false;
    /**
     * Set by active while the screen is hidden. Location animation, heading rotation, indicator
     * refresh, refresh scheduling and feed loads stand down while it holds.
     */
    private Boolean isInBackground = false;
    /**
     * Set through activateGallery; lets load and needAdd run even while the screen is hidden.
     */
    private Boolean isGalleryOpened = false;
    /**
     * Set in cache_load's fade-in callback the first time each feed shows data. After that,
     * refreshes of that feed go through add_timer instead of an immediate load.
     */
    public Boolean isEventsLoaded = false;
    public Boolean isPlacesLoaded = false;
    /**
     * Set when filters change; the next needReset then refreshes through wait_update with retries
     * and clears this flag again.
     */
    public Boolean isFilterUpdate = false;

    /**
     * Distance in meters the map center must move before an unforced reLoad refetches. It starts
     * at 8000 and is replaced by the distance value of each map reply that has one.
     */
    private long save_distance = 8000;
    /**
     * Zoom of the last accepted map reload, compared by reLoad so that changes smaller than 1 do
     * not refetch.
     */
    private double old_zoom = 0;
    /**
     * Center of the last accepted map reload. It starts as a provider-less Location, is zeroed in
     * onCreateView and is overwritten by the first successful reply.
     */
    private Location old_coordinates = new Location("");

    /**
     * Per-feed in-flight flags. load and wait_update return early while the matching one is set,
     * and their callbacks clear it.
     */
    private Boolean isEventsBusy = false;
    private Boolean isPlacesBusy = false;
    /**
     * Mirrors the reply's last-step flag; needAdd stops requesting further pages once it is true,
     * and a null or false flag resets it.
     */
    private Boolean isMaxEventsLoaded = false;
    private Boolean isMaxPlacesLoaded = false;
    /**
     * Set by needAdd while a next-page request is pending and cleared when that request succeeds
     * or fails, so repeated scroll triggers do not stack page requests.
     */
    private Boolean isEventsInPrefetch = false;
    private Boolean isPlacesInPrefetch = false;

    /**
     * Item offsets sent as skip. needAdd raises them by the prefetch size and the rollbacks lower
     * them by the same amount, so they move in whole pages. Zero means the first page, which
     * isNeedUpdate reports.
     */
    Integer skip_events = 0;
    Integer skip_places = 0;

    /**
     * Mirrors whether the location_always manual entry exists. Until it is true, cache_load and
     * load do nothing and the map card cannot be swiped away.
     */
    public Boolean isLocationManualAccepted = false;
    /**
     * When set, the next active(true) runs check_location(true) once and then clears the flag.
     */
    public Boolean isNeedActionLocationManualAccepted = false;

    /**
     * Filtered feed items. A first-page reply clears the list before adding, later pages append,
     * and cache_load then calls the matching fragment's update.
     */
    ArrayList<GetInfo.GetInfoEvents> events_response = new ArrayList<>();
    public ArrayList<GetInfo.GetInfoPlacesFeed> feeds_response = new ArrayList<>();
    public ArrayList<GetInfo.GetInfoPlacesAdvices> advices_response = new ArrayList<>();

    /**
     * While true, add_timer schedules no refresh; activateGallery resets it to false.
     */
    public Boolean isInEditing = false;
    /**
     * Handler bound to the thread that creates the fragment; add_timer posts its refresh load
     * through it.
     */
    final Handler handler = new Handler();
    /**
     * Timer for the once-a-second indicator loop. Null means the loop is not running;
     * update_indicators uses that to start it and active(false) restores it.
     */
    public Timer indicatorsTimer = null;

    /**
     * Placemarks currently shown per map category. Each carries its reply item as user data, and
     * that item's latitude, longitude and icon (type for events) form the key reLoad diffs
     * against.
     */
    ArrayList<PlacemarkMapObject> saved_places = new ArrayList<>();
    ArrayList<PlacemarkMapObject> saved_events = new ArrayList<>();
    ArrayList<PlacemarkMapObject> saved_users = new ArrayList<>();
    ArrayList<PlacemarkMapObject> saved_checkins = new ArrayList<>();
    ArrayList<PlacemarkMapObject> saved_poi = new ArrayList<>();

    /**
     * Tap listener added to the map objects after the first successful reply; it returns false for
     * each tap, so it consumes none of them.
     */
    final MapObjectTapListener mapObjectTapListener = new MapObjectTapListener()
    {
        @Override
        public boolean onMapObjectTap(MapObject mapObject, Point point)
        {
            return false;
        }
    };

    /**
     * True while the accuracy circle is animating; fixes arriving in the meantime leave the radius
     * alone.
     */
    Boolean isAccuracyScaling = false;
    /**
     * Last compass heading; onHeadingResult ignores a value equal to this one.
     */
    Float heading = 0.0f;
    /**
     * Current speed in km/h, or 0 when the fix has no valid speed. 6.5 km/h is the switch between
     * compass heading and GPS bearing for camera rotation.
     */
    Float speed = 0.0f;

    /**
     * Map style last applied; setMapStyle runs only when a reply brings a different non-null
     * style.
     */
    String style = "";

//TODO-F2P: Constants
    private static final float FONT_SIZE = 15;
    /**
     * Margin and stroke are added to the text radius in TextImageProvider; like FONT_SIZE they are
     * in dp and multiplied by display density there.
     */
    private static final float MARGIN_SIZE = 3;
    private static final float STROKE_SIZE = 3;


//TODO-HiddenCallback: onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Tells the server over the socket that the view was restored; a failure to build or send
        // the message is only printed.
        try
        {
            JSONObject json = new JSONObject();
            json.put("view", "restored");
            SocketConnection.getInstance().emit("active_view", json);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Resets search counters and network and server state before the screen starts issuing
        // requests.
        AppIndicatorsManager.searchReasonCount = 0;
        NetworkManager.getInstance().resetInternet();
        Connection.getInstance().resetServer();

        // One-shot debug reset. The flag is cleared first so a later view creation does not repeat
        // the wipe.
        if (DebugManager.isNeedReset)
        {
            DebugManager.isNeedReset = false;
            DebugOptionsManager.removeAll();
            DebugLogsManager.removeAll();
            DebugOptionsManager.update();
        }

        // Indicators are emptied here and rebuilt by update_indicators once the indicator list has
        // been created below.
        AppIndicatorsManager.clear();

        ManualsManager.load();

        SocketConnection.getInstance().initial_connect();

        ContactsManager.getInstance().get();

        // Settings read here decide the first page shown and whether feed loading may start at
        // all.
        isLocationManualAccepted = ManualsManager.exist("location_always");
        isOpenPlaces = AppConfigManager.getInstance().get().getSettings().getMainScreen().getOpenPlaces();
        isFirstPlaces = AppConfigManager.getInstance().get().getSettings().getMainScreen().getFirstPlaces();
        // Publishes this instance so other controllers, and needReset, reach it through
        // DelegateControllers.
        DelegateControllers.mainFragment = this;
        FiltersManager.get();

        // Starts the rating updater together with the screen.
        RatingUpdateManager.start();

//TODO-F2P: mapview_init
        view = inflater.inflate(com.f2p.face2place.R.layout.fragment_main, null);
        mapView = (MapView) view.findViewById(com.f2p.face2place.R.id.mapview);
        // Rotation, scroll, zoom and tilt gestures are turned off, so the card is display-only; a
        // tap on the open_map overlay opens the full map page instead.
        mapView.getMap().setRotateGesturesEnabled(false);
        mapView.getMap().setNightModeEnabled(true);

        mapView.getMap().setScrollGesturesEnabled(false);
        mapView.getMap().setZoomGesturesEnabled(false);
        mapView.getMap().setTiltGesturesEnabled(false);

        // Cluster collection registered with this fragment as its cluster listener, so
        // onClusterAdded styles each new cluster.
        collection = mapView.getMap().getMapObjects().addClusterizedPlacemarkCollection(this);
        // Adds the user marker and accuracy circle; it reads mapView, so it has to follow the
        // lookup above.
        createUserLocation();

        // Centers the camera on the last known fix if there is one.
        Location location = LocationManager.getInstance().getLocation();
        if (location != null)
        {
            mapView.getMapWindow().getMap().move(
                    new CameraPosition(new Point(location.getLatitude(), location.getLongitude()),
                            15f, 0.0f, 0.0f));

            // This second move replaces the first, leaving the zoom at max zoom minus 5, for
            // example 16 when the max is 21. The follow-mode code treats a zoom of exactly 15 as
            // unadjusted and swaps in the same value.
            mapView.getMapWindow().getMap().move(
                    new CameraPosition(new Point(location.getLatitude(), location.getLongitude()),
                            mapView.getMapWindow().getMap().getMaxZoom() - 5, 0.0f, 0.0f));
        }
        else
        {
            // Without a fix the camera sits at (0, 0). onCameraPositionChanged ignores a target
            // latitude of 0, so this position triggers no reload.
            mapView.getMapWindow().getMap().move(
                    new CameraPosition(new Point(0, 0),
                            15f, 0.0f, 0.0f));
        }
        // After 500 ms, on the main thread, registers the camera listener and requests the first
        // map load. isFirst is still false then, so reLoad fetches without its thresholds.
        TimerTask updateMapTimer = new TimerTask()
        {
            @Override
            public void run()
            {
                new Handler(Looper.getMainLooper()).post(() ->
                {
                    mapView.getMap().addCameraListener(MainFragment.this);
                    reLoad(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom(), false);
                });
            }
        };
        Timer timerMap = new Timer();
        timerMap.schedule(updateMapTimer, 500);

        // With location accepted, permissions are requested again. A tour that has reached step 6
        // is treated as done and the share check runs; otherwise the tour starts after one second
        // on the Main page.
        if (isLocationManualAccepted)
        {
            check_location(false);

            if (ManualsManager.exist("main_screen") && ManualsManager.getStep("main_screen") >= 6)
            {
                ShareSystemManager.check();
            }
            else
            {
                TimerTask updateTimer = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        new Handler(Looper.getMainLooper()).post(() ->
                        {
                            DelegateControllers.tabController.changePage("Main");
                            manual();
                        });
                    }
                };
                Timer timer = new Timer();
                timer.schedule(updateTimer, 1000);
            }
        }
        // Starts the check-in storage manager alongside the screen.
        CheckinStorageManager.getInstance().start();

        map_card = view.findViewById(com.f2p.face2place.R.id.map_view);

        checkin_upload_progress = view.findViewById(com.f2p.face2place.R.id.checkin_upload_progress);
        activityMapIndicator = view.findViewById(com.f2p.face2place.R.id.activityMapIndicator);
        mapIndicatorsLayout = view.findViewById(com.f2p.face2place.R.id.mapIndicatorsLayout);
        activityMapIndicatorLayout = view.findViewById(com.f2p.face2place.R.id.activityMapIndicatorLayout);
        // The map spinner stays up until a reply carries both counts.
        activityMapIndicator.smoothToShow();

        // Zeroed so the first reLoad's distance comparison starts from (0, 0); the first
        // successful reply overwrites it.
        old_coordinates.setLatitude(0);
        old_coordinates.setLongitude(0);
        users_count = view.findViewById(com.f2p.face2place.R.id.users_count);
        places_count = view.findViewById(com.f2p.face2place.R.id.places_count);

        activityEventsIndicatorLayout = view.findViewById(com.f2p.face2place.R.id.activityEventsIndicatorLayout);
        activityPlacesIndicatorLayout = view.findViewById(com.f2p.face2place.R.id.activityPlacesIndicatorLayout);
        activityEventsIndicator = view.findViewById(com.f2p.face2place.R.id.activityEventsIndicator);
        activityPlacesIndicator = view.findViewById(com.f2p.face2place.R.id.activityPlacesIndicator);

        viewPager = view.findViewById(com.f2p.face2place.R.id.viewpager);
        // Builds the adapter and page listener; the tab strip is bound to the pager only after
        // this, so it sees the adapter's pages and titles.
        setupCategories(viewPager);

        tabLayout = view.findViewById(com.f2p.face2place.R.id.sliding_tabs);
        tabLayout.setViewPager(viewPager);
        tabs_layout = view.findViewById(com.f2p.face2place.R.id.tabs_layout);

        // Page 1 holds whichever category is not on page 0. These two branches open page 1 when
        // the stored open category is the one placed there; in the other two combinations the
        // pager stays on page 0.
        if (isFirstPlaces && !isOpenPlaces)
        {
            viewPager.setCurrentItem(1);
        }
        else if (!isFirstPlaces && isOpenPlaces)
        {
            viewPager.setCurrentItem(1);
        }

        // Header buttons switch the tab controller to the Rating and Activity pages.
        rating = view.findViewById(com.f2p.face2place.R.id.rating);
        rating.setOnClickListener(this::open_rating);

        signed = view.findViewById(com.f2p.face2place.R.id.signed);
        signed.setOnClickListener(this::open_signed);

        // Badge on the activity button, driven by the activity_counter socket event in active.
        signed_badge = view.findViewById(com.f2p.face2place.R.id.signed_badge);
        signed_badge_text = view.findViewById(com.f2p.face2place.R.id.signed_badge_text);

        // Pads the toolbar by the top system inset so its content clears the status bar.
        view.findViewById(com.f2p.face2place.R.id.toolbar).setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        // The pager starts hidden and cache_load fades it in once a feed has data.
        if (isLocationManualAccepted) viewPager.setAlpha(0);

        // Sets up the indicator list and starts its refresh loop.
        loadAppIndicators();

        // Overlay on the map card: swiping up hides the card once location is accepted, and a tap
        // opens the full map page.
        view.findViewById(com.f2p.face2place.R.id.open_map).setOnTouchListener(new OnSwipeTouchListener(requireContext())
        {
            @Override
            public void onSwipeUp()
            {
                super.onSwipeUp();
                if (!isLocationManualAccepted) return;

                map_card.setVisibility(View.GONE);
            }

            @Override
            public void onClick()
            {
                super.onClick();
                open_map(view.findViewById(com.f2p.face2place.R.id.open_map));
            }
        });

        // Button for page 0. Swipes hide or show the map card once location is accepted, a long
        // press lets the user choose which category comes first, and a tap moves to page 0.
        view.findViewById(com.f2p.face2place.R.id.swipe_button_1).setOnTouchListener(new OnSwipeTouchListener(requireContext())
        {
            @Override
            public void onSwipeUp()
            {
                super.onSwipeUp();
                if (!isLocationManualAccepted) return;

                map_card.setVisibility(View.GONE);
            }

            @Override
            public void onSwipeDown()
            {
                super.onSwipeDown();
                if (!isLocationManualAccepted) return;

                map_card.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLongClick()
            {
                super.onLongClick();
                // Captured when the sheet opens. Each action sets isFirstPlaces, returns early if
                // it matches the captured value, and otherwise stores the choice and has the
                // adapter reorder the pages. The current choice is drawn with the positive style.
                Boolean saved_first_places = isFirstPlaces;
                AlertView alert;
                alert = new AlertView("Основная вкладка:", "", AlertStyle.BOTTOM_SHEET);
                alert.setTheme(AlertTheme.DARK);
                alert.addAction(new AlertAction("Места",
                        isFirstPlaces ? AlertActionStyle.POSITIVE : AlertActionStyle.DEFAULT, action ->
                {
                    isFirstPlaces = true;

                    if (saved_first_places == isFirstPlaces)
                    {
                        return;
                    }

                    AppConfigManager.getInstance().set().getSettings().getMainScreen().setFirstPlaces(isFirstPlaces);
                    adapter.move(tabLayout, viewPager);
                }));
                alert.addAction(new AlertAction("События", !isFirstPlaces ? AlertActionStyle.POSITIVE : AlertActionStyle.DEFAULT, action ->
                {
                    isFirstPlaces = false;

                    if (saved_first_places == isFirstPlaces)
                    {
                        return;
                    }

                    AppConfigManager.getInstance().set().getSettings().getMainScreen().setFirstPlaces(isFirstPlaces);
                    adapter.move(tabLayout, viewPager);
                }));
                alert.show(navigation_controller);
            }

            @Override
            public void onClick()
            {
                super.onClick();
                // Page 0 is places when isFirstPlaces and events otherwise; the pager moves only
                // when page 0's category is not the one already open.
                if (isFirstPlaces)
                {
                    if (!isOpenPlaces) viewPager.setCurrentItem(0);
                }
                else
                {
                    if (isOpenPlaces) viewPager.setCurrentItem(0);
                }
            }
        });

        // Button for page 1, mirroring the first one. Its chooser uses the dialog style instead of
        // the bottom sheet, and a tap moves to page 1.
        view.findViewById(com.f2p.face2place.R.id.swipe_button_2).setOnTouchListener(new OnSwipeTouchListener(requireContext())
        {
            @Override
            public void onSwipeUp()
            {
                super.onSwipeUp();
                if (!isLocationManualAccepted) return;

                map_card.setVisibility(View.GONE);
            }

            @Override
            public void onSwipeDown()
            {
                super.onSwipeDown();
                if (!isLocationManualAccepted) return;

                map_card.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLongClick()
            {
                super.onLongClick();
                // Same chooser logic as the first button: picking the value captured here changes
                // nothing.
                Boolean saved_first_places = isFirstPlaces;
                AlertView alert;
                alert = new AlertView("Основная вкладка:", "", AlertStyle.DIALOG);
                alert.setTheme(AlertTheme.DARK);
                alert.addAction(new AlertAction("Места",
                        isFirstPlaces ? AlertActionStyle.POSITIVE : AlertActionStyle.DEFAULT, action ->
                {
                    isFirstPlaces = true;

                    if (saved_first_places == isFirstPlaces)
                    {
                        return;
                    }

                    AppConfigManager.getInstance().set().getSettings().getMainScreen().setFirstPlaces(isFirstPlaces);
                    adapter.move(tabLayout, viewPager);
                }));
                alert.addAction(new AlertAction("События", !isFirstPlaces ? AlertActionStyle.POSITIVE : AlertActionStyle.DEFAULT, action ->
                {
                    isFirstPlaces = false;

                    if (saved_first_places == isFirstPlaces)
                    {
                        return;
                    }

                    AppConfigManager.getInstance().set().getSettings().getMainScreen().setFirstPlaces(isFirstPlaces);
                    adapter.move(tabLayout, viewPager);
                }));
                alert.show(navigation_controller);
            }

            @Override
            public void onClick()
            {
                super.onClick();
                // Page 1 is events when isFirstPlaces and places otherwise; the move happens only
                // if that category is not already open.
                if (isFirstPlaces)
                {
                    if (isOpenPlaces) viewPager.setCurrentItem(1);
                }
                else
                {
                    if (!isOpenPlaces) viewPager.setCurrentItem(1);
                }
            }
        });

        // Listens to location updates under the key map. The fix, speed and heading are stored
        // even while hidden, but the visual work is skipped then.
        LocationManager.getInstance().addListener("map", new LocationManager.OnLocationListener()
        {
            @Override
            public void onLocationResult(Location location)
            {
                storied_location = location;
                speed = 0f;
                // Speed is used only when both the speed and its accuracy are non-negative;
                // otherwise it stays 0, which keeps camera rotation on the compass heading.
                if (location.getSpeedAccuracyMetersPerSecond() >= 0.0f && location.getSpeed() >= 0.0f)
                {
                    // For example 2 m/s becomes 2 / 1000 * 3600 = 7.2 km/h, which is above the 6.5
                    // threshold and switches follow mode to the GPS bearing.
                    speed = location.getSpeed() / 1000 * 3600; //kilometers per hour
                }

                // While hidden, the fix is kept for userLocationDidMove but the circle is not
                // animated.
                if (isInBackground)
                {
                    return;
                }

                // Animates the accuracy circle from its current radius to the new fix's accuracy
                // over one second, linearly, for example from 30 m down to 12 m. The start and end
                // callbacks bracket isAccuracyScaling, so a fix arriving mid-animation is skipped.
                if (!isAccuracyScaling && accuracyMarker != null)
                {
                    ValueAnimator animation = ValueAnimator.ofFloat(accuracyMarker.getGeometry().getRadius(), location.getAccuracy());
                    animation.addUpdateListener(valueAnimator ->
                    {
                        Float animatedValue = (Float) valueAnimator.getAnimatedValue();
                        // Keeps the current center and changes only the radius, so re-centering
                        // done by userLocationDidMove is not undone.
                        accuracyMarker.setGeometry(new Circle(accuracyMarker.getGeometry().getCenter(), animatedValue));
                    });

                    animation.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                            isAccuracyScaling = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            isAccuracyScaling = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {
                        }
                    });

                    animation.setDuration(1000);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.start();
                }
            }

            @Override
            public void onHeadingResult(Float headingResult)
            {
                // Equal consecutive headings return before any work.
                if (heading != null && heading.equals(headingResult))
                {
                    return;
                }

                heading = headingResult;

                // The heading is stored even while hidden so active can rotate to it when the
                // screen returns.
                if (isInBackground)
                {
                    return;
                }

                // In follow-heading mode at 6.5 km/h or less, the camera keeps its target, zoom
                // and tilt and turns its azimuth to the compass heading; faster movement is
                // rotated by the GPS bearing in userLocationDidMove.
                if (MapGlobalManager.location_status.equals("followHeading") && speed <= 6.5)
                {
                    mapView.getMapWindow().getMap().move(new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(),
                            mapView.getMapWindow().getMap().getCameraPosition().getZoom(),
                            heading, mapView.getMapWindow().getMap().getCameraPosition().getTilt()));
                }
            }
        });

        return view;
    }

//TODO-F2P: loadAppIndicators
    public void loadAppIndicators()
    {
        // Horizontal indicator list with fixed size and a cache of 20 item views. The adapter is
        // filled by update_indicators, which also starts the once-a-second refresh.
        indicatorsRecyclerView = (RecyclerView) view.findViewById(com.f2p.face2place.R.id.indicatorsRecyclerView);
        indicatorsRecyclerView.setHasFixedSize(true);
        indicatorsRecyclerView.setItemViewCacheSize(20);
        indicatorsRecyclerView.setDrawingCacheEnabled(true);
        indicatorsRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        appIndicatorsAdapter = new AppIndicatorsAdapter();
        indicatorsRecyclerView.setAdapter(appIndicatorsAdapter);

        update_indicators();
    }

    public void up()
    {
        // Forwards to whichever feed is open.
        if (isOpenPlaces)
        {
            mainPlacesFragment.up();
        }
        else
        {
            mainEventsFragment.up();
        }
    }

//TODO-F2P: update_indicators
    public void update_indicators()
    {
        // Skipped while hidden. The refresh is posted to the main looper so timer threads can call
        // this; the loop starts only when indicatorsTimer is null, so calls from the loop itself
        // do not start a second one.
        if (isInBackground) return;

        new Handler(Looper.getMainLooper()).post(() ->
        {
            AppIndicatorsManager.update();
            appIndicatorsAdapter.setItems(AppIndicatorsManager.get());
        });

        if (indicatorsTimer == null)
        {
            indicatorsTimer = new Timer();
            indicators_timer();
        }
    }

    public void indicators_timer()
    {
        // One-shot task that refreshes on the main thread and then schedules the next task one
        // second later on the same timer. The chain ends when active(false) cancels and nulls
        // indicatorsTimer, because the null check then skips scheduling.
        TimerTask updateIndicators = new TimerTask()
        {
            @Override
            public void run()
            {
                new Handler(Looper.getMainLooper()).post(() ->
                {
                    update_indicators();
                    indicators_timer();
                });
            }
        };
        if (indicatorsTimer != null) indicatorsTimer.schedule(updateIndicators, 1000);
    }

//TODO-F2P: MapView_active
    @Override
    public void active(Boolean isActive)
    {
        // isInBackground is the inverse of the argument and gates loads, animations and loops
        // elsewhere in the class.
        isInBackground = !isActive;
        if (locationView != null) locationView.pauseOrResume(isInBackground);
        if (isActive)
        {
            // A leftover update loop is cancelled; reLoad starts a fresh one after its next
            // successful reply.
            if (updateTimer != null)
            {
                updateTimer.cancel();
                updateTimer.purge();
                updateTimer = null;
            }

            // MapKit and the view are started before the camera is moved or reloaded below.
            MapKitFactory.getInstance().onStart();
            if (mapView != null) mapView.onStart();

            // Only after the first successful map reply: reattach the camera listener removed when
            // the screen hid, rotate to the stored heading in follow-heading mode, and force a
            // reload that bypasses the zoom and distance thresholds.
            if (isFirst)
            {
                mapView.getMap().addCameraListener(this);
                if (MapGlobalManager.location_status.equals("followHeading") && speed <= 6.5)
                {
                    mapView.getMapWindow().getMap().move(new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(),
                            mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 15.0f ? mapView.getMapWindow().getMap().getMaxZoom() - 5.0f : mapView.getMapWindow().getMap().getCameraPosition().getZoom(),
                            heading, mapView.getMapWindow().getMap().getCameraPosition().getTilt()));
                }
                reLoad(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom(), true);
            }

            // The center button shows the check-in action for places and the create-event action
            // for events.
            if (isOpenPlaces)
            {
                DelegateControllers.tabController.changeCenterIndicator("Checkin");
            }
            else
            {
                DelegateControllers.tabController.changeCenterIndicator("OpenCreateEvent");
            }

            // Once either feed has shown data and the open feed is on its first page, it is
            // refreshed now; the scheduled refresh timer is dropped so it does not fire right
            // after this load.
            if ((isEventsLoaded || isPlacesLoaded) && isNeedUpdate(isOpenPlaces))
            {
                if (timer != null)
                {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

                load(isOpenPlaces, true);
            }

            update_indicators();

            // Consumes the pending request to finish location setup, running check_location(true)
            // once.
            if (isNeedActionLocationManualAccepted)
            {
                check_location(true);
                isNeedActionLocationManualAccepted = false;
            }

            // Replaces the server indicator list with each map_indicators payload; a payload that
            // does not parse as a JSON array of indicators is ignored.
            SocketConnection.getInstance().socket.on("map_indicators", new Emitter.Listener()
            {
                @Override
                public void call(Object... args)
                {
                    try
                    {
                        JSONArray data = (JSONArray) args[0];
                        AppIndicatorsManager.serverIndicators = new Gson().fromJson(String.valueOf(data), new TypeToken<List<GetMapIndicator>>()
                        {
                        }.getType());
                    }
                    catch (Exception ignored)
                    {

                    }
                }
            });

            // Badge update, run on the main thread. No arguments, a missing count, a non-string
            // count or a parse error hide the badge; a string count is shown as its text.
            SocketConnection.getInstance().socket.on("activity_counter", new Emitter.Listener()
            {
                @Override
                public void call(Object... args)
                {

                    new Handler(Looper.getMainLooper()).post(() ->
                    {
                        if (args.length == 0)
                        {
                            signed_badge.setVisibility(View.GONE);
                        }
                        else
                        {
                            JSONObject data = (JSONObject) args[0];
                            try
                            {
                                if (data.has("count"))
                                {
                                    if (data.get("count") instanceof String)
                                    {
                                        signed_badge.setVisibility(View.VISIBLE);
                                        signed_badge_text.setText(data.getString("count"));
                                    }
                                    else
                                    {
                                        signed_badge.setVisibility(View.GONE);
                                    }
                                }
                                else
                                {
                                    signed_badge.setVisibility(View.GONE);
                                }
                            }
                            catch (Exception e)
                            {
                                signed_badge.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });

            // Reports the main screen as the active view; errors are ignored.
            try
            {
                JSONObject json = new JSONObject();
                json.put("view", "main_screen");
                SocketConnection.getInstance().emit("active_view", json);
            }
            catch (Exception ignored)
            {
            }
        }
        else
        {
            // Hiding mirrors the show branch: it stops the update loop, detaches the camera
            // listener (attached only once isFirst is true), stops the map, cancels the refresh
            // and indicator timers and drops both socket listeners.
            if (updateTimer != null)
            {
                updateTimer.cancel();
                updateTimer.purge();
                updateTimer = null;
            }

            if (isFirst)
            {
                mapView.getMap().removeCameraListener(this);
            }

            if (mapView != null) mapView.onStop();
            MapKitFactory.getInstance().onStop();

            if (timer != null)
            {
                timer.cancel();
                timer.purge();
                timer = null;
            }

            if (indicatorsTimer != null)
            {
                indicatorsTimer.cancel();
                indicatorsTimer.purge();
                indicatorsTimer = null;
            }

            SocketConnection.getInstance().socket.off("map_indicators");
            SocketConnection.getInstance().socket.off("activity_counter");
        }
    }

    /**
     * Feed fragments created in setupCategories; their order in the adapter follows isFirstPlaces.
     */
    private MainEventsFragment mainEventsFragment;
    public MainPlacesFragment mainPlacesFragment;

    //TODO-F2P: setupCategories
    private void setupCategories(ViewPager viewPager)
    {
        // Uses the child fragment manager so the pages are owned by this fragment.
        adapter = new CategoriesPagerAdapter(getChildFragmentManager());

        mainEventsFragment = new MainEventsFragment();
        mainPlacesFragment = new MainPlacesFragment();

        // With places first, the places fragment sits at index 0; otherwise events lead. The page
        // index logic in onPageSelected, the tab buttons and the tour all assume this order.
        if (isFirstPlaces)
        {
            adapter.addFragment(mainPlacesFragment, "Места");
            adapter.addFragment(mainEventsFragment, "События");
        }
        else
        {
            adapter.addFragment(mainEventsFragment, "События");
            adapter.addFragment(mainPlacesFragment, "Места");
        }

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Derives the open category from the page index and isFirstPlaces, updates the
                // center button, and stops if the category did not change, which also covers
                // programmatic moves to the already open page.
                Boolean saved_is_open_places = isOpenPlaces;
                if (isFirstPlaces)
                {
                    if (position == 0)
                    {
                        DelegateControllers.tabController.changeCenterIndicator("Checkin");
                    }
                    else
                    {
                        DelegateControllers.tabController.changeCenterIndicator("OpenCreateEvent");
                    }

                    // With places first, page 0 is places: position 0 gives true and position 1
                    // gives false.
                    isOpenPlaces = position != 1;
                }
                else
                {
                    if (position == 0)
                    {
                        DelegateControllers.tabController.changeCenterIndicator("OpenCreateEvent");
                    }
                    else
                    {
                        DelegateControllers.tabController.changeCenterIndicator("Checkin");
                    }

                    // With events first, page 1 is places, so position 0 gives false.
                    isOpenPlaces = position != 0;
                }

                if (saved_is_open_places == isOpenPlaces)
                {
                    return;
                }

                // The new open category is persisted before the spinners are swapped.
                AppConfigManager.getInstance().set().getSettings().getMainScreen().setOpenPlaces(isOpenPlaces);

                // The leaving feed's visible spinner becomes INVISIBLE, marking it unfinished. For
                // the arriving feed, INVISIBLE means it has not loaded, so the pager is hidden and
                // its spinner shown; GONE means it has, so the pager is made opaque again.
                if (isOpenPlaces)
                {
                    if (activityEventsIndicatorLayout.getVisibility() == View.VISIBLE)
                    {
                        activityEventsIndicator.hide();
                        activityEventsIndicatorLayout.setVisibility(View.INVISIBLE);
                    }

                    if (activityPlacesIndicatorLayout.getVisibility() == View.INVISIBLE)
                    {
                        viewPager.setAlpha(0);
                        activityPlacesIndicator.smoothToShow();
                        activityPlacesIndicatorLayout.setVisibility(View.VISIBLE);
                    }
                    else if (activityPlacesIndicatorLayout.getVisibility() == View.GONE)
                    {
                        viewPager.setAlpha(1);
                    }
                }
                else
                {
                    if (activityEventsIndicatorLayout.getVisibility() == View.INVISIBLE)
                    {
                        viewPager.setAlpha(0);
                        activityEventsIndicator.smoothToShow();
                        activityEventsIndicatorLayout.setVisibility(View.VISIBLE);
                    }
                    else if (activityEventsIndicatorLayout.getVisibility() == View.GONE)
                    {
                        viewPager.setAlpha(1);
                    }

                    if (activityPlacesIndicatorLayout.getVisibility() == View.VISIBLE)
                    {
                        activityPlacesIndicator.hide();
                        activityPlacesIndicatorLayout.setVisibility(View.INVISIBLE);
                    }
                }

                // A request already running for the arriving feed will update it, so nothing more
                // is started.
                if (isOpenPlaces)
                {
                    if (isPlacesBusy) return;
                }
                else
                {
                    if (isEventsBusy) return;
                }

                // On the first page the scheduled refresh is cancelled and replaced. A feed that
                // has not shown data renders from cache first and cache_load then triggers the
                // network load; a loaded one refetches at once.
                if (isNeedUpdate(isOpenPlaces))
                {
                    if (timer != null)
                    {
                        timer.cancel();
                        timer = null;
                    }

                    if (isOpenPlaces)
                    {
                        if (!isPlacesLoaded)
                        {
                            cache_load(isOpenPlaces, null);
                        }
                        else
                        {
                            load(isOpenPlaces, true);
                        }
                    }
                    else
                    {
                        if (!isEventsLoaded)
                        {
                            cache_load(isOpenPlaces, null);
                        }
                        else
                        {
                            load(isOpenPlaces, true);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
    }

    //TODO-F2P: timer
    public void add_timer()
    {
        // Schedules one refresh of the open feed after Components.getCollectionTime()
        // milliseconds. It does nothing while hidden, editing, in save mode or past the first
        // page, where load with isReload true would return at once.
        if (isInBackground) return;

        if (isInEditing) return;

        if (ProfileManager.isSaveMode()) return;

        if (!isNeedUpdate(isOpenPlaces)) return;

        timer = new Timer(false);
        // The task posts through handler, so load runs on the handler's thread rather than the
        // timer thread.
        TimerTask poemaTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // isOpenPlaces is read when the task fires, so it refreshes whichever feed
                        // is open at that moment.
                        load(isOpenPlaces, true);
                    }
                });
            }
        };
        timer.schedule(poemaTimerTask, Components.getCollectionTime());
    }

    //TODO-F2P: load (json)
    void cache_load(Boolean isPlaces, byte[] response)
    {
        // Parses a GetInfo reply into the response lists for one category and reveals the pager.
        // Location must have been accepted first.
        if (!isLocationManualAccepted) return;
        GetInfo response_value;

        // A null response means the cached first page stored under get_info and the category name;
        // load and wait_update pass bytes only for later pages.
        if (response == null) response = UrlCacher.getInstance().get("get_info", isPlaces ? "places" : "events");
        if (response != null)
        {
            try
            {
                Gson gson = new Gson();
                // The bytes are parsed by org.json first and then re-serialized for Gson, so
                // malformed JSON throws here and reaches the catch below.
                JSONObject json_object = new JSONObject(new String(response));
                JsonElement jsonElement = gson.fromJson(String.valueOf(json_object), JsonElement.class);
                response_value = gson.fromJson(jsonElement, GetInfo.class);

                if (isPlaces)
                {
                    if (response_value.getPlaces() != null)
                    {
                        // Advices and feeds are handled separately; a null list leaves that list's
                        // current contents untouched.
                        boolean isAdvicesNull = response_value.getPlaces().getAdvices() == null;
                        boolean isFeedsNull = response_value.getPlaces().getFeeds() == null;

                        if (!isAdvicesNull)
                        {
                            // A first-page reply replaces the list; later pages append to it.
                            if (isNeedUpdate(isPlaces)) advices_response.clear();
                            if (response_value.getPlaces().getAdvices().size() != 0)
                            {
                                for (GetInfo.GetInfoPlacesAdvices item : response_value.getPlaces().getAdvices())
                                {
                                    // Advice items missing an id, place id, name, address, city,
                                    // timestamp or a non-empty icon are dropped instead of shown.
                                    if (item.getId() == null || item.getPlaceId() == null || item.getName() == null || item.getAddress() == null || item.getCity() == null || item.getTimestamp() == null || item.getIcon() == null || item.getIcon().isEmpty())
                                    {
                                        continue;
                                    }

                                    advices_response.add(item);
                                }
                            }
                        }

                        if (!isFeedsNull)
                        {
                            if (isNeedUpdate(isPlaces)) feeds_response.clear();
                            if (response_value.getPlaces().getFeeds().size() != 0)
                            {
                                for (GetInfo.GetInfoPlacesFeed item : response_value.getPlaces().getFeeds())
                                {
                                    // Feed items need every listed field, including a non-empty
                                    // thumbnail, user avatar and icon plus a content type and
                                    // gallery; one gap drops the item.
                                    if (item.getId() == null || item.getPlaceId() == null || item.getName() == null || item.getThumbnail() == null || item.getThumbnail().isEmpty() || item.getAddress() == null || item.getCity() == null || item.getTimestamp() == null || item.getUser() == null || item.getUser().getName() == null || item.getUser().getAvatar() == null || item.getUser().getAvatar().isEmpty() || item.getContentType() == null || item.getGallery() == null || item.getIcon() == null || item.getIcon().isEmpty())
                                    {
                                        continue;
                                    }

                                    feeds_response.add(item);
                                }
                            }
                        }

                        // A null or false last step both mean more pages may exist, so paging
                        // stays open.
                        if (response_value.getLastStep() != null)
                        {
                            if (response_value.getLastStep())
                            {
                                isMaxPlacesLoaded = true;
                            }
                            else
                            {
                                isMaxPlacesLoaded = false;
                            }
                        }
                        else
                        {
                            isMaxPlacesLoaded = false;
                        }

                        // Tells the places fragment to redraw from the lists just updated.
                        mainPlacesFragment.update();
                    }
                }
                else
                {
                    if (response_value.getEvents() != null)
                    {
                        // Events follow the same rule: a first-page reply replaces the list, later
                        // pages append.
                        if (isNeedUpdate(isPlaces)) events_response.clear();
                        if (response_value.getEvents().size() > 0)
                        {
                            for (GetInfo.GetInfoEvents item : response_value.getEvents())
                            {
                                // Events need the full set of status, owner and ticket fields; a
                                // single null drops the item.
                                if (item.getId() == null || item.getTitle() == null || item.getCover() == null || item.getDate() == null || item.getTimeRange() == null || item.getStatus() == null || item.getStatus().getProcessed() == null || item.getStatus().getText() == null || item.getStatus().getColor() == null || item.getOwner() == null || item.getOwner().getName() == null || item.getOwner().getType() == null || item.getOwner().getId() == null || item.getFavorite() == null || item.getTicket() == null || item.getTicket().getEventType() == null)
                                {
                                    continue;
                                }

                                events_response.add(item);
                            }
                        }

                        if (response_value.getLastStep() != null)
                        {
                            if (response_value.getLastStep())
                            {
                                isMaxEventsLoaded = true;
                            }
                            else
                            {
                                isMaxEventsLoaded = false;
                            }
                        }
                        else
                        {
                            isMaxEventsLoaded = false;
                        }

                        mainEventsFragment.update();
                    }
                }

                // Fades the pager and tabs in over 300 ms; the tab listener's end callback decides
                // what runs next.
                viewPager.animate().alpha(1).setDuration(300).setListener(null);
                tabLayout.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // The first display of a feed marks it loaded and fetches fresh data;
                        // later displays schedule the next refresh unless save mode is on. At
                        // startup, for example, cached places appear, isPlacesLoaded turns true
                        // here, and load then pulls the live page.
                        tabLayout.setEnabled(true);

                        if (isPlaces)
                        {
                            if (isPlacesLoaded)
                            {
                                if (!ProfileManager.isSaveMode())
                                {
                                    add_timer();
                                }
                            }
                            else
                            {
                                isPlacesLoaded = true;
                                load(isPlaces, true);
                            }
                        }
                        else
                        {
                            if (isEventsLoaded)
                            {
                                if (!ProfileManager.isSaveMode())
                                {
                                    add_timer();
                                }
                            }
                            else
                            {
                                isEventsLoaded = true;
                                load(isPlaces, true);
                            }
                        }
                    }
                });
            }
            catch (Exception e)
            {
                // A reply that fails to parse falls back to loading(false), which shows a spinner
                // if nothing is on screen and schedules a refresh instead of loading now.
                loading(false);
            }
        }
        else
        {
            // No cached page exists: loading(true) shows the spinner and fetches from the network.
            loading(true);
        }
    }

    //TODO-F2P: loading (json)
    void loading(Boolean withLoad)
    {
        // Used when cache_load has nothing to show. If the open feed already holds data, it only
        // schedules a refresh.
        if (isPlacesLoaded && isOpenPlaces && (!advices_response.isEmpty() || !feeds_response.isEmpty()))
        {
            add_timer();
            return;
        }

        if (isEventsLoaded && !isOpenPlaces && !events_response.isEmpty())
        {
            add_timer();
            return;
        }

        // Otherwise hides the pager behind the open feed's spinner, then either fetches now or
        // schedules a refresh.
        if (isOpenPlaces)
        {
            viewPager.setAlpha(0);
            activityPlacesIndicatorLayout.setVisibility(View.VISIBLE);
            activityPlacesIndicator.smoothToShow();
        }
        else
        {
            viewPager.setAlpha(0);
            activityEventsIndicatorLayout.setVisibility(View.VISIBLE);
            activityEventsIndicator.smoothToShow();
        }

        if (withLoad) load(isOpenPlaces, true);
        else add_timer();
    }

    //TODO-F2P: load (json)
    public void load(Boolean isPlaces, Boolean isReload)
    {
        // Guards, in order: hidden without the gallery open, location not accepted, a refresh
        // asked for a later page, auto-update not started, save mode with content on screen, and a
        // request already running for this category.
        if (isInBackground && !isGalleryOpened) return;

        if (!isLocationManualAccepted) return;

        // isReload true means a refresh, which is allowed only on the first page; needAdd passes
        // false to fetch the next page.
        if (isReload && !isNeedUpdate(isPlaces)) return;

        if (!AutoUpdate.isStarted) return;

        // An alpha of 1 means content is on screen, so save mode skips the fetch; a hidden pager
        // still loads.
        if (viewPager.getAlpha() == 1 && ProfileManager.isSaveMode()) return;

        if ((!isPlaces && isEventsBusy) || (isPlaces && isPlacesBusy)) return;

        if (isPlaces)
        {
            // The busy flag is set before the request so a second call cannot start another; both
            // callbacks clear it.
            isPlacesBusy = true;
        }
        else
        {
            isEventsBusy = true;
        }

        FormBody.Builder formBodyBuilder = new FormBody.Builder();

        formBodyBuilder.add("token", AccountsManager.getToken());
        // skip is the category's offset and limit the prefetch size, so the page asked for is skip
        // / limit + 1: with a size of 20 and skip 40 that is page 3.
        formBodyBuilder.add("skip", String.valueOf(isPlaces ? skip_places : skip_events));
        formBodyBuilder.add("limit", String.valueOf(ProfileManager.getPrefetchSize()));
        formBodyBuilder.add("type", isPlaces ? "places" : "events");

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.GetInfo, formBodyBuilder, new ConnectionListener()
        {
            GetInfo response_value;

            @Override
            public void onSuccess(byte[] response)
            {
                // Clears the prefetch flag and page indicator for page fetches, releases the busy
                // flag and hides the full-screen spinner, all before parsing.
                if (!isPlaces)
                {
                    if (!isReload)
                    {
                        isEventsInPrefetch = false;
                        mainEventsFragment.loadingIndicatorEnable(false);
                    }

                    isEventsBusy = false;

                    if (activityEventsIndicatorLayout.getVisibility() == View.VISIBLE)
                    {
                        activityEventsIndicator.hide();
                        activityEventsIndicatorLayout.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (!isReload)
                    {
                        isPlacesInPrefetch = false;
                        mainPlacesFragment.loadingIndicatorEnable(false);
                    }

                    isPlacesBusy = false;

                    if (activityPlacesIndicatorLayout.getVisibility() == View.VISIBLE)
                    {
                        activityPlacesIndicator.hide();
                        activityPlacesIndicatorLayout.setVisibility(View.GONE);
                    }
                }

                try
                {
                    Gson gson = new Gson();
                    JSONObject json_object = new JSONObject(new String(response));
                    JsonElement jsonElement = gson.fromJson(String.valueOf(json_object), JsonElement.class);
                    response_value = gson.fromJson(jsonElement, GetInfo.class);

                    // Drops a reply whose step does not match the page now expected. With size 20
                    // and skip 40, a step other than 3 is discarded and, since skip is above 0,
                    // skip rolls back to 20 so the next scroll asks again.
                    if (isPlaces)
                    {
                        if (response_value.getStep() != null)
                        {
                            if (response_value.getStep() != ((skip_places / ProfileManager.getPrefetchSize()) + 1))
                            {
                                if (skip_places > 0)
                                {
                                    mainPlacesFragment.loadingIndicatorEnable(false);
                                    skip_places -= ProfileManager.getPrefetchSize();
                                }

                                return;
                            }
                        }
                    }
                    else
                    {
                        if (response_value.getStep() != null)
                        {
                            if (response_value.getStep() != ((skip_events / ProfileManager.getPrefetchSize()) + 1))
                            {
                                if (skip_events > 0)
                                {
                                    mainEventsFragment.loadingIndicatorEnable(false);
                                    skip_events -= ProfileManager.getPrefetchSize();
                                }

                                return;
                            }
                        }
                    }
                }
                catch (Exception ignored)
                {
                }

                try
                {
                    // First-page replies are cached and then shown through the cache path, so the
                    // cache holds the newest first page; later pages are applied straight from the
                    // bytes.
                    if (isNeedUpdate(isPlaces))
                    {
                        UrlCacher.getInstance().add(response, "get_info", isPlaces ? "places" : "events");
                        cache_load(isPlaces, null);
                    }
                    else
                    {
                        cache_load(isPlaces, response);
                    }
                }
                catch (Exception ignored)
                {
                }
            }

            @Override
            public void onFailure()
            {
                // On failure a page fetch undoes needAdd's skip increase and prefetch flag; a
                // refresh only releases the busy flag.
                if (isPlaces)
                {
                    if (!isReload)
                    {
                        mainPlacesFragment.loadingIndicatorEnable(false);
                        skip_places -= ProfileManager.getPrefetchSize();
                        isPlacesInPrefetch = false;
                    }

                    isPlacesBusy = false;
                }
                else
                {
                    if (!isReload)
                    {
                        mainEventsFragment.loadingIndicatorEnable(false);
                        skip_events -= ProfileManager.getPrefetchSize();
                        isEventsInPrefetch = false;
                    }

                    isEventsBusy = false;
                }

                // On the first page the refresh is rescheduled, so a failed refresh is tried again
                // later.
                if (isNeedUpdate(isPlaces))
                {
                    add_timer();
                }
            }

            @Override
            public void onProgress(double progress)
            {
            }
        });
    }

    //TODO-F2P: check_location (json)
    public void check_location(Boolean upload)
    {
        // upload true is the path where the user has just agreed: it records the location_always
        // entry, hides the pager and shows cached data at once.
        if (upload)
        {
            isLocationManualAccepted = true;
            ManualsManager.add("location_always", 0);
            viewPager.setAlpha(0);
            cache_load(isOpenPlaces, null);
        }

        RxPermissions rxPermissions = new RxPermissions(this);
        // Asks for fine and coarse location; the grant result is not inspected, so start_map runs
        // either way. On API 29 and later the agreeing path also asks for background location
        // first.
        rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(result ->
        {
            if (Build.VERSION.SDK_INT >= 29)
            {
                if (upload)
                {
                    rxPermissions.request(Manifest.permission.ACCESS_BACKGROUND_LOCATION).subscribe(result1 -> start_map(upload));
                }
                else
                {
                    start_map(upload);
                }
            }
            else
            {
                start_map(upload);
            }
        });
    }

    //TODO-F2P: start_map (json)
    private void start_map(Boolean upload)
    {
        // On the agreeing path, asks the system to exempt the app from battery optimizations if it
        // is not already exempt, then starts the tour after one second on the Main page.
        if (upload)
        {
            Intent intent = new Intent();
            String packageName = navigation_controller.getPackageName();
            PowerManager pm = (PowerManager) navigation_controller.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName))
            {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }

            TimerTask updateTimer = new TimerTask()
            {
                @Override
                public void run()
                {
                    new Handler(Looper.getMainLooper()).post(() ->
                    {
                        DelegateControllers.tabController.changePage("Main");
                        manual();
                    });
                }
            };
            Timer timer = new Timer();
            timer.schedule(updateTimer, 1000);
        }

        // Location updates are prepared only once location has been accepted.
        if (isLocationManualAccepted) LocationManager.getInstance().prepare();
    }

    //TODO-F2P: onCameraPositionChanged
    @Override
    public void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean b)
    {
        // The location view is turned to the camera azimuth on each camera change.
        if (locationView != null) locationView.setAzimuth(cameraPosition.getAzimuth());

        // Reloads only when the last boolean argument is true, and skips a target on latitude
        // exactly 0, which is where the camera waits without a fix.
        if (b)
        {
            if (cameraPosition.getTarget().getLatitude() == 0) return;
            reLoad(cameraPosition.getTarget(), cameraPosition.getZoom(), false);
        }
    }

    //TODO-F2P: Claster
    @Override
    public void onClusterAdded(Cluster cluster)
    {
        // Each new cluster gets a bubble showing its member count and this fragment as its tap
        // listener.
        cluster.getAppearance().setIcon(new TextImageProvider(Integer.toString(cluster.getSize())));
        cluster.addClusterTapListener(this);
    }

    @Override
    public boolean onClusterTap(Cluster cluster)
    {
        // Returning true reports the tap as handled, so the map does nothing more with it.
        return true;
    }

    /**
     * Image provider that draws a cluster's member count in white on the cluster background
     * drawable, sized so the circle fits the text.
     */
    public class TextImageProvider extends ImageProvider
    {
        private final String text;

        public TextImageProvider(String text)
        {
            this.text = text;
        }

        @Override
        public String getId()
        {
            // MapKit identifies provided images by this id, so clusters with equal counts share
            // the same id.
            return "text_" + text;
        }

        @Override
        public Bitmap getImage()
        {
            // Display metrics come from the tab controller's window manager so the dp sizes can be
            // turned into pixels.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) DelegateControllers.tabController.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);

            Paint textPaint = new Paint();
            textPaint.setTextSize(FONT_SIZE * displayMetrics.density);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);

            float widthF = textPaint.measureText(text);
            Paint.FontMetrics textMetrics = textPaint.getFontMetrics();
            float heightF = Math.abs(textMetrics.bottom) + Math.abs(textMetrics.top);
            // The circle must enclose the text box, so its radius is half the box diagonal plus
            // margin and stroke. At density 2, text 20 px wide and 30 px tall gives sqrt(400 +
            // 900) / 2 ≈ 18.03, plus (3 + 3) * 2 = 12, so 30.03, and width (int)(60.06 + 0.5) = 60
            // px.
            float textRadius = (float) Math.sqrt(widthF * widthF + heightF * heightF) / 2;
            float internalRadius = textRadius + (MARGIN_SIZE + STROKE_SIZE) * displayMetrics.density;
            int width = (int) (2 * internalRadius + 0.5);

            Bitmap original = BitmapFactory.decodeResource(getResources(), com.f2p.face2place.R.drawable.claster_background);
            // The background drawable is scaled to that square without filtering and the text is
            // drawn onto the scaled copy.
            Bitmap circleBitmap = Bitmap.createScaledBitmap(original, width, width, false);

            Canvas canvas = new Canvas(circleBitmap);
            // The baseline sits half of ascent plus descent below the center; ascent is negative,
            // so the glyphs end up centered vertically.
            canvas.drawText(text, width / 2, width / 2 - (textMetrics.ascent + textMetrics.descent) / 2, textPaint);

            return circleBitmap;
        }
    }

    //TODO-F2P: reLoad (json)
    private void reLoad(Point location, float zoom, boolean isForse)
    {
        // isReload serialises map requests: a call made while one is pending is dropped, not
        // queued.
        if (isReload) return;

        isReload = true;

        // After the first success, an unforced call fetches only when the zoom moved by at least 1
        // or the center moved at least save_distance; forced calls and the first call skip this
        // block.
        if (isFirst && !isForse)
        {
            Location newLocation;
            boolean isNeedReload;

            isNeedReload = false;

            // A zoom change under 1 still stores the new zoom and ends the call, even if the
            // center moved far. So slow zooming creeps: 14.0 to 14.6 returns and stores 14.6, then
            // 15.3 differs by 0.7 and returns too. A change of 1 or more marks a reload needed.
            if (old_zoom < zoom)
            {
                if (zoom - old_zoom < 1)
                {
                    isReload = false;
                    old_zoom = zoom;
                    return;
                }
                else
                {
                    old_zoom = zoom;
                    isNeedReload = true;
                }
            }
            else if (old_zoom > zoom)
            {
                if (old_zoom - zoom < 1)
                {
                    isReload = false;
                    old_zoom = zoom;
                    return;
                }
                else
                {
                    old_zoom = zoom;
                    isNeedReload = true;
                }
            }

            newLocation = new Location("");
            newLocation.setLatitude(location.getLatitude());
            newLocation.setLongitude(location.getLongitude());

            // An unchanged zoom falls through to here. A move under save_distance (8000 m by
            // default) with no zoom trigger ends the call; a larger move becomes the new reference
            // center.
            if (old_coordinates.distanceTo(newLocation) < save_distance)
            {
                if (!isNeedReload)
                {
                    isReload = false;
                    return;
                }
            }
            else
            {
                old_coordinates = newLocation;
            }
        }

        // Request fields: token, center, the north-east and south-west corners of the visible
        // region as lat,lon strings, zoom, the mini map type and, when category filters are set,
        // their comma-joined list.
        FormBody.Builder formBodyBuilder = new FormBody.Builder();

        formBodyBuilder.add("token", AccountsManager.getToken());
        formBodyBuilder.add("location", location.getLatitude() + "," + location.getLongitude());
        formBodyBuilder.add("_ne", mapView.getMap().getVisibleRegion().getTopRight().getLatitude() + "," + mapView.getMap().getVisibleRegion().getTopRight().getLongitude());
        formBodyBuilder.add("_sw", mapView.getMap().getVisibleRegion().getBottomLeft().getLatitude() + "," + mapView.getMap().getVisibleRegion().getBottomLeft().getLongitude());
        formBodyBuilder.add("zoom", String.valueOf(zoom));
        formBodyBuilder.add("map_type", "mini");

        if (!MapFilterManager.categories.isEmpty())
        {
            formBodyBuilder.add("filters", TextUtils.join(",", MapFilterManager.categories));
        }

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.GetMap, formBodyBuilder, new ConnectionListener()
        {
            GetMap response_value_map;

            @Override
            public void onSuccess(byte[] response)
            {
                try
                {
                    Gson gson = new Gson();
                    JSONObject json_object = new JSONObject(new String(response));
                    JsonElement jsonElement = gson.fromJson(String.valueOf(json_object), JsonElement.class);
                    response_value_map = gson.fromJson(jsonElement, GetMap.class);

                    // A reply with none of the lists or counts is ignored. If the info block
                    // itself is missing, the call throws and the catch only clears isReload.
                    if (response_value_map.getEvents() == null && response_value_map.getPlaces() == null && response_value_map.getUsers() == null && response_value_map.getCheckins() == null && response_value_map.getPoi() == null && response_value_map.getInfo().getUsers() == null && response_value_map.getInfo().getPlaces() == null)
                    {
                        isReload = false;
                        return;
                    }

                    // Snapshots of the saved lists taken before this reply, compared later to
                    // decide whether to recluster.
                    ArrayList<PlacemarkMapObject> temped_places = new ArrayList<>(saved_places);
                    ArrayList<PlacemarkMapObject> temped_events = new ArrayList<>(saved_events);
                    ArrayList<PlacemarkMapObject> temped_users = new ArrayList<>(saved_users);
                    ArrayList<PlacemarkMapObject> temped_checkins = new ArrayList<>(saved_checkins);
                    ArrayList<PlacemarkMapObject> temped_poi = new ArrayList<>(saved_poi);

                    // A new non-null style replaces the old one.
                    if (response_value_map.getStyle() != null && !style.equals(response_value_map.getStyle()))
                    {
                        style = response_value_map.getStyle();
                        mapView.getMapWindow().getMap().setMapStyle(style);
                    }

                    // Entering cluster mode removes the plain placemarks and empties the saved
                    // lists, so valid items are re-added into the collection during this pass.
                    // Leaving it clears the collection and the lists so items come back as plain
                    // placemarks.
                    if (response_value_map.getClusterMode() != null)
                    {
                        if (!isInClaster)
                        {
                            for (PlacemarkMapObject item : saved_users)
                            {
                                mapView.getMap().getMapObjects().remove(item);
                            }
                            for (PlacemarkMapObject item : saved_events)
                            {
                                mapView.getMap().getMapObjects().remove(item);
                            }
                            for (PlacemarkMapObject item : saved_places)
                            {
                                mapView.getMap().getMapObjects().remove(item);
                            }
                            for (PlacemarkMapObject item : saved_checkins)
                            {
                                mapView.getMap().getMapObjects().remove(item);
                            }
                            for (PlacemarkMapObject item : saved_poi)
                            {
                                mapView.getMap().getMapObjects().remove(item);
                            }

                            saved_users.clear();
                            saved_events.clear();
                            saved_places.clear();
                            saved_checkins.clear();
                            saved_poi.clear();

                            isInClaster = true;
                        }
                    }
                    else
                    {
                        if (isInClaster)
                        {
                            collection.clear();
                            saved_users.clear();
                            saved_events.clear();
                            saved_places.clear();
                            saved_checkins.clear();
                            saved_poi.clear();

                            isInClaster = false;
                        }
                    }

                    // The reply can change the distance threshold that later unforced reloads use.
                    if (response_value_map.getDistance() != null)
                    {
                        save_distance = response_value_map.getDistance();
                    }

                    // Counts are shown, and the map spinner hidden, only when both counts are
                    // present.
                    if (response_value_map.getInfo().getPlaces() != null && response_value_map.getInfo().getUsers() != null)
                    {
                        activityMapIndicator.hide();
                        activityMapIndicatorLayout.setVisibility(View.GONE);

                        mapIndicatorsLayout.setVisibility(View.VISIBLE);

                        users_count.setText(String.valueOf(response_value_map.getInfo().getUsers()));
                        places_count.setText(String.valueOf(response_value_map.getInfo().getPlaces()));
                    }

                    // Place diff: a null or empty list removes all saved places, otherwise new
                    // ones are added and stale ones removed.
                    if (response_value_map.getPlaces() != null)
                    {
                        if (response_value_map.getPlaces().size() > 0)
                        {
                            for (int index = 0; index < response_value_map.getPlaces().size(); index++)
                            {
                                // Place items lacking an id, name, icon or location are skipped.
                                if (response_value_map.getPlaces().get(index).getId() == null || response_value_map.getPlaces().get(index).getName() == null || response_value_map.getPlaces().get(index).getIcon() == null || response_value_map.getPlaces().get(index).getLocation() == null)
                                {
                                    continue;
                                }

                                // isNeedAdd turns true when a saved place has the same latitude,
                                // longitude and icon, and a true value skips adding this item.
                                boolean isNeedAdd = false;

                                for (PlacemarkMapObject item : saved_places)
                                {
                                    if (((GetMap.GetMapPlaces) item.getUserData()).getLocation().getLatitude().equals(response_value_map.getPlaces().get(index).getLocation().getLatitude()) && ((GetMap.GetMapPlaces) item.getUserData()).getLocation().getLongitude().equals(response_value_map.getPlaces().get(index).getLocation().getLongitude()) && ((GetMap.GetMapPlaces) item.getUserData()).getIcon().equals(response_value_map.getPlaces().get(index).getIcon()))
                                    {
                                        isNeedAdd = true;
                                        break;
                                    }
                                }

                                if (!isNeedAdd)
                                {
                                    // The icon is fetched by Glide at 35 dp with disk caching. The
                                    // placemark is created in onResourceReady, so it may appear,
                                    // and join saved_places, after this pass has returned.
                                    Point currentPoint = new Point(response_value_map.getPlaces().get(index).getLocation().getLatitude(), response_value_map.getPlaces().get(index).getLocation().getLongitude());

                                    ImageView imageView = new ImageView(requireContext());
                                    // The index is copied to an effectively final local so the
                                    // callback can look the item up.
                                    int id = index;

                                    Glide.with(DelegateControllers.tabController)
                                            .asBitmap()
                                            .override(convertDpToPixel(35), convertDpToPixel(35))
                                            .load(response_value_map.getPlaces().get(index).getIcon())
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .placeholder(com.f2p.face2place.R.drawable.marker_placeholder)
                                            .error(com.f2p.face2place.R.drawable.marker_placeholder)
                                            .into(new CustomTarget<Bitmap>()
                                            {
                                                @Override
                                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition)
                                                {
                                                    imageView.setImageBitmap(bitmap);
                                                    ViewProvider viewProvider = new ViewProvider(imageView);

                                                    // isInClaster is read when the bitmap arrives, so
                                                    // the placemark goes into whichever container is
                                                    // current at that time.
                                                    if (isInClaster)
                                                    {
                                                        selectMarker = collection.addPlacemark(currentPoint, viewProvider);
                                                    }
                                                    else
                                                    {
                                                        selectMarker = mapView.getMap().getMapObjects().addPlacemark(currentPoint, viewProvider);
                                                    }

                                                    selectMarker.setUserData(response_value_map.getPlaces().get(id));
                                                    saved_places.add(selectMarker);
                                                }

                                                @Override
                                                public void onLoadCleared(Drawable placeholder)
                                                {
                                                }
                                            });
                                }
                            }

                            // Removal pass over a copy: saved places absent from the reply,
                            // matched by location and icon, leave the map and the list. Iterating
                            // the copy lets the loop remove from saved_places without skipping
                            // entries.
                            ArrayList<PlacemarkMapObject> assistant_places = new ArrayList<>(saved_places);

                            for (int index = 0; index < assistant_places.size(); index++)
                            {
                                boolean isNeedRemove = true;
                                for (GetMap.GetMapPlaces item : response_value_map.getPlaces())
                                {
                                    if (item.getLocation().getLatitude().equals(((GetMap.GetMapPlaces) assistant_places.get(index).getUserData()).getLocation().getLatitude()) && item.getLocation().getLongitude().equals(((GetMap.GetMapPlaces) assistant_places.get(index).getUserData()).getLocation().getLongitude()) && item.getIcon().equals(((GetMap.GetMapPlaces) assistant_places.get(index).getUserData()).getIcon()))
                                    {
                                        isNeedRemove = false;
                                        break;
                                    }
                                }

                                if (isNeedRemove)
                                {
                                    if (isInClaster)
                                    {
                                        collection.remove(assistant_places.get(index));
                                    }
                                    else
                                    {
                                        mapView.getMap().getMapObjects().remove(assistant_places.get(index));
                                    }
                                    saved_places.remove(assistant_places.get(index));
                                }
                            }
                        }
                        else
                        {
                            // An empty list removes every saved place from the container it was
                            // added to.
                            for (int index = 0; index < saved_places.size(); index++)
                            {
                                if (isInClaster)
                                {
                                    collection.remove(saved_places.get(index));
                                }
                                else
                                {
                                    mapView.getMap().getMapObjects().remove(saved_places.get(index));
                                }
                            }
                            saved_places.clear();
                        }
                    }
                    else
                    {
                        if (!saved_places.isEmpty())
                        {
                            for (int index = 0; index < saved_places.size(); index++)
                            {
                                if (isInClaster)
                                {
                                    collection.remove(saved_places.get(index));
                                }
                                else
                                {
                                    mapView.getMap().getMapObjects().remove(saved_places.get(index));
                                }
                            }
                            saved_places.clear();
                        }
                    }

                    // Events follow the same diff, keyed on location and type instead of icon.
                    if (response_value_map.getEvents() != null)
                    {
                        if (response_value_map.getEvents().size() > 0)
                        {
                            for (int index = 0; index < response_value_map.getEvents().size(); index++)
                            {
                                // Event items lacking an id, type or location are skipped.
                                if (response_value_map.getEvents().get(index).getId() == null || response_value_map.getEvents().get(index).getType() == null || response_value_map.getEvents().get(index).getLocation() == null)
                                {
                                    continue;
                                }

                                boolean isNeedAdd = false;

                                for (PlacemarkMapObject item : saved_events)
                                {
                                    if (((GetMap.GetMapEvents) item.getUserData()).getLocation().getLatitude().equals(response_value_map.getEvents().get(index).getLocation().getLatitude()) && ((GetMap.GetMapEvents) item.getUserData()).getLocation().getLongitude().equals(response_value_map.getEvents().get(index).getLocation().getLongitude()) && ((GetMap.GetMapEvents) item.getUserData()).getType().equals(response_value_map.getEvents().get(index).getType()))
                                    {
                                        isNeedAdd = true;
                                        break;
                                    }
                                }

                                if (!isNeedAdd)
                                {
                                    Point currentPoint = new Point(response_value_map.getEvents().get(index).getLocation().getLatitude(), response_value_map.getEvents().get(index).getLocation().getLongitude());

                                    // Types 0 to 3 each map to a badge drawable that is added at
                                    // once, without a network fetch.
                                    switch (response_value_map.getEvents().get(index).getType())
                                    {
                                        case 0:
                                        {
                                            if (isInClaster)
                                            {
                                                selectMarker = collection.addPlacemark(currentPoint, ImageProvider.fromResource(DelegateControllers.tabController, com.f2p.face2place.R.drawable.user_place_red_badge));
                                            }
                                            else
                                            {
                                                selectMarker = mapView.getMap().getMapObjects().addPlacemark(currentPoint, ImageProvider.fromResource(DelegateControllers.tabController, com.f2p.face2place.R.drawable.user_place_red_badge));
                                            }
                                            break;
                                        }
                                        case 1:
                                        {
                                            if (isInClaster)
                                            {
                                                selectMarker = collection.addPlacemark(currentPoint, ImageProvider.fromResource(DelegateControllers.tabController, com.f2p.face2place.R.drawable.user_place_green_badge));
                                            }
                                            else
                                            {
                                                selectMarker = mapView.getMap().getMapObjects().addPlacemark(currentPoint, ImageProvider.fromResource(DelegateControllers.tabController, com.f2p.face2place.R.drawable.user_place_green_badge));
                                            }
                                            break;
                                        }
                                        case 2:
                                        {
                                            if (isInClaster)
                                            {
                                                selectMarker = collection.addPlacemark(currentPoint, ImageProvider.fromResource(DelegateControllers.tabController, com.f2p.face2place.R.drawable.user_place_yellow_badge));
                                            }
                                            else
                                            {
                                                selectMarker = mapView.getMap().getMapObjects().addPlacemark(currentPoint, ImageProvider.fromResource(DelegateControllers.tabController, com.f2p.face2place.R.drawable.user_place_yellow_badge));
                                            }
                                            break;
                                        }
                                        case 3:
                                        {
                                            if (isInClaster)
                                            {
                                                selectMarker = collection.addPlacemark(currentPoint, ImageProvider.fromResource(DelegateControllers.tabController, com.f2p.face2place.R.drawable.user_place_gray_badge));
                                            }
                                            else
                                            {
                                                selectMarker = mapView.getMap().getMapObjects().addPlacemark(currentPoint, ImageProvider.fromResource(DelegateControllers.tabController, com.f2p.face2place.R.drawable.user_place_gray_badge));
                                            }
                                            break;
                                        }
                                    }

                                    selectMarker.setUserData(response_value_map.getEvents().get(index));
                                    saved_events.add(selectMarker);
                                }
                            }

                            // Removal pass for events, matched by location and type.
                            ArrayList<PlacemarkMapObject> assistant_events = new ArrayList<>(saved_events);

                            for (int index = 0; index < assistant_events.size(); index++)
                            {
                                boolean isNeedRemove = true;
                                for (GetMap.GetMapEvents item : response_value_map.getEvents())
                                {
                                    if (item.getLocation().getLatitude().equals(((GetMap.GetMapEvents) assistant_events.get(index).getUserData()).getLocation().getLatitude()) && item.getLocation().getLongitude().equals(((GetMap.GetMapEvents) assistant_events.get(index).getUserData()).getLocation().getLongitude()) && item.getType().equals(((GetMap.GetMapEvents) assistant_events.get(index).getUserData()).getType()))
                                    {
                                        isNeedRemove = false;
                                        break;
                                    }
                                }

                                if (isNeedRemove)
                                {
                                    if (isInClaster)
                                    {
                                        collection.remove(assistant_events.get(index));
                                    }
                                    else
                                    {
                                        mapView.getMap().getMapObjects().remove(assistant_events.get(index));
                                    }
                                    saved_events.remove(assistant_events.get(index));
                                }
                            }
                        }
                        else
                        {
                            for (int index = 0; index < saved_events.size(); index++)
                            {
                                if (isInClaster)
                                {
                                    collection.remove(saved_events.get(index));
                                }
                                else
                                {
                                    mapView.getMap().getMapObjects().remove(saved_events.get(index));
                                }
                            }
                            saved_events.clear();
                        }
                    }
                    else
                    {
                        if (!saved_events.isEmpty())
                        {
                            for (int index = 0; index < saved_events.size(); index++)
                            {
                                if (isInClaster)
                                {
                                    collection.remove(saved_events.get(index));
                                }
                                else
                                {
                                    mapView.getMap().getMapObjects().remove(saved_events.get(index));
                                }
                            }
                            saved_events.clear();
                        }
                    }

                    // Users follow the same diff keyed on location and icon.
                    if (response_value_map.getUsers() != null)
                    {
                        if (response_value_map.getUsers().size() > 0)
                        {
                            for (int index = 0; index < response_value_map.getUsers().size(); index++)
                            {
                                if (response_value_map.getUsers().get(index).getId() == null || response_value_map.getUsers().get(index).getIcon() == null || response_value_map.getUsers().get(index).getLocation() == null)
                                {
                                    continue;
                                }

                                boolean isNeedAdd = false;

                                for (PlacemarkMapObject item : saved_users)
                                {
                                    if (((GetMap.GetMapUsers) item.getUserData()).getLocation().getLatitude().equals(response_value_map.getUsers().get(index).getLocation().getLatitude()) && ((GetMap.GetMapUsers) item.getUserData()).getLocation().getLongitude().equals(response_value_map.getUsers().get(index).getLocation().getLongitude()) && ((GetMap.GetMapUsers) item.getUserData()).getIcon().equals(response_value_map.getUsers().get(index).getIcon()))
                                    {
                                        isNeedAdd = true;
                                        break;
                                    }
                                }

                                if (!isNeedAdd)
                                {
                                    Point currentPoint = new Point(response_value_map.getUsers().get(index).getLocation().getLatitude(), response_value_map.getUsers().get(index).getLocation().getLongitude());

                                    ImageView imageView = new ImageView(DelegateControllers.tabController);
                                    int id = index;

                                    // Icons whose URL contains checkin load at 35 dp with a circle
                                    // crop; others load at 40 dp uncropped.
                                    if (response_value_map.getUsers().get(index).getIcon().contains("checkin"))
                                    {
                                        Glide.with(DelegateControllers.tabController)
                                                .asBitmap()
                                                .override(convertDpToPixel(35), convertDpToPixel(35))
                                                .load(response_value_map.getUsers().get(index).getIcon())
                                                .circleCrop()
                                                .placeholder(com.f2p.face2place.R.drawable.marker_placeholder)
                                                .error(com.f2p.face2place.R.drawable.marker_placeholder)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .into(new CustomTarget<Bitmap>()
                                                {
                                                    @Override
                                                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition)
                                                    {
                                                        imageView.setImageBitmap(bitmap);
                                                        ViewProvider viewProvider = new ViewProvider(imageView);

                                                        if (isInClaster)
                                                        {
                                                            selectMarker = collection.addPlacemark(currentPoint, viewProvider);
                                                        }
                                                        else
                                                        {
                                                            selectMarker = mapView.getMap().getMapObjects().addPlacemark(currentPoint, viewProvider);
                                                        }

                                                        selectMarker.setUserData(response_value_map.getUsers().get(id));
                                                        saved_users.add(selectMarker);
                                                    }

                                                    @Override
                                                    public void onLoadCleared(Drawable placeholder)
                                                    {
                                                    }
                                                });
                                    }
                                    else
                                    {
                                        Glide.with(DelegateControllers.tabController)
                                                .asBitmap()
                                                .override(convertDpToPixel(40), convertDpToPixel(40))
                                                .load(response_value_map.getUsers().get(index).getIcon())
                                                .placeholder(com.f2p.face2place.R.drawable.marker_placeholder)
                                                .error(com.f2p.face2place.R.drawable.marker_placeholder)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .into(new CustomTarget<Bitmap>()
                                                {
                                                    @Override
                                                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition)
                                                    {
                                                        imageView.setImageBitmap(bitmap);
                                                        ViewProvider viewProvider = new ViewProvider(imageView);

                                                        if (isInClaster)
                                                        {
                                                            selectMarker = collection.addPlacemark(currentPoint, viewProvider);
                                                        }
                                                        else
                                                        {
                                                            selectMarker = mapView.getMap().getMapObjects().addPlacemark(currentPoint, viewProvider);
                                                        }

                                                        selectMarker.setUserData(response_value_map.getUsers().get(id));
                                                        saved_users.add(selectMarker);
                                                    }

                                                    @Override
                                                    public void onLoadCleared(Drawable placeholder)
                                                    {
                                                    }
                                                });
                                    }
                                }
                            }

                            // Removal pass for users, matched by location and icon.
                            ArrayList<PlacemarkMapObject> assistant_users = new ArrayList<>(saved_users);

                            for (int index = 0; index < assistant_users.size(); index++)
                            {
                                boolean isNeedRemove = true;
                                for (GetMap.GetMapUsers item : response_value_map.getUsers())
                                {
                                    if (item.getLocation().getLatitude().equals(((GetMap.GetMapUsers) assistant_users.get(index).getUserData()).getLocation().getLatitude()) && item.getLocation().getLongitude().equals(((GetMap.GetMapUsers) assistant_users.get(index).getUserData()).getLocation().getLongitude()) && item.getIcon().equals(((GetMap.GetMapUsers) assistant_users.get(index).getUserData()).getIcon()))
                                    {
                                        isNeedRemove = false;
                                        break;
                                    }
                                }

                                if (isNeedRemove)
                                {
                                    if (isInClaster)
                                    {
                                        collection.remove(assistant_users.get(index));
                                    }
                                    else
                                    {
                                        mapView.getMap().getMapObjects().remove(assistant_users.get(index));
                                    }
                                    saved_users.remove(assistant_users.get(index));
                                }
                            }
                        }
                        else
                        {
                            for (int index = 0; index < saved_users.size(); index++)
                            {
                                if (isInClaster)
                                {
                                    collection.remove(saved_users.get(index));
                                }
                                else
                                {
                                    mapView.getMap().getMapObjects().remove(saved_users.get(index));
                                }
                            }
                            saved_users.clear();
                        }
                    }
                    else
                    {
                        if (!saved_users.isEmpty())
                        {
                            for (int index = 0; index < saved_users.size(); index++)
                            {
                                if (isInClaster)
                                {
                                    collection.remove(saved_users.get(index));
                                }
                                else
                                {
                                    mapView.getMap().getMapObjects().remove(saved_users.get(index));
                                }
                            }
                            saved_users.clear();
                        }
                    }

                    // Check-ins also need a user; their icons load at 35 dp with a circle crop
                    // through the fragment's context.
                    if (response_value_map.getCheckins() != null)
                    {
                        if (response_value_map.getCheckins().size() > 0)
                        {
                            for (int index = 0; index < response_value_map.getCheckins().size(); index++)
                            {
                                if (response_value_map.getCheckins().get(index).getId() == null || response_value_map.getCheckins().get(index).getUser() == null || response_value_map.getCheckins().get(index).getIcon() == null || response_value_map.getCheckins().get(index).getLocation() == null)
                                {
                                    continue;
                                }

                                boolean isNeedAdd = false;

                                for (PlacemarkMapObject item : saved_checkins)
                                {
                                    if (((GetMap.GetMapCheckins) item.getUserData()).getLocation().getLatitude().equals(response_value_map.getCheckins().get(index).getLocation().getLatitude()) && ((GetMap.GetMapCheckins) item.getUserData()).getLocation().getLongitude().equals(response_value_map.getCheckins().get(index).getLocation().getLongitude()) && ((GetMap.GetMapCheckins) item.getUserData()).getIcon().equals(response_value_map.getCheckins().get(index).getIcon()))
                                    {
                                        isNeedAdd = true;
                                        break;
                                    }
                                }

                                if (!isNeedAdd)
                                {
                                    Point currentPoint = new Point(response_value_map.getCheckins().get(index).getLocation().getLatitude(), response_value_map.getCheckins().get(index).getLocation().getLongitude());

                                    ImageView imageView = new ImageView(requireContext());
                                    int id = index;

                                    Glide.with(requireContext())
                                            .asBitmap()
                                            .override(convertDpToPixel(35), convertDpToPixel(35))
                                            .load(response_value_map.getCheckins().get(index).getIcon())
                                            .circleCrop()
                                            .placeholder(com.f2p.face2place.R.drawable.marker_placeholder)
                                            .error(com.f2p.face2place.R.drawable.marker_placeholder)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(new CustomTarget<Bitmap>()
                                            {
                                                @Override
                                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition)
                                                {
                                                    imageView.setImageBitmap(bitmap);
                                                    ViewProvider viewProvider = new ViewProvider(imageView);

                                                    if (isInClaster)
                                                    {
                                                        selectMarker = collection.addPlacemark(currentPoint, viewProvider);
                                                    }
                                                    else
                                                    {
                                                        selectMarker = mapView.getMap().getMapObjects().addPlacemark(currentPoint, viewProvider);
                                                    }

                                                    selectMarker.setUserData(response_value_map.getCheckins().get(id));
                                                    saved_checkins.add(selectMarker);
                                                }

                                                @Override
                                                public void onLoadCleared(Drawable placeholder)
                                                {
                                                }
                                            });
                                }
                            }

                            // Removal pass for check-ins, matched by location and icon.
                            ArrayList<PlacemarkMapObject> assistant_checkins = new ArrayList<>(saved_checkins);

                            for (int index = 0; index < assistant_checkins.size(); index++)
                            {
                                boolean isNeedRemove = true;
                                for (GetMap.GetMapCheckins item : response_value_map.getCheckins())
                                {
                                    if (item.getLocation().getLatitude().equals(((GetMap.GetMapCheckins) assistant_checkins.get(index).getUserData()).getLocation().getLatitude()) && item.getLocation().getLongitude().equals(((GetMap.GetMapCheckins) assistant_checkins.get(index).getUserData()).getLocation().getLongitude()) && item.getIcon().equals(((GetMap.GetMapCheckins) assistant_checkins.get(index).getUserData()).getIcon()))
                                    {
                                        isNeedRemove = false;
                                        break;
                                    }
                                }

                                if (isNeedRemove)
                                {
                                    if (isInClaster)
                                    {
                                        collection.remove(assistant_checkins.get(index));
                                    }
                                    else
                                    {
                                        mapView.getMap().getMapObjects().remove(assistant_checkins.get(index));
                                    }
                                    saved_checkins.remove(assistant_checkins.get(index));
                                }
                            }
                        }
                        else
                        {
                            for (int index = 0; index < saved_checkins.size(); index++)
                            {
                                if (isInClaster)
                                {
                                    collection.remove(saved_checkins.get(index));
                                }
                                else
                                {
                                    mapView.getMap().getMapObjects().remove(saved_checkins.get(index));
                                }
                            }
                            saved_checkins.clear();
                        }
                    }
                    else
                    {
                        if (!saved_checkins.isEmpty())
                        {
                            for (int index = 0; index < saved_checkins.size(); index++)
                            {
                                if (isInClaster)
                                {
                                    collection.remove(saved_checkins.get(index));
                                }
                                else
                                {
                                    mapView.getMap().getMapObjects().remove(saved_checkins.get(index));
                                }
                            }
                            saved_checkins.clear();
                        }
                    }

                    // Points of interest need only an icon and a location to be shown.
                    if (response_value_map.getPoi() != null)
                    {
                        if (response_value_map.getPoi().size() > 0)
                        {
                            for (int index = 0; index < response_value_map.getPoi().size(); index++)
                            {
                                if (response_value_map.getPoi().get(index).getIcon() == null || response_value_map.getPoi().get(index).getLocation() == null)
                                {
                                    continue;
                                }

                                boolean isNeedAdd = false;

                                for (PlacemarkMapObject item : saved_poi)
                                {
                                    if (((GetMap.GetMapPoi) item.getUserData()).getLocation().getLatitude().equals(response_value_map.getPoi().get(index).getLocation().getLatitude()) && ((GetMap.GetMapPoi) item.getUserData()).getLocation().getLongitude().equals(response_value_map.getPoi().get(index).getLocation().getLongitude()) && ((GetMap.GetMapPoi) item.getUserData()).getIcon().equals(response_value_map.getPoi().get(index).getIcon()))
                                    {
                                        isNeedAdd = true;
                                        break;
                                    }
                                }

                                if (!isNeedAdd)
                                {
                                    Point currentPoint = new Point(response_value_map.getPoi().get(index).getLocation().getLatitude(), response_value_map.getPoi().get(index).getLocation().getLongitude());

                                    ImageView imageView = new ImageView(DelegateControllers.tabController);
                                    int id = index;

                                    // Icons containing _r load at 35 dp with a circle crop; the
                                    // rest at 40 dp uncropped.
                                    if (response_value_map.getPoi().get(index).getIcon().contains("_r"))
                                    {
                                        Glide.with(DelegateControllers.tabController)
                                                .asBitmap()
                                                .override(convertDpToPixel(35), convertDpToPixel(35))
                                                .load(response_value_map.getPoi().get(index).getIcon())
                                                .circleCrop()
                                                .placeholder(com.f2p.face2place.R.drawable.marker_placeholder)
                                                .error(com.f2p.face2place.R.drawable.marker_placeholder)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .into(new CustomTarget<Bitmap>()
                                                {
                                                    @Override
                                                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition)
                                                    {
                                                        imageView.setImageBitmap(bitmap);
                                                        ViewProvider viewProvider = new ViewProvider(imageView);

                                                        if (isInClaster)
                                                        {
                                                            selectMarker = collection.addPlacemark(currentPoint, viewProvider);
                                                        }
                                                        else
                                                        {
                                                            selectMarker = mapView.getMap().getMapObjects().addPlacemark(currentPoint, viewProvider);
                                                        }

                                                        selectMarker.setUserData(response_value_map.getPoi().get(id));
                                                        saved_poi.add(selectMarker);
                                                    }

                                                    @Override
                                                    public void onLoadCleared(Drawable placeholder)
                                                    {
                                                    }
                                                });
                                    }
                                    else
                                    {
                                        Glide.with(DelegateControllers.tabController)
                                                .asBitmap()
                                                .override(convertDpToPixel(40), convertDpToPixel(40))
                                                .load(response_value_map.getPoi().get(index).getIcon())
                                                .placeholder(com.f2p.face2place.R.drawable.marker_placeholder)
                                                .error(com.f2p.face2place.R.drawable.marker_placeholder)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .into(new CustomTarget<Bitmap>()
                                                {
                                                    @Override
                                                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition)
                                                    {
                                                        imageView.setImageBitmap(bitmap);
                                                        ViewProvider viewProvider = new ViewProvider(imageView);

                                                        if (isInClaster)
                                                        {
                                                            selectMarker = collection.addPlacemark(currentPoint, viewProvider);
                                                        }
                                                        else
                                                        {
                                                            selectMarker = mapView.getMap().getMapObjects().addPlacemark(currentPoint, viewProvider);
                                                        }

                                                        selectMarker.setUserData(response_value_map.getPoi().get(id));
                                                        saved_poi.add(selectMarker);
                                                    }

                                                    @Override
                                                    public void onLoadCleared(Drawable placeholder)
                                                    {
                                                    }
                                                });
                                    }
                                }
                            }

                            // Removal pass for points of interest, matched by location and icon.
                            ArrayList<PlacemarkMapObject> assistant_poi = new ArrayList<>(saved_poi);

                            for (int index = 0; index < assistant_poi.size(); index++)
                            {
                                boolean isNeedRemove = true;
                                for (GetMap.GetMapPoi item : response_value_map.getPoi())
                                {
                                    if (item.getLocation().getLatitude().equals(((GetMap.GetMapPoi) assistant_poi.get(index).getUserData()).getLocation().getLatitude()) && item.getLocation().getLongitude().equals(((GetMap.GetMapPoi) assistant_poi.get(index).getUserData()).getLocation().getLongitude()) && item.getIcon().equals(((GetMap.GetMapPoi) assistant_poi.get(index).getUserData()).getIcon()))
                                    {
                                        isNeedRemove = false;
                                        break;
                                    }
                                }

                                if (isNeedRemove)
                                {
                                    if (isInClaster)
                                    {
                                        collection.remove(assistant_poi.get(index));
                                    }
                                    else
                                    {
                                        mapView.getMap().getMapObjects().remove(assistant_poi.get(index));
                                    }
                                    saved_poi.remove(assistant_poi.get(index));
                                }
                            }
                        }
                        else
                        {
                            for (int index = 0; index < saved_poi.size(); index++)
                            {
                                if (isInClaster)
                                {
                                    collection.remove(saved_poi.get(index));
                                }
                                else
                                {
                                    mapView.getMap().getMapObjects().remove(saved_poi.get(index));
                                }
                            }
                            saved_poi.clear();
                        }
                    }
                    else
                    {
                        if (!saved_poi.isEmpty())
                        {
                            for (int index = 0; index < saved_poi.size(); index++)
                            {
                                if (isInClaster)
                                {
                                    collection.remove(saved_poi.get(index));
                                }
                                else
                                {
                                    mapView.getMap().getMapObjects().remove(saved_poi.get(index));
                                }
                            }
                            saved_poi.clear();
                        }
                    }

                    // The first success sets the zoom and center reference, flips isFirst so later
                    // calls apply thresholds, and adds the tap listener once.
                    if (!isFirst)
                    {
                        old_zoom = zoom;
                        old_coordinates.setLatitude(location.getLatitude());
                        old_coordinates.setLongitude(location.getLongitude());
                        isFirst = true;
                        mapView.getMap().getMapObjects().addTapListener(mapObjectTapListener);
                    }

                    //TODO-F2P: clasterizate
                    TimerTask poemaTimerTask = new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            new Handler(Looper.getMainLooper()).post(() ->
                            {
                                // After 500 ms on the main thread, in cluster mode, reclusters
                                // with radius 60 and minimum zoom 16 when markers exist and a list
                                // differs from its snapshot; Glide icons that arrived within the
                                // delay are included in the comparison.
                                if (isInClaster)
                                {
                                    boolean isCurrentEmpty = saved_places.isEmpty() && saved_events.isEmpty() && saved_users.isEmpty() && saved_checkins.isEmpty() && saved_poi.isEmpty();
                                    if (!isCurrentEmpty && (!temped_places.equals(saved_places) || !temped_events.equals(saved_events) || !temped_users.equals(saved_users) || !temped_checkins.equals(saved_checkins) || !temped_poi.equals(saved_poi)))
                                    {
                                        collection.clusterPlacemarks(60, 16);
                                    }
                                }
                            });
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(poemaTimerTask, 500);

                    // Clears the in-flight flag and records the success time that update_timer
                    // measures from.
                    isReload = false;

                    lastUpdateLocation = Calendar.getInstance().getTime();

                    // Starts the staleness loop the first time, or again after active cancelled
                    // it.
                    if (updateTimer == null)
                    {
                        updateTimer = new Timer();
                        update_timer();
                    }
                }
                catch (Exception e)
                {
                    // An exception while applying the reply only clears isReload; markers already
                    // changed stay as they are.
                    isReload = false;
                }
            }

            @Override
            public void onFailure()
            {
                // A network failure just allows the next call.
                isReload = false;
            }

            @Override
            public void onProgress(double progress)
            {
            }
        });
    }

    /**
     * Converts dp to whole pixels using the tab controller's density: px = dp * densityDpi / 160,
     * truncated. 35 dp at 420 dpi is 91.875, returned as 91.
     */
    public int convertDpToPixel(float dp)
    {
        Resources resources = DelegateControllers.tabController.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * Tap handlers switch the tab controller to other pages by name.
     */
    private void open_map(View view)
    {
        DelegateControllers.tabController.changePage("MapSearch");
    }

    private void open_signed(View view)
    {
        DelegateControllers.tabController.changePage("Activity");
    }

    private void open_rating(View view)
    {
        DelegateControllers.tabController.changePage("Rating");
    }

    //TODO-F2P: needAdd (json)
    public void needAdd()
    {
        // Next-page request for the open feed, with the same hidden, auto-update and save-mode
        // guards as load.
        if (isInBackground && !isGalleryOpened) return;

        if (!AutoUpdate.isStarted) return;

        if (viewPager.getAlpha() == 1 && ProfileManager.isSaveMode()) return;

        if (isOpenPlaces)
        {
            // Refuses while a page fetch is pending, after the last page, or while a request runs;
            // otherwise shows the page indicator, advances skip by one page and marks the
            // prefetch.
            if (isPlacesInPrefetch) return;
            if (isMaxPlacesLoaded) return;
            if (isPlacesBusy) return;
            mainPlacesFragment.loadingIndicatorEnable(true);
            skip_places += ProfileManager.getPrefetchSize();
            isPlacesInPrefetch = true;
        }
        else
        {
            if (isEventsInPrefetch) return;
            if (isMaxEventsLoaded) return;
            if (isEventsBusy) return;
            mainEventsFragment.loadingIndicatorEnable(true);
            skip_events += ProfileManager.getPrefetchSize();
            isEventsInPrefetch = true;
        }

        // Cancels the pending refresh, which would return anyway now that skip is above 0, then
        // fetches with isReload false so load skips its first-page check.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        load(isOpenPlaces, false);
    }

    //TODO-F2P: needReset (json)
    public void needReset()
    {
        // Returns the open feed to its first page; if it is already there, nothing is done.
        if (isNeedUpdate(isOpenPlaces)) return;

        // Resets the page offset and the last-page flag.
        if (isOpenPlaces)
        {
            isMaxPlacesLoaded = false;
            skip_places = 0;
        }
        else
        {
            isMaxEventsLoaded = false;
            skip_events = 0;
        }

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        // After a filter change the refresh retries through wait_update and the flag is cleared
        // through the shared instance; otherwise a single load runs.
        if (isFilterUpdate)
        {
            wait_update(isOpenPlaces);
            DelegateControllers.mainFragment.isFilterUpdate = false;
        }
        else
        {
            load(isOpenPlaces, true);
        }
    }

    //TODO-F2P: isNeedUpdate (json)
    public Boolean isNeedUpdate(Boolean isPlaces)
    {
        // True when the category is on its first page, skip 0. The class uses it to choose between
        // refreshing and paging, and between replacing and appending lists.
        if (isPlaces)
        {
            return skip_places == 0;
        }
        else
        {
            return skip_events == 0;
        }
    }

    //TODO-F2P: wait_update (json)
    public void wait_update(Boolean isPlaces)
    {
        // Feed fetch with retries, used after filter changes. Its guards mirror load's, but each
        // early exit also resets the counter and dismisses the hud.
        if (!isLocationManualAccepted)
        {
            wait_update_counter = 0;

            if (hud.isShowing())
            {
                hud.dismiss();
            }
            return;
        }

        // isReload here is the map-request field, not a refresh argument: with a map request
        // pending and the feed past its first page, the call gives up.
        if (isReload && !isNeedUpdate(isPlaces))
        {
            wait_update_counter = 0;

            if (hud.isShowing())
            {
                hud.dismiss();
            }
            return;
        }

        if (!AutoUpdate.isStarted)
        {
            wait_update_counter = 0;

            if (hud.isShowing())
            {
                hud.dismiss();
            }
            return;
        }

        if (viewPager.getAlpha() == 1 && ProfileManager.isSaveMode())
        {
            wait_update_counter = 0;

            if (hud.isShowing())
            {
                hud.dismiss();
            }
            return;
        }

        if ((!isPlaces && isEventsBusy) || (isPlaces && isPlacesBusy))
        {
            wait_update_counter = 0;

            if (hud.isShowing())
            {
                hud.dismiss();
            }
            return;
        }

        // The busy flag is set before the retry limit check and is cleared in the request
        // callbacks or when the retry limit is reached.
        if (isPlaces)
        {
            isPlacesBusy = true;
        }
        else
        {
            isEventsBusy = true;
        }

        // Three requests per cycle: the first call raises the counter to 1 and sends, each failure
        // calls this method again, and a call that finds 3 dismisses the hud and shows an error
        // toast.
        if (wait_update_counter == 3)
        {
            wait_update_counter = 0;

            if (isPlaces)
            {
                isPlacesBusy = false;
            }
            else
            {
                isEventsBusy = false;
            }

            if (hud.isShowing())
            {
                hud.dismiss();
            }

            Components.toast(navigation_controller, "Не удалось обновить страницу", "error");
            return;
        }

        wait_update_counter++;

        FormBody.Builder formBodyBuilder = new FormBody.Builder();

        formBodyBuilder.add("token", AccountsManager.getToken());
        // Same request fields as load, for the page given by the current skip.
        formBodyBuilder.add("skip", String.valueOf(isPlaces ? skip_places : skip_events));
        formBodyBuilder.add("limit", String.valueOf(ProfileManager.getPrefetchSize()));
        formBodyBuilder.add("type", isPlaces ? "places" : "events");

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.GetInfo, formBodyBuilder, new ConnectionListener()
        {
            GetInfo response_value;

            @Override
            public void onSuccess(byte[] response)
            {
                // The busy flag is released before any retry so the recursive call passes the busy
                // guard.
                if (!isPlaces)
                {
                    isEventsBusy = false;

                    if (activityEventsIndicatorLayout.getVisibility() == View.VISIBLE)
                    {
                        activityEventsIndicator.hide();
                        activityEventsIndicatorLayout.setVisibility(View.GONE);
                    }
                }
                else
                {
                    isPlacesBusy = false;

                    if (activityPlacesIndicatorLayout.getVisibility() == View.VISIBLE)
                    {
                        activityPlacesIndicator.hide();
                        activityPlacesIndicatorLayout.setVisibility(View.GONE);
                    }
                }

                try
                {
                    Gson gson = new Gson();
                    JSONObject json_object = new JSONObject(new String(response));
                    JsonElement jsonElement = gson.fromJson(String.valueOf(json_object), JsonElement.class);
                    response_value = gson.fromJson(jsonElement, GetInfo.class);

                    if (isPlaces)
                    {
                        // A step mismatch rolls skip back by one page when it is above 0 and
                        // retries.
                        if (response_value.getStep() != null)
                        {
                            if (response_value.getStep() != ((skip_places / ProfileManager.getPrefetchSize()) + 1))
                            {
                                if (skip_places > 0)
                                {
                                    mainPlacesFragment.loadingIndicatorEnable(false);
                                    skip_places -= ProfileManager.getPrefetchSize();
                                }

                                wait_update(isPlaces);
                                return;
                            }
                        }
                    }
                    else
                    {
                        if (response_value.getStep() != null)
                        {
                            if (response_value.getStep() != ((skip_events / ProfileManager.getPrefetchSize()) + 1))
                            {
                                if (skip_events > 0)
                                {
                                    mainEventsFragment.loadingIndicatorEnable(false);
                                    skip_events -= ProfileManager.getPrefetchSize();
                                }

                                wait_update(isPlaces);
                                return;
                            }
                        }
                    }

                    // A missing or non-1 status, or a parse error, also counts as a failed attempt
                    // and retries.
                    if (response_value.getStatus() == null)
                    {
                        wait_update(isPlaces);
                        return;
                    }

                    if (response_value.getStatus() != 1)
                    {
                        wait_update(isPlaces);
                        return;
                    }
                }
                catch (Exception e)
                {
                    wait_update(isPlaces);
                    return;
                }

                // Success ends the cycle: counter reset, hud dismissed, then the same
                // cache-or-append path as load.
                wait_update_counter = 0;

                if (hud.isShowing())
                {
                    hud.dismiss();
                }

                try
                {
                    if (isNeedUpdate(isPlaces))
                    {
                        UrlCacher.getInstance().add(response, "get_info", isPlaces ? "places" : "events");
                        cache_load(isPlaces, null);
                    }
                    else
                    {
                        cache_load(isPlaces, response);
                    }
                }
                catch (Exception ignored)
                {
                }
            }

            @Override
            public void onFailure()
            {
                // The busy flag is released before retrying so the next attempt is not blocked.
                if (isPlaces)
                {
                    isPlacesBusy = false;
                }
                else
                {
                    isEventsBusy = false;
                }

                wait_update(isPlaces);
            }

            @Override
            public void onProgress(double progress)
            {
            }
        });
    }

    //TODO-F2P: activateGallery
    public void activateGallery(Boolean isOpen)
    {
        // Changing the gallery state also ends editing, so add_timer may schedule again.
        isGalleryOpened = isOpen;
        isInEditing = false;
    }

    //TODO-F2P: user_location
    public void createUserLocation()
    {
        // Adds the user marker to the map's plain objects at (0, 0) with z-index 100, above
        // markers left at a lower index.
        MapObjectCollection mapObjects = mapView.getMapWindow().getMap().getMapObjects();

        locationMarker = mapObjects.addPlacemark(new Point(0, 0));

        locationMarker.setOpacity(1.0f);
        locationMarker.setDraggable(false);
        locationMarker.setZIndex(100.0f);

        // locationView gets the view provider and marker so it can redraw and move the placemark;
        // its move callback below steers the camera.
        locationView = new MapUserLocationView(requireContext(), "map_user_location");
        ViewProvider viewProvider = new ViewProvider(locationView);
        locationView.viewProvider = viewProvider;

        locationView.marker = locationMarker;
        locationView.onUserLocationDidMoveListener = new MapUserLocationView.OnUserLocationDidMoveListener()
        {
            @Override
            public void userLocationDidMove(Point point)
            {
                // Keeps the accuracy circle centered on the marker at its current radius.
                accuracyMarker.setGeometry(new Circle(point, accuracyMarker.getGeometry().getRadius()));

                // Above 6.5 km/h in follow-heading mode the camera centers on the point and turns
                // to the GPS bearing when bearing accuracy is non-negative, and does not move
                // otherwise. At 6.5 or below it uses the compass heading. A zoom of exactly 15
                // becomes max zoom minus 5.
                if (speed > 6.5)
                {
                    if (storied_location.getBearingAccuracyDegrees() >= 0.0f && MapGlobalManager.location_status.equals("followHeading"))
                    {
                        mapView.getMapWindow().getMap().move(new CameraPosition(point,
                                mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 15.0f ? mapView.getMapWindow().getMap().getMaxZoom() - 5.0f : mapView.getMapWindow().getMap().getCameraPosition().getZoom(),
                                storied_location.getBearing(), mapView.getMapWindow().getMap().getCameraPosition().getTilt()));
                    }
                }
                else
                {
                    if (MapGlobalManager.location_status.equals("followHeading"))
                    {
                        mapView.getMapWindow().getMap().move(new CameraPosition(point,
                                mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 15.0f ? mapView.getMapWindow().getMap().getMaxZoom() - 5.0f : mapView.getMapWindow().getMap().getCameraPosition().getZoom(),
                                heading, mapView.getMapWindow().getMap().getCameraPosition().getTilt()));
                    }
                }

                // In any mode other than follow-heading, the camera still centers on the user but
                // faces north with azimuth 0.
                if (!MapGlobalManager.location_status.equals("followHeading"))
                {
                    mapView.getMapWindow().getMap().move(new CameraPosition(point,
                            mapView.getMapWindow().getMap().getCameraPosition().getZoom() == 15.0f ? mapView.getMapWindow().getMap().getMaxZoom() - 5.0f : mapView.getMapWindow().getMap().getCameraPosition().getZoom(),
                            0.0f, mapView.getMapWindow().getMap().getCameraPosition().getTilt()));
                }
            }
        };

        locationMarker.setView(viewProvider);

        // The accuracy circle starts at (0, 0) with radius 0, stroke colour 0 and stroke width 0,
        // filled with the given colour at alpha 0.07.
        accuracyMarker = mapObjects.addCircle(new Circle(new Point(0, 0), 0), 0, 0.0f, Components.colorWithAlpha(Color.parseColor("#016FFF"), 0.07f));

        accuracyMarker.setDraggable(false);

        // Moves both to the last known fix when one exists; otherwise they wait for
        // userLocationDidMove and the location listener.
        Location location = LocationManager.getInstance().getLocation();
        if (location != null)
        {
            locationMarker.setGeometry(new Point(location.getLatitude(), location.getLongitude()));
            accuracyMarker.setGeometry(new Circle(new Point(location.getLatitude(), location.getLongitude()), location.getAccuracy()));
        }
    }

    //TODO-F2P: update_timer
    public void update_timer()
    {
        // One tick per second on the main thread. A hidden screen cancels and nulls the loop;
        // otherwise, if over ten seconds passed since the last map success, no map request is
        // pending and the first reply has arrived, a forced reload runs. A reply at T and a tick
        // at T + 11 s gives 11 > 10.
        TimerTask updateTask = new TimerTask()
        {
            @Override
            public void run()
            {
                new Handler(Looper.getMainLooper()).post(() ->
                {
                    if (isInBackground)
                    {
                        if (updateTimer != null)
                        {
                            updateTimer.cancel();
                            updateTimer.purge();
                            updateTimer = null;
                        }
                        return;
                    }

                    if (lastUpdateLocation != null)
                    {
                        Date currentDate = Calendar.getInstance().getTime();
                        long diff = currentDate.getTime() - lastUpdateLocation.getTime();

                        if (TimeUnit.MILLISECONDS.toSeconds(diff) > 10)
                        {
                            if (!isReload && isFirst)
                            {
                                reLoad(mapView.getMapWindow().getMap().getCameraPosition().getTarget(), mapView.getMapWindow().getMap().getCameraPosition().getZoom(), true);
                            }
                        }
                    }

                    update_timer();
                });
            }
        };
        // Scheduling only while the timer exists is what ends the chain after cancellation.
        if (updateTimer != null) updateTimer.schedule(updateTask, 1000);
    }

    //TODO-F2P: manual
    public void manual()
    {
        // Spotlight tour of the main screen. Target positions come from the views' on-screen
        // rectangles, so the views must be laid out when this runs.
        if (navigation_controller == null) return;

        // Remembers the open category for the last step, then opens the places page, which is page
        // 0 when places come first and page 1 otherwise.
        saved_category = isOpenPlaces ? "places" : "events";

        if (isFirstPlaces)
        {
            viewPager.setCurrentItem(0);
        }
        else
        {
            viewPager.setCurrentItem(1);
        }

        // Targets start in order and store steps 0 to 6 under main_screen; setStartIndex below
        // resumes from the stored step, and onCreateView treats step 6 or more as finished.
        ArrayList<SimpleTarget> targets = new ArrayList<>();

        Rect rect = new Rect();
        tabs_layout.getGlobalVisibleRect(rect);
        // First target: a rounded rectangle over the tabs and pager, less the bottom navigation
        // and 13 dp, centered half that height below the tab strip top minus 5 dp.
        targets.add(new SimpleTarget.Builder(navigation_controller)
                .setPoint(rect.centerX(), (tabs_layout.getHeight() + viewPager.getHeight() - DelegateControllers.tabController.bottom_navigation_layout.getHeight() - convertDpToPixel(13)) / 2 + (rect.top - convertDpToPixel(5)))
                .setShape(new RoundedRectangle(tabs_layout.getHeight() + viewPager.getHeight() - DelegateControllers.tabController.bottom_navigation_layout.getHeight() - convertDpToPixel(13), tabs_layout.getWidth() - convertDpToPixel(20), convertDpToPixel(8)))
                .setText("Чекины и события — два основных раздела, содержание которых, адаптируются от вашей текущей геолокации")
                .setOverlayTop(rect.top - convertDpToPixel(30))
                .setDuration(650)
                .setOnSpotlightStartedListener(new OnTargetStateChangedListener<SimpleTarget>()
                {
                    @Override
                    public void onStarted(SimpleTarget target)
                    {
                        ManualsManager.add("main_screen", 0);
                    }

                    @Override
                    public void onEnded(SimpleTarget target)
                    {
                    }
                })
                .build());

        Rect second_rect = new Rect();
        DelegateControllers.tabController.center_indicator.getGlobalVisibleRect(second_rect);
        SpannableStringBuilder builder = new SpannableStringBuilder("Для создания чекина или события, используйте главную кнопку внизу экрана");

        ForegroundColorSpan foregroundColorSpan;
        foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#5F4CF3"));
        // Colours two character ranges of the text, 13 to 18 and 24 to 30, with the end indices
        // exclusive.
        builder.setSpan(foregroundColorSpan, 13, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#FFE566"));
        builder.setSpan(foregroundColorSpan, 24, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        targets.add(new SimpleTarget.Builder(navigation_controller)
                .setPoint(second_rect.centerX(), second_rect.centerY())
                .setShape(new RoundedRectangle(DelegateControllers.tabController.center_indicator.getWidth(), DelegateControllers.tabController.center_indicator.getWidth(), DelegateControllers.tabController.center_indicator.getWidth() / 2))
                .setSpan(builder)
                .setOverlayTop(second_rect.top - convertDpToPixel(30))
                .setDuration(650)
                .setOnSpotlightStartedListener(new OnTargetStateChangedListener<SimpleTarget>()
                {
                    @Override
                    public void onStarted(SimpleTarget target)
                    {
                        ManualsManager.add("main_screen", 1);
                    }

                    @Override
                    public void onEnded(SimpleTarget target)
                    {
                        // Leaving this step opens the events page, so the next step shows the main
                        // button for the other category.
                        if (isFirstPlaces)
                        {
                            viewPager.setCurrentItem(1, true);
                        }
                        else
                        {
                            viewPager.setCurrentItem(0, true);
                        }
                    }
                })
                .build());

        targets.add(new SimpleTarget.Builder(navigation_controller)
                .setPoint(second_rect.centerX(), second_rect.centerY())
                .setShape(new RoundedRectangle(DelegateControllers.tabController.center_indicator.getWidth(), DelegateControllers.tabController.center_indicator.getWidth(), DelegateControllers.tabController.center_indicator.getWidth() / 2))
                .setText("Главная кнопка меняется в зависимости от раздела, в котором вы находитесь")
                .setOverlayTop(second_rect.top - convertDpToPixel(30))
                .setDuration(650)
                .setOnSpotlightStartedListener(new OnTargetStateChangedListener<SimpleTarget>()
                {
                    @Override
                    public void onStarted(SimpleTarget target)
                    {
                        ManualsManager.add("main_screen", 2);
                    }

                    @Override
                    public void onEnded(SimpleTarget target)
                    {
                    }
                })
                .build());

        SpannableStringBuilder builder1 = new SpannableStringBuilder("В разделе лучших мест, вы всегда можете найти лучшее заведение, где бы вы ни находились");
        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(Color.parseColor("#FFE566"));
        // Colours characters 10 to 20 of the text.
        builder1.setSpan(foregroundColorSpan1, 10, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Rect third_rect = new Rect();
        rating.getGlobalVisibleRect(third_rect);
        targets.add(new SimpleTarget.Builder(navigation_controller)
                .setPoint(third_rect.centerX(), third_rect.centerY())
                .setShape(new RoundedRectangle(rating.getWidth() + (rating.getWidth() / 2), rating.getWidth() + (rating.getWidth() / 2), (rating.getWidth() + (rating.getWidth() / 2)) / 2))
                .setSpan(builder1)
                .setOverlayBottom(third_rect.bottom + convertDpToPixel(30))
                .setDuration(650)
                .setOnSpotlightStartedListener(new OnTargetStateChangedListener<SimpleTarget>()
                {
                    @Override
                    public void onStarted(SimpleTarget target)
                    {
                        ManualsManager.add("main_screen", 3);
                    }

                    @Override
                    public void onEnded(SimpleTarget target)
                    {
                    }
                })
                .build());

        SpannableStringBuilder builder2 = new SpannableStringBuilder("В разделе активности вас ждут друзья и любимые места, на страницы которых вы подписались");
        ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(Color.parseColor("#41F766"));
        builder2.setSpan(foregroundColorSpan2, 10, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Rect fourth_rect = new Rect();
        signed.getGlobalVisibleRect(fourth_rect);
        targets.add(new SimpleTarget.Builder(navigation_controller)
                .setPoint(fourth_rect.centerX(), fourth_rect.centerY())
                .setShape(new RoundedRectangle(signed.getWidth() + (signed.getWidth() / 2), signed.getWidth() + (signed.getWidth() / 2), (signed.getWidth() + (signed.getWidth() / 2)) / 2))
                .setSpan(builder2)
                .setOverlayBottom(fourth_rect.bottom)
                .setDuration(650)
                .setOnSpotlightStartedListener(new OnTargetStateChangedListener<SimpleTarget>()
                {
                    @Override
                    public void onStarted(SimpleTarget target)
                    {
                        ManualsManager.add("main_screen", 4);
                    }

                    @Override
                    public void onEnded(SimpleTarget target)
                    {
                    }
                })
                .build());

        Rect sixth_rect = new Rect();
        map_card.getGlobalVisibleRect(sixth_rect);
        targets.add(new SimpleTarget.Builder(navigation_controller)
                .setPoint(sixth_rect.centerX(), sixth_rect.centerY())
                .setShape(new RoundedRectangle(map_card.getHeight(), map_card.getWidth(), convertDpToPixel(10)))
                .setText("На карте отображаются основные индикаторы активности и уведомления")
                .setOverlayBottom(sixth_rect.bottom)
                .setDuration(650)
                .setOnSpotlightStartedListener(new OnTargetStateChangedListener<SimpleTarget>()
                {
                    @Override
                    public void onStarted(SimpleTarget target)
                    {
                        ManualsManager.add("main_screen", 5);
                    }

                    @Override
                    public void onEnded(SimpleTarget target)
                    {
                        // Back to the places page before the final step.
                        if (isFirstPlaces)
                        {
                            viewPager.setCurrentItem(0);
                        }
                        else
                        {
                            viewPager.setCurrentItem(1);
                        }
                    }
                })
                .build());

        targets.add(new SimpleTarget.Builder(navigation_controller)
                .setPoint(second_rect.centerX(), second_rect.centerY())
                .setShape(new RoundedRectangle(DelegateControllers.tabController.center_indicator.getWidth(), DelegateControllers.tabController.center_indicator.getWidth(), DelegateControllers.tabController.center_indicator.getWidth() / 2))
                .setText("Попробуй сделать свой первый чекин прямо сейчас")
                .setOverlayTop(second_rect.top - convertDpToPixel(30))
                .setDuration(650)
                .setOnSpotlightStartedListener(new OnTargetStateChangedListener<SimpleTarget>()
                {
                    @Override
                    public void onStarted(SimpleTarget target)
                    {
                        ManualsManager.add("main_screen", 6);
                    }

                    @Override
                    public void onEnded(SimpleTarget target)
                    {
                        // The final step restores the category open when the tour began and clears
                        // saved_category.
                        if (isFirstPlaces)
                        {
                            if (saved_category.equals("places"))
                            {
                                viewPager.setCurrentItem(0);
                            }
                            else
                            {
                                viewPager.setCurrentItem(1);
                            }
                        }
                        else
                        {
                            if (saved_category.equals("places"))
                            {
                                viewPager.setCurrentItem(1);
                            }
                            else
                            {
                                viewPager.setCurrentItem(0);
                            }
                        }
                        saved_category = "";
                    }
                })
                .build());

        // Overlay colour, duration and deceleration curve apply to the whole tour; when it ends,
        // start_web_manual runs.
        Spotlight.with(navigation_controller)
                .setOverlayColor(Color.parseColor("#D9000000"))
                .setDuration(650)
                .setTargets(targets)
                .setAnimation(new DecelerateInterpolator(2f))
                .setStartIndex(ManualsManager.getStep("main_screen"))
                .setOnSpotlightStateListener(new OnSpotlightStateChangedListener()
                {
                    @Override
                    public void onStarted()
                    {
                    }

                    @Override
                    public void onEnded()
                    {
                        start_web_manual();
                    }
                })
                .start();
    }

    //TODO-F2P: start_web_manual (json)
    private void start_web_manual()
    {
        // After 30 s, on the main thread, opens the startup web page in a bottom sheet. If
        // auto-update is paused it waits another 30 s; if it is not started, the page is dropped.
        TimerTask updateTimer = new TimerTask()
        {
            @Override
            public void run()
            {
                new Handler(Looper.getMainLooper()).post(() ->
                {
                    if (!AutoUpdate.isStarted) return;

                    if (AutoUpdate.isPaused)
                    {
                        start_web_manual();
                        return;
                    }

                    WebViewBottomFragment bottomSheet = WebViewBottomFragment.newInstance();
                    bottomSheet.link = Connection.getInstance().getWebSite() + "/startup";
                    bottomSheet.show(App.getActivity().getSupportFragmentManager(), "manual");
                });
            }
        };
        Timer timer = new Timer();
        timer.schedule(updateTimer, 30000);

        // The share check runs at once, not after the delay.
        ShareSystemManager.check();
    }
}
