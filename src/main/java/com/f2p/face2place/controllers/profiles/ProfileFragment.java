/*
 * Shows the signed-in user's own profile. Cached JSON under the key "profile" is parsed with Gson
 * into GetProfile, checked for required fields and bound to the header views, the gallery grid and
 * the check-in list. load and wait_update fetch a full profile with the account token, store the
 * raw response in the cache and call cache_load again, so network data and cached data are
 * rendered by the same code. A one-shot Timer calls load again after
 * Components.getCollectionTime() while the fragment is active, not editing and not in save mode;
 * active(false) breaks this loop by cancelling the timer. The status WebView passes page messages
 * through JsInterface, which can open the avatar picker or a URL, and change_avatar uploads the
 * original and the cropped image through ProfileManager and then reloads.
 */
package com.f2p.face2place.controllers.profiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.CustomScrollView;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.ProgressView;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.classes.gallery_list.GalleryListView;
import com.f2p.face2place.classes.gallery_list.GetGalleryListResult;
import com.f2p.face2place.controllers.subscriptions.SubscriptionsFragment;
import com.f2p.face2place.handlers.adapters.profile.ProfileGalleryAdapter;
import com.f2p.face2place.handlers.adapters.profile.ProfilePlacesAdapter;
import com.f2p.face2place.handlers.jsonformats.GetProfile;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.ImagePickerManager;
import com.f2p.face2place.managers.system.URLManager;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.vanniktech.emoji.EmojiTextView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Each instance stores itself in DelegateControllers.profileFragment when its view is created.
 * isStatic is read only in onCreateView, so it must be set before the view is built.
 */
public class ProfileFragment extends UniversalFragment {



    /**
     * Check-ins that passed cache_load's field checks. The list is rebuilt only when a profile
     * carries a check-in list, and placesAdapter is given this same instance every time.
     */
    public ArrayList<GetProfile.GetProfileUserCheckin> checkins = new ArrayList<>();


    private AVLoadingIndicatorView activityIndicator;
    private View view;



    private CustomScrollView scrollView;
    private ImageView avatar, settings_button, share_button, share_non_static_button;
    private EmojiTextView name,status;
    private TextView facestat_value, subscribers, followers;
    public RecyclerView places_recycler_view;

    /**
     * Last profile that passed every check in cache_load. It stays null until then, and once it is
     * non-null, loading() only schedules a retry and leaves the shown content in place.
     */
    public GetProfile profile;
    /**
     * Set when the status page is first loaded and compared with current_page_url by JsInterface.
     * It is volatile because JavascriptInterface methods run on a WebView background thread, not
     * the UI thread.
     */
    private volatile String status_page_url = null;
    /**
     * Updated on every page start in CustomBrowserClient, so it follows navigation inside the
     * status WebView.
     */
    private volatile String current_page_url = null;
    private ProfileGalleryAdapter galleryAdapter;
    private RecyclerView gallery_recycler_view;
    private ProgressView facestat_progress;
    private ProfilePlacesAdapter placesAdapter;
    /**
     * Set by active(). While true, add_timer schedules nothing.
     */
    private Boolean isInBackground =false;
    private Boolean isGalleryOpened =false;
    /**
     * Becomes true when the first network load starts after a cache render. From then on, the end
     * of the fade-in schedules the timer instead of loading, and active(true) calls load only when
     * this is true.
     */
    private Boolean isLoading =false;
    public KProgressHUD hud;
    private WebView status_webView;
    /**
     * Created without an explicit Looper, so it posts to the thread that constructs the fragment.
     * Timer ticks use it to run load there rather than on the Timer thread.
     */
    final Handler handler = new Handler();
    /**
     * One-shot timer that is replaced on each add_timer call. It is cancelled by active(false) and
     * after a successful avatar update.
     */
    public Timer timer;

    /**
     * While true, add_timer schedules nothing. activateGallery sets it back to false.
     */
    public Boolean isInEditing = false;

    /**
     * True shows the settings and share buttons. False turns the toolbar into the action bar with
     * an up arrow and shows the other share button.
     */
    public Boolean isStatic = true;

    /**
     * Starts at 0, so the first non-empty gallery always installs a new layout manager. After
     * that, the manager is swapped only when the row count changes between 1 and 2.
     */
    Integer gallerySpan = 0;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view is not attached here and gets its layout
        // params from the container that adds it.
        view = inflater.inflate(R.layout.fragment_profile, null);

