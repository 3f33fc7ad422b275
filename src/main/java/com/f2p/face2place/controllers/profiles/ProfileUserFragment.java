/*
 * Renders another user's profile screen and keeps it current: avatar, counters, a gallery strip,
 * filtered check-ins, an optional status web page, and a menu of block, ignore, report and share
 * actions. load() posts the profile request and, only when the reply has status 1, stores the raw
 * bytes in UrlCacher under "user_profile" and uid, then calls cache_load(), which parses that
 * stored copy and redraws the views, so cached and fresh data share one render path. add_timer()
 * schedules a one-shot reload that each render schedules again. actions() sets isInEditing, shows
 * a HUD, and on success hands off to wait_update(), which re-fetches with a retry limit.
 */
package com.f2p.face2place.controllers.profiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.f2p.face2place.classes.IconPowerMenuItem;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.classes.gallery_list.GalleryListView;
import com.f2p.face2place.classes.gallery_list.GetGalleryListResult;
import com.f2p.face2place.controllers.facestat.FaceStatPayFragment;
import com.f2p.face2place.controllers.other.ActivityInput;
import com.f2p.face2place.controllers.subscriptions.SubscriptionsFragment;
import com.f2p.face2place.controllers.webviews.WebViewChatFragment;
import com.f2p.face2place.handlers.adapters.profile.ProfileGalleryAdapter;
import com.f2p.face2place.handlers.adapters.profile.ProfileUserPlacesAdapter;
import com.f2p.face2place.handlers.jsonformats.GetProfile;
import com.f2p.face2place.managers.FaceStatPayManager;
import com.f2p.face2place.managers.ReportManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.profile.UserProfileManager;
import com.f2p.face2place.managers.system.URLManager;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.skydoves.powermenu.CustomPowerMenu;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.vanniktech.emoji.EmojiTextView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

public class ProfileUserFragment extends UniversalFragment {

    private View view;
    /**
     * Last profile that passed cache_load's field checks; it stays null until then, and several
     * methods read non-null as "the screen already shows data".
     */
    public GetProfile profile;
    /**
     * Id of the shown user, used both as the cache key and as a request field, so it must be set
     * before onCreateView calls cache_load.
     */
    public String uid;

    private ImageView avatar;
    private EmojiTextView name,status,gallery_hide_title,checkins_hide_title;
    public RecyclerView places_recycler_view; private RecyclerView gallery_recycler_view;
    private TextView facestat, subscribers, followers,title;

    private ImageView subscriptions_button;
    private LinearLayout subscriptions_layout;

    private AVLoadingIndicatorView activityIndicator;
    private CustomScrollView scrollView;
    private RelativeLayout more_button;
    private WebView status_webView;
    /**
     * Volatile because they are written on the main thread (cache_load, onPageStarted) and read by
     * JsInterface.receiveMessage on the WebView's JavaScript thread; the pair feeds its
     * same-origin check.
     */
    private volatile String status_page_url = null;
    private volatile String current_page_url = null;

    /**
     * Progress dialog created by actions() or the report flow; wait_update() and the action result
     * dismiss it, so it has to exist before those run.
     */
    public KProgressHUD hud;

    private ProfileGalleryAdapter galleryAdapter;
    private LinearLayout message_button,unblock_button;

    /**
     * One-shot and recreated by every add_timer() call; cancelling it is how going to the
     * background and starting an action pause refreshing.
     */
    public Timer timer;       // таймер вызова сервера
    PopupMenu popupMenu;

    /**
     * Counts consecutive wait_update() attempts; it is reset to 0 on success and on every early
     * exit.
     */
    int wait_update_counter = 0;

    private ProfileUserPlacesAdapter placesAdapter;

    /**
     * Check-ins that passed cache_load's filter; they are kept across refreshes when a response
     * carries no check-in list.
     */
    public ArrayList<GetProfile.GetProfileUserCheckin> checkins = new ArrayList<>();

    /**
     * Whether the viewer follows this user, per the last render; subscriptions() picks follow or
     * unfollow from it, and actions() uses it to swap or restore the button art.
     */
    Boolean subscriptions_status = false;
    private Boolean isInBackground=false;
    private Boolean isGalleryOpened=false;
    /**
     * False until the first successful render; that render sets it and starts a network load,
     * while later renders schedule the timer instead.
     */
    public Boolean isLoading=false;
    final Handler handler = new Handler();

    /**
     * Set while an action or report is in flight; actions() refuses to start another one and
     * add_timer() schedules nothing while it is true.
     */
    public Boolean isInEditing=false;
    /**
     * Set from outside to open the FaceStat pay dialog once a profile has been rendered;
     * open_fs_deeplink clears it.
     */
    public Boolean open_fs_pay=false;
    public Boolean isBlocked=false;

