/*
 * Renders one place's page: avatar, blurred backdrop, name, expandable description, a face-stat
 * count with a gradient and a progress bar, lists of check-ins, gallery, reviews and advices, an
 * embedded web page, and an action sheet. All rendering goes through cache_load. It reads the
 * bytes cached under ("place", place_id), parses and checks them, fills the views, then fades the
 * content in. load posts a GetPlace request, and on success it writes the response to the cache
 * and calls cache_load again, so network data always reaches the screen through the cache. After
 * each render or failure, add_timer schedules the next load; active(false) and every edit request
 * cancel that timer. place_id must be set before the view is created, because onCreateView already
 * calls cache_load.
 */
package com.f2p.face2place.controllers.places;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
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
import com.f2p.face2place.controllers.facestat.FaceStatPayFragment;
import com.f2p.face2place.controllers.other.ActivityInput;
import com.f2p.face2place.controllers.webviews.WebViewChatFragment;
import com.f2p.face2place.handlers.adapters.place.PlaceAdvicesAdapter;
import com.f2p.face2place.handlers.adapters.place.PlaceCheckinsAdapter;
import com.f2p.face2place.handlers.adapters.place.PlaceGalleryAdapter;
import com.f2p.face2place.handlers.adapters.place.PlaceReviewsAdapter;
import com.f2p.face2place.handlers.jsonformats.GetPlace;
import com.f2p.face2place.managers.FaceStatPayManager;
import com.f2p.face2place.managers.ReportManager;
import com.f2p.face2place.managers.map.MapObjectLocationManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.GeocoderManager;
import com.f2p.face2place.managers.system.URLManager;
import com.google.gson.Gson;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.skydoves.balloon.ArrowOrientation;
import com.vanniktech.emoji.EmojiTextView;
import com.wang.avi.AVLoadingIndicatorView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A UniversalFragment whose inherited navigation_controller is used for pushing screens, showing
 * dialogs and changing window insets. Callers set place_id, and optionally open_fs_pay, before the
 * view exists.
 */
public class PlaceInfoFragment extends UniversalFragment {

    /**
     * Root of the inflated layout, kept so Glide can bind to it and later renders can look up the
     * verification badge.
     */
    private View view;

    /**
     * Last parsed response that passed every check in cache_load; null until the first successful
     * render. loading() uses null to decide whether the spinner is needed.
     */
    public GetPlace place;

    ///// main
    private ConstraintLayout scrollView_content_layout;
    private Toolbar toolbar;
    private ImageView avatar;
    private ScrollView scrollView;
    private TextView name;
    private EmojiTextView description;
    private TextView description_calc;
    private TextView facestat_value;
    private ProgressView facestat_progress;
    private RecyclerView checkins_recycler_view;
    private RecyclerView gallery_recycler_view;
    private RecyclerView reviews_recycler_view;
    private RecyclerView advices_recycler_view;
    private LinearLayout resize_info_layout;
    private TextView resize_info_text;
    private AVLoadingIndicatorView activityIndicator;
    private ImageView blure_background;
    private BlurView blurView;
    private WebView webView;
    private RelativeLayout blure_background_container;
    private Button message_button;
    private Button fs_pay_button;

    /**
     * Filtered copies of the server lists; each render clears and refills them before handing them
     * to the adapters.
     */
    private ArrayList<GetPlace.GetPlaceInfoGallery> gallery = new ArrayList<>();
    private ArrayList<GetPlace.GetPlaceInfoReviews> reviews = new ArrayList<>();
    private ArrayList<GetPlace.GetPlaceInfoCheakins> checkins = new ArrayList<>();
    public ArrayList<GetPlace.GetPlaceInfoAdvices> advices = new ArrayList<>();

    private PlaceCheckinsAdapter placeCheckinsAdapter;
    private PlaceGalleryAdapter placeGalleryAdapter;
    private PlaceReviewsAdapter placeReviewsAdapter;
    private PlaceAdvicesAdapter placeAdvicesAdapter;

    /**
     * One-shot refresh scheduled by add_timer; cancelled when the fragment goes to the background
     * and before each edit request.
     */
    Timer timer;
    /**
     * Created with the looper of the thread that builds the fragment; timer ticks and JavaScript
     * callbacks post through it so view work runs on that thread.
     */
    final Handler handler = new Handler();
    /**
     * Sent with every request and used as the cache key, so a place's data is stored and read
     * under this id.
     */
    public String place_id = "";


    /**
     * Set by active(false); while it is true add_timer schedules nothing, so background refreshes
     * stop.
     */
    private Boolean isInBackground = false;
    /**
     * False until the first render fades in; that fade sets it and starts a network load, and
     * later fades schedule a timer instead. active(true) reloads only when it is set.
     */
    public Boolean isLoading = false;
    /**
     * True while the description shows all lines, false while it is limited to five.
     */
    Boolean resize_status = false;
    /**
     * Mirrors the server's subscribed flag; picks the action-sheet label and whether the follow
     * request sends add or remove.
     */
    Boolean subscriptions_status = false;
    /**
     * Mirrors the server's favorite flag; only picks labels and toast texts, since the favorite
     * request always sends touch.
     */
    Boolean favorite_status = false;
    /**
     * Guards a pending edit: open_actions, subscription, favorite and actions return at once while
     * it is set, so only one such request runs at a time.
     */
    Boolean isInEditing = false;
    /**
     * Once set, later renders skip reloading the embedded page, so periodic refreshes don't reset
     * what the user is viewing there.
     */
    Boolean isWebLoading = false;
    /**
     * Remembers that the darker overlay is applied for the placeholder image, so a later real
     * image restores the normal overlay.
     */
    Boolean isBlackBlure = false;
    /**
     * Deep-link request to open the pay dialog; consumed by the next successful render.
     */
    public Boolean open_fs_pay = false;
    /**
     * Span count of the gallery grid as last set by a render; it starts at 0, so the first render
     * with any gallery items always installs a fresh layout manager.
     */
    Integer gallerySpan = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is attached by the fragment framework.
        view = inflater.inflate(R.layout.fragment_place_info, null);

