/*
 * Shows one event's details and keeps them fresh. cache_load binds the cached server response for
 * event_id into the views, load fetches a new copy and feeds it back through the cache into
 * cache_load, and add_timer schedules the next one-shot fetch, so the screen polls until
 * active(false) cancels the timer. The ticket panel shown depends on the ticket's event type, and
 * its buttons go through ticket_action to a web view, a custom tab or a join request. Join, refund
 * and favorite set isInEditing, show a blocking HUD and, on server success, call wait_update,
 * which re-fetches until the server confirms and then rebinds. Scrolling past half the cover hides
 * the toolbar and status bar, and active restores or re-hides them when the screen changes
 * visibility.
 */
package com.f2p.face2place.controllers.events;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.ProgressView;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.classes.gallery_list.GalleryListView;
import com.f2p.face2place.classes.gallery_list.GetGalleryListResult;
import com.f2p.face2place.controllers.other.ActivityInput;
import com.f2p.face2place.controllers.webviews.ActivityWebViewEventShowTicket;
import com.f2p.face2place.controllers.webviews.ActivityWebViewEventTickets;
import com.f2p.face2place.controllers.webviews.WebViewChatFragment;
import com.f2p.face2place.handlers.adapters.event.EventFriendsAdapter;
import com.f2p.face2place.handlers.adapters.event.EventGalleryAdapter;
import com.f2p.face2place.handlers.jsonformats.GetEvent;
import com.f2p.face2place.handlers.jsonformats.GetEventInvites;
import com.f2p.face2place.handlers.jsonformats.GetEventManagment;
import com.f2p.face2place.managers.ReportManager;
import com.f2p.face2place.managers.map.MapObjectLocationManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.profile.UserProfileManager;
import com.google.gson.Gson;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.wang.avi.AVLoadingIndicatorView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

public class EventInfoFragment extends UniversalFragment {

    /**
     * Root of the inflated layout; cache_load also passes it to Glide, which ties the cover image
     * requests to this view.
     */
    private View view;

    private Toolbar toolbar;
    private ScrollView scrollView;

    private ImageView fake_avatar, avatar;
    private TextView title, description, location_description, platform_name;
    private LinearLayout platform_layout;

    private LinearLayout status_layout;
    private TextView status_text;

    private TextView date;
    private TextView time;

    private CheckBox favorite;

    private ProgressView facestat_progress;
    private RecyclerView friends_recycler_view, gallery_recycler_view;

    private TextView owner_name;
    private TextView note;

    private TextView man_count, woman_count;

    private AVLoadingIndicatorView activityIndicator;
    private ImageView blure_background;
    private BlurView blurView;
    private RelativeLayout blure_background_container;

    /**
     * At most one of these ticket panels is made visible on each bind, chosen by the ticket's
     * event type in cache_load; every other panel is set to GONE first.
     */
    private RelativeLayout ticket_buy_layout, ticket_free_layout, ticket_send_layout, ticket_show_layout, ticket_wait_layout, ticket_online_layout, ticket_more_layout;
    private TextView ticket_cost, ticket_text, ticket_send_cost, ticket_more_cost;
    private LinearLayout ticket_send_cost_layout, ticket_more_cost_layout;
    private TextView ticket_send_free_layout, ticket_more_free_layout;
    private Button ticket_buy, ticket_free, ticket_show, ticket_send, ticket_more, ticket_online;

    private RelativeLayout gallery_layout;
    private RelativeLayout friends_layout;

    private Button manager_button, share;

    private EventFriendsAdapter eventFriendsAdapter;
    private EventGalleryAdapter eventGalleryAdapter;

    private ImageView message_button, action_button;

    private ConstraintLayout scrollView_content_layout;

    /**
     * Last response that passed cache_load's required-field check. It stays null until the first
     * good bind, and several handlers use null to tell whether anything is on screen yet. A
     * response that fails the check never replaces it, so the old data stays displayed.
     */
    public GetEvent event;
    /**
     * Holds only the most recently scheduled one-shot timer from add_timer; active(false), refund,
     * favorite and invite cancel this one before they stop or change the refresh.
     */
    public Timer timer;
    /**
     * Counts wait_update requests for the current confirm cycle; it is reset to 0 when the server
     * confirms and when the retries run out.
     */
    int wait_update_counter = 0;

    /**
     * Progress overlay shared by the edit actions; on a server success it is left showing for
     * wait_update, which dismisses it when it finishes either way.
     */
    KProgressHUD hud = null;

    /**
     * Created when the fragment is constructed, so it posts to that thread's looper; add_timer
     * uses it to move the timer's work off the Timer thread before load touches any views.
     */
    final Handler handler = new Handler();

    /**
     * Used as the cache key and as the id in the get, join and refund requests; cache_load reads
     * it during onCreateView, so it has to be assigned before the view is created.
     */
    public String event_id = "";
    /**
     * Set by active; while true add_timer schedules nothing, which stops the polling loop once the
     * screen is hidden.
     */
    private Boolean isInBackground = false;
    /**
     * isLoading turns true once the first network load has been started from cache_load's fade-in,
     * and from then on later binds schedule a timer instead of fetching at once. isInEditing
     * blocks a second edit action (and the actions menu) while a request is in flight.
     */
    public Boolean isLoading = false, isInEditing = false;
    /**
     * Row count of the gallery grid now installed; 0 means none chosen yet, so the first bind
     * always sets a layout manager.
     */
    Integer gallerySpan = 0;

    /**
     * Rebuilt from scratch on every bind; entries missing an avatar or id are dropped.
     */
    public List<GetEvent.GetEventResultFriends> friends = new ArrayList<>();


    /**
     * Rebuilt on every bind; only items with an id, channel id, file and thumbnail are kept, and
     * this list is what the gallery adapter receives.
     */
    private ArrayList<GetEvent.GetEventResultGallery> gallery = new ArrayList<GetEvent.GetEventResultGallery>();

    /**
     * Rebuilt on every bind from the admin, usher, invited and request lists of the response;
     * entries missing an id, avatar or name (and, for requests, facestat or status) are skipped.
     */
    public List<GetEventManagment> saved_event_administrations = new ArrayList<>();
    public List<GetEventManagment> saved_event_moderation_tickets = new ArrayList<>();
    public List<GetEventManagment> saved_event_invites = new ArrayList<>();
    public List<GetEventInvites> saved_event_requests = new ArrayList<>();