    /**
     * Row count of the gallery grid last applied by cache_load; 0 means none applied yet, so the
     * first non-empty gallery always installs a layout manager.
     */
    Integer gallerySpan = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the root's XML layout params are not resolved against a
        // container.
        view = inflater.inflate(R.layout.fragment_user_profile, null);

        avatar = view.findViewById(R.id.avatar);

        avatar.setOnClickListener(view -> {

            // Nothing to show before a profile loads, and the avatar viewer is withheld while the
            // user is blocked.
            if(isBlocked || profile == null)
                return;

            ArrayList<GetGalleryListResult> gallery = new ArrayList<>();
            // Добавляем аватар
            gallery.add(new GetGalleryListResult(profile.getUser().getAvatarOriginal()));

            GalleryListView.show(navigation_controller, gallery);
        });
        name = view.findViewById(R.id.name);
        status = view.findViewById(R.id.status);
        facestat = view.findViewById(R.id.facestat);
        subscribers = view.findViewById(R.id.subscribers);
        followers = view.findViewById(R.id.followers);

        places_recycler_view =  view.findViewById(R.id.places_recycler_view);
        gallery_recycler_view = view.findViewById(R.id.gallery_recycler_view);
        subscriptions_layout = view.findViewById(R.id.subscriptions_layout);
        subscriptions_button = view.findViewById(R.id.subscriptions_button);
        activityIndicator = view.findViewById(R.id.activityIndicator);
        scrollView = view.findViewById(R.id.scrollView);
        message_button = view.findViewById(R.id.message_button);
        unblock_button  = view.findViewById(R.id.unblock_button);
        title = view.findViewById(R.id.title);
        more_button = view.findViewById(R.id.more_button);

        more_button.setOnClickListener(this::more);

        gallery_hide_title = view.findViewById(R.id.gallery_hide_title);
        checkins_hide_title = view.findViewById(R.id.checkins_hide_title);

        status_webView  = view.findViewById(R.id.status_webView);
        // The status page runs JavaScript with DOM storage and may request new windows;
        // CustomChromeClient sends those to a Custom Tab, and "listener" is the name the script
        // injected in onPageFinished calls.
        status_webView.setWebViewClient(new CustomBrowserClient());
        status_webView.getSettings().setDomStorageEnabled(true);
        status_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        status_webView.getSettings().setSupportMultipleWindows(true);
        status_webView.setWebChromeClient(new CustomChromeClient());
        status_webView.getSettings().setJavaScriptEnabled(true);
        status_webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        status_webView.getSettings().setDatabaseEnabled(true);
        // Fully transparent so the profile background shows through the status page.
        status_webView.setBackgroundColor(0x00000000);
        status_webView.addJavascriptInterface(new JsInterface(), "listener");

        // Opens the chat only when the profile carries a non-empty URL that Components.isValidURL
        // accepts; otherwise the tap does nothing.
        message_button.setOnClickListener((View.OnClickListener) view1 -> {
            if(profile != null) {
                if(profile.getUser() != null) {
                    if(profile.getUser().getChatUrl() != null) {
                        if(!profile.getUser().getChatUrl().isEmpty() && Components.isValidURL(profile.getUser().getChatUrl())) {

                            WebViewChatFragment webViewChatFragment = new WebViewChatFragment();
                            webViewChatFragment.link = profile.getUser().getChatUrl();

                            navigation_controller.push(webViewChatFragment, profile.getUser().getChatUrl());
                        }
                    }
                }
            }
        });

        // Unblocking uses the same actions() path as the menu, so the screen is refreshed
        // afterwards through wait_update().
        unblock_button.setOnClickListener(view -> actions("unblock", uid));

        initGalleryRecyclerView();
        initPlaceRecyclerView();

        view.findViewById(R.id.signed).setOnClickListener(this::open_signed);
        view.findViewById(R.id.follow).setOnClickListener(this::open_follow);
        view.findViewById(R.id.facestat_layout).setOnClickListener(this::open_fs);
        subscriptions_layout.setOnClickListener(this::subscriptions);

        // Content and the menu button start hidden and disabled; cache_load fades them in after
        // its first full render, so the menu cannot open before a profile is set.
        scrollView.setAlpha(0);
        more_button.setAlpha(0);
        more_button.setEnabled(false);


        title.setText("");

        // Draws any cached profile at once; with no cache it shows the spinner and requests the
        // profile from the network.
        cache_load();