        DelegateControllers.profileFragment = this;

        avatar = view.findViewById(R.id.avatar);
        name = view.findViewById(R.id.name);
        status = view.findViewById(R.id.status);

        facestat_value = view.findViewById(R.id.facestat_value);
        subscribers = view.findViewById(R.id.subscribers);
        followers = view.findViewById(R.id.followers);

        facestat_progress = view.findViewById(R.id.facestat_progress);
        facestat_progress.init("#FF9944","#FC6076");

        places_recycler_view = view.findViewById(R.id.places_recycler_view);
        gallery_recycler_view = view.findViewById(R.id.gallery_recycler_view);
        activityIndicator = view.findViewById(R.id.activityIndicator);
        scrollView = view.findViewById(R.id.scrollView);
        settings_button = view.findViewById(R.id.settings_button);

        share_button = view.findViewById(R.id.share_button);
        share_non_static_button = view.findViewById(R.id.share_non_static_button);

        status_webView = view.findViewById(R.id.status_webView);
        // The chrome client handles window-open requests, which reach onCreateWindow only because
        // multiple-window support is enabled below.
        status_webView.setWebViewClient(new CustomBrowserClient());
        status_webView.getSettings().setDomStorageEnabled(true);
        status_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        status_webView.getSettings().setSupportMultipleWindows(true);
        status_webView.setWebChromeClient(new CustomChromeClient());
        status_webView.getSettings().setJavaScriptEnabled(true);
        status_webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        status_webView.getSettings().setDatabaseEnabled(true);

        status_webView.setBackgroundColor(Color.TRANSPARENT);


        // Exposes JsInterface to page scripts as "listener". The script injected in onPageFinished
        // calls this name.
        status_webView.addJavascriptInterface(new JsInterface(), "listener");

        initGalleryRecyclerView();
        initPlaceRecyclerView();

        view.findViewById(R.id.signed).setOnClickListener(this::open_signed);
        view.findViewById(R.id.follow).setOnClickListener(this::open_follow);
        view.findViewById(R.id.settings_button).setOnClickListener(this::open_settings);
        view.findViewById(R.id.share_button).setOnClickListener(this::share);
        view.findViewById(R.id.share_non_static_button).setOnClickListener(this::share);

        view.findViewById(R.id.avatar).setOnClickListener(this::change_avatar);
        facestat_value.setOnClickListener(this::open_facestat);
        facestat_progress.setOnClickListener(this::open_facestat);

        // Content and toolbar buttons stay invisible and disabled until cache_load fades them in.
        // share_non_static_button is not hidden here.
        scrollView.setAlpha(0);
        settings_button.setAlpha(0);
        settings_button.setEnabled(false);
        share_button.setAlpha(0);
        share_button.setEnabled(false);
        // A long press opens the full-size avatar in the gallery viewer. It returns early while no
        // profile has loaded yet.
        avatar.setOnLongClickListener(view -> {
            if (profile == null || profile.getUser() == null) return true;

            ArrayList<GetGalleryListResult> list = new ArrayList<>();
            list.add(new GetGalleryListResult(profile.getUser().getAvatarOriginal()));

            GalleryListView.show(navigation_controller,list);
            return true;
        });