    /**
     * Finds and wires every view, sets up the toolbar and blur, then calls cache_load. The
     * recycler views and their adapters are created before cache_load runs because binding writes
     * straight into those adapters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout params from the fragment's container are not
        // applied to the root.
        view = inflater.inflate(R.layout.fragment_event_info, null);

        toolbar = view.findViewById(R.id.toolbar);

        fake_avatar = view.findViewById(R.id.fake_avatar);
        // Opens the cover in the gallery viewer as a single-item list. If nothing is loaded yet,
        // event is null and the exception is caught, so the tap does nothing.
        fake_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ArrayList<GetGalleryListResult> resultsGallery = new ArrayList<>();
                    resultsGallery.add(new GetGalleryListResult(event.getResult().getCover()));
                    GalleryListView.show(navigation_controller, resultsGallery);
                } catch (Exception ignored) {

                }

            }
        });

        avatar = view.findViewById(R.id.avatar);
        title = view.findViewById(R.id.title);
        description = view.findViewById(R.id.description);

        location_description = view.findViewById(R.id.location_description);
        // Opens the map only when latitude, longitude and point icon are all present; cache_load
        // shows this text for live and hybrid events only under the same condition plus an
        // address.
        location_description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (event.getResult().getLocation().getLatitude() != null && event.getResult().getLocation().getLongitude() != null && event.getResult().getLocation().getPointIcon() != null) {
                    MapObjectLocationManager.open(navigation_controller, event.getResult().getLocation().getLatitude(), event.getResult().getLocation().getLongitude(), event.getResult().getLocation().getPointIcon());
                }

            }
        });

        platform_layout = view.findViewById(R.id.platform_layout);

        platform_name = view.findViewById(R.id.platform_name);
        // Opens the online platform URL in a Chrome custom tab; the null check keeps Uri.parse
        // from receiving null.
        platform_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (event.getResult().getLocation().getPlatformUrl() != null) {
                    new CustomTabsIntent.Builder().build().launchUrl(requireContext(), Uri.parse(event.getResult().getLocation().getPlatformUrl()));
                }

            }
        });

        status_layout = view.findViewById(R.id.status_layout);
        status_text = view.findViewById(R.id.status_text);

        date = view.findViewById(R.id.date);
        time = view.findViewById(R.id.time);

        facestat_progress = view.findViewById(R.id.facestat_progress);
        facestat_progress.init("#FF9482", "#F869D5", "#7D77FF");

        friends_recycler_view = view.findViewById(R.id.friends_recycler_view);
        gallery_recycler_view = view.findViewById(R.id.gallery_recycler_view);

        owner_name = view.findViewById(R.id.owner_name);
        note = view.findViewById(R.id.note);

        man_count = view.findViewById(R.id.man_count);
        woman_count = view.findViewById(R.id.woman_count);

        activityIndicator = view.findViewById(R.id.activityIndicator);
        scrollView = view.findViewById(R.id.scrollView);
        // Hides the toolbar and status bar once the content scrolls past half the cover height,
        // and shows them again below that point. For example, with a 600 px cover the switch
        // happens at scrollY 300. active repeats the same check when the screen returns.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                if (scrollY > avatar.getHeight() / 2) {
                    toolbar.setVisibility(View.GONE);

                    // On API 30 and above the window insets controller hides the status bar, and
                    // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE lets a swipe reveal it briefly without
                    // leaving this state.
                    if (Build.VERSION.SDK_INT >= 30) {
                        if (navigation_controller.getWindow().getInsetsController() != null) {
                            navigation_controller.getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.statusBars());
                            navigation_controller.getWindow().getDecorView().getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                        }
                    } else {
                        // Older APIs use system UI flags: FULLSCREEN hides the status bar,
                        // IMMERSIVE keeps it hidden across interaction, and the LAYOUT flags stop
                        // the content from jumping when the bar toggles.
                        navigation_controller.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                } else {
                    toolbar.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= 30) {
                        if (navigation_controller.getWindow().getInsetsController() != null) {
                            navigation_controller.getWindow().getDecorView().getWindowInsetsController().show(WindowInsets.Type.statusBars());
                        }
                    } else {
                        // Keeps the LAYOUT_STABLE and LAYOUT_FULLSCREEN flags but drops FULLSCREEN
                        // and IMMERSIVE, which shows the status bar again while the content still
                        // draws under it.
                        navigation_controller.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                }
            }
        });

        blure_background = view.findViewById(R.id.blure_background);
        blurView = view.findViewById(R.id.blurView);
        blure_background_container = view.findViewById(R.id.blure_background_container);


        ticket_buy_layout = view.findViewById(R.id.ticket_buy_layout);
        ticket_free_layout = view.findViewById(R.id.ticket_free_layout);
        ticket_send_layout = view.findViewById(R.id.ticket_send_layout);
        ticket_show_layout = view.findViewById(R.id.ticket_show_layout);
        ticket_wait_layout = view.findViewById(R.id.ticket_wait_layout);

        ticket_cost = view.findViewById(R.id.ticket_cost);
        ticket_text = view.findViewById(R.id.ticket_text);
        ticket_send_cost = view.findViewById(R.id.ticket_send_cost);

        ticket_online_layout = view.findViewById(R.id.ticket_online_layout);

        ticket_more_layout = view.findViewById(R.id.ticket_more_layout);
        ticket_more_cost = view.findViewById(R.id.ticket_more_cost);

        ticket_more_cost_layout = view.findViewById(R.id.ticket_more_cost_layout);
        ticket_more_free_layout = view.findViewById(R.id.ticket_more_free_layout);
        ticket_send_cost_layout = view.findViewById(R.id.ticket_send_cost_layout);
        ticket_send_free_layout = view.findViewById(R.id.ticket_send_free_layout);

        // The six ticket buttons map to ticket_action ids: buy 0, free 1, show 2, send 3, more 4,
        // online 5.
        ticket_buy = view.findViewById(R.id.ticket_buy);
        ticket_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ticket_action(0);
            }
        });

        ticket_free = view.findViewById(R.id.ticket_free);
        ticket_free.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ticket_action(1);
            }
        });

        ticket_show = view.findViewById(R.id.ticket_show);
        ticket_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ticket_action(2);
            }
        });

        ticket_send = view.findViewById(R.id.ticket_send);
        ticket_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ticket_action(3);
            }
        });

        ticket_more = view.findViewById(R.id.ticket_more);
        ticket_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ticket_action(4);
            }
        });

        ticket_online = view.findViewById(R.id.ticket_online);
        ticket_online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ticket_action(5);
            }
        });


        gallery_layout = view.findViewById(R.id.gallery_layout);
        friends_layout = view.findViewById(R.id.friends_layout);

        favorite = view.findViewById(R.id.favorite);

        scrollView_content_layout = view.findViewById(R.id.scrollView_content_layout);

        message_button = view.findViewById(R.id.message_button);
        // Opens the event chat in an in-app web view pushed onto the navigation stack, with the
        // chat URL as its tag. The tap does nothing unless the whole chain down to the URL is
        // non-null, the URL is non-empty and Components.isValidURL accepts it.
        message_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (event != null && event.getResult() != null && event.getResult().getChat() != null && event.getResult().getChat().getUrl() != null && !event.getResult().getChat().getUrl().isEmpty() && Components.isValidURL(event.getResult().getChat().getUrl())) {
                    WebViewChatFragment webViewChatFragment = new WebViewChatFragment();
                    webViewChatFragment.link = event.getResult().getChat().getUrl();
                    navigation_controller.push(webViewChatFragment, event.getResult().getChat().getUrl());
                }


            }
        });

        action_button = view.findViewById(R.id.action_button);
        action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open_actions();
            }
        });

        manager_button = view.findViewById(R.id.manager_button);
        // Passes this fragment as the manager screen's parent, so that screen can reach the loaded
        // event and the saved_* lists kept here.
        manager_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventManagerFragment eventManagerFragment = new EventManagerFragment();
                eventManagerFragment.parent = EventInfoFragment.this;
                navigation_controller.push(eventManagerFragment, "event_manager");
            }
        });

        share = view.findViewById(R.id.share);
        // Shares the event link as plain text through the system chooser. Any exception, such as
        // no event loaded yet, is swallowed.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, event.getResult().getLink());
                    sendIntent.setType("text/plain");

                    Intent shareIntent = Intent.createChooser(sendIntent, "Поделиться ссылкой на событие");
                    startActivity(shareIntent);
                } catch (Exception ignored) {
                }
            }
        });


        // Must run before cache_load below, because binding calls setItems on both adapters.
        initCheckinsRecyclerView();
        initGalleryRecyclerView();

        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favorite();
            }
        });

        // Opens the owner's profile once an event has been loaded.
        owner_name.setOnClickListener(view -> {
            if (event != null) open_profile(event.getResult().getOwner().getId());
        });

        // The toolbar becomes the activity's action bar with an up arrow and no title; its
        // navigation click is handled as a back press.
        navigation_controller.setSupportActionBar(toolbar);

        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigation_controller.onBackPressed();
            }
        });

        // Top padding equal to the window's top inset keeps the toolbar's content out from under
        // the status bar.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        // Blurs the container that holds the second copy of the cover at radius 20 under a nearly
        // opaque black overlay (alpha 225 of 255). Auto-update is off, so the blur is not redrawn
        // continuously as the content behind it changes.
        blurView.setupWith(blure_background_container)
                .setFrameClearDrawable(blure_background_container.getBackground())
                .setBlurAlgorithm(new RenderScriptBlur(requireContext()))
                .setBlurRadius(20f)
                .setBlurAutoUpdate(false)
                .setOverlayColor(Color.argb(225, 0, 0, 0))
                .setHasFixedTransformationMatrix(false);

        // The content stays invisible until cache_load fades it in. load also treats alpha 1 as
        // the sign that content is already on screen.
        scrollView.setAlpha(0.0f);

        // Binds cached data if any; with no cache, loading(true) shows the spinner and fetches at
        // once.
        cache_load();

        return view;
    }

    /**
     * Called with true when this screen becomes the visible one and with false when it leaves. It
     * resumes or stops the refresh, and it re-applies or undoes the hidden-toolbar state, which
     * belongs to the activity window and so outlives this screen.
     */
    @Override
    public void active(Boolean active) {
        if (active) {
            DelegateControllers.tabController.changeCenterIndicator("Checkin");

            isInBackground = false;

            // isLoading is true only after the first fetch was started, so returning to a screen
            // that has shown data forces a fresh load instead of waiting for a timer that
            // active(false) cancelled.
            if (isLoading) {
                load();
            }

            // If the screen was left scrolled past half the cover, the toolbar and status bar are
            // hidden again to match the scroll position.
            if (scrollView != null) {
                if (scrollView.getScrollY() > avatar.getHeight() / 2 && toolbar.getVisibility() == View.VISIBLE) {
                    toolbar.setVisibility(View.GONE);

                    if (Build.VERSION.SDK_INT >= 30) {
                        if (navigation_controller.getWindow().getInsetsController() != null) {
                            navigation_controller.getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.statusBars());
                            navigation_controller.getWindow().getDecorView().getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                        }
                    } else {
                        navigation_controller.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                }
            }
        } else {
            isInBackground = true;

            // Cancelling the pending timer ends the polling loop; add_timer will not schedule a
            // new one while isInBackground is true.
            if (timer != null) {
                timer.cancel();
            }

            // Gives the status bar back to the next screen if this one had hidden it while
            // scrolled.
            if (toolbar != null && toolbar.getVisibility() != View.VISIBLE) {
                toolbar.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT >= 30) {
                    if (navigation_controller.getWindow().getInsetsController() != null) {
                        navigation_controller.getWindow().getDecorView().getWindowInsetsController().show(WindowInsets.Type.statusBars());
                    }
                } else {
                    navigation_controller.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            }
        }
    }