        toolbar = view.findViewById(R.id.toolbar);

        avatar = view.findViewById(R.id.avatar);
        // Opens the full-screen gallery with the single avatar image, only when a real image (not
        // the placeholder) has been rendered.
        avatar.setOnClickListener(v -> {
            if (this.place != null && this.place.getPlace() != null && this.place.getPlace().getImage() != null && !this.place.getPlace().getImage().contains("place_placeholder_dark.png")) {
                ArrayList<GetGalleryListResult> list = new ArrayList<>();
                list.add(new GetGalleryListResult(this.place.getPlace().getImage()));
                GalleryListView.show(navigation_controller, list);
            }
        });
        // Tooltip for the badge, which cache_load shows only when the place has an owner.
        view.findViewById(R.id.verification_bage).setOnClickListener(v -> Components.tooltip("Владелец заведения подтвержден", v, ArrowOrientation.BOTTOM));

        name = view.findViewById(R.id.name);
        description = view.findViewById(R.id.description);
        description_calc = view.findViewById(R.id.description_calc);
        facestat_value = view.findViewById(R.id.facestat_value);
        facestat_progress = view.findViewById(R.id.facestat_progress);
        // Uses the same two colours as the gradient on the count text, so both show one colour
        // scheme.
        facestat_progress.init("#61A3FD", "#FE56BD");
        checkins_recycler_view = view.findViewById(R.id.checkins_recycler_view);
        gallery_recycler_view = view.findViewById(R.id.gallery_recycler_view);
        reviews_recycler_view = view.findViewById(R.id.reviews_recycler_view);
        advices_recycler_view = view.findViewById(R.id.advices_recycler_view);
        resize_info_layout = view.findViewById(R.id.resize_info_layout);
        resize_info_text = view.findViewById(R.id.resize_info_text);
        activityIndicator = view.findViewById(R.id.activityIndicator);

        scrollView = view.findViewById(R.id.scrollView);
        // Past half the avatar height the toolbar and status bar are hidden; back above it they
        // return. Example: a 600 px avatar hides them at scrollY 301 and shows them at 300.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (scrollY > (avatar.getHeight() / 2)) {
                    toolbar.setVisibility(View.GONE);