        // Top padding equal to the inset keeps the toolbar below the status bar.
        view.findViewById(R.id.toolbar).setPadding(0,Components.getTopInset(navigation_controller),0,0);
        view.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);

        // API 30 and later show the status bar through WindowInsetsController. Older versions use
        // layout-stable and fullscreen flags so content can draw under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (navigation_controller.getWindow().getInsetsController() != null) {
                navigation_controller.getWindow().getDecorView().getWindowInsetsController().show(android.view.WindowInsets.Type.statusBars());
            }
        } else {
            navigation_controller.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }


        if(isStatic) {
            settings_button.setVisibility(View.VISIBLE);
            share_button.setVisibility(View.VISIBLE);
            share_non_static_button.setVisibility(View.GONE);
        }
        else {
            Toolbar toolbar = view.findViewById(R.id.toolbar);



            navigation_controller.setSupportActionBar(toolbar);

            settings_button.setVisibility(View.GONE);
            share_button.setVisibility(View.GONE);
            share_non_static_button.setVisibility(View.VISIBLE);

            navigation_controller.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            navigation_controller.getSupportActionBar().setDisplayShowTitleEnabled(false);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigation_controller.onBackPressed();
                }
            });
        }


        // Renders any cached profile at once. With no cache, loading(true) shows the spinner and
        // requests the profile from the network.
        cache_load();
        return view;
    }


    public void up(){
        // Null check: up may be called before onCreateView has set scrollView.
        if(scrollView != null)
            scrollView.smoothScrollTo(0, 0);
    }
    private void initPlaceRecyclerView() {
        places_recycler_view.setHasFixedSize(true);
        // Nested scrolling is off, so the list moves with the outer scroll view instead of
        // scrolling by itself.
        places_recycler_view.setNestedScrollingEnabled(false);
        places_recycler_view.setItemViewCacheSize(20);
        places_recycler_view.setDrawingCacheEnabled(true);
        places_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));
        placesAdapter = new ProfilePlacesAdapter();
        placesAdapter.parent = this;
        places_recycler_view.setAdapter(placesAdapter);

    }

    private void initGalleryRecyclerView() {
        gallery_recycler_view.setHasFixedSize(true);
        gallery_recycler_view.setItemViewCacheSize(20);
        gallery_recycler_view.setDrawingCacheEnabled(true);
        // Two horizontal rows by default. cache_load may replace this with one row depending on
        // the gallery size.
        gallery_recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 2,RecyclerView.HORIZONTAL, false));

        galleryAdapter = new ProfileGalleryAdapter();
        galleryAdapter.parent = this;
        gallery_recycler_view.setAdapter(galleryAdapter);


    }

    /**
     * When the fragment becomes active, it reports the "profile" view over the socket, sets the
     * centre tab indicator and clears the background flag. It resumes refreshing only if the first
     * network load has already started. When the fragment becomes inactive, it cancels the pending
     * timer.
     */
    @Override
    public void active(Boolean active) {
        if(active) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("view", "profile");
                SocketConnection.getInstance().emit("active_view", obj);
            } catch (Exception e) {
                e.printStackTrace();
            }


            DelegateControllers.tabController.changeCenterIndicator("BackPack");

            isInBackground = false;

            if(isLoading){
                load();
            }

        }
        else {
            isInBackground = true;
            if(timer != null)
                timer.cancel();
        }
    }


    /**
     * Schedules a single delayed load, and only when the fragment is in front, not editing, not in
     * save mode and AutoUpdate has started. The loop continues because a successful load ends in
     * cache_load, whose fade-in calls add_timer again, while a failed load calls add_timer
     * directly.
     */
    public void add_timer() {

        if (isInBackground)
            return;

        if (isInEditing)
            return;

        if (ProfileManager.isSaveMode())
            return;

        if(!AutoUpdate.isStarted)
            return;


        // false creates a non-daemon timer thread.
        timer = new Timer(false);

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        load();

                    }
                });
            }

        };
        // Runs once after the delay and does not repeat. Each new tick needs another add_timer
        // call.
        timer.schedule(timerTask, Components.getCollectionTime());
    }


    /**
     * Parses the cached profile, rejects it if required user fields are missing, then binds every
     * view. Only after that does it replace this.profile, so a bad copy never overwrites good data
     * that is already on screen.
     */
    void cache_load() {

        // The profile is cached under "profile" with an empty second key. load and wait_update
        // write to the same key.
        byte[] bytes = UrlCacher.getInstance().get("profile", "");

        if (bytes != null) {

            try {

                JSONObject json = new JSONObject(new String(bytes));
                GetProfile profile = new Gson().fromJson(json.toString(), GetProfile.class);

                // With no user, a profile that is already shown stays and a refresh is scheduled.
                // Otherwise loading(false) shows the spinner and waits for the timer.
                if(profile.getUser() == null){

                    if(this.profile != null)
                        add_timer();
                    else
                        loading(false);
                    return;
                }

                // If any of these fields is null, the whole response is rejected and the previous
                // profile stays on screen.
                if(
                    (profile.getUser().getAvatar() == null)
                    ||
                    (profile.getUser().getAvatarOriginal() == null)
                    ||
                    (profile.getUser().getId() == null)
                    ||
                    (profile.getUser().getName() == null)
                    ||
                    (profile.getUser().getStatus() == null)

                    ||
                    (profile.getUser().getFacestat() == null)
                    ||
                    (profile.getUser().getFacestat().getCount() == null)
                    ||
                    (profile.getUser().getFacestat().getPercent() == null)

                    ||
                    (profile.getUser().getSubscribers() == null)
                    ||
                    (profile.getUser().getFollowers() == null)
                    ||
                    (profile.getUser().getInventoryUrl() == null)

                )
                {
                    if(this.profile != null)
                        add_timer();

                    loading(false);
                    return;
                }

                // Checked before the assignment below. A missing list leaves checkins with its
                // previous contents rather than clearing it.
                boolean isNoCheckins = (profile.getUser().getCheakins() == null);

                this.profile = profile;

                Glide.with(view).load(this.profile.getUser().getAvatar())
                        .into(avatar);

                // Color.parseColor throws on a malformed value, and the catch keeps the previous
                // avatar background.
                if((this.profile.getUser().getPrimaryColor() != null) && (!this.profile.getUser().getPrimaryColor().isEmpty())){

                    try{
                        avatar.setBackgroundColor(Color.parseColor(this.profile.getUser().getPrimaryColor()));
                    }
                    catch (Exception ignored){
                    }

                }

                name.setText(this.profile.getUser().getName());

                if(this.profile.getUser().getStatusUrl() != null){

                    if((!this.profile.getUser().getStatusUrl().isEmpty())&&(Components.isValidURL(this.profile.getUser().getStatusUrl()))){
                        // The page is loaded only while the WebView is hidden, so later refreshes
                        // do not reload a status page that is already showing. status_page_url is
                        // recorded here for the origin check in JsInterface.
                        if(status_webView.getVisibility() == View.GONE) {
                            status_webView.setVisibility(View.VISIBLE);
                            status_page_url = this.profile.getUser().getStatusUrl();
                            status_webView.loadUrl(this.profile.getUser().getStatusUrl());
                        }
                    }
                    else
                        status_webView.setVisibility(View.GONE);
                }
                else
                    status_webView.setVisibility(View.GONE);

                status.setText(this.profile.getUser().getStatus());

                facestat_value.setText(String.valueOf(this.profile.getUser().getFacestat().getCount()));

                subscribers.setText(String.valueOf(this.profile.getUser().getSubscribers()));

                followers.setText(String.valueOf(this.profile.getUser().getFollowers()));

                // intValue drops any fractional part before scaling. For example, 75 becomes 0.75
                // for the progress view.
                float percent = (float)Float.valueOf(this.profile.getUser().getFacestat().getPercent().intValue()) / 100;

                facestat_progress.set(percent);

                if(this.profile.getUser().getGallery().isEmpty())
                    gallery_recycler_view.setVisibility(View.GONE);
                else
                {
                    // More than three items use two rows, and fewer use one. Four items lay out as
                    // two columns of two, while three items lay out as a single row of three.
                    if(this.profile.getUser().getGallery().size() > 3)
                    {
                        if(gallerySpan != 2) {
                            gallerySpan = 2;
                            gallery_recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 2,RecyclerView.HORIZONTAL, false));
                        }
                    }
                    else {
                        if(gallerySpan != 1){
                            gallerySpan = 1;
                            gallery_recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 1,RecyclerView.HORIZONTAL, false));
                        }
                    }
                    galleryAdapter.setItems(this.profile.getUser().getGallery());

                    gallery_recycler_view.setVisibility(View.VISIBLE);
                }

                if(!isNoCheckins){
                    checkins.clear();
                    if(this.profile.getUser().getCheakins().size() != 0) {

                        for(GetProfile.GetProfileUserCheckin checkin : this.profile.getUser().getCheakins()){
                            // A check-in is skipped if any required field is null or its icon is
                            // empty. The remaining check-ins keep the server's order.
                            if(
                                (checkin.getId() == null)
                                ||
                                (checkin.getPlaceId() == null)
                                ||
                                (checkin.getName() == null)
                                ||
                                (checkin.getAddress() == null)

                                ||
                                (checkin.getCity() == null)
                                ||
                                (checkin.getTimestamp() == null)

                                ||
                                (checkin.getIcon() == null)
                                ||
                                (checkin.getIcon().isEmpty())

                                ||
                                (checkin.getContentType() == null)
                            )
                                continue;

                            checkins.add(checkin);
                        }
                    }
                }
                placesAdapter.setItems(checkins);

                // The listener is cleared so that no earlier listener fires when this fade ends.
                scrollView.animate().alpha(1).setDuration(300).setListener(null);

                // The end of this fade drives refreshing. The first time, it sets isLoading and
                // calls load. Later times schedule the timer unless save mode is on. For example:
                // cache render, fade end, load, success, cache_load, fade end, add_timer.
                settings_button.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        settings_button.setEnabled(true);
                        if(!isLoading){
                            isLoading = true;
                            load();
                        }
                        else
                        {
                            if(!ProfileManager.isSaveMode()){
                                add_timer();
                            }
                        }
                    }
                });

                share_button.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        share_button.setEnabled(true);

                    }
                });



            } catch (Exception e) {

                loading(false);
            }

        } else
            loading(true);

    }

    /**
     * With a profile already shown, it only schedules a retry. Otherwise it hides the content,
     * shows the spinner and either loads now (isLoad true) or waits for the timer (isLoad false).
     */
    void loading(Boolean isLoad)
    {


        if(profile != null){
            add_timer();
            return;
        }

        scrollView.setAlpha(0);
        settings_button.setAlpha(0);
        settings_button.setEnabled(false);

        activityIndicator.setVisibility(View.VISIBLE);
        activityIndicator.smoothToShow();
        if(isLoad)
            load();
        else
            add_timer();


    }

    /**
     * Does nothing until AutoUpdate has started. Save mode blocks a refresh only once content is
     * fully visible (alpha 1), so the first fetch still runs in save mode.
     */
    public void load() {
        if(!AutoUpdate.isStarted)
            return;

        if(scrollView.getAlpha() == 1){
            if(ProfileManager.isSaveMode())
                return;
        }


        FormBody.Builder body_build = new FormBody.Builder();
        body_build.add("token", AccountsManager.getToken());
        // "full" asks for the whole profile. wait_update sends the same two fields.
        body_build.add("type", "full");


        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Profile, body_build, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] response) {
                // The spinner is hidden on every successful response, even one that is rejected
                // below.
                activityIndicator.hide();
                activityIndicator.setVisibility(View.GONE);

                try {

                    JSONObject json = new JSONObject(new String(response));
                    GetProfile profile = new Gson().fromJson(json.toString(), GetProfile.class);

                    if(profile.getStatus() == null) {
                        loading(false);
                        return;
                    }

                    // Only status 1 counts as success. Any other value, a null status or a parse
                    // error goes to loading(false), which keeps the current content and retries.
                    if (profile.getStatus() != 1) {
                        loading(false);
                        return;
                    }

                } catch (Exception e) {

                    loading(false);
                    return;
                }


                try {

                    // The raw response is stored before it is rendered, so cache_load is the
                    // single rendering path and the next start shows this copy at once.
                    UrlCacher.getInstance().add(response, "profile","");
                    cache_load();

                } catch (Exception ignored) {

                }
            }

            @Override
            public void onProgress(double progress) {

            }

            @Override
            public void onFailure() {
                // On a network failure the request is retried after the next timer delay.
                add_timer();
            }
        });

    }


    /**
     * Handles window-open requests from the status page. requestFocusNodeHref fills the message
     * data with the URL of the focused link, which opens in a Custom Tab. It returns true without
     * supplying a new WebView, and a missing URL or launch error is ignored.
     */
    public class CustomChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            Message clicked = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(clicked);
            Bundle bundle = clicked.getData();
            String url = bundle.getString("url");

            try {
                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                CustomTabsIntent customTabsIntent = intentBuilder.build();


                customTabsIntent.launchUrl(view.getContext(), Uri.parse(url));


            } catch (Exception ignored) {

            }

            return true;
        }

    }

    public class CustomBrowserClient extends WebViewClient {

        /**
         * URL of the most recent page start. It is empty until the first page starts.
         */
        String saved_url = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Valid URLs load in this same WebView and other URLs are dropped. Returning true
            // always cancels WebView's default handling.
            if(Components.isValidURL(request.getUrl().toString()))
                view.loadUrl(request.getUrl().toString());

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            saved_url = url;
            current_page_url = url;
            super.onPageStarted(view, url, favicon);
        }


        @Override
        public void onPageFinished(WebView view, String url) {


            // Registers a message listener on window.parent that forwards each message's data, as
            // a JSON string, to listener.receiveMessage. Injecting it after every page finishes
            // installs it on each page that is navigated to.
            String JS_LISTENER_INIT = "javascript:(function() {" +
                    "window.parent.addEventListener ('message', function(e) { if (e.origin !== window.location.origin) { return; } listener.receiveMessage(JSON.stringify(event.data));});" +
                    "})()";

            view.loadUrl(JS_LISTENER_INIT);

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            // The WebView is hidden only when the main page fails, or when an error arrives before
            // any page has started, so a failing sub-resource does not hide the status.
            if((request.getUrl().toString().equals(saved_url))||(saved_url.isEmpty()))
                status_webView.setVisibility(View.GONE);

        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {


            if((request.getUrl().toString().equals(saved_url))||(saved_url.isEmpty()))
                status_webView.setVisibility(View.GONE);

        }

    }

    /**
     * Its methods run on a WebView background thread, so any UI work is posted to the main Looper.
     */
    private class JsInterface {

        @JavascriptInterface
        public void receiveMessage(String message) {
            // Messages are acted on only while the current page shares scheme, host and port
            // with the status page.
            if (!Components.isSameOrigin(current_page_url, status_page_url))
                return;

            if(message.equals("avatar_picker")){

                new Handler(Looper.getMainLooper())
                        .post(() -> change_avatar(view));

            }
            else
            {
                try{

                    // Messages that are not JSON, or that lack any of the three keys, are ignored
                    // by the catch or by the checks.
                    JSONObject data = new JSONObject(message);
                    if(data.has("action")){

                        if(data.has("type")){

                            if(data.has("url")){

                                String action = data.getString("action");
                                if(action.equals("open_frame")){
                                    String url = data.getString("url"), type = data.getString("type");
                                    new Handler(Looper.getMainLooper()).post(() -> URLManager.open(url, type));
                                }
                            }
                        }

                    }

                }
                catch (Exception ignored){
                }

            }

        }
    }

    /**
     * Offers four image sources and passes "1/1" to the picker. Each bitmap is encoded as a JPEG
     * at quality 100 and sent as a multipart form: the edited bitmap as avatar_croped and the
     * original as avatar. On success it cancels the pending timer and loads at once; on failure it
     * shows the returned message.
     */
    public void change_avatar(View v){

        ImagePickerManager.getInstance().pickImage(new ArrayList<>(Arrays.asList("camera","gallery","paste","url")), "1/1", new ImagePickerManager.OnImagePickedListener() {
            @Override
            public void onPicked(Bitmap bitmap_original,Bitmap bitmap_after) {


                ByteArrayOutputStream bmp_after_bmp_stream = new ByteArrayOutputStream();
                bitmap_after.compress(Bitmap.CompressFormat.JPEG, 100, bmp_after_bmp_stream);
                byte[] bytes_after = bmp_after_bmp_stream.toByteArray();


                ByteArrayOutputStream bmp_bmp_stream = new ByteArrayOutputStream();
                bitmap_original.compress(Bitmap.CompressFormat.JPEG, 100, bmp_bmp_stream);
                byte[] bytes = bmp_bmp_stream.toByteArray();


                MultipartBody.Builder body_build = new MultipartBody.Builder();
                body_build.setType(MultipartBody.FORM);

                body_build.addFormDataPart("avatar_croped", "avatar_croped.jpg",
                        RequestBody.create(bytes_after,MediaType.parse("image/jpg")));

                body_build.addFormDataPart("avatar", "avatar.jpg",
                        RequestBody.create(bytes,MediaType.parse("image/jpg")));

                // The final true is passed to ProfileManager.update as given. The callback's
                // status decides between a reload and an error toast.
                ProfileManager.update(body_build,ProfileFragment.this, (status, message) -> {
                    if(status){

                        if(timer != null) {
                            timer.cancel();
                        }

                        load();

                    } else {
                        Components.toast(navigation_controller ,message,"error");
                    }
                },true);

            }

            @Override
            public void onPickedReset() {

            }
        });

    }

    /**
     * Opens the list of accounts the user follows, with type "follower" and a fixed title. The
     * push tag includes the user id, and nothing opens before a profile has loaded.
     */
    private void open_signed(View v){
        SubscriptionsFragment subscriptionsFragment = new SubscriptionsFragment();
        subscriptionsFragment.type = "follower";
        if(profile == null || profile.getUser() == null) return;
        subscriptionsFragment.uid = profile.getUser().getId();
        subscriptionsFragment.title_text = "Мои подписки";
        navigation_controller.push(subscriptionsFragment,"signed_"+profile.getUser().getId());
    }

    /**
     * Opens the user's own subscriber list, with type "subscribers" and isMySubscribers set. The
     * push tag includes the user id.
     */
    private void open_follow(View v){
        SubscriptionsFragment subscriptionsFragment = new SubscriptionsFragment();
        subscriptionsFragment.type = "subscribers";
        if(profile == null || profile.getUser() == null) return;
        subscriptionsFragment.uid = profile.getUser().getId();
        subscriptionsFragment.isMySubscribers = true;
        subscriptionsFragment.title_text = "Мои подписчики";
        navigation_controller.push(subscriptionsFragment,"follow_"+profile.getUser().getId());
    }

    private void open_settings(View v){
        ProfileSettingsFragment profileSettingsFragment = new ProfileSettingsFragment();
        navigation_controller.push(profileSettingsFragment,"settings");
    }

    /**
     * Only reports a facestat_click event over the socket and does not navigate anywhere. A JSON
     * or socket error is printed and otherwise ignored.
     */
    private void open_facestat(View v){

        try {

            JSONObject obj = new JSONObject();
            obj.put("type","open");
            obj.put("section","facestat_click");
            SocketConnection.getInstance().emit("user_action", obj);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shares the profile link as plain text through a chooser. It does nothing without a link, and
     * startActivity errors are ignored.
     */
    private void share(View v){

        if(profile == null)
            return;
        if(profile.getUser() == null)
            return;
        if(profile.getUser().getLink() == null)
            return;

        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, profile.getUser().getLink());
            startActivity(Intent.createChooser(shareIntent, "Поделиться ссылкой"));
        }
        catch (Exception ignored){
        }

    }

    /**
     * Number of requests made in the current wait_update run. It goes back to 0 on success, on
     * giving up, or when the refresh is not allowed.
     */
    int wait_update_counter = 0;

    /**
     * Polls the profile until the server returns status 1, for example after a profile change,
     * retrying immediately on each rejection or failure. It makes at most three requests: after
     * attempts 1, 2 and 3 the counter reads 1, 2 and 3, and the next call sees 3, shows an error
     * toast and stops. hud must already be assigned, because every exit checks hud.isShowing().
     */
    public void wait_update(){
        if(!AutoUpdate.isStarted) {
            wait_update_counter = 0;

            if(hud.isShowing())
                hud.dismiss();

            return;
        }

        // The same save-mode rule as load: it stops only once content is fully visible.
        if(scrollView.getAlpha() == 1){
            if(ProfileManager.isSaveMode()) {
                wait_update_counter = 0;

                if(hud.isShowing())
                    hud.dismiss();

                return;
            }
        }

        if(wait_update_counter == 3) {
            wait_update_counter = 0;

            if(hud.isShowing())
                hud.dismiss();

            Components.toast(navigation_controller, "Не удалось обновить страницу","error");
            return;

        }
        wait_update_counter++;



        FormBody.Builder body_build = new FormBody.Builder();
        body_build.add("token", AccountsManager.getToken());
        body_build.add("type", "full");


        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Profile, body_build, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] response) {
                activityIndicator.hide();
                activityIndicator.setVisibility(View.GONE);

                try {

                    JSONObject json = new JSONObject(new String(response));
                    GetProfile profile = new Gson().fromJson(json.toString(), GetProfile.class);

                    // A rejected response retries straight away without any delay, so the counter
                    // alone limits the number of requests.
                    if(profile.getStatus() == null) {
                        wait_update();
                        return;
                    }

                    if (profile.getStatus() != 1) {
                        wait_update();
                        return;
                    }

                } catch (Exception e) {
                    wait_update();
                    return;
                }


                // Success resets the counter and dismisses the HUD before the response is cached
                // and rendered through cache_load.
                wait_update_counter = 0;

                if(hud.isShowing())
                    hud.dismiss();

                try {

                    UrlCacher.getInstance().add(response, "profile","");
                    cache_load();

                } catch (Exception ignored) {

                }

            }

            @Override
            public void onProgress(double progress) {

            }

            @Override
            public void onFailure() {
                wait_update();
            }
        });

    }

    /**
     * Records whether the gallery is open and clears isInEditing, so add_timer can schedule
     * refreshes again.
     */
    public void activateGallery(Boolean active){
        isGalleryOpened = active;
        isInEditing = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(status_webView != null) {
            // Loads a blank page before destroy() so the status page stops, then drops the
            // reference so later code can null-check it.
            status_webView.loadUrl("about:blank");
            status_webView.destroy();
            status_webView = null;
        }

    }
}