    /**
     * Schedules a single delayed load. A new Timer is created each time rather than a repeating
     * task, because each load's success leads through cache_load back here, so the chain continues
     * one step at a time. Nothing is scheduled while hidden, before AutoUpdate has started, or in
     * save mode.
     */
    private void add_timer() {
        if (!isInBackground && AutoUpdate.isStarted && !ProfileManager.isSaveMode()) {

            // A non-daemon Timer thread; its task only posts to the handler, so load and all UI
            // work run on the handler's thread.
            timer = new Timer(false);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    });
                }
            };
            // Components.getCollectionTime() is passed as the delay, in milliseconds as
            // Timer.schedule reads it.
            timer.schedule(timerTask, Components.getCollectionTime());
        }
    }

    /**
     * Parses the cached response for event_id and, if it passes validation, fills every view from
     * it, then fades the content in. When the fade ends it either starts the first network load or
     * schedules the next poll. With no cache it calls loading(true); with unusable cache it keeps
     * what is shown and retries via add_timer, or, if nothing is shown yet, shows the spinner
     * through loading(false).
     */
    public void cache_load() {

        // The cache key is the pair "event" and event_id, the same pair that load and wait_update
        // write under.
        byte[] data = UrlCacher.getInstance().get("event", event_id);

        if (data != null) {
            try {
                // Passing the bytes through JSONObject first makes malformed data throw here, and
                // the outer catch turns that into loading(false) instead of a bind from partial
                // Gson output.
                JSONObject jsonObject = new JSONObject(new String(data));
                String json = String.valueOf(jsonObject);

                Gson gson = new Gson();
                GetEvent tmp = gson.fromJson(json, GetEvent.class);

                // A response without a result is not bound. If an event is already displayed it
                // stays, and only the next poll is scheduled.
                if (tmp.getResult() == null) {
                    if (event != null) {
                        add_timer();
                        return;
                    }
                    loading(false);
                    return;
                }

                try {
                    // Every field the binding below reads without its own null check must be
                    // present; if any is missing, the response is rejected the same way as a
                    // missing result. Optional parts such as guests, gallery, friends, admins and
                    // user permissions are checked where they are used.
                    if (tmp.getResult().getTimeRange() == null || tmp.getResult().getDate() == null || tmp.getResult().getDescription() == null ||
                            tmp.getResult().getLink() == null || tmp.getResult().getOwner() == null || tmp.getResult().getOwner().getName() == null ||
                            tmp.getResult().getOwner().getId() == null || tmp.getResult().getOwner().getType() == null ||
                            tmp.getResult().getNote() == null || tmp.getResult().getId() == null || tmp.getResult().getFavorite() == null || tmp.getResult().getTitle() == null ||
                            tmp.getResult().getCover() == null || tmp.getResult().getPrice() == null || tmp.getResult().getStatus() == null || tmp.getResult().getStatus().getText() == null ||
                            tmp.getResult().getStatus().getProcessed() == null || tmp.getResult().getStatus().getColor() == null || tmp.getResult().getTicket() == null || tmp.getResult().getTicket().getEventType() == null ||
                            tmp.getResult().getLocation() == null || tmp.getResult().getFormat() == null) {
                        if (event != null) {
                            add_timer();
                            return;
                        }
                        loading(false);
                        return;
                    }
                } catch (Exception e) {
                    if (event != null) {
                        add_timer();
                        return;
                    }
                    loading(false);
                    return;
                }

                // event is only replaced after validation passes, so a bad response never replaces
                // good data.
                event = tmp;

                // The same cover is loaded twice: once as the visible header and once into the
                // background that the BlurView blurs.
                Glide.with(view).load(event.getResult().getCover()).priority(Priority.HIGH).encodeQuality(50).into(avatar);
                Glide.with(view).load(event.getResult().getCover()).priority(Priority.HIGH).encodeQuality(50).into(blure_background);

                // Color.parseColor throws IllegalArgumentException on a malformed color string, so
                // a bad value just leaves the header background unchanged.
                if (event.getResult().getPrimaryColor() != null && !event.getResult().getPrimaryColor().isEmpty()) {
                    try {
                        avatar.setBackgroundColor(Color.parseColor(event.getResult().getPrimaryColor()));
                    } catch (Exception ignored) {
                    }
                }

                title.setText(event.getResult().getTitle());
                description.setText(event.getResult().getDescription());

                // Both location views start hidden on each bind and the format switch reveals
                // them; an unknown format shows neither.
                location_description.setVisibility(View.GONE);
                platform_layout.setVisibility(View.GONE);

                // "live" shows the address (map link), "online" shows the platform name (web
                // link), and "hybrid" can show both. Each piece appears only when the fields its
                // click handler needs are present.
                switch (event.getResult().getFormat()) {
                    case "live":
                        if (event.getResult().getLocation().getAddress() != null && event.getResult().getLocation().getLatitude() != null && event.getResult().getLocation().getLongitude() != null && event.getResult().getLocation().getPointIcon() != null) {
                            location_description.setText(event.getResult().getLocation().getAddress());
                            location_description.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "online":
                        if (event.getResult().getLocation().getPlatformUrl() != null && event.getResult().getLocation().getPlatformName() != null) {
                            platform_name.setText(event.getResult().getLocation().getPlatformName());
                            platform_layout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "hybrid":
                        if (event.getResult().getLocation().getAddress() != null && event.getResult().getLocation().getLatitude() != null && event.getResult().getLocation().getLongitude() != null && event.getResult().getLocation().getPointIcon() != null) {
                            location_description.setText(event.getResult().getLocation().getAddress());
                            location_description.setVisibility(View.VISIBLE);
                        }

                        if (event.getResult().getLocation().getPlatformUrl() != null) {
                            platform_name.setText(event.getResult().getLocation().getPlatformName());
                            platform_layout.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // The text color is reset to the default gray before the switch, so the white text
                // used for red does not carry over to a later status. A color code other than 0 to
                // 3 keeps whatever background the layout already had.
                status_text.setTextColor(Color.parseColor("#525252"));
                status_text.setText(event.getResult().getStatus().getText());

                switch (event.getResult().getStatus().getColor()) {
                    case 3:
                        status_layout.setBackgroundResource(R.drawable.main_view_status_gray);
                        break;
                    case 2:
                        status_layout.setBackgroundResource(R.drawable.main_view_status_yellow);
                        break;
                    case 1:
                        status_layout.setBackgroundResource(R.drawable.main_view_status_green);
                        break;
                    case 0:
                        status_text.setTextColor(Color.parseColor("#ffffff"));
                        status_layout.setBackgroundResource(R.drawable.main_view_status_red);
                        break;
                }

                date.setText(event.getResult().getDate());
                time.setText(event.getResult().getTimeRange());

                owner_name.setText(event.getResult().getOwner().getName());
                note.setText(event.getResult().getNote());

                // Counts above a thousand are shortened to one decimal place with a k, m or b
                // suffix; the checks run in rising order, so the largest suffix that fits wins.
                // The limits are strict: 1000 stays "1000".
                if (event.getResult().getGuests() != null && event.getResult().getGuests().getMen() != null && event.getResult().getGuests().getWomen() != null) {
                    String man = String.valueOf(event.getResult().getGuests().getMen());
                    // Example in a locale that writes a decimal comma: 1500 / 1000.0 gives "1,5k",
                    // which the replacements below turn into "1.5k"; 2000 gives "2,0k", which
                    // becomes "2k".
                    if (event.getResult().getGuests().getMen() > 1000) {
                        man = String.format("%.1fk", event.getResult().getGuests().getMen() / 1000.0);
                    }
                    if (event.getResult().getGuests().getMen() > 1000000) {
                        man = String.format("%.1fm", event.getResult().getGuests().getMen() / 1000000.0);
                    }
                    if (event.getResult().getGuests().getMen() > 1000000000) {
                        man = String.format("%.1fb", event.getResult().getGuests().getMen() / 1000000000.0);
                    }

                    // String.format uses the default locale, so these replacements drop a trailing
                    // ",0" and then turn a decimal comma into a dot.
                    man = man.replace(",0", "");
                    man = man.replace(",", ".");


                    String women = String.valueOf(event.getResult().getGuests().getWomen());
                    if (event.getResult().getGuests().getWomen() > 1000) {
                        women = String.format("%.1fk", event.getResult().getGuests().getWomen() / 1000.0);
                    }
                    if (event.getResult().getGuests().getWomen() > 1000000) {
                        women = String.format("%.1fm", event.getResult().getGuests().getWomen() / 1000000.0);
                    }
                    if (event.getResult().getGuests().getWomen() > 1000000000) {
                        women = String.format("%.1fb", event.getResult().getGuests().getWomen() / 1000000000.0);
                    }

                    women = women.replace(",0", "");
                    women = women.replace(",", ".");

                    man_count.setText(man);
                    woman_count.setText(women);
                } else {
                    man_count.setText("");
                    woman_count.setText("");
                }

                // The processed value is treated as a percentage and scaled to a 0 to 1 fraction
                // for the progress view; for example, 75 gives 0.75.
                float facestat = Float.valueOf(event.getResult().getStatus().getProcessed()) / 100f;
                facestat_progress.set(facestat);

                // The manager entry appears only when the user has at least one permission.
                // INVISIBLE rather than GONE keeps its space in the layout.
                if (event.getResult().getUserPermissions() != null) {
                    if (!event.getResult().getUserPermissions().isEmpty()) {
                        manager_button.setVisibility(View.VISIBLE);
                    } else {
                        manager_button.setVisibility(View.INVISIBLE);
                    }
                } else {
                    manager_button.setVisibility(View.INVISIBLE);
                }


                // Gallery items missing any of the four fields the adapter relies on are left out
                // before the adapter sees the list.
                gallery.clear();
                if (event.getResult().getGallery().size() != 0) {
                    for (GetEvent.GetEventResultGallery item : event.getResult().getGallery()) {
                        if (item.getId() != null && item.getChId() != null && item.getFile() != null && item.getThumbnail() != null) {
                            gallery.add(item);
                        }
                    }
                }


                if (gallery.size() > 0) {
                    gallery_recycler_view.setVisibility(View.VISIBLE);

                    // More than three items use a two-row horizontal grid, otherwise a single row;
                    // for example, 4 items give 2 rows and 3 items give 1. The layout manager is
                    // only replaced when the row count changes, to avoid resetting the list on
                    // every poll.
                    if (gallery.size() > 3) {
                        if (gallerySpan != 2) {
                            gallerySpan = 2;
                            gallery_recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 2, LinearLayoutManager.HORIZONTAL, false));
                        }
                    } else {
                        if (gallerySpan != 1) {
                            gallerySpan = 1;
                            gallery_recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 1, LinearLayoutManager.HORIZONTAL, false));
                        }
                    }
                } else {
                    gallery_recycler_view.setVisibility(View.GONE);
                }

                // The adapter is updated even when the list is empty, which clears any items from
                // an earlier bind.
                eventGalleryAdapter.setItems(gallery);


                friends.clear();
                if (event.getResult().getFriendsIn() != null && event.getResult().getFriendsIn().size() != 0) {
                    for (GetEvent.GetEventResultFriends item : event.getResult().getFriendsIn()) {
                        if (item.getAvatar() != null && item.getId() != null) {
                            friends.add(item);
                        }
                    }
                }

                // With no valid friends, the whole section is hidden and the adapter keeps its old
                // items, since they are not shown.
                if (friends.isEmpty()) {
                    friends_layout.setVisibility(View.GONE);
                } else {
                    eventFriendsAdapter.setItems(friends);
                    friends_layout.setVisibility(View.VISIBLE);
                }


                // Every ticket panel and its price or free sub-view is hidden before the switch,
                // so a change of ticket type between polls does not leave an old panel visible. An
                // unknown type shows no panel.
                ticket_buy_layout.setVisibility(View.GONE);
                ticket_free_layout.setVisibility(View.GONE);
                ticket_send_layout.setVisibility(View.GONE);
                ticket_send_cost_layout.setVisibility(View.GONE);
                ticket_send_free_layout.setVisibility(View.GONE);
                ticket_wait_layout.setVisibility(View.GONE);
                ticket_show_layout.setVisibility(View.GONE);
                ticket_wait_layout.setVisibility(View.GONE);
                ticket_more_layout.setVisibility(View.GONE);
                ticket_more_cost_layout.setVisibility(View.GONE);
                ticket_more_free_layout.setVisibility(View.GONE);
                ticket_online_layout.setVisibility(View.GONE);


                // Type 1 shows the buy panel with a price, 2 free registration, 3 waiting (with
                // the server's status text if any), 4 the show-ticket panel, 5 the send panel, 6
                // online, and 10 the more panel. Types 5 and 10 show the price only when it is
                // above zero and a free label otherwise.
                switch (event.getResult().getTicket().getEventType()) {
                    case 1:
                        // Displays the price's string form followed by the ruble sign.
                        ticket_cost.setText(String.format("%s₽", String.valueOf(event.getResult().getPrice())));
                        ticket_buy_layout.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        if (event.getResult().getPrice() > 0) {
                            ticket_send_cost.setText(String.format("%s₽", String.valueOf(event.getResult().getPrice())));
                            ticket_send_cost_layout.setVisibility(View.VISIBLE);
                        } else {
                            ticket_send_free_layout.setVisibility(View.VISIBLE);
                        }
                        ticket_send_layout.setVisibility(View.VISIBLE);
                        break;
                    case 2:

                        ticket_free_layout.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        ticket_online_layout.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        // An empty or missing status keeps whatever text the wait panel already
                        // had.
                        if (event.getResult().getTicket().getStatus() != null && !event.getResult().getTicket().getStatus().isEmpty()) {
                            ticket_text.setText(event.getResult().getTicket().getStatus());
                        }
                        ticket_wait_layout.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        ticket_show_layout.setVisibility(View.VISIBLE);
                        break;
                    case 10:
                        if (event.getResult().getPrice() > 0) {
                            ticket_more_cost.setText(String.format("%s₽", String.valueOf(event.getResult().getPrice())));
                            ticket_more_cost_layout.setVisibility(View.VISIBLE);
                        } else {
                            ticket_more_free_layout.setVisibility(View.VISIBLE);
                        }
                        ticket_more_layout.setVisibility(View.VISIBLE);
                        break;
                }

                // These lists are cleared and refilled on every bind, so they always mirror the
                // latest response.
                saved_event_administrations.clear();
                if (event.getResult().getAdmins() != null && event.getResult().getAdmins().size() > 0) {
                    for (int i = 0; i < event.getResult().getAdmins().size(); i++) {
                        if (event.getResult().getAdmins().get(i).getId() != null && event.getResult().getAdmins().get(i).getAvatar() != null && event.getResult().getAdmins().get(i).getName() != null) {
                            saved_event_administrations.add(new GetEventManagment(event.getResult().getAdmins().get(i).getAvatar(), event.getResult().getAdmins().get(i).getName(), event.getResult().getAdmins().get(i).getId(), event.getResult().getAdmins().get(i).getFacestat()));
                        }
                    }
                }

                saved_event_moderation_tickets.clear();
                if (event.getResult().getUshers() != null && event.getResult().getUshers().size() > 0) {
                    for (int i = 0; i < event.getResult().getUshers().size(); i++) {
                        if (event.getResult().getUshers().get(i).getId() != null && event.getResult().getUshers().get(i).getAvatar() != null && event.getResult().getUshers().get(i).getName() != null) {
                            saved_event_moderation_tickets.add(new GetEventManagment(event.getResult().getUshers().get(i).getAvatar(), event.getResult().getUshers().get(i).getName(), event.getResult().getUshers().get(i).getId(), event.getResult().getUshers().get(i).getFacestat()));
                        }
                    }
                }

                saved_event_invites.clear();
                if (event.getResult().getInvited() != null && event.getResult().getInvited().size() > 0) {
                    for (int i = 0; i < event.getResult().getInvited().size(); i++) {
                        if (event.getResult().getInvited().get(i).getId() != null && event.getResult().getInvited().get(i).getAvatar() != null && event.getResult().getInvited().get(i).getName() != null) {
                            saved_event_invites.add(new GetEventManagment(event.getResult().getInvited().get(i).getAvatar(), event.getResult().getInvited().get(i).getName(), event.getResult().getInvited().get(i).getId(), event.getResult().getInvited().get(i).getFacestat()));
                        }
                    }
                }

                saved_event_requests.clear();
                if (event.getResult().getRequestsList() != null && event.getResult().getRequestsList().size() > 0) {
                    for (int i = 0; i < event.getResult().getRequestsList().size(); i++) {
                        if (event.getResult().getRequestsList().get(i).getId() != null && event.getResult().getRequestsList().get(i).getAvatar() != null && event.getResult().getRequestsList().get(i).getName() != null && event.getResult().getRequestsList().get(i).getFacestat() != null && event.getResult().getRequestsList().get(i).getStatus() != null) {
                            saved_event_requests.add(new GetEventInvites(event.getResult().getRequestsList().get(i).getAvatar(), event.getResult().getRequestsList().get(i).getName(), event.getResult().getRequestsList().get(i).getId(), event.getResult().getRequestsList().get(i).getFacestat(), event.getResult().getRequestsList().get(i).getStatus()));
                        }
                    }
                }

                // Sets the checkbox from server state, which also overwrites any optimistic toggle
                // left from favorite().
                favorite.setChecked(event.getResult().getFavorite());

                // The listener runs on every bind, because the fade is restarted even when alpha
                // is already 1. The first time isLoading is false, so it starts the first network
                // refresh; after that each bind just schedules the next poll, which closes the
                // load, cache_load, add_timer loop.
                scrollView.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (isLoading) {
                            if (!ProfileManager.isSaveMode()) {
                                add_timer();
                            }
                        } else {
                            isLoading = true;
                            load();
                        }
                    }
                });


            } catch (Exception e) {
                // Any exception while binding, such as a malformed cache, is handled like missing
                // data.
                loading(false);
            }
        } else {
            // No cached copy exists, so loading(true) shows the spinner and fetches immediately
            // instead of waiting for a timer.
            loading(true);
        }
    }

    /**
     * Divides by density relative to the 160 dpi baseline. For example, at 480 dpi the factor is
     * 3, so 300 px gives 100 dp.
     */
    public float convertPixelsToDp(float px, Context context) {
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);

    }

    /**
     * Height of the system bar area, taken as the real display height minus the usable height, or
     * 0 if they are equal. For example, real 2400 and usable 2280 give 120.
     */
    private int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        navigation_controller.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        navigation_controller.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight)
            return realHeight - usableHeight;
        else
            return 0;
    }

    /**
     * If something is already shown, it only schedules a retry. Otherwise it hides the content,
     * shows the spinner, and fetches now when local is true (no cache) or after the timer delay
     * when it is false (a cache existed but was unusable).
     */
    void loading(Boolean local) {
        if (event != null) {
            add_timer();
        } else {
            scrollView.setAlpha(0.0f);
            activityIndicator.setVisibility(View.VISIBLE);
            activityIndicator.smoothToShow();

            if (local) {
                load();
            } else {
                add_timer();
            }
        }
    }

    /**
     * Posts a get request for event_id. On success it writes the bytes into the cache and rebinds
     * through cache_load; on failure it schedules a retry.
     */
    public void load() {

        if (!AutoUpdate.isStarted) {
            return;
        }

        // In save mode only the first fetch is made: once the content has fully faded in (alpha
        // exactly 1), polling fetches are skipped.
        if (scrollView.getAlpha() == 1 && ProfileManager.isSaveMode()) {
            return;
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        builder.add("action", "get");
        builder.add("id", event_id);
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Event, builder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                // The spinner is hidden as soon as any response arrives, before it is validated;
                // if the response is unusable, cache_load keeps any current content and
                // reschedules.
                activityIndicator.hide();
                activityIndicator.setVisibility(View.GONE);

                try {
                    // Data is cached first and then read back, so cache_load stays the single
                    // place where a response is parsed and bound.
                    UrlCacher.getInstance().add(data, "event", event_id);
                    cache_load();
                } catch (Exception ignored) {
                }

            }

            @Override
            public void onFailure() {
                // A failed request only schedules the next attempt after the usual delay.
                add_timer();
            }

            @Override
            public void onProgress(double progress) {

            }
        });
    }

    /**
     * Horizontal list of friends going to the event, with up to 20 offscreen item views kept for
     * reuse. The adapter gets this fragment as its parent.
     */
    private void initCheckinsRecyclerView() {
        friends_recycler_view.setHasFixedSize(true);
        friends_recycler_view.setItemViewCacheSize(20);
        friends_recycler_view.setDrawingCacheEnabled(true);
        friends_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));


        eventFriendsAdapter = new EventFriendsAdapter();
        eventFriendsAdapter.parent = this;
        friends_recycler_view.setAdapter(eventFriendsAdapter);
    }

    private void initGalleryRecyclerView() {
        gallery_recycler_view.setHasFixedSize(true);
        gallery_recycler_view.setItemViewCacheSize(20);
        gallery_recycler_view.setDrawingCacheEnabled(true);
        // Starts as a two-row horizontal grid; the first bind replaces it with the row count
        // chosen in cache_load.
        gallery_recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 2, LinearLayoutManager.HORIZONTAL, false));


        eventGalleryAdapter = new EventGalleryAdapter();
        eventGalleryAdapter.parent = this;
        gallery_recycler_view.setAdapter(eventGalleryAdapter);
    }

    /**
     * Handles the ticket panel buttons by the ids set in onCreateView. Ids 1 (free) and 3 (send)
     * both post a join request. The others open the ticket URL and show an error toast when it is
     * missing or empty.
     */
    public void ticket_action(Integer id) {

        switch (id) {
            // Buy: the ticket URL opens in the in-app ticket purchase web view.
            case 0:
                if (event.getResult().getTicket().getUrl() != null) {
                    if (!event.getResult().getTicket().getUrl().isEmpty()) {
                        Intent intent = new Intent(navigation_controller, ActivityWebViewEventTickets.class);
                        intent.putExtra("link", event.getResult().getTicket().getUrl());
                        navigation_controller.startActivity(intent);
                    } else {
                        Components.toast(navigation_controller, "Не удалось выполнить", "error");
                    }

                } else {
                    Components.toast(navigation_controller, "Не удалось выполнить", "error");
                }
                break;
            case 1:
                invite();
                break;
            // Show: opens the ticket display activity with a fade transition.
            case 2:
                if (event.getResult().getTicket().getUrl() != null) {
                    if (!event.getResult().getTicket().getUrl().isEmpty()) {
                        Intent intent = new Intent(navigation_controller, ActivityWebViewEventShowTicket.class);
                        intent.putExtra("link", event.getResult().getTicket().getUrl());
                        navigation_controller.startActivity(intent);
                        Animatoo.animateFade(navigation_controller);
                    } else {
                        Components.toast(navigation_controller, "Не удалось выполнить", "error");
                    }
                } else {
                    Components.toast(navigation_controller, "Не удалось выполнить", "error");
                }
                break;
            case 3:
                invite();
                break;
            // More: the ticket URL opens in a Chrome custom tab.
            case 4:

                if (event.getResult().getTicket().getUrl() != null) {
                    if (!event.getResult().getTicket().getUrl().isEmpty()) {
                        new CustomTabsIntent.Builder().build().launchUrl(requireContext(), Uri.parse(event.getResult().getTicket().getUrl()));
                    } else {
                        Components.toast(navigation_controller, "Не удалось выполнить", "error");
                    }

                } else {
                    Components.toast(navigation_controller, "Не удалось выполнить", "error");
                }
                break;
            // Online: a URL matching the fixed ticket-path string opens the in-app ticket view;
            // any other URL opens in a custom tab.
            case 5:
                if (event.getResult().getTicket().getUrl() != null) {
                    if (!event.getResult().getTicket().getUrl().isEmpty()) {
                        if (event.getResult().getTicket().getUrl().contains("facetoplace.app/ticket?")) {
                            Intent intent = new Intent(navigation_controller, ActivityWebViewEventShowTicket.class);
                            intent.putExtra("link", event.getResult().getTicket().getUrl());
                            navigation_controller.startActivity(intent);
                            Animatoo.animateFade(navigation_controller);
                        } else {
                            new CustomTabsIntent.Builder().build().launchUrl(requireContext(), Uri.parse(event.getResult().getTicket().getUrl()));
                        }
                    } else {
                        Components.toast(navigation_controller, "Не удалось выполнить", "error");
                    }

                } else {
                    Components.toast(navigation_controller, "Не удалось выполнить", "error");
                }
                break;
        }

    }

    /**
     * Builds the actions sheet for the current event: map and platform entries based on format,
     * plus either a leave option (ticket type 4) or a report option. Nothing opens while an edit
     * is running or before an event is loaded.
     */
    public void open_actions() {

        if (isInEditing || event == null) {
            return;
        }

        final AlertView view = new AlertView("Что будем делать?", "", AlertStyle.IOS);
        view.setTheme(AlertTheme.DARK);


        // Each entry is added only when the data it needs exists. The click lambdas check the
        // location again because a poll can replace event between building the sheet and the tap.
        switch (event.getResult().getFormat()) {
            case "live":
                if (event.getResult().getLocation().getAddress() != null && event.getResult().getLocation().getLatitude() != null && event.getResult().getLocation().getLongitude() != null && event.getResult().getLocation().getPointIcon() != null) {
                    view.addAction(new AlertAction("Показать на карте", AlertActionStyle.DEFAULT, action -> {
                        if (event.getResult().getLocation().getLatitude() != null && event.getResult().getLocation().getLongitude() != null && event.getResult().getLocation().getPointIcon() != null) {
                            MapObjectLocationManager.open(navigation_controller, event.getResult().getLocation().getLatitude(), event.getResult().getLocation().getLongitude(), event.getResult().getLocation().getPointIcon());
                        }
                    }));
                }
                break;
            case "online":
                if (event.getResult().getLocation().getPlatformUrl() != null) {
                    view.addAction(new AlertAction("Перейти на платформу", AlertActionStyle.DEFAULT, action -> {
                        if (event.getResult().getLocation().getPlatformUrl() != null) {
                            new CustomTabsIntent.Builder().build().launchUrl(requireContext(), Uri.parse(event.getResult().getLocation().getPlatformUrl()));
                        }
                    }));
                }
                break;
            case "hybrid":
                if (event.getResult().getLocation().getAddress() != null && event.getResult().getLocation().getLatitude() != null && event.getResult().getLocation().getLongitude() != null && event.getResult().getLocation().getPointIcon() != null) {
                    view.addAction(new AlertAction("Показать на карте", AlertActionStyle.DEFAULT, action -> {
                        if (event.getResult().getLocation().getLatitude() != null && event.getResult().getLocation().getLongitude() != null && event.getResult().getLocation().getPointIcon() != null) {
                            MapObjectLocationManager.open(navigation_controller, event.getResult().getLocation().getLatitude(), event.getResult().getLocation().getLongitude(), event.getResult().getLocation().getPointIcon());
                        }
                    }));
                }

                if (event.getResult().getLocation().getPlatformUrl() != null) {
                    view.addAction(new AlertAction("Перейти на платформу", AlertActionStyle.DEFAULT, action -> {
                        if (event.getResult().getLocation().getPlatformUrl() != null) {
                            new CustomTabsIntent.Builder().build().launchUrl(requireContext(), Uri.parse(event.getResult().getLocation().getPlatformUrl()));
                        }
                    }));
                }
                break;
        }


        // Type 4 is the state that shows the user's ticket, so leaving via refund is offered
        // there; any other type gets the report option instead.
        if (event.getResult().getTicket().getEventType() == 4) {
            view.addAction(new AlertAction("Отказаться от участия", AlertActionStyle.DEFAULT, action -> {
                refund();
            }));
        } else {
            view.addAction(new AlertAction("Сообщить о нарушении", AlertActionStyle.DEFAULT, action -> {

                // The report text is collected in an input dialog; the done listener is assigned
                // after show and is read when the button is pressed.
                ActivityInput activityInput = ActivityInput.newInstance();
                activityInput.title = "Сообщить о нарушении";
                activityInput.text = "Опишите нарушение";
                activityInput.show(navigation_controller.getSupportFragmentManager(), "input");
                activityInput.doneClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        String input_text = activityInput.input.getText().toString();

                        // Empty input does nothing and leaves the dialog open; non-empty input
                        // sends the report and closes the dialog at once, without waiting for the
                        // result.
                        if (!input_text.isEmpty()) {

                            isInEditing = true;

                            // The HUD is built from the tapped button's context and cannot be
                            // cancelled, so it stays until the report callback dismisses it.
                            hud = KProgressHUD.create(view.getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setBackgroundColor(Color.parseColor("#2B2A2A")).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

                            // Reports are sent with type "event" and event_id. Whatever the
                            // result, the HUD is dismissed, editing is unlocked and polling is
                            // rescheduled, and the server's text, when given, replaces the default
                            // toast.
                            ReportManager.send("event", input_text, event_id, new ReportManager.OnResultReportListener() {
                                @Override
                                public void onResult(Boolean status, String text) {
                                    if (hud.isShowing()) {
                                        hud.dismiss();
                                    }

                                    isInEditing = false;
                                    add_timer();

                                    if (status) {
                                        if (text != null) {
                                            Components.toast(navigation_controller, text);
                                        } else {
                                            Components.toast(navigation_controller, "Обращение отправлено");
                                        }
                                    } else {
                                        if (text != null) {
                                            Components.toast(navigation_controller, text, "error");
                                        } else {
                                            Components.toast(navigation_controller, "Не удалось отправить обращение", "error");
                                        }
                                    }
                                }
                            });

                            activityInput.dismiss();
                        }
                    }
                };


            }));
        }


        view.show(navigation_controller);
    }

    /**
     * Sends a refund request for event_id. Polling is paused and a HUD shown for the duration. On
     * status 1 it shows a toast and hands off to wait_update to reload the changed ticket state;
     * any other outcome dismisses the HUD, shows an error and resumes polling.
     */
    private void refund() {

        if (isInEditing) {
            return;
        }

        isInEditing = true;

        // The pending poll is cancelled so that a refresh cannot rebind the screen in the middle
        // of the request.
        if (timer != null) {
            timer.cancel();
        }

        hud = KProgressHUD.create(requireContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setBackgroundColor(Color.parseColor("#2B2A2A")).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        builder.add("id", event_id);
        builder.add("action", "refund");
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Event, builder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                // Editing is unlocked as soon as a response arrives, before it is parsed; only
                // status exactly 1 counts as success.
                isInEditing = false;

                try {
                    JSONObject jsonObject = new JSONObject(new String(data));
                    if (jsonObject.has("status")) {
                        if (jsonObject.getInt("status") == 1) {

                            Components.toast(navigation_controller, "Успешно");
                            wait_update();
                        } else {
                            if (hud.isShowing()) {
                                hud.dismiss();
                            }
                            Components.toast(navigation_controller, "Не удалось выполнить", "error");
                            add_timer();
                        }
                    } else {
                        if (hud.isShowing()) {
                            hud.dismiss();
                        }
                        Components.toast(navigation_controller, "Не удалось выполнить", "error");
                        add_timer();
                    }
                } catch (Exception e) {
                    if (hud.isShowing()) {
                        hud.dismiss();
                    }
                    Components.toast(navigation_controller, "Не удалось выполнить", "error");
                    add_timer();
                }
            }

            @Override
            public void onFailure() {
                if (hud.isShowing()) {
                    hud.dismiss();
                }

                isInEditing = false;
                Components.toast(navigation_controller, "Не удалось выполнить", "error");
                add_timer();
            }

            @Override
            public void onProgress(double progress) {

            }
        });
    }

    /**
     * Toggles the favorite state on the server. The CheckBox has already flipped itself when the
     * click arrives, so every failure path flips it back, while success re-fetches through
     * wait_update, whose bind sets the checkbox from the server's value.
     */
    private void favorite() {

        if (isInEditing) {
            return;
        }

        isInEditing = true;

        if (timer != null) {
            timer.cancel();
        }
        hud = KProgressHUD.create(requireContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setBackgroundColor(Color.parseColor("#2B2A2A")).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        builder.add("action", "touch");
        builder.add("type", "events");
        // The id sent here comes from the loaded response rather than event_id, so this needs
        // event to be non-null.
        builder.add("id", event.getResult().getId());
        // Goes to the favorites endpoint with action "touch" and type "events", unlike the other
        // edits, which use the event endpoint.
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Favorite, builder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {

                isInEditing = false;

                try {
                    JSONObject jsonObject = new JSONObject(new String(data));
                    if (jsonObject.has("status")) {
                        if (jsonObject.getInt("status") == 1) {
                            isInEditing = false;
                            wait_update();
                        } else {
                            if (hud.isShowing()) {
                                hud.dismiss();
                            }
                            favorite.setChecked(!favorite.isChecked());
                            isInEditing = false;
                            add_timer();
                        }
                    } else {
                        if (hud.isShowing()) {
                            hud.dismiss();
                        }
                        favorite.setChecked(!favorite.isChecked());
                        isInEditing = false;
                        add_timer();
                    }
                } catch (Exception e) {
                    if (hud.isShowing()) {
                        hud.dismiss();
                    }
                    favorite.setChecked(!favorite.isChecked());
                    isInEditing = false;
                    add_timer();
                }

            }

            @Override
            public void onFailure() {
                if (hud.isShowing()) {
                    hud.dismiss();
                }
                favorite.setChecked(!favorite.isChecked());
                isInEditing = false;
                add_timer();
            }

            @Override
            public void onProgress(double progress) {

            }
        });

    }

    /**
     * Posts a join request for event_id, used by both the free and the send ticket buttons. It
     * pauses polling and shows a HUD while the request runs; success hands off to wait_update.
     */
    private void invite() {

        if (isInEditing) {
            return;
        }

        isInEditing = true;

        if (timer != null) {
            timer.cancel();
        }
        hud = KProgressHUD.create(requireContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setBackgroundColor(Color.parseColor("#2B2A2A")).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        builder.add("id", event_id);
        builder.add("action", "join");
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Event, builder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {

                isInEditing = false;

                try {
                    JSONObject jsonObject = new JSONObject(new String(data));
                    if (jsonObject.has("status")) {
                        // Any positive status counts as success here, whereas refund and favorite
                        // accept only status 1.
                        if (jsonObject.getInt("status") > 0) {
                            wait_update();
                        } else {
                            if (hud.isShowing()) {
                                hud.dismiss();
                            }
                            Components.toast(navigation_controller, "Не удалось", "error");
                            add_timer();
                        }
                    } else {
                        if (hud.isShowing()) {
                            hud.dismiss();
                        }
                        Components.toast(navigation_controller, "Не удалось", "error");
                        add_timer();
                    }
                } catch (Exception e) {
                    if (hud.isShowing()) {
                        hud.dismiss();
                    }
                    Components.toast(navigation_controller, "Не удалось", "error");
                    add_timer();
                }

            }

            @Override
            public void onFailure() {
                if (hud.isShowing()) {
                    hud.dismiss();
                }
                Components.toast(navigation_controller, "Не удалось", "error");
                isInEditing = false;
                add_timer();
            }

            @Override
            public void onProgress(double progress) {

            }
        });
    }

    void open_profile(String userId) {
        UserProfileManager.open(navigation_controller, userId);
    }

    // Re-requests the event until the server reports success, giving up after three attempts
    private void wait_update() {

        // Once three requests have been made, the fourth call gives up: it resets the counter,
        // dismisses the HUD and shows an error toast without rebinding.
        if (wait_update_counter == 3) {
            wait_update_counter = 0;
            if (hud.isShowing()) {
                hud.dismiss();
            }
            Components.toast(navigation_controller, "Не удалось обновить страницу", "error");
            return;
        }
        // The counter goes up before each request, so calls with the counter at 0, 1 and 2 each
        // send one request.
        wait_update_counter = wait_update_counter + 1;


        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        builder.add("action", "get");
        builder.add("id", event_id);
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Event, builder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(data));
                    String json = String.valueOf(jsonObject);

                    Gson gson = new Gson();
                    GetEvent tmp = gson.fromJson(json, GetEvent.class);

                    // A missing status or any value other than 1 counts as not confirmed, and the
                    // next attempt starts at once with no delay; network failures and parse errors
                    // are retried the same way.
                    if (tmp.getStatus() == null) {
                        wait_update();
                        return;
                    }

                    if (tmp.getStatus() != 1) {
                        wait_update();
                        return;
                    }

                } catch (Exception e) {
                    wait_update();
                    return;
                }

                // Reset on success so that the next edit gets a full set of attempts.
                wait_update_counter = 0;

                try {
                    // The confirmed response is cached and bound through cache_load. Its fade-in
                    // end then schedules polling again, which the edit action had cancelled.
                    UrlCacher.getInstance().add(data, "event", event_id);
                    cache_load();

                    if (hud.isShowing()) {
                        hud.dismiss();
                    }

                } catch (Exception e) {
                    if (hud.isShowing()) {
                        hud.dismiss();
                    }

                    // If caching throws, it still binds from whatever is in the cache, after
                    // dismissing the HUD.
                    cache_load();
                }
            }

            @Override
            public void onFailure() {
                wait_update();
            }

            @Override
            public void onProgress(double progress) {

            }
        });
    }


}