        Toolbar toolbar =  view.findViewById(R.id.toolbar);
        navigation_controller.setSupportActionBar(toolbar);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true); //show back button
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false); // hide title
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                navigation_controller.onBackPressed();
            }
        });

        // Pads the toolbar by the top inset so it sits below the status bar while content is laid
        // out full screen.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller),0,0);

        toolbar.setVisibility(View.VISIBLE);

        // On API 30 and later the status bar is shown through the insets controller; older
        // versions use the layout-fullscreen flags so the window draws behind a stable status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(navigation_controller.getWindow().getInsetsController() != null) {
                navigation_controller.getWindow().getDecorView().getWindowInsetsController().show(WindowInsets.Type.statusBars());
            }
        } else{
            navigation_controller.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        this.navigation_controller.registerForContextMenu(more_button);

    return view;
    }

    /**
     * Opens the pay dialog only when avatar, name and FaceStat count are present; the flag is
     * cleared in every case, so each request set through open_fs_pay is tried once.
     */
    void open_fs_deeplink(){
        if(profile != null) {
            if(profile.getUser() != null) {
                if(profile.getUser().getAvatar() != null && profile.getUser().getName() != null) {
                    if(profile.getUser().getFacestat() != null) {
                        if(profile.getUser().getFacestat().getCount() != null) {
                            FaceStatPayFragment facestatPayFragment = FaceStatPayFragment.newInstance();
                            facestatPayFragment.data = new FaceStatPayManager.GetPayStat(uid,profile.getUser().getAvatar(),profile.getUser().getName(),String.valueOf(profile.getUser().getFacestat().getCount()));
                            facestatPayFragment.show(navigation_controller.getSupportFragmentManager(), "fs_pay");
                        }
                    }
                }
            }
        }
        open_fs_pay = false;
    }

    private void initPlaceRecyclerView(){

        places_recycler_view.setHasFixedSize(true);
        // Nested scrolling is turned off so the list does not scroll separately from the page.
        places_recycler_view.setNestedScrollingEnabled(false);
        places_recycler_view.setItemViewCacheSize(20);
        places_recycler_view.setDrawingCacheEnabled(true);
        places_recycler_view.setLayoutManager(new LinearLayoutManager(navigation_controller));

        placesAdapter = new ProfileUserPlacesAdapter();
        places_recycler_view.setAdapter(placesAdapter);
    }

    private void initGalleryRecyclerView(){

        gallery_recycler_view.setHasFixedSize(true);
        gallery_recycler_view.setItemViewCacheSize(20);
        gallery_recycler_view.setDrawingCacheEnabled(true);

        // Starts as a two-row horizontal grid; cache_load swaps in a one- or two-row manager based
        // on gallery size.
        gallery_recycler_view.setLayoutManager(new GridLayoutManager(navigation_controller, 2, RecyclerView.HORIZONTAL,false));

        galleryAdapter = new ProfileGalleryAdapter();
        galleryAdapter.parent = this;

        gallery_recycler_view.setAdapter(galleryAdapter);
    }

    @Override
    public void active(Boolean isActive){
        if(isActive) {

            try {
                // Tells the socket server the user is on a user page; any failure here is only
                // logged.
                JSONObject object = new JSONObject();
                object.put("view", "user_page");
                SocketConnection.getInstance().emit("active_view", object);
            } catch (Exception e) {
                e.printStackTrace();
            }

            DelegateControllers.tabController.changeCenterIndicator("BackPack");
            this.isInBackground = false;

            // Returning after the first render reloads at once instead of waiting for the timer.
            if (isLoading)
                load();
        }else {
            // Set before the timer is cancelled, so add_timer() calls from late callbacks also
            // schedule nothing.
            this.isInBackground = true;

            if (timer != null)
                timer.cancel();   // стопаем таймер
        }
    }

    /**
     * Schedules one reload after Components.getCollectionTime(); does nothing while hidden, during
     * an action or report, in save mode, or before AutoUpdate has started.
     */
    public void add_timer(){

        if(isInBackground || isInEditing || ProfileManager.isSaveMode() || !AutoUpdate.isStarted)
            return;

        // Only one reload is pending at a time; the old timer is cancelled before a new one
        // replaces it.
        if (timer != null)
            timer.cancel();

        timer = new Timer(false);

        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {

                // Через Handler, иначе не даст вызвать метод
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        load();
                    }
                });

            }
        };

        // запускаем таймер
        timer.schedule(mTimerTask,Components.getCollectionTime());
    }

    /**
     * Parses the cached profile bytes and redraws the screen; an exit either schedules a retry
     * through add_timer or loading, or, for a complete profile, fades the content in.
     */
    void cache_load(){

        // Null means nothing is cached for this uid yet, which falls through to loading(true) at
        // the end.
        byte[] connection = UrlCacher.getInstance().get("user_profile", this.uid);
        if(connection != null) {
            try {
                Gson gson = new Gson();
                try {

                    JSONObject jsonObject = new JSONObject(new String(connection));

                    GetProfile result = gson.fromJson(String.valueOf(jsonObject), GetProfile.class);

                    // A reply without a user: if something is already shown it is kept and a retry
                    // scheduled; otherwise loading(false) keeps the spinner up and schedules a
                    // retry.
                    if(result.getUser() == null) {
                        if (profile != null) {
                            add_timer();
                            return;
                        }
                        loading(false);
                        return;
                    }

                    // Every field the header uses must be present; a partial profile is rejected
                    // before profile is overwritten, so the previous one stays on screen.
                    if(result.getUser().getAvatar() == null || result.getUser().getAvatarOriginal() == null || result.getUser().getId() == null || result.getUser().getName() == null || result.getUser().getStatus() == null || result.getUser().getFacestat() == null || result.getUser().getFacestat().getCount() == null || result.getUser().getFacestat().getPercent() == null || result.getUser().getSubscribers() == null || result.getUser().getFollowers() == null){
                        if (profile != null)
                            add_timer();

                        loading(false);
                        return;
                    }

                    // True when the response has no check-in list; the previous checkins are then
                    // kept rather than cleared.
                    Boolean check_checkins = false;

                    if(result.getUser().getCheakins() == null)
                        check_checkins = true;

                    profile = result;

                    Glide.with(view).load(profile.getUser().getAvatar()).into(avatar);

                    // A colour string that Color.parseColor rejects is ignored, and the avatar
                    // keeps its old background.
                    if(profile.getUser().getPrimaryColor() != null && !profile.getUser().getPrimaryColor().isEmpty()) {
                        try {
                            avatar.setBackgroundColor(Color.parseColor(profile.getUser().getPrimaryColor()));
                        }catch (Exception ignore) {}
                    }

                    name.setText(profile.getUser().getName());
                    title.setText("");
                    status.setText(profile.getUser().getStatus());
                    facestat.setText(String.valueOf(profile.getUser().getFacestat().getCount()));
                    subscribers.setText(String.valueOf(profile.getUser().getSubscribers()));
                    followers.setText(String.valueOf(profile.getUser().getFollowers()));

                    if(profile.getUser().getGalleryNote() != null) {
                        gallery_hide_title.setText(profile.getUser().getGalleryNote());
                        gallery_hide_title.setVisibility(View.VISIBLE);
                    }else
                        gallery_hide_title.setVisibility(View.GONE);

                    // Only two note labels exist: the gallery note takes the first; the check-ins
                    // note goes into the gallery label when there is no gallery note, and into its
                    // own label otherwise.
                    if(profile.getUser().getCheakinsNote() != null) {
                        if(profile.getUser().getGalleryNote() == null){
                            gallery_hide_title.setText(profile.getUser().getCheakinsNote());
                            gallery_hide_title.setVisibility(View.VISIBLE);
                        }else{
                            checkins_hide_title.setText(profile.getUser().getCheakinsNote());
                            checkins_hide_title.setVisibility(View.VISIBLE);
                        }
                    }else {
                        checkins_hide_title.setVisibility(View.GONE);
                    }

                    if (profile.getUser().getGallery().isEmpty()) {
                        gallery_recycler_view.setVisibility(View.GONE);
                    }else {
                        // Galleries with more than three items use two rows, others one: 4 images
                        // give a 2-row grid, 3 give 1 row. gallerySpan avoids rebuilding the
                        // layout manager when the row count is unchanged.
                        if (profile.getUser().getGallery().size() > 3) {
                            if (gallerySpan != 2) {
                                gallerySpan = 2;
                                gallery_recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 2, RecyclerView.HORIZONTAL, false));
                            }
                        }else {
                            if (gallerySpan != 1) {
                                gallerySpan = 1;
                                gallery_recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 1, RecyclerView.HORIZONTAL, false));
                            }
                        }

                        galleryAdapter.setItems(profile.getUser().getGallery());
                        gallery_recycler_view.setVisibility(View.VISIBLE);
                    }

                    if (!check_checkins) {
                        checkins.clear();

                        if(profile.getUser().getCheakins().size() == 0) {
                        }else {
                            for (GetProfile.GetProfileUserCheckin item : profile.getUser().getCheakins()) {
                                // A check-in is kept only with every field set, a non-empty icon
                                // and a content type; for example an entry with a null city is
                                // dropped.
                                if (item.getId() != null && item.getPlaceId() != null && item.getName() != null && item.getAddress() != null && item.getCity() != null && item.getTimestamp() != null) {
                                    if(item.getIcon() != null && !item.getIcon().isEmpty()) {
                                        if (item.getContentType() != null) {
                                            checkins.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Called even when check_checkins is true, so the adapter receives the
                    // retained list.
                    placesAdapter.setItems(checkins, this);

                    // Keeps subscriptions_status matching the server, which also replaces any
                    // optimistic button swap made by actions().
                    if(profile.getUser().getSubscribed() == false){
                        subscriptions_status = false;
                        subscriptions_button.setBackgroundResource(R.drawable.profile_subscribe_button);
                    }else {
                        subscriptions_status = true;
                        subscriptions_button.setBackgroundResource(R.drawable.profile_unsubscribe_button);
                    }

                    if(profile.getUser().getStatusUrl() != null){
                        if(!profile.getUser().getStatusUrl().isEmpty() && Components.isValidURL(profile.getUser().getStatusUrl())){
                            // The page is loaded only while the view is hidden, so refreshes do
                            // not reload a page already showing; after an error hides it, the next
                            // render loads it again. status_page_url records the expected page for
                            // JsInterface.
                            if(status_webView.getVisibility() == View.GONE){
                                status_webView.setVisibility(View.VISIBLE);
                                status_page_url = profile.getUser().getStatusUrl();
                                status_webView.loadUrl(profile.getUser().getStatusUrl());
                            }
                        }else{
                            status_webView.setVisibility(View.GONE);
                        }
                    }else{
                        status_webView.setVisibility(View.GONE);
                    }

                    if(profile.getUser().getUserState() != null){
                        // Substring test on the state text; a blocked user gets only the unblock
                        // button, any other state gets subscribe and message.
                        if(profile.getUser().getUserState().contains("blocked")){
                            isBlocked = true;
                            subscriptions_layout.setVisibility(View.GONE);
                            message_button.setVisibility(View.GONE);
                            unblock_button.setVisibility(View.VISIBLE);
                        }else{
                            subscriptions_layout.setVisibility(View.VISIBLE);
                            message_button.setVisibility(View.VISIBLE);
                            unblock_button.setVisibility(View.GONE);
                            isBlocked = false;
                        }
                    }else{
                        subscriptions_layout.setVisibility(View.VISIBLE);
                        message_button.setVisibility(View.VISIBLE);
                        unblock_button.setVisibility(View.GONE);
                        isBlocked = false;
                    }


                    // Runs after profile is set, so a deep link that was waiting for data opens
                    // the pay dialog now.
                    if(open_fs_pay)
                        open_fs_deeplink();

                    // Reached only after a full render. The first one sets isLoading and fetches
                    // fresh data; later ones schedule the next reload unless save mode is on.
                    scrollView.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {

                            if(isLoading) {

                                // добавляем таймер на обновление работы сервера
                                if(!ProfileManager.isSaveMode())
                                    add_timer();

                            }else {
                                isLoading = true;
                                load();
                            }
                        }
                    });

                    more_button.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The menu button becomes clickable only once it is fully visible.
                            more_button.setEnabled(true);
                        }
                    });

                }catch (final Exception err) {
                    // Any parse or view error falls back to loading(false), which retries later.
                    loading(false);
                }
            }catch (final Exception err) {
                loading(false);
            }
        }else {
            // Nothing cached, so fetch now.
            loading(true);
        }
    }

    /**
     * With a profile shown, only schedules a retry; otherwise hides the content, shows the
     * spinner, and fetches now or after the timer depending on load_now.
     */
    void loading(Boolean load_now){

        if(profile != null) {
            add_timer();
            return;
        }

        scrollView.setAlpha(0);
        activityIndicator.setVisibility(View.VISIBLE);
        activityIndicator.smoothToShow();

        if(load_now)
            load();
        else
            add_timer();
    }

    /**
     * Posts token and uid for the profile; returns without scheduling anything when AutoUpdate is
     * off, or in save mode once content is visible.
     */
    public void load(){

        if(!AutoUpdate.isStarted)
            return;

        // Alpha 1 means cache_load has finished a render, so save mode blocks refreshes but not
        // the first load.
        if(scrollView.getAlpha() == 1){
            if(ProfileManager.isSaveMode())
                return;
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        builder.add("uid",uid);

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Profile, builder, new ConnectionListener() {
            @Override
            public void onSuccess(final byte[] connection) {

                // The spinner is hidden on any reply, including one that is then rejected.
                activityIndicator.hide();
                activityIndicator.setVisibility(View.GONE);

                try {
                    Gson gson = new Gson();
                    try {

                        JSONObject jsonObject = new JSONObject(new String(connection));

                        GetProfile result = gson.fromJson(String.valueOf(jsonObject), GetProfile.class);

                        if (result.getStatus() == null) {
                            loading(false);
                            return;
                        }

                        // Only status 1 counts as success; null, other values or unparsable bytes
                        // go to loading(false) and leave the cache untouched.
                        if (result.getStatus() != 1) {
                            loading(false);
                            return;
                        }

                    } catch (final Exception err) {
                        loading(false);
                        return;
                    }

                } catch (final Exception err) {
                    loading(false);
                    return;
                }

                try {
                    // The new reply replaces the cache before cache_load reads it back.
                    UrlCacher.getInstance().add(connection, "user_profile", uid);
                    cache_load();
                } catch (Exception a) {

                }
            }

            @Override
            public void onFailure() {
                // A network failure retries after the normal delay.
                add_timer();
            }

            @Override
            public void onProgress(double speed) {

            }
        });
    }

    private void subscriptions(View view){
        // Not subscribed sends follow; subscribed sends unfollow.
        actions((!subscriptions_status ? "follow" : "unfollow"), uid);
    }

    private void open_signed(View view){
        if(profile == null)
            return;
        // Opens the list of users this profile follows, tagged with the user id.
        SubscriptionsFragment fragment = new SubscriptionsFragment();
        fragment.type = "follower";
        fragment.uid = profile.getUser().getId();
        fragment.title_text = "Подписки";
        navigation_controller.push(fragment, "signed_" + profile.getUser().getId());
    }

    private void open_follow(View view){
        if(profile == null)
            return;
        // Opens this profile's subscribers, tagged with the user id.
        SubscriptionsFragment fragment = new SubscriptionsFragment();
        fragment.type = "subscribers";
        fragment.uid = profile.getUser().getId();
        fragment.title_text = "Подписчики";
        navigation_controller.push(fragment, "follow_" + profile.getUser().getId());
    }

    private void open_fs(View view){
        if(profile == null)
            return;
        // Opens the FaceStat pay dialog with this user's id, avatar, name and current count as
        // text.
        FaceStatPayFragment facestatPayFragment = FaceStatPayFragment.newInstance();
        facestatPayFragment.data = new FaceStatPayManager.GetPayStat(uid,profile.getUser().getAvatar(),profile.getUser().getName(),String.valueOf(profile.getUser().getFacestat().getCount()));
        facestatPayFragment.show(navigation_controller.getSupportFragmentManager(), "fs_pay");
    }

    private void more(View v) {

        // Items are built fresh on each tap; the click listener identifies them with equals
        // against these local objects, and which ones are added depends on the user state.
        IconPowerMenuItem lock = new IconPowerMenuItem("Заблокировать", R.drawable.icon_profile_menu_block,true);


        IconPowerMenuItem unlock = new IconPowerMenuItem("Разблокировать", R.drawable.icon_profile_menu_unblock);
        IconPowerMenuItem unsubscribe = new IconPowerMenuItem("Отписать от меня", R.drawable.icon_profile_menu_unsubscribe);
        IconPowerMenuItem ignore = new IconPowerMenuItem("Игнорировать", R.drawable.icon_profile_menu_ignore);
        IconPowerMenuItem unignore = new IconPowerMenuItem("Отслеживать", R.drawable.icon_profile_menu_unignore);
        IconPowerMenuItem report = new IconPowerMenuItem("Нарушение", R.drawable.icon_profile_menu_report);
        IconPowerMenuItem share = new IconPowerMenuItem("Поделиться", R.drawable.icon_profile_menu_share);


        OnMenuItemClickListener clickListener;

        CustomPowerMenu iconPowerMenu = new CustomPowerMenu.Builder<>(v.getContext(), new IconPowerMenuItem.IconMenuAdapter())
                .setMenuRadius(25f)
                .setMenuShadow(10f)
                .setAutoDismiss(true)
                .setDivider(new ColorDrawable(Color.parseColor("#1Affffff")))
                .setDividerHeight(1)
                .setBackgroundColor(Color.TRANSPARENT)
                .setWidth((int) (Components.getScreenWidth(this.navigation_controller)*0.65))
                .setAnimation(MenuAnimation.DROP_DOWN)
                .setOnMenuItemClickListener( clickListener = new OnMenuItemClickListener<IconPowerMenuItem>() {
                    @Override
                    public void onItemClick(int position, IconPowerMenuItem item) {
                        if (lock.equals(item)) {
                            actions("block", uid);
                        }else if (unlock.equals(item)) {
                            actions("unblock", uid);
                        }else if (unsubscribe.equals(item)) {
                            actions("u_unfollow", uid);
                        }else if (ignore.equals(item)) {
                            actions("ignore", uid);
                        }else if (unignore.equals(item)) {
                            actions("unignore", uid);
                        }else if (report.equals(item)) {

                            ActivityInput activityInput = ActivityInput.newInstance();
                            activityInput.title = "Нарушение";
                            activityInput.text = "Расскажите, что нарушил(а) " + profile.getUser().getName();
                            activityInput.doneClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String input_string = activityInput.input.getText().toString();

                                    // An empty report sends nothing and leaves the input dialog
                                    // open.
                                    if(!input_string.isEmpty()) {
                                        // isInEditing blocks timer refreshes and other actions
                                        // until the report result arrives; the result handler
                                        // clears it and reschedules the timer.
                                        isInEditing = true;

                                        hud = KProgressHUD.create(view.getContext())
                                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                                .setBackgroundColor(Color.parseColor("#2B2A2A"))
                                                .setCancellable(false)
                                                .setAnimationSpeed(2)
                                                .setDimAmount(0.5f)
                                                .show();

                                        ReportManager.send("user", input_string, uid, new ReportManager.OnResultReportListener() {
                                            @Override
                                            public void onResult(Boolean result_positive, String message) {

                                                if(hud.isShowing())
                                                    hud.dismiss();

                                                isInEditing = false;
                                                add_timer();

                                                if(result_positive){
                                                    if(message != null){
                                                        Components.toast(navigation_controller,message);
                                                    }else{
                                                        Components.toast(navigation_controller,"Обращение отправлено");
                                                    }
                                                }else{
                                                    if(message != null){
                                                        Components.toast(navigation_controller,message,"error");
                                                    }else{
                                                        Components.toast(navigation_controller,"Не удалось отправить обращение","error");
                                                    }
                                                }
                                            }
                                        });
                                        // The input closes as soon as the report is sent, without
                                        // waiting for the result.
                                        activityInput.dismiss();
                                    }
                                }
                            };
                            activityInput.exitClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activityInput.dismiss();
                                }
                            };
                            activityInput.show(navigation_controller.getSupportFragmentManager(), "input");

                        }else if (share.equals(item)) {

                            // Shares the profile link as plain text through the system chooser;
                            // with no link the item does nothing.
                            if(profile != null && profile.getUser() != null && profile.getUser().getLink() != null) {
                                try {
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, profile.getUser().getLink());
                                    sendIntent.setType("text/plain");

                                    startActivity(Intent.createChooser(sendIntent, "Поделиться ссылкой"));

                                }catch (Exception ignore){}
                            }

                        }
                    }
                })
                .build();

        // For example, state "blocked subscriber" gives unblock, unsubscribe, report and share; a
        // state without "blocked" adds block and either ignore or unignore. With no state, block
        // and ignore are shown.
        if(profile.getUser().getUserState() != null){
            if(profile.getUser().getUserState().contains("blocked")){
                iconPowerMenu.addItem(unlock);
            }else{
                iconPowerMenu.addItem(lock);
            }
            if(profile.getUser().getUserState().contains("subscriber")){
                iconPowerMenu.addItem(unsubscribe);
            }
            if(!profile.getUser().getUserState().contains("blocked")){
                if(profile.getUser().getUserState().contains("ignored")){
                    iconPowerMenu.addItem(unignore);
                }else{
                    iconPowerMenu.addItem(ignore);
                }
            }
        }else{
            iconPowerMenu.addItem(lock);
            iconPowerMenu.addItem(ignore);
        }

        // Report and share are always appended last.
        iconPowerMenu.addItem(report);
        iconPowerMenu.addItem(share);
        iconPowerMenu.showAsDropDown(v);
    }

    /**
     * Re-fetches after a successful action until a reply with status 1 arrives; it stops quietly
     * when AutoUpdate is off, or in save mode once content is visible.
     */
    public void wait_update(){
        if(!AutoUpdate.isStarted) {
            wait_update_counter = 0;

            if (hud.isShowing())
                hud.dismiss();

            return;
        }

        if(scrollView.getAlpha() == 1){
            if(ProfileManager.isSaveMode()) {
                wait_update_counter = 0;

                if (hud.isShowing())
                    hud.dismiss();

                return;
            }
        }

        // Each call sends one request after incrementing: the counter goes 0, 1, 2, 3 across three
        // failures, and the fourth call sees 3, resets and shows an error toast, so at most three
        // requests are made.
        if(wait_update_counter == 3){
            wait_update_counter = 0;

            if (hud.isShowing())
                hud.dismiss();

            Components.toast(navigation_controller, "Не удалось обновить страницу", "error");
            return;
        }
        wait_update_counter++;



        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        builder.add("uid",uid);

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Profile, builder, new ConnectionListener() {
            @Override
            public void onSuccess(final byte[] connection) {

                activityIndicator.hide();
                activityIndicator.setVisibility(View.GONE);

                try {
                    Gson gson = new Gson();
                    try {

                        JSONObject jsonObject = new JSONObject(new String(connection));

                        GetProfile result = gson.fromJson(String.valueOf(jsonObject), GetProfile.class);

                        if (result.getStatus() == null) {
                            // A rejected or unreadable reply retries at once, with no delay, until
                            // the counter limit is reached.
                            wait_update();
                            return;
                        }

                        if (result.getStatus() != 1) {
                            wait_update();
                            return;
                        }

                    } catch (final Exception err) {
                        wait_update();
                        return;
                    }

                } catch (final Exception err) {
                    wait_update();
                    return;
                }

                // Success resets the count and closes the HUD before rendering.
                wait_update_counter = 0;

                if(hud.isShowing())
                    hud.dismiss();

                try {
                    UrlCacher.getInstance().add(connection, "user_profile", uid);
                    cache_load();
                } catch (Exception a) {

                }
            }

            @Override
            public void onFailure() {
               wait_update();
            }

            @Override
            public void onProgress(double speed) {

            }
        });
    }

    /**
     * Records the gallery state and clears isInEditing, which lets add_timer() schedule again.
     */
    public void activateGallery(Boolean check) {
        isGalleryOpened = check;
        isInEditing = false;
    }

    /**
     * Runs one profile action at a time; the timer is cancelled so no reload overlaps the request.
     */
    void actions(String type,String uid){

        if(isInEditing) return;
        isInEditing = true;

        if(timer != null)
            timer.cancel();   // Стопаем таймер

        hud = KProgressHUD.create(requireContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(Color.parseColor("#2B2A2A"))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        // Any type containing "follow" swaps the button art at once; on failure it is restored
        // from subscriptions_status, and on success the refreshed profile sets it.
        if(type.contains("follow")){
            if(!subscriptions_status){
                subscriptions_button.setBackgroundResource(R.drawable.profile_unsubscribe_button);
            }else{
                subscriptions_button.setBackgroundResource(R.drawable.profile_subscribe_button);
            }
        }

        UserProfileManager.sendAction(type, uid, new UserProfileManager.OnResultProfileListener() {
            @Override
            public void onResult(Boolean res) {
                isInEditing = false;

                if(res){

                    // On success the HUD stays up until wait_update() has refreshed the profile.
                    wait_update();

                }else{

                    if(hud.isShowing())
                        hud.dismiss();

                    add_timer();

                    if(type.contains("follow")){
                        if(!subscriptions_status){
                            subscriptions_button.setBackgroundResource(R.drawable.profile_subscribe_button);
                        }else{
                            subscriptions_button.setBackgroundResource(R.drawable.profile_unsubscribe_button);
                        }
                    }

                }
            }
        });

    }

    @Override
    public void onDestroy() {
        // Blanks and destroys the status WebView, then drops the reference so the null check skips
        // this on any later call.
        super.onDestroy();
        if (status_webView != null) {
            status_webView.loadUrl("about:blank");
            status_webView.destroy();
            status_webView = null;
        }
    }

    /**
     * Handles pages that ask for new windows: requestFocusNodeHref fills the message data with the
     * focused link, whose "url" opens in a Custom Tab. resultMsg is never sent, so no child
     * WebView is created.
     */
    public class CustomChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Новые окна открываем во внешней вкладке
            Message href = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(href);
            String url = href.getData().getString("url");

            try {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(view.getContext(), Uri.parse(url));
            } catch (Exception ignored) {
            }

            return true;
        }
    }

    public class CustomBrowserClient extends WebViewClient {

        /**
         * URL of the page last started; empty until the first load.
         */
        String saved_url = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true in both branches means the WebView never navigates on its own: valid
            // URLs are loaded explicitly and others are dropped.
            if (!Components.isValidURL(request.getUrl().toString())) {
            } else {
                view.loadUrl(request.getUrl().toString());
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            saved_url = url;
            // Updated on every page start, so JsInterface checks the page actually loaded, not
            // only the one first requested.
            current_page_url = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Когда страница загрузилась добавляем js слушалку
            String ajaxCallBackJS = "javascript:(function() {"
                    + "window.parent.addEventListener ('message', function(e) { if (e.origin !== window.location.origin) { return; } listener.receiveMessage(JSON.stringify(event.data));});" + "})()";
            view.loadUrl(ajaxCallBackJS);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors for sub-resources are ignored; only the main page, or a failure before any
            // page has started, hides the view, and cache_load reloads it later because it loads
            // only while hidden.
            if(request.getUrl().toString().equals(saved_url) || saved_url.isEmpty()) {
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if(request.getUrl().toString().equals(saved_url) || saved_url.isEmpty()) {
                view.setVisibility(View.GONE);
            }
        }
    }

    private class JsInterface {

        public JsInterface() {
        }

        @JavascriptInterface
        public void receiveMessage(String data) {
            // Messages are acted on only while the loaded page shares an origin with the profile's
            // status URL; those from a page that navigated elsewhere are dropped.
            if (!Components.isSameOrigin(current_page_url, status_page_url))
                return;
            try {
                JSONObject obj = new JSONObject(data);
                // Needs action, type and url; only "open_frame" is handled, and other actions or
                // malformed JSON are ignored.
                if(obj.has("action") && obj.has("type") && obj.has("url")) {
                    switch (obj.getString("action")) {
                        case "open_frame":
                            String url = obj.getString("url"), type = obj.getString("type");
                            // JavaScript interface methods run off the main thread, so the open is
                            // posted to the main looper.
                            new Handler(Looper.getMainLooper()).post(() -> URLManager.open(url, type));
                            break;
                    }
                }
            } catch (Exception e) {}
        }
    }
}