                    // API 30 and up use the insets controller; the bars come back briefly on a
                    // swipe. Older versions use the deprecated UI-visibility flags.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (navigation_controller.getWindow().getInsetsController() != null) {
                            navigation_controller.getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.statusBars());
                            navigation_controller.getWindow().getDecorView().getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                        }
                    } else {
                        navigation_controller.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
                    }
                } else {
                    toolbar.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (navigation_controller.getWindow().getInsetsController() != null) {
                            navigation_controller.getWindow().getDecorView().getWindowInsetsController().show(WindowInsets.Type.statusBars());
                        }
                    } else {
                        // Keeps the layout-stable/fullscreen flags so content still draws under
                        // the status bar once it is visible again.
                        navigation_controller.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                }
            }
        });

        blure_background = view.findViewById(R.id.blure_background);
        blurView = view.findViewById(R.id.blurView);
        blure_background_container = view.findViewById(R.id.blure_background_container);

        // The page runs JavaScript with DOM storage and a database, may open windows (handled by
        // CustomChromeClient), has a transparent background, and can call back through the
        // "listener" bridge that onPageFinished wires up.
        webView = view.findViewById(R.id.webView);
        webView.setWebViewClient(new CustomBrowserClient());
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new CustomChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setBackgroundColor(0x00000000);
        webView.addJavascriptInterface(new JsInterface(), "listener");

        message_button = view.findViewById(R.id.message_button);
        // Pushes the chat screen only when the chat URL is present, non-empty and passes
        // Components.isValidURL.
        message_button.setOnClickListener(v -> {
            if (place != null && place.getPlace() != null && place.getPlace().getChat() != null && place.getPlace().getChat().getUrl() != null && !place.getPlace().getChat().getUrl().isEmpty() && Components.isValidURL(place.getPlace().getChat().getUrl())) {
                WebViewChatFragment webViewChatFragment = new WebViewChatFragment();
                webViewChatFragment.link = place.getPlace().getChat().getUrl();
                navigation_controller.push(webViewChatFragment, place.getPlace().getChat().getUrl());
            }
        });

        fs_pay_button = view.findViewById(R.id.fs_pay_button);
        fs_pay_button.setOnClickListener(v -> {
            // Does nothing until a place has been rendered.
            if (place == null || place.getPlace() == null) return;
            FaceStatPayFragment faceStatPayFragment = FaceStatPayFragment.newInstance();
            // Pay data is built from place_id, image, name and the face-stat count, as in
            // open_fs_deeplink.
            faceStatPayFragment.data = new FaceStatPayManager.GetPayStat(place_id, place.getPlace().getImage(), place.getPlace().getName(), String.valueOf(place.getPlace().getFacestat().getCount()));
            faceStatPayFragment.show(navigation_controller.getSupportFragmentManager(), "fs_pay");
        });

        scrollView_content_layout = view.findViewById(R.id.scrollView_content_layout);

        // The adapters must exist before cache_load runs below, because rendering calls setItems
        // on them.
        initCheckinsRecyclerView();
        initGalleryRecyclerView();
        initReviewsRecyclerView();
        initAdvicesRecyclerView();

        // Installs the toolbar as the action bar with a back arrow and no title. Its top padding
        // equals the window's top inset, so its content sits below the status bar.
        if (navigation_controller != null) {
            navigation_controller.setSupportActionBar(toolbar);
            Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigation_controller.onBackPressed();
                }
            });
            toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);
            toolbar.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (navigation_controller.getWindow().getInsetsController() != null) {
                    navigation_controller.getWindow().getDecorView().getWindowInsetsController().show(WindowInsets.Type.statusBars());
                }
            } else {
                navigation_controller.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }

        view.findViewById(R.id.open_map).setOnClickListener(this::open_map);
        resize_info_layout.setOnClickListener(this::resize_info);
        view.findViewById(R.id.open_actions).setOnClickListener(this::open_actions);

        // The blur covers the container holding the backdrop image, with radius 20 and a black
        // overlay at alpha 225. Auto-update is off, so it is not redrawn on every frame.
        blurView.setupWith(blure_background_container)
                .setFrameClearDrawable(blure_background_container.getBackground())
                .setBlurAlgorithm(new RenderScriptBlur(requireContext()))
                .setBlurRadius(20f)
                .setBlurAutoUpdate(false)
                .setOverlayColor(Color.argb(225, 0, 0, 0))
                .setHasFixedTransformationMatrix(false);

        // Content stays invisible until a render fades it in; cache_load either renders cached
        // data now or starts the spinner and a request.
        scrollView.setAlpha(0f);
        cache_load();
        return view;
    }


    /**
     * Keeps link navigation inside this WebView. Returning true means WebView never handles a link
     * on its own, so a link that fails Components.isValidURL is simply dropped.
     */
    public class CustomBrowserClient extends WebViewClient {
        /**
         * URL of the page most recently started. Error handlers compare against it so a failing
         * subresource does not hide the view; only the main page failing, or an error before any
         * page started, does.
         */
        String saved_url = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (Components.isValidURL(request.getUrl().toString())) {
                view.loadUrl(request.getUrl().toString());
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            saved_url = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after each page load. It registers a window message listener that passes data
            // posted from the page's own origin, as a JSON string, to listener.receiveMessage.
            String javascript = "javascript:(function() {" +
                    "window.parent.addEventListener ('message', function(e) { " +
                    "if (e.origin !== window.location.origin) { return; } " +
                    "listener.receiveMessage(JSON.stringify(event.data));" +
                    "});})()";
            // A javascript: URL runs the script in the current page instead of navigating away.
            view.loadUrl(javascript);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty()) {
                webView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty()) {
                webView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Instead of creating a child WebView, asks for the href of the focused link (delivered in the
     * message's "url" field) and opens it in a Custom Tab. resultMsg is never sent, so no new
     * window is created, and any exception from parsing or launching is swallowed.
     */
    public class CustomChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Message message = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(message);
            String url = message.getData().getString("url");
            try {
                CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
                intent.launchUrl(view.getContext(), Uri.parse(url));
            } catch (Exception ex) {
            }
            return true;
        }
    }

    /**
     * Bridge exposed to page script as "listener". WebView calls JavascriptInterface methods on a
     * background thread, so the work is posted to handler before views and place are read.
     */
    private class JsInterface {
        @JavascriptInterface
        public void receiveMessage(String data) {
            handler.post(() -> {
                // Ignores messages once the WebView is destroyed, before a place is rendered, or
                // when the current page is not the same origin as the place's info URL.
                if (webView == null || place == null || place.getPlace() == null || !Components.isSameOrigin(webView.getUrl(), place.getPlace().getInfo())) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Only objects with action, type and url, and with action equal to open_frame,
                    // reach URLManager.open; other JSON and malformed data are ignored.
                    if (jsonObject.has("action") && jsonObject.has("type") && jsonObject.has("url")) {
                        if (jsonObject.getString("action").equals("open_frame")) {
                            URLManager.open(jsonObject.getString("url"), jsonObject.getString("type"));
                        }
                    }
                } catch (JSONException ex) {
                }
            });
        }
    }

    /**
     * With true: marks the fragment as foreground, updates the tab indicator and reloads if the
     * first render has finished. It also hides the bars again if the view is scrolled past the
     * threshold but the toolbar is showing. With false: stops refreshes and restores the toolbar
     * and status bar so the next screen does not inherit hidden bars.
     */
    @Override
    public void active(Boolean bool) {
        if (bool) {
            DelegateControllers.tabController.changeCenterIndicator("Checkin");
            isInBackground = false;
            if (isLoading) {
                load();
            }
            if (scrollView != null) {
                if (scrollView.getScrollY() > (avatar.getHeight() / 2) && toolbar.getVisibility() == View.VISIBLE) {
                    toolbar.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (navigation_controller.getWindow().getInsetsController() != null) {
                            navigation_controller.getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.statusBars());
                            navigation_controller.getWindow().getDecorView().getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                        }
                    } else {
                        navigation_controller.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
                    }
                }
            }
        } else {
            isInBackground = true;
            if (timer != null) {
                timer.cancel();
            }
            if (toolbar != null) {
                if (toolbar.getVisibility() != View.VISIBLE) {
                    toolbar.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (navigation_controller.getWindow().getInsetsController() != null) {
                            navigation_controller.getWindow().getDecorView().getWindowInsetsController().show(WindowInsets.Type.statusBars());
                        }
                    } else {
                        navigation_controller.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                }
            }
        }
    }


    /**
     * Schedules a single load after Components.getCollectionTime() milliseconds, only while in the
     * foreground, with AutoUpdate started and save mode off. Each render and failure path calls
     * this again, which forms the periodic refresh loop. Timer(false) runs the task on a
     * non-daemon thread.
     */
    private void add_timer() {
        if (!isInBackground && AutoUpdate.isStarted && !ProfileManager.isSaveMode()) {
            timer = new Timer(false);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the timer thread; posting moves load onto the handler's
                    // thread because it touches views.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    });
                }
            };
            timer.schedule(timerTask, Components.getCollectionTime());
        }
    }


    /**
     * No cache entry: shows the spinner and requests at once. An entry with no place, or with a
     * required field missing, keeps the current screen and retries later if something was already
     * rendered; otherwise it shows the spinner and waits for the timer. Any exception while
     * parsing or rendering is handled the same way as missing data.
     */
    public void cache_load() {
        byte[] cache_data = UrlCacher.getInstance().get("place", place_id);
        if (cache_data == null) {
            loading(true);
        } else {
            try {
                // Bytes are parsed into a JSONObject first, so text that is not valid JSON throws
                // here and ends in the catch below, before Gson maps the text to GetPlace.
                GetPlace getPlace = new Gson().fromJson(String.valueOf(new JSONObject(new String(cache_data))), GetPlace.class);
                if (getPlace.getPlace() == null) {
                    if (place != null) {
                        add_timer();
                    } else {
                        loading(false);
                    }
                    return;
                }

                // Fields every render reads without further checks; the response is rejected
                // before anything on screen changes.
                if (getPlace.getPlace().getImage() == null || getPlace.getPlace().getName() == null || getPlace.getPlace().getDescription() == null || getPlace.getPlace().getFacestat() == null || getPlace.getPlace().getFacestat().getCount() == null || getPlace.getPlace().getGallery() == null || getPlace.getPlace().getReviews() == null || getPlace.getPlace().getUserCheakins() == null || getPlace.getPlace().getSubscribed() == null || getPlace.getPlace().getFavorite() == null) {
                    if (place != null) {
                        add_timer();
                    } else {
                        loading(false);
                    }
                    return;
                }

                // Assigned only after the checks, so place never holds a response that failed
                // them.
                place = getPlace;
                Glide.with(view).load(place.getPlace().getImage()).priority(Priority.HIGH).encodeQuality(50).into(avatar);
                Glide.with(view).load(place.getPlace().getImage()).priority(Priority.HIGH).encodeQuality(50).into(blure_background);
                // The placeholder image gets a darker overlay (alpha 250). A real image restores
                // 225 only if the dark overlay had been applied.
                if (place.getPlace().getImage().contains("place_placeholder_dark.png")) {
                    isBlackBlure = true;
                    blurView.setOverlayColor(Color.argb(250, 0, 0, 0));
                } else if (isBlackBlure) {
                    blurView.setOverlayColor(Color.argb(225, 0, 0, 0));
                }
                name.setText(place.getPlace().getName());
                description.setText(place.getPlace().getDescription());
                description_calc.setText(place.getPlace().getDescription());
                // The line count is read in a post, after layout. More than 5 lines shows the
                // expand link, matching the 5-line limit resize_info restores; for example, 7
                // lines shows the link and 4 hides it.
                description_calc.post(new Runnable() {
                    @Override
                    public void run() {
                        if (description_calc.getLineCount() > 5) {
                            resize_info_layout.setVisibility(View.VISIBLE);
                        } else {
                            resize_info_layout.setVisibility(View.GONE);
                        }
                    }
                });
                facestat_value.setText(String.valueOf(place.getPlace().getFacestat().getCount()));
                // The gradient runs from x=0 to the measured text width, so both colours span
                // exactly the digits. For example, text measuring 80 px places the pink end at
                // x=80.
                float textWidth = facestat_value.getPaint().measureText(String.valueOf(place.getPlace().getFacestat().getCount()));

                Shader textShader = new LinearGradient(0, 0, textWidth, facestat_value.getTextSize(),
                        new int[]{Color.parseColor("#61A3FD"), Color.parseColor("#FE56BD")}, null, Shader.TileMode.CLAMP);
                facestat_value.getPaint().setShader(textShader);
                // The percent is truncated to an int, then divided by 100 to get the bar fraction;
                // for example, 73.9 becomes 73, which becomes 0.73.
                float percent = Float.valueOf(place.getPlace().getFacestat().getPercent().intValue()) / 100;
                facestat_progress.set(percent);

                // Items missing id, chId, file or thumbnail are dropped before display.
                gallery.clear();
                if (place.getPlace().getGallery().size() != 0) {
                    for (GetPlace.GetPlaceInfoGallery getPlaceInfoGallery : place.getPlace().getGallery()) {
                        if (getPlaceInfoGallery.getId() != null && getPlaceInfoGallery.getChId() != null && getPlaceInfoGallery.getFile() != null && getPlaceInfoGallery.getThumbnail() != null) {
                            gallery.add(getPlaceInfoGallery);
                        }
                    }
                }
                if (gallery.size() > 0) {
                    gallery_recycler_view.setVisibility(View.VISIBLE);

                    // More than three items use a two-row horizontal grid, otherwise one row; for
                    // example, 4 items take two rows and 3 take one. The layout manager is
                    // replaced only when the span changes, which keeps the scroll position across
                    // refreshes.
                    if (gallery.size() > 3) {
                        if (gallerySpan != 2) {
                            gallerySpan = 2;
                            gallery_recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 2, RecyclerView.HORIZONTAL, false));
                        }
                    } else {
                        if (gallerySpan != 1) {
                            gallerySpan = 1;
                            gallery_recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 1, RecyclerView.HORIZONTAL, false));
                        }
                    }
                } else {
                    gallery_recycler_view.setVisibility(View.GONE);
                }
                // Called even for an empty list, so the adapter drops items from an earlier
                // render.
                placeGalleryAdapter.setItems(gallery);

                reviews.clear();
                if (place.getPlace().getReviews().size() != 0) {
                    for (GetPlace.GetPlaceInfoReviews getPlaceInfoReviews : place.getPlace().getReviews()) {
                        if (getPlaceInfoReviews.getUid() != null && getPlaceInfoReviews.getName() != null && getPlaceInfoReviews.getText() != null && getPlaceInfoReviews.getAvatar() != null) {
                            reviews.add(getPlaceInfoReviews);
                        }
                    }
                }
                // Check-ins need only id and avatar; reviews need uid, name, text and avatar.
                checkins.clear();
                if (place.getPlace().getUserCheakins().size() != 0) {
                    for (GetPlace.GetPlaceInfoCheakins getPlaceInfoCheakins : place.getPlace().getUserCheakins()) {
                        if (getPlaceInfoCheakins.getId() != null && getPlaceInfoCheakins.getAvatar() != null) {
                            checkins.add(getPlaceInfoCheakins);
                        }
                    }
                }
                // Advices need id, title, price, text, cover and face-stat; the adapter also
                // receives place_id.
                advices.clear();
                if (place.getPlace().getAdvices().size() != 0) {
                    for (GetPlace.GetPlaceInfoAdvices getPlaceInfoAdvices : place.getPlace().getAdvices()) {
                        if (getPlaceInfoAdvices.getId() != null && getPlaceInfoAdvices.getTitle() != null && getPlaceInfoAdvices.getPrice() != null && getPlaceInfoAdvices.getText() != null && getPlaceInfoAdvices.getCover() != null && getPlaceInfoAdvices.getFacestat() != null) {
                            advices.add(getPlaceInfoAdvices);
                        }
                    }
                }

                // An empty check-in list is made invisible rather than gone, so it keeps its space
                // in the layout, unlike the other lists.
                if (checkins.isEmpty()) {
                    checkins_recycler_view.setVisibility(View.INVISIBLE);
                } else {
                    placeCheckinsAdapter.setItems(checkins);
                    checkins_recycler_view.setVisibility(View.VISIBLE);
                }
                if (reviews.isEmpty()) {
                    reviews_recycler_view.setVisibility(View.GONE);
                } else {
                    placeReviewsAdapter.setItems(reviews);
                    reviews_recycler_view.setVisibility(View.VISIBLE);
                }
                if (advices.isEmpty()) {
                    advices_recycler_view.setVisibility(View.GONE);
                } else {
                    placeAdvicesAdapter.setItems(advices, place_id);
                    advices_recycler_view.setVisibility(View.VISIBLE);
                }

                if (place.getPlace().getOwner() != null) {
                    view.findViewById(R.id.verification_bage).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.verification_bage).setVisibility(View.GONE);
                }

                // A non-empty info URL is loaded once per fragment; a null or empty one hides the
                // page.
                if (place.getPlace().getInfo() != null) {
                    if (!place.getPlace().getInfo().isEmpty()) {
                        if (!isWebLoading) {
                            isWebLoading = true;
                            webView.setVisibility(View.VISIBLE);
                            webView.loadUrl(place.getPlace().getInfo());
                        }
                    } else {
                        webView.setVisibility(View.GONE);
                    }
                } else {
                    webView.setVisibility(View.GONE);
                }

                // The server's flags replace any local change made after a successful edit.
                subscriptions_status = place.getPlace().getSubscribed();
                favorite_status = place.getPlace().getFavorite();

                // The deep link is handled after a full render, so the pay dialog has image, name
                // and count to show.
                if (open_fs_pay) {
                    open_fs_deeplink();
                }

                // Without full map data the geocoder step is skipped
                if (place.getPlace().getGeocoders() != null) {
                    // When the server sends a geocoder list, the placemark is sent only if the
                    // list is empty or lacks "android". When the list is absent, it is sent
                    // whenever map data is complete.
                    if (place.getPlace().getGeocoders().isEmpty() || !place.getPlace().getGeocoders().contains("android")) {
                        if (place.getPlace().getMap() != null && place.getPlace().getMap().getPointIcon() != null && place.getPlace().getMap().getLocation() != null && place.getPlace().getMap().getLocation().getLatitude() != null && place.getPlace().getMap().getLocation().getLongitude() != null) {
                            GeocoderManager.getInstance().sendPlacemark(place.getPlace().getMap().getLocation().getLatitude(), place.getPlace().getMap().getLocation().getLongitude(), place_id);
                        }
                    }
                } else {
                    if (place.getPlace().getMap() != null && place.getPlace().getMap().getPointIcon() != null && place.getPlace().getMap().getLocation() != null && place.getPlace().getMap().getLocation().getLatitude() != null && place.getPlace().getMap().getLocation().getLongitude() != null) {
                        GeocoderManager.getInstance().sendPlacemark(place.getPlace().getMap().getLocation().getLatitude(), place.getPlace().getMap().getLocation().getLongitude(), place_id);
                    }
                }

                // Fades in over 300 ms on every render, including when already visible. At the
                // end, the first render sets isLoading and fetches fresh data; later renders
                // schedule the next refresh unless save mode is on.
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
            } catch (Exception ex) {
                // Any exception from parsing or rendering is treated like a missing response.
                loading(false);
            }
        }
    }

    /**
     * Opens the pay dialog only when image, name and count are present. The flag is cleared either
     * way, so one deep link opens the dialog at most once.
     */
    void open_fs_deeplink() {
        if (place != null) {
            if (place.getPlace() != null && place.getPlace().getImage() != null && place.getPlace().getName() != null && place.getPlace().getFacestat() != null && place.getPlace().getFacestat().getCount() != null) {
                FaceStatPayFragment faceStatPayFragment = FaceStatPayFragment.newInstance();
                faceStatPayFragment.data = new FaceStatPayManager.GetPayStat(place_id, place.getPlace().getImage(), place.getPlace().getName(), String.valueOf(place.getPlace().getFacestat().getCount()));
                faceStatPayFragment.show(navigation_controller.getSupportFragmentManager(), "fs_pay");
            }
        }
        open_fs_pay = false;
    }


    /**
     * dp = px / (densityDpi / 160); for example, 300 px at 480 dpi gives 100 dp.
     */
    public float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Difference between the real and usable display heights, or 0 when they are equal; for
     * example, 2400 real and 2280 usable gives 120.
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
     * With content already shown, only schedules a refresh. Otherwise it hides the content, shows
     * the spinner, then loads now (true) or waits for the timer (false).
     */
    void loading(Boolean is_load) {
        if (place != null) {
            add_timer();
        } else {
            scrollView.setAlpha(0f);
            activityIndicator.setVisibility(View.VISIBLE);
            activityIndicator.smoothToShow();

            if (is_load) {
                load();
            } else {
                add_timer();
            }
        }
    }

    /**
     * Does nothing until AutoUpdate has started. In save mode it fetches only while nothing is
     * visible, so the first load still happens but refreshes do not.
     */
    public void load() {
        if (!AutoUpdate.isStarted) {
            return;
        }

        // Alpha is exactly 1 only after a render's fade-in has completed.
        if (scrollView.getAlpha() == 1 && ProfileManager.isSaveMode()) {
            return;
        }

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("token", AccountsManager.getToken());
        formBuilder.add("place_id", place_id);

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.GetPlace, formBuilder, new ConnectionListener() {
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFailure() {
                // No retry count; each failure just schedules the next attempt.
                add_timer();
            }

            @Override
            public void onSuccess(byte[] data) {
                // On success the spinner is hidden, the response replaces the cache entry and
                // cache_load renders it; any exception there is swallowed.
                activityIndicator.hide();
                activityIndicator.setVisibility(View.GONE);
                try {
                    UrlCacher.getInstance().add(data, "place", place_id);
                    cache_load();
                } catch (Exception ex) {
                }
            }
        });
    }


    /**
     * Horizontal list with fixed size and 20 cached item views; the adapter gets this fragment as
     * its parent.
     */
    private void initCheckinsRecyclerView() {
        checkins_recycler_view.setHasFixedSize(true);
        checkins_recycler_view.setItemViewCacheSize(20);
        checkins_recycler_view.setDrawingCacheEnabled(true);
        checkins_recycler_view.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        placeCheckinsAdapter = new PlaceCheckinsAdapter();
        placeCheckinsAdapter.parent = this;
        checkins_recycler_view.setAdapter(placeCheckinsAdapter);
    }

    private void initGalleryRecyclerView() {
        gallery_recycler_view.setHasFixedSize(true);
        gallery_recycler_view.setItemViewCacheSize(20);
        gallery_recycler_view.setDrawingCacheEnabled(true);
        // Starts as a two-row grid; renders swap it for one row when there are three or fewer
        // items.
        gallery_recycler_view.setLayoutManager(new GridLayoutManager(requireContext(), 2, RecyclerView.HORIZONTAL, false));
        placeGalleryAdapter = new PlaceGalleryAdapter();
        placeGalleryAdapter.parent = this;
        gallery_recycler_view.setAdapter(placeGalleryAdapter);
    }

    private void initReviewsRecyclerView() {
        reviews_recycler_view.setHasFixedSize(true);
        reviews_recycler_view.setItemViewCacheSize(20);
        reviews_recycler_view.setDrawingCacheEnabled(true);
        reviews_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        placeReviewsAdapter = new PlaceReviewsAdapter();
        placeReviewsAdapter.parent = this;
        reviews_recycler_view.setAdapter(placeReviewsAdapter);
    }

    private void initAdvicesRecyclerView() {
        advices_recycler_view.setHasFixedSize(true);
        advices_recycler_view.setItemViewCacheSize(20);
        advices_recycler_view.setDrawingCacheEnabled(true);
        // The advices list uses the default vertical orientation, unlike the other three.
        advices_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));
        placeAdvicesAdapter = new PlaceAdvicesAdapter();
        placeAdvicesAdapter.parent = this;
        advices_recycler_view.setAdapter(placeAdvicesAdapter);
    }


    private void open_map(View view) {
        // Does nothing until a rendered place has full map data.
        if (place == null || place.getPlace() == null || place.getPlace().getMap() == null || place.getPlace().getMap().getPointIcon() == null || place.getPlace().getMap().getLocation() == null || place.getPlace().getMap().getLocation().getLatitude() == null || place.getPlace().getMap().getLocation().getLongitude() == null) {
            return;
        }
        MapObjectLocationManager.open(navigation_controller, place.getPlace().getMap().getLocation().getLatitude(), place.getPlace().getMap().getLocation().getLongitude(), place.getPlace().getMap().getPointIcon());
    }

    /**
     * Toggles between the 5-line limit and no limit, switching the link label to match; the link
     * itself is shown only when cache_load measured more than 5 lines.
     */
    private void resize_info(View view) {
        if (resize_status) {
            resize_status = false;
            resize_info_text.setText("Читать дальше");
            description.setMaxLines(5);
        } else {
            resize_status = true;
            resize_info_text.setText("Свернуть описание");
            description.setMaxLines(Integer.MAX_VALUE);
        }
    }

    /**
     * Rebuilds the sheet from current state on each call and ignores calls while an edit is
     * pending. Subscribe and favorite entries always appear. Share appears only with a link and
     * manage only with permissions. Report and closed entries appear unless the owner is the
     * current user. The owner-confirm entry appears only when there is no owner. The view argument
     * is unused, so violations_list can call this with null.
     */
    public void open_actions(View view) {
        if (isInEditing) {
            return;
        }

        AlertView alertView = new AlertView("Что будем делать?", "", AlertStyle.IOS);
        alertView.setTheme(AlertTheme.DARK);

        alertView.addAction(new AlertAction(!subscriptions_status ? "Подписаться на страницу" : "Отписаться от страницы", AlertActionStyle.DEFAULT, action -> {
            subscription();
        }));

        alertView.addAction(new AlertAction(!favorite_status ? "Добавить в избранное" : "Удалить из избранного", AlertActionStyle.DEFAULT, action -> {
            favorite();
        }));

        if (place != null && place.getPlace() != null) {
            if (place.getPlace().getLink() != null) {
                alertView.addAction(new AlertAction("Поделиться", AlertActionStyle.DEFAULT, action -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, place.getPlace().getLink());
                        // Shares the place link as plain text through a chooser; any exception
                        // from starting it is ignored.
                        startActivity(Intent.createChooser(intent, "Поделиться ссылкой"));
                    } catch (Exception ex) {
                    }
                }));
            }

            if (place.getPlace().getUserPermissions() != null && !place.getPlace().getUserPermissions().isEmpty()) {
                alertView.addAction(new AlertAction("Управление", AlertActionStyle.DEFAULT, action -> {
                    PlaceManagerFragment placeManagerFragment = new PlaceManagerFragment();
                    // The manager screen gets this fragment as its parent.
                    placeManagerFragment.parent = this;
                    navigation_controller.push(placeManagerFragment, "place_manager");
                }));
            }

            if (place.getPlace().getOwner() != null) {
                if (!place.getPlace().getOwner().equals(ProfileManager.getID())) {
                    alertView.addAction(new AlertAction("Сообщить о неточности", AlertActionStyle.DEFAULT, action -> {
                        violations_list();
                    }));
                    alertView.addAction(new AlertAction("Место больше не существует", AlertActionStyle.NEGATIVE, action -> {
                        ActivityInput activityInput = ActivityInput.newInstance();
                        activityInput.title = "Как давно?";
                        activityInput.text = "Как давно закрылось это заведение?";
                        activityInput.show(navigation_controller.getSupportFragmentManager(), "input");
                        activityInput.doneClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String text = activityInput.input.getText().toString();
                                // The closure report is sent even with empty text, unlike most
                                // entries in violations_list.
                                actions("place_warn_exist", text);
                                activityInput.dismiss();
                            }
                        };
                    }));
                }
            } else {
                // The owner-confirm entry opens only a non-empty URL that passes
                // Components.isValidURL.
                if (place != null && place.getPlace() != null && place.getPlace().getOwnerConfirmUrl() != null && !place.getPlace().getOwnerConfirmUrl().isEmpty() && Components.isValidURL(place.getPlace().getOwnerConfirmUrl())) {
                    alertView.addAction(new AlertAction("Я владелец этого места", AlertActionStyle.DEFAULT, action -> {
                        WebViewChatFragment webViewChatFragment = new WebViewChatFragment();
                        webViewChatFragment.link = place.getPlace().getOwnerConfirmUrl();
                        navigation_controller.push(webViewChatFragment, place.getPlace().getOwnerConfirmUrl());
                    }));
                }
                alertView.addAction(new AlertAction("Сообщить о неточности", AlertActionStyle.DEFAULT, action -> {
                    violations_list();
                }));
                alertView.addAction(new AlertAction("Место больше не существует", AlertActionStyle.NEGATIVE, action -> {
                    ActivityInput activityInput = ActivityInput.newInstance();
                    activityInput.title = "Как давно?";
                    activityInput.text = "Как давно закрылось это заведение?";
                    activityInput.show(navigation_controller.getSupportFragmentManager(), "input");
                    activityInput.doneClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String text = activityInput.input.getText().toString();
                            actions("place_warn_exist", text);
                            activityInput.dismiss();
                        }
                    };
                }));
            }
        }

        alertView.show(navigation_controller);
    }


    /**
     * Sends add or remove depending on the current flag. The refresh timer is cancelled first so
     * no load runs during the request. Status 1 flips the flag and reloads; any other status, a
     * missing status, a parse error or a failed request shows an error for the attempted action
     * and reschedules. isInEditing is cleared in every callback.
     */
    private void subscription() {
        if (isInEditing) {
            return;
        }

        isInEditing = true;
        if (timer != null) {
            timer.cancel();
        }

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("token", AccountsManager.getToken());
        formBuilder.add("id", place_id);
        // The label the user saw in open_actions came from the same flag, so the request matches
        // the tapped entry.
        if (!subscriptions_status) {
            formBuilder.add("action", "add");
        } else {
            formBuilder.add("action", "remove");
        }

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Follow, formBuilder, new ConnectionListener() {
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFailure() {
                isInEditing = false;
                if (!subscriptions_status) {
                    Components.toast(navigation_controller, "Не удалось подписаться", "error");
                } else {
                    Components.toast(navigation_controller, "Не удалось отписаться", "error");
                }
                add_timer();
            }

            @Override
            public void onSuccess(byte[] data) {
                isInEditing = false;
                try {
                    JSONObject jsonObject = new JSONObject(new String(data));
                    if (jsonObject.has("status")) {
                        if (jsonObject.getInt("status") == 1) {
                            if (!subscriptions_status) {
                                Components.toast(navigation_controller, "Готово");
                                subscriptions_status = true;
                            } else {
                                Components.toast(navigation_controller, "Готово");
                                subscriptions_status = false;
                            }
                            load();
                        } else {
                            if (!subscriptions_status) {
                                Components.toast(navigation_controller, "Не удалось подписаться", "error");
                            } else {
                                Components.toast(navigation_controller, "Не удалось отписаться", "error");
                            }
                            add_timer();
                        }
                    } else {
                        if (!subscriptions_status) {
                            Components.toast(navigation_controller, "Не удалось подписаться", "error");
                        } else {
                            Components.toast(navigation_controller, "Не удалось отписаться", "error");
                        }
                        add_timer();
                    }
                } catch (Exception ex) {
                    if (!subscriptions_status) {
                        Components.toast(navigation_controller, "Не удалось подписаться", "error");
                    } else {
                        Components.toast(navigation_controller, "Не удалось отписаться", "error");
                    }
                    add_timer();
                }
            }
        });
    }

    /**
     * Always sends action "touch" with type "places", so the server decides whether to add or
     * remove. The local flag only picks the toast text and is flipped on status 1. The guard,
     * timer cancellation and rescheduling work as in subscription.
     */
    private void favorite() {
        if (isInEditing) {
            return;
        }

        isInEditing = true;
        if (timer != null) {
            timer.cancel();
        }

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("token", AccountsManager.getToken());
        formBuilder.add("id", place_id);
        formBuilder.add("action", "touch");
        formBuilder.add("type", "places");

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Favorite, formBuilder, new ConnectionListener() {
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFailure() {
                isInEditing = false;
                if (!favorite_status) {
                    Components.toast(navigation_controller, "Не удалось добавить", "error");
                } else {
                    Components.toast(navigation_controller, "Не удалось удалить", "error");
                }
                add_timer();
            }

            @Override
            public void onSuccess(byte[] data) {
                isInEditing = false;
                try {
                    JSONObject jsonObject = new JSONObject(new String(data));
                    if (jsonObject.has("status")) {
                        if (jsonObject.getInt("status") == 1) {
                            if (!favorite_status) {
                                favorite_status = true;
                                Components.toast(navigation_controller, "Добавлено");
                            } else {
                                favorite_status = false;
                                Components.toast(navigation_controller, "Удалено");
                            }
                            load();
                        } else {
                            if (!favorite_status) {
                                Components.toast(navigation_controller, "Не удалось добавить");
                            } else {
                                Components.toast(navigation_controller, "Не удалось удалить");
                            }
                            add_timer();
                        }
                    } else {
                        if (!favorite_status) {
                            Components.toast(navigation_controller, "Не удалось добавить", "error");
                        } else {
                            Components.toast(navigation_controller, "Не удалось удалить", "error");
                        }
                        add_timer();
                    }
                } catch (Exception ex) {
                    if (!favorite_status) {
                        Components.toast(navigation_controller, "Не удалось добавить", "error");
                    } else {
                        Components.toast(navigation_controller, "Не удалось удалить", "error");
                    }
                    add_timer();
                }
            }
        });
    }


    /**
     * Each entry collects text with an input dialog, then calls actions with its report type.
     * Wrong info, moved and other keep the dialog open until text is entered. Closed accepts empty
     * text. Duplicate sends at once with empty text. Back reopens the main action sheet.
     */
    private void violations_list() {
        AlertView alertView = new AlertView("О чем вы хотите сообщить?", "", AlertStyle.IOS);
        alertView.setTheme(AlertTheme.DARK);

        alertView.addAction(new AlertAction("Неверная информация", AlertActionStyle.DEFAULT, action -> {
            ActivityInput activityInput = ActivityInput.newInstance();
            activityInput.title = "Неверная информация";
            activityInput.text = "Уточните, что нам исправить";
            activityInput.show(navigation_controller.getSupportFragmentManager(), "input");
            activityInput.doneClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = activityInput.input.getText().toString();
                    if (!text.isEmpty()) {
                        actions("place_warn_info", text);
                        activityInput.dismiss();
                    }
                }
            };
        }));

        alertView.addAction(new AlertAction("Место не существует", AlertActionStyle.DEFAULT, action -> {
            ActivityInput activityInput = ActivityInput.newInstance();
            activityInput.title = "Как давно?";
            activityInput.text = "Как давно закрылось это заведение?";
            activityInput.show(navigation_controller.getSupportFragmentManager(), "input");
            activityInput.doneClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = activityInput.input.getText().toString();
                    actions("place_warn_exist", text);
                    activityInput.dismiss();
                }
            };
        }));

        alertView.addAction(new AlertAction("Переехало в новое место", AlertActionStyle.DEFAULT, action -> {
            ActivityInput activityInput = ActivityInput.newInstance();
            activityInput.title = "Переехало в новое место";
            activityInput.text = "Если вы знаете куда, скажите нам адрес";
            activityInput.show(navigation_controller.getSupportFragmentManager(), "input");
            activityInput.doneClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = activityInput.input.getText().toString();
                    if (!text.isEmpty()) {
                        actions("place_warn_location", text);
                        activityInput.dismiss();
                    }
                }
            };
        }));

        alertView.addAction(new AlertAction("Дубликат другого заведения", AlertActionStyle.DEFAULT, action -> {
            actions("place_reflection", "");
        }));

        alertView.addAction(new AlertAction("Другое", AlertActionStyle.DEFAULT, action -> {
            ActivityInput activityInput = ActivityInput.newInstance();
            activityInput.title = "Другое";
            activityInput.text = "Как можно детальнее опишите нарушение или неточность, о которой хотите сообщить";
            activityInput.show(navigation_controller.getSupportFragmentManager(), "input");
            activityInput.doneClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = activityInput.input.getText().toString();
                    if (!text.isEmpty()) {
                        actions("place_warn_other", text);
                        activityInput.dismiss();
                    }
                }
            };
        }));

        alertView.addAction(new AlertAction("Назад", AlertActionStyle.DEFAULT, action -> {
            open_actions(null);
        }));

        alertView.show(navigation_controller);
    }

    /**
     * Same single-request guard and timer cancellation as subscription. A true result shows the
     * server's message, or a default one, and reloads. A false result shows the error and
     * reschedules.
     */
    private void actions(String type, String text) {
        if (isInEditing) {
            return;
        }

        isInEditing = true;
        if (timer != null) {
            timer.cancel();
        }

        ReportManager.send(type, text, place_id, new ReportManager.OnResultReportListener() {
            @Override
            public void onResult(Boolean result, String error) {
                isInEditing = false;
                if (result) {
                    if (error != null) {
                        Components.toast(navigation_controller, error);
                    } else {
                        Components.toast(navigation_controller, "Обращение отправлено");
                    }
                    load();
                } else {
                    if (error != null) {
                        Components.toast(navigation_controller, error, "error");
                    } else {
                        Components.toast(navigation_controller, "Не удалось отправить обращениие", "error");
                    }
                    add_timer();
                }
            }
        });
    }


    /**
     * Loading about:blank stops the current page and its scripts before the view is destroyed.
     * Nulling the field makes late bridge messages return early in JsInterface.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
    }
}
