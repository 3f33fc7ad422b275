/*
 * Runs the app's bottom-tab navigation: each bottom-bar tab and each extra page keeps its own
 * stack of UniversalFragment instances in mStacks, and last_item_id picks which stack is current.
 * Tab taps, changePage and push hide the current top fragment, then show or lazily add the next
 * one in R.id.viewpager, calling active(false) and active(true) so that only the visible top is
 * active. Back press and a repeat tap on a tab pop fragments, removing the old top after a 350 ms
 * delay that lets the hide animation play. A center button switches its action and background
 * through changeCenterIndicator; taps go to center_action and long presses open per-mode alert
 * menus. open_camera checks location, background and camera permissions before check-in, and the
 * profile tab carries an account switcher and an avatar icon.
 */
package com.f2p.face2place.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.controllers.activity.ActivityFragment;
import com.f2p.face2place.controllers.cameras.ActivityCheckinController;
import com.f2p.face2place.controllers.debug.ActivityDebug;
import com.f2p.face2place.controllers.events.EventCreateFragment;
import com.f2p.face2place.controllers.filters.MainFiltersFragment;
import com.f2p.face2place.controllers.main.MainFragment;
import com.f2p.face2place.controllers.maps.MapGlobalFragment;
import com.f2p.face2place.controllers.other.ItemSelectorFragment;
import com.f2p.face2place.controllers.places.PlaceInfoFragment;
import com.f2p.face2place.controllers.profiles.ProfileFragment;
import com.f2p.face2place.controllers.profiles.ProfileUserFragment;
import com.f2p.face2place.controllers.rating.RatingFragment;
import com.f2p.face2place.controllers.search.ActivitySearchController;
import com.f2p.face2place.managers.DeepLink;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.Notifications;
import com.f2p.face2place.managers.checkin.CheckinManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.varunjohn1990.iosdialogs4android.IOSDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for the switch on R.id values in the tab listener, which lint
 * reports because resource ids may not be compile-time constants.
 */
@SuppressLint("NonConstantResourceId")
public class MenuTabController extends NavigationActivity {

    /**
     * Key into mStacks of the stack on screen. It starts at the main tab and moves on tab
     * selection and in changePage; push, back press, focus changes and center_action all act on
     * the stack it names.
     */
    public Integer last_item_id = R.id.action_main;
    public Button center_indicator;
    public LinearLayout bottom_navigation_layout;
    /**
     * One back stack per key: five bottom-bar item ids plus four ids that changePage uses for
     * pages without a bar item. Element 0 of a stack is the page's root fragment and the last
     * element is the visible one.
     */
    public HashMap<Integer, Stack<UniversalFragment>> mStacks;
    /**
     * Current mode of the center button. It is one of the strings handled by
     * changeCenterIndicator, center_action and the long-press menu, and it decides what both a tap
     * and a long press do.
     */
    public String active_center_indicator = "OpenCreateEvent";
    /**
     * Open-state flags. In this class only isSearchOpen is written, when the search activity
     * starts, and only isCameraOpen is read, as the guard at the start of open_camera.
     */
    public Boolean isRatingOpen = false;
    public Boolean isSupportOpen = false;
    public Boolean isSearchOpen = false;
    public Boolean isCameraOpen = false;
    public Boolean isFilterOpen = false;
    public ArrayList<String> chat_list = new ArrayList<>();
    public BottomNavigationView bottomNavigationView;
    /**
     * Avatar URL last loaded into the profile tab icon. checkProfileAvatar compares against it so
     * the same image is not fetched again, and clears it when a single account remains.
     */
    String profileAvatarLink = "";

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_tab);

        DelegateControllers.clear();
        Notifications.create_channels();

        // open_camera and its dialogs reach this activity through
        // DelegateControllers.tabController, so it is registered here during creation, after the
        // clear() call above.
        DelegateControllers.tabController = this;

        // From API 28 the window may extend into the short-edge display cutout. Together with the
        // fullscreen layout flags below, content is drawn behind the system bars, and tab switches
        // later re-request insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        center_indicator = findViewById(R.id.center_indicator);
        bottom_navigation_layout = findViewById(R.id.bottom_navigation_layout);

        // All nine stacks are created up front, so mStacks.get returns a stack for any of these
        // keys. The null checks elsewhere in the class only matter for an id outside this set.
        mStacks = new HashMap<>();
        mStacks.put(R.id.action_main, new Stack<>());
        mStacks.put(R.id.action_search, new Stack<>());
        mStacks.put(R.id.action_universal, new Stack<>());
        mStacks.put(R.id.action_liked, new Stack<>());
        mStacks.put(R.id.action_profile, new Stack<>());

        // These four ids serve only as map keys for pages without a bottom-bar item: changePage
        // maps Rating to action_menu_divider, Activity to action_menu_presenter, MapSearch to
        // action_mode_bar and EventCreate to action_mode_bar_stub.
        mStacks.put(R.id.action_menu_divider, new Stack<>());
        mStacks.put(R.id.action_menu_presenter, new Stack<>());
        mStacks.put(R.id.action_mode_bar, new Stack<>());
        mStacks.put(R.id.action_mode_bar_stub, new Stack<>());

        // The main stack is the only one seeded at startup; other stacks get their root on first
        // visit. Code that calls lastElement on the current stack depends on it being non-empty,
        // because an empty Stack throws NoSuchElementException.
        MainFragment main_fragment = new MainFragment();
        main_fragment.navigation_controller = this;
        main_fragment.isActivateStarted = true;
        mStacks.get(R.id.action_main).push(main_fragment);
        // The root is added with an empty tag, unlike fragments added through push, which are
        // tagged with their id so they can later be found by tag.
        fm.beginTransaction().add(R.id.viewpager,
                        mStacks.get(R.id.action_main).lastElement(),
                        "")
                .commit();

        last_item_id = R.id.action_main;

        // A long press on the center button opens a dark iOS-style alert whose entries depend on
        // the current mode. The Debug entry opens ActivityDebug with a slide-left animation and is
        // offered only when the profile level is 2 or at least 4.
        center_indicator.setOnLongClickListener(v -> {
            switch (active_center_indicator) {
                // In this mode and in BackPack the alert's only entry is Debug, so the alert is
                // shown only when the level check passes. For any other level the long press shows
                // nothing.
                case "MapSearchFilter": {
                    AlertView alert = new AlertView("Что будем делать?", "", AlertStyle.IOS);
                    alert.setTheme(AlertTheme.DARK);
                    if(ProfileManager.getLevel() == 2 || ProfileManager.getLevel() >= 4) {
                        alert.addAction(new AlertAction("Debug", AlertActionStyle.DEFAULT, action -> {
                            startActivity(new Intent(this, ActivityDebug.class));
                            Animatoo.animateSlideLeft(this);
                        }));
                        alert.show(this);
                    }
                    break;
                }
                case "CreateEvent":
                    break;
                case "OpenCreateEvent": {
                    // The alert appears when the level check passes or when the main tab shows
                    // only its root; in the second case it also has an entry that opens
                    // MainFiltersFragment as a dialog tagged main_filter. Example: a level 1 user
                    // on the main root sees only the filter entry, while a level 1 user deeper in
                    // the main stack gets no alert.
                    if(ProfileManager.getLevel() == 2 || ProfileManager.getLevel() >= 4 || (last_item_id.equals(R.id.action_main) && mStacks.get(last_item_id).size() == 1)) {
                        AlertView alert = new AlertView("Что будем делать?", "", AlertStyle.IOS);
                        alert.setTheme(AlertTheme.DARK);
                        if (last_item_id.equals(R.id.action_main) && mStacks.get(last_item_id).size() == 1) {
                            alert.addAction(new AlertAction("Настроить фильтры", AlertActionStyle.DEFAULT, action -> {
                                MainFiltersFragment mf = MainFiltersFragment.newInstance();
                                mf.show(getSupportFragmentManager(), "main_filter");
                            }));
                        }
                        if(ProfileManager.getLevel() == 2 || ProfileManager.getLevel() >= 4) {
                            alert.addAction(new AlertAction("Debug", AlertActionStyle.DEFAULT, action -> {
                                startActivity(new Intent(this, ActivityDebug.class));
                                Animatoo.animateSlideLeft(this);
                            }));
                        }
                        alert.show(this);
                    }
                    break;
                }
                // Check-in mode always adds the entry that calls CheckinManager.upload_fast, so
                // here the alert always appears, with Debug added for qualifying levels.
                case "Checkin": {
                    AlertView alert = new AlertView("Что будем делать?", "", AlertStyle.IOS);
                    alert.setTheme(AlertTheme.DARK);
                    alert.addAction(new AlertAction("Быстрый чекин", AlertActionStyle.DEFAULT, action -> {
                        CheckinManager.upload_fast();
                    }));
                    if(ProfileManager.getLevel() == 2 || ProfileManager.getLevel() >= 4) {
                        alert.addAction(new AlertAction("Debug", AlertActionStyle.DEFAULT, action -> {
                            startActivity(new Intent(this, ActivityDebug.class));
                            Animatoo.animateSlideLeft(this);
                        }));
                    }
                    alert.show(this);
                    break;
                }
                case "BackPack": {
                    AlertView alert = new AlertView("Что будем делать?", "", AlertStyle.IOS);
                    alert.setTheme(AlertTheme.DARK);
                    if(ProfileManager.getLevel() == 2 || ProfileManager.getLevel() >= 4) {
                        alert.addAction(new AlertAction("Debug", AlertActionStyle.DEFAULT, action -> {
                            startActivity(new Intent(this, ActivityDebug.class));
                            Animatoo.animateSlideLeft(this);
                        }));
                        alert.show(this);
                    }
                    break;
                }

            }
            // Returning false leaves the long press unconsumed, so Android also performs the
            // button's normal click when the finger lifts.
            return false;
        });

        load_navigation();
    }

    /**
     * Replaces the profile tab icon with the active account's avatar when more than one account
     * exists, loading only when the URL differs from profileAvatarLink. With exactly one account
     * it restores the default selector icon and clears the link, so returning to several accounts
     * later loads the avatar again. With zero accounts it changes nothing.
     */
    public void checkProfileAvatar() {
        if(AppConfigManager.getInstance().get().getAccounts().size() > 1 && !Objects.equals(profileAvatarLink, ProfileManager.getAvatar())) {
            profileAvatarLink = ProfileManager.getAvatar();

            // preload() fetches the image into Glide's cache without a view target. The
            // circle-cropped result is applied to menu item 4 from onResourceReady, so the icon
            // changes only once the image has arrived; if loading fails, the previous icon stays.
            Glide.with(this)
                    .load(profileAvatarLink)
                    .circleCrop()
                    .priority(Priority.HIGH)
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false from both callbacks lets Glide carry on with its
                            // normal handling of the failure and of the ready resource.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            bottomNavigationView.getMenu().getItem(4).setIcon(resource);
                            return false;
                        }
                    })
                    .preload();
        } else if(AppConfigManager.getInstance().get().getAccounts().size() == 1) {
            bottomNavigationView.getMenu().getItem(4).setIcon(R.drawable.menu_icon_profile_selector);
            profileAvatarLink = "";
        }
    }

    /**
     * When the window gains focus, pending deep links and notifications are checked. The top
     * fragment of the current stack is then told whether the window has focus, and it is flagged
     * inBackground while focus is lost, for example while a dialog or another activity covers it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            DeepLink.check();
            Notifications.check();
        }

        if(mStacks.isEmpty()) return;
        Stack<UniversalFragment> mCurrentFragmentStack = mStacks.get(last_item_id);
        if (mCurrentFragmentStack == null) return;
        // lastElement throws on an empty stack, so this depends on the current stack holding at
        // least its root.
        mCurrentFragmentStack.lastElement().active(hasFocus);
        mCurrentFragmentStack.lastElement().inBackground = !hasFocus;

        // Putting the same stack back changes nothing in the map, because the stack object is
        // already modified in place; the same pattern recurs after the other navigation steps.
        mStacks.put(last_item_id, mCurrentFragmentStack);
    }

    /**
     * Stores the mode used by center_action and the long-press menu, and sets the matching
     * background. An unknown type is still stored, but it keeps the old background and matches no
     * branch in either dispatcher.
     */
    @SuppressLint("UnsafeOptInUsageError")
    public void changeCenterIndicator(String type) {
        active_center_indicator = type;
        switch (type) {
            case "CreateEvent": {
                center_indicator.setBackgroundResource(R.drawable.center_indicator_event_create);
                break;
            }
            case "MapSearchFilter": {
                center_indicator.setBackgroundResource(R.drawable.center_indicator_map_filter);
                break;
            }
            case "OpenCreateEvent": {
                center_indicator.setBackgroundResource(R.drawable.center_indicator_open_create);
                break;
            }
            case "Checkin": {
                center_indicator.setBackgroundResource(R.drawable.center_indicator_checkin);
                break;
            }
            case "BackPack": {
                center_indicator.setBackgroundResource(R.drawable.menu_backpack);
                break;
            }
        }
    }

    /**
     * Switches to a page that has no bottom-bar item. Each known page deactivates the old top,
     * moves last_item_id to that page's key, and then either adds a new root on first visit or
     * shows the existing top and reactivates it. Example: the first Rating call adds a
     * RatingFragment, and a later call shows whatever is on top of that stack, keeping any
     * fragments pushed there.
     */
    public void changePage(String page) {
        Stack<UniversalFragment> mCurrentFragmentStack = mStacks.get(last_item_id);
        if (mCurrentFragmentStack == null) return;

        // The current top is hidden in its own committed transaction before any show or add runs
        // for the target page.
        fm.beginTransaction().hide(mCurrentFragmentStack.get(mCurrentFragmentStack.size()-1)).commit();
        switch (page) {
            case "Activity": {
                mCurrentFragmentStack.lastElement().active(false);
                last_item_id = R.id.action_menu_presenter;
                mCurrentFragmentStack = mStacks.get(last_item_id);
                if (mCurrentFragmentStack == null) return;

                // A newly added root gets no active(true) call here; only an existing top that is
                // shown again is reactivated.
                if (mCurrentFragmentStack.size() == 0) {
                    ActivityFragment fragment = new ActivityFragment();
                    fragment.navigation_controller = this;
                    mCurrentFragmentStack.push(fragment);
                    fm.beginTransaction().add(R.id.viewpager, mCurrentFragmentStack.lastElement(), "").commit();
                } else {
                    fm.beginTransaction().show(mCurrentFragmentStack.get(mCurrentFragmentStack.size()-1)).commit();
                    mCurrentFragmentStack.lastElement().active(true);
                }
                break;
            }
            case "Rating": {
                mCurrentFragmentStack.lastElement().active(false);
                last_item_id = R.id.action_menu_divider;
                mCurrentFragmentStack = mStacks.get(last_item_id);
                if (mCurrentFragmentStack == null) return;

                if (mCurrentFragmentStack.size() == 0) {
                    RatingFragment fragment = new RatingFragment();
                    fragment.navigation_controller = this;

                    mCurrentFragmentStack.push(fragment);
                    fm.beginTransaction().add(R.id.viewpager, mCurrentFragmentStack.lastElement(), "").commit();
                } else {
                    fm.beginTransaction().show(mCurrentFragmentStack.get(mCurrentFragmentStack.size()-1)).commit();
                    mCurrentFragmentStack.lastElement().active(true);
                }
                break;
            }
            // Main has no creation branch because onCreate already seeded its stack.
            case "Main": {
                mCurrentFragmentStack.lastElement().active(false);
                last_item_id = R.id.action_main;
                mCurrentFragmentStack = mStacks.get(last_item_id);
                if (mCurrentFragmentStack == null) return;

                fm.beginTransaction().show(mCurrentFragmentStack.get(mCurrentFragmentStack.size()-1)).commit();
                mCurrentFragmentStack.lastElement().active(true);
                break;
            }
            case "Profile": {
                mCurrentFragmentStack.lastElement().active(false);
                last_item_id = R.id.action_profile;
                mCurrentFragmentStack = mStacks.get(last_item_id);
                if (mCurrentFragmentStack == null) return;

                if (mCurrentFragmentStack.size() == 0) {
                    ProfileFragment fragment = new ProfileFragment();
                    fragment.navigation_controller = this;

                    mCurrentFragmentStack.push(fragment);
                    fm.beginTransaction().add(R.id.viewpager, mCurrentFragmentStack.lastElement(), "").commit();
                } else {
                    fm.beginTransaction().show(mCurrentFragmentStack.get(mCurrentFragmentStack.size()-1)).commit();
                    mCurrentFragmentStack.lastElement().active(true);
                }
                break;
            }
            case "MapSearch": {
                mCurrentFragmentStack.lastElement().active(false);
                last_item_id = R.id.action_mode_bar;
                mCurrentFragmentStack = mStacks.get(last_item_id);
                if (mCurrentFragmentStack == null) return;

                if (mCurrentFragmentStack.size() == 0) {
                    MapGlobalFragment fragment = new MapGlobalFragment();
                    fragment.navigation_controller = this;
                    mCurrentFragmentStack.push(fragment);
                    fm.beginTransaction().add(R.id.viewpager, mCurrentFragmentStack.lastElement(), "").commit();
                } else {
                    fm.beginTransaction().show(mCurrentFragmentStack.get(mCurrentFragmentStack.size()-1)).commit();
                    mCurrentFragmentStack.lastElement().active(true);
                }           
                break;
            }
            // This branch is reached from center_action when the center button is in
            // OpenCreateEvent mode.
            case "EventCreate": {
                mCurrentFragmentStack.lastElement().active(false);
                last_item_id = R.id.action_mode_bar_stub;
                mCurrentFragmentStack = mStacks.get(last_item_id);
                if (mCurrentFragmentStack == null) return;

                if (mCurrentFragmentStack.size() == 0) {
                    EventCreateFragment fragment = new EventCreateFragment();
                    fragment.navigation_controller = this;
                    mCurrentFragmentStack.push(fragment);
                    fm.beginTransaction().add(R.id.viewpager, mCurrentFragmentStack.lastElement(), "").commit();
                } else {
                    fm.beginTransaction().show(mCurrentFragmentStack.get(mCurrentFragmentStack.size()-1)).commit();
                    mCurrentFragmentStack.lastElement().active(true);
                }
                break;
            }
        }
        mStacks.put(last_item_id, mCurrentFragmentStack);
    }

    /**
     * Pushes a fragment onto the current tab's stack. A fragment whose id equals the id on top is
     * ignored, except a PlaceInfoFragment or ProfileUserFragment with open_fs_pay set, which may
     * stack on a same-id fragment. The old top is deactivated and hidden in the same animated
     * transaction that adds the new one, which is tagged with its id so that back navigation can
     * find it by tag.
     */
    @Override
    public void push(UniversalFragment fragment, String id) {
        Stack<UniversalFragment> mCurrentFragmentStack = mStacks.get(last_item_id);
        if (mCurrentFragmentStack == null) return;

        if (mCurrentFragmentStack.lastElement().id.equals(id)) {
            if(fragment instanceof PlaceInfoFragment) {
                if(!((PlaceInfoFragment) fragment).open_fs_pay) return;
            } else if(fragment instanceof ProfileUserFragment) {
                if(!((ProfileUserFragment) fragment).open_fs_pay) return;
            } else {
                return;
            }
        }

        fragment.navigation_controller = this;
        fragment.id = id;

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        mCurrentFragmentStack.lastElement().active(false);
        // The first pair of animations slides the new fragment in from the right and the old one
        // out to the left; the second pair covers popping the transaction.
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        fragmentTransaction.hide(mCurrentFragmentStack.get(mCurrentFragmentStack.size()-1));
        mCurrentFragmentStack.push(fragment);
        fragmentTransaction.add(R.id.viewpager, mCurrentFragmentStack.lastElement(), id);
        fragmentTransaction.commit();

        mStacks.put(last_item_id, mCurrentFragmentStack);
    }

    /**
     * Returns the visible fragment of the current stack, or null when last_item_id has no stack.
     */
    public Fragment getTopFragment() {
        var mCurrentFragmentStack = mStacks.get(last_item_id);
        if (mCurrentFragmentStack == null) return null;
        return mCurrentFragmentStack.lastElement();
    }

    /**
     * Hides or shows the center button and the bottom bar together. GONE removes them from the
     * layout, so content can use the freed space.
     */
    public void setHiddenBottomBar(Boolean toggle) {
        if (toggle) {
            center_indicator.setVisibility(View.GONE);
            bottom_navigation_layout.setVisibility(View.GONE);
        } else {
            center_indicator.setVisibility(View.VISIBLE);
            bottom_navigation_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the bottom bar. Clearing the tint list lets icons keep their own colors, the profile
     * icon is refreshed, a long press on the profile item opens the account switcher, and item
     * selection drives tab switching.
     */
    private void load_navigation() {
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setItemIconTintList(null);

        checkProfileAvatar();

        // The bar's first child holds one view per menu item. Index 4 is the profile item, the
        // same index checkProfileAvatar uses for the avatar icon.
        ViewGroup bottomNavigationViewGroup = (ViewGroup) bottomNavigationView.getChildAt(0);
        if (bottomNavigationViewGroup != null && bottomNavigationViewGroup.getChildCount() > 0) {
            View profileMenu = bottomNavigationViewGroup.getChildAt(4);

            profileMenu.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Builds the switcher list in display order: an add-account entry when fewer
                    // than 5 accounts exist, then the active account, followed by a spacer when
                    // there are several accounts, then each inactive account. Example: with 2
                    // accounts there are 4 items (add, active, spacer, other); with 5 accounts
                    // there is no add entry.
                    ItemSelectorFragment isf = ItemSelectorFragment.newInstance();

                    // The add entry passes null where account entries pass their token. The result
                    // listener relies on that null to tell the add entry apart from real accounts.
                    if(AccountsManager.getAccountsData().size() < 5) {
                        isf.items.add(new ItemSelectorFragment.SelectorStruct(
                                ItemSelectorFragment.SelectorContentType.accounts,
                                null,
                                null,
                                null,
                                "Добавить аккаунт",
                                null,
                                false,
                                false
                        ));
                    }

                    for(AccountsManager.AccountsData accountData : AccountsManager.getAccountsData()) {
                        if(accountData.getIsActive()) {
                            isf.items.add(new ItemSelectorFragment.SelectorStruct(
                                    ItemSelectorFragment.SelectorContentType.accounts,
                                    null,
                                    accountData.getAvatar(),
                                    null,
                                    accountData.getName(),
                                    accountData.getToken(),
                                    accountData.getIsActive(),
                                    false
                            ));

                            if(AccountsManager.getAccountsData().size() > 1)
                                isf.items.add(new ItemSelectorFragment.SelectorStruct(
                                        ItemSelectorFragment.SelectorContentType.space,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        false,
                                        false
                                ));
                        }
                    }
                    for(AccountsManager.AccountsData accountData : AccountsManager.getAccountsData()) {
                        if(!accountData.getIsActive()) {
                            isf.items.add(new ItemSelectorFragment.SelectorStruct(
                                    ItemSelectorFragment.SelectorContentType.accounts,
                                    null,
                                    accountData.getAvatar(),
                                    null,
                                    accountData.getName(),
                                    accountData.getToken(),
                                    accountData.getIsActive(),
                                    false
                            ));
                        }
                    }

                    // For each selected item, a null subtitle starts adding an account, and any
                    // other token switches to that account. If the current account's token is
                    // selected, the listener returns at once, which also ends the loop.
                    isf.onResultListener = (itemsStructs) -> {
                        for(ItemSelectorFragment.SelectorStruct itemSelector : itemsStructs) {
                            if(itemSelector.getIsSelected()) {
                                if(itemSelector.getSubtitle() == null) {
                                    AccountsManager.addAccount();
                                } else {
                                    if(Objects.equals(itemSelector.getSubtitle(), AccountsManager.getToken())) return;
                                    AccountsManager.changeAccount(itemSelector.getSubtitle());
                                }
                            }
                        }
                    };

                    isf.show(MenuTabController.this.getSupportFragmentManager(), "item_selector");
                    // Returning true consumes the long press, so a normal tap on the profile item
                    // does not also fire.
                    return true;
                }
            });
        }


        // Handles bottom-bar selections. Search opens a separate activity. Selecting the current
        // tab either calls up() on its root, when only the root is left, or unwinds the stack to
        // the root. Selecting another tab hides the old top, switches last_item_id, and shows or
        // creates the new tab's top.
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Boolean isCurrentPage = false;
                Boolean isNewPage = false;
                Stack<UniversalFragment> mCurrentFragmentStack = mStacks.get(last_item_id);
                if (mCurrentFragmentStack == null) return false;

                // Returning false keeps the bar's selection on the previous item, and last_item_id
                // does not change. The current top is deactivated but stays in place under the
                // search activity.
                if (item.getItemId() == R.id.action_search) {
                    isSearchOpen = true;
                    mCurrentFragmentStack.lastElement().active(false);
                    startActivity(new Intent(MenuTabController.this, ActivitySearchController.class));
                    return false;
                } else  {
                    // last_item_id is unboxed here, so this is a value comparison and not a
                    // reference comparison.
                    if (last_item_id == item.getItemId()) {
                        mCurrentFragmentStack = mStacks.get(item.getItemId());
                        if (mCurrentFragmentStack == null) return false;

                        // isCurrentPage marks a repeat tap on a tab that shows only its root; the
                        // switch below turns it into an up() call on that root.
                        if (mCurrentFragmentStack.size() <= 1) {
                            isCurrentPage = true;
                        } else {
                            // Tapping the active tab again unwinds its stack back to the first fragment
                            Fragment fragment;

                            // The loop visits positions from the top down to 1 and leaves the root
                            // at 0. The top is hidden with a back animation while the root is
                            // shown and reactivated, and its removal waits 350 ms; each middle
                            // fragment is removed immediately. Example: for [A,B,C], C is hidden,
                            // A is shown, B is removed at once (leaving [A,C]), and after 350 ms C
                            // is removed, leaving [A].
                            int b = mStacks.get(last_item_id).size() - 1;
                            int bl = mStacks.get(last_item_id).size() - 1;
                            for (int i = 0; i <= bl; i++) {
                                b = bl - i;
                                if (b > 0) {
                                    if (b == bl) {
                                        fragment = fm.findFragmentByTag(mStacks.get(last_item_id).lastElement().id);
                                        if (fragment == null) return false;

                                        mCurrentFragmentStack.elementAt(b).active(false);
                                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                        fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
                                        fragmentTransaction.hide(fragment).commit();

                                        fm.beginTransaction().show(mStacks.get(last_item_id).firstElement()).commit();
                                        mStacks.get(last_item_id).firstElement().active(true);

                                        // These are effectively final copies for the Runnable. The
                                        // delay gives the hide animation time to finish before the
                                        // fragment is removed.
                                        var finalFragment = fragment;
                                        var finalMCurrentFragmentStack = mCurrentFragmentStack;
                                        var handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                fm.beginTransaction().remove(finalFragment).commit();
                                                // Removes the current last element. That is still
                                                // the old top, because only lower positions were
                                                // removed synchronously.
                                                finalMCurrentFragmentStack.remove(finalMCurrentFragmentStack.lastElement());

                                                mStacks.put(last_item_id, finalMCurrentFragmentStack);
                                            }
                                        }, 350);
                                    } else {
                                        fragment = fm.findFragmentByTag(mStacks.get(last_item_id).elementAt(b).id);
                                        if (fragment == null) return false;

                                        fm.beginTransaction().remove(fragment).commit();
                                        // Positions are visited from high to low, so removing one
                                        // does not shift the lower positions still to be visited.
                                        mCurrentFragmentStack.remove(b);
                                    }
                                }
                            }
                        }
                    } else {
                        // The hide is guarded so that an empty old stack is skipped without
                        // calling lastElement.
                        if (mCurrentFragmentStack.size() > 0) {
                            mCurrentFragmentStack.lastElement().active(false);
                            fm.beginTransaction().hide(mCurrentFragmentStack.get(mCurrentFragmentStack.size() - 1)).commit();
                        }

                        // From here the new tab's stack is current, and the switch below shows or
                        // creates its top.
                        last_item_id = item.getItemId();
                        mCurrentFragmentStack = mStacks.get(last_item_id);
                        if (mCurrentFragmentStack == null) return false;
                        isNewPage = true;
                    }

                    // Only the main, liked and profile tabs have cases here. Liked and profile
                    // create their root on first visit. isNewPage reactivates the shown top, and
                    // isCurrentPage calls up() on it when it is that tab's root fragment type.
                    switch (item.getItemId()) {
                        case R.id.action_main: {
                            fm.beginTransaction().show(mCurrentFragmentStack.get(mCurrentFragmentStack.size() - 1)).commit();
                            if (isNewPage) {
                                mCurrentFragmentStack.lastElement().active(true);
                            } else if (isCurrentPage) {
                                if (mCurrentFragmentStack.lastElement() instanceof MainFragment) {
                                    ((MainFragment) mCurrentFragmentStack.lastElement()).up();
                                }
                            }

                            break;
                        }
                        case R.id.action_liked: {
                            if (mCurrentFragmentStack.size() == 0) {
                                FavoriteFragment fragment = new FavoriteFragment();
                                fragment.navigation_controller = MenuTabController.this;
                                mCurrentFragmentStack.push(fragment);
                                fm.beginTransaction().add(R.id.viewpager, mCurrentFragmentStack.lastElement(), "").commit();
                            } else {
                                fm.beginTransaction().show(mCurrentFragmentStack.get(mCurrentFragmentStack.size()-1)).commit();
                                if (isNewPage) {
                                    mCurrentFragmentStack.lastElement().active(true);
                                } else if (isCurrentPage) {
                                    if (mCurrentFragmentStack.lastElement() instanceof FavoriteFragment) {
                                        ((FavoriteFragment) mCurrentFragmentStack.lastElement()).up();
                                    }
                                }
                            }
                            break;
                        }
                        case R.id.action_profile: {
                            if (mCurrentFragmentStack.size() == 0) {
                                ProfileFragment fragment = new ProfileFragment();
                                fragment.navigation_controller = MenuTabController.this;
                                mCurrentFragmentStack.push(fragment);
                                fm.beginTransaction().add(R.id.viewpager, mCurrentFragmentStack.lastElement(), "").commit();
                            } else {
                                fm.beginTransaction().show(mCurrentFragmentStack.get(mCurrentFragmentStack.size()-1)).commit();
                                if (isNewPage) {
                                    mCurrentFragmentStack.lastElement().active(true);
                                } else if (isCurrentPage) {
                                    if (mCurrentFragmentStack.lastElement() instanceof ProfileFragment) {
                                        ((ProfileFragment) mCurrentFragmentStack.lastElement()).up();
                                    }
                                }
                            }

                            break;
                        }
                    }
                }
                // Asks for window insets to be dispatched again from the drawer view, so the
                // fragment just shown or added receives them under the fullscreen layout set in
                // onCreate.
                mStacks.put(last_item_id, mCurrentFragmentStack);
                ViewCompat.requestApplyInsets(findViewById(R.id.drawer));
                return true;
            }
        });
    }

    /**
     * Entry point for check-in, reached from center_action in Checkin mode, and it does nothing
     * while isCameraOpen is set. It checks conditions in order and stops at the first that
     * applies: mock location, isTelephoneDenied, location denied, reduced accuracy. Only when none
     * applies does it read the location and open ActivityCheckinController with it, requesting
     * camera permission first if needed.
     */
    public void open_camera() {
        if(DelegateControllers.tabController.isCameraOpen) return;
        if(LocationManager.getInstance().isMockLocation) {
            Components.alert(DelegateControllers.tabController, "Фиктивное местоположение", "Для правильной работы приложения, отключите фиктивное местоположение в настройках устройства");
        } else if(LocationManager.getInstance().isTelephoneDenied) {
            // When isTelephoneDenied is set, this dialog asks to allow background running, and its
            // positive button leads to the system request to ignore battery optimizations.
            final IOSDialog dialog = new IOSDialog.Builder(DelegateControllers.tabController)
                    .message("Для корректной работы всех функций Face2Place, приложению требуется доступ к фоновому режиму.\nПожалуйста, разрешите приложению запуск в фоновом режиме")
                    .cancelable(false)
                    .positiveButtonText("Запросить")
                    .negativeButtonText("Закрыть")
                    .positiveClickListener(new IOSDialog.Listener() {
                        @SuppressLint("BatteryLife")
                        @Override
                        public void onClick(@NotNull IOSDialog dialog) {
                            dialog.dismiss();

                            Intent intent = new Intent();
                            String packageName = DelegateControllers.tabController.getPackageName();
                            PowerManager pm = (PowerManager) DelegateControllers.tabController.getSystemService(POWER_SERVICE);
                            // The request screen opens only when the app is not already exempt;
                            // otherwise the positive button just closes the dialog.
                            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                // The settings action expects a package: URI that names this app.
                                intent.setData(Uri.parse("package:" + packageName));
                                DelegateControllers.tabController.startActivity(intent);
                            }
                        }
                    })
                    .negativeClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(@NotNull IOSDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .build();

            dialog.show();
        } else if(LocationManager.getInstance().isDenied) {
            final IOSDialog dialog = new IOSDialog.Builder(DelegateControllers.tabController)
                    .title("Геопозиция недоступна")
                    .message("Для корректной работы, приложению требуется доступ к геопозиции.\nПожалуйста, разрешите приложению использовать геопозицию")
                    .cancelable(false)
                    .positiveButtonText("Запросить")
                    .negativeButtonText("Закрыть")
                    .positiveClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(@NotNull IOSDialog dialog) {
                            dialog.dismiss();

                            // Both location permissions are requested together. RxPermissions
                            // emits true only when every requested permission is granted, and only
                            // then does LocationManager.prepare run.
                            RxPermissions rxPermissions = new RxPermissions(DelegateControllers.tabController);
                            rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).subscribe((granted) -> {
                                if(granted) {
                                    LocationManager.getInstance().prepare();
                                }
                            });
                        }
                    })
                    .negativeClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(@NotNull IOSDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .build();

            dialog.show();
        } else if(LocationManager.getInstance().isReducedAccuracy) {
            final IOSDialog dialog = new IOSDialog.Builder(DelegateControllers.tabController)
                    .title("Не точная геопозиция")
                    .message("Для продолжения требуется включить определение точной геопозиции устройства.\nЭто позволит вам оставить отметку с реальными координатами места.\nПерейдите в настройки и разрешите приложению использовать более точную геопозицию.")
                    .cancelable(false)
                    .positiveButtonText("Запросить")
                    .negativeButtonText("Закрыть")
                    .positiveClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(@NotNull IOSDialog dialog) {
                            dialog.dismiss();

                            RxPermissions rxPermissions = new RxPermissions(DelegateControllers.tabController);
                            rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).subscribe((granted) -> {
                                if(granted) {
                                    LocationManager.getInstance().prepare();
                                }
                            });
                        }
                    })
                    .negativeClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(@NotNull IOSDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .build();

            dialog.show();
        } else {
            // A null location ends the flow with an error toast, and the camera is not opened.
            Location location = LocationManager.getInstance().getLocation();
            if(location == null) {
                Components.toast(this, "Не удалось определить ваше местоположение", "error");
                return;
            }

            // Location is Parcelable, so it travels to the check-in activity as the intent extra
            // under the key location.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, ActivityCheckinController.class);
                intent.putExtra("location", location);
                startActivity(intent);
            } else{
                // Without camera permission it is requested first. A refusal shows an error toast
                // instead of opening the camera.
                RxPermissions rxPermissions = new RxPermissions(this);
                rxPermissions.request(Manifest.permission.CAMERA).subscribe((granted) -> {
                    if(granted) {
                        Intent intent = new Intent(this, ActivityCheckinController.class);
                        intent.putExtra("location", location);
                        startActivity(intent);
                    }
                    else {
                        Components.toast(this, "Камера недоступна. \n Пожалуйста, перейдите в настройки и разрешите приложению использовать камеру", "error");
                    }
                });
            }
        }
    }

    /**
     * Tap handler for the center button, dispatching on active_center_indicator. The save and
     * navigation toggles run only when the current top fragment has the expected type, so a mode
     * that does not match the screen does nothing.
     */
    public void center_action(View view) {
        Stack<UniversalFragment> mCurrentFragmentStack = mStacks.get(last_item_id);
        if (mCurrentFragmentStack == null) return;

        switch (active_center_indicator) {
            case "CreateEvent": {
                if (mCurrentFragmentStack.lastElement() instanceof EventCreateFragment) {
                    ((EventCreateFragment) mCurrentFragmentStack.lastElement()).save();
                }
                break;
            }
            case "MapSearchFilter": {
                if (mCurrentFragmentStack.lastElement() instanceof MapGlobalFragment) {
                    ((MapGlobalFragment) mCurrentFragmentStack.lastElement()).showOrHideNavigation();
                }
                break;
            }
            case "OpenCreateEvent": {
                changePage("EventCreate");
                break;
            }
            case "Checkin": {
                open_camera();
                break;
            }
            // BackPack sends a user_action event with action open_inventory over the shared
            // socket. A JSON or emit failure is printed and otherwise ignored.
            case "BackPack": {
                try {
                    JSONObject send_data = new JSONObject();
                    send_data.put("action", "open_inventory");
                    SocketConnection.getInstance().emit("user_action", send_data);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Pops one level of the current stack. The top is hidden with a back animation, the fragment
     * below is shown at once, and after 350 ms the old top is removed and the new top reactivated.
     * With only the root left, the method returns without doing anything, so the activity stays
     * open.
     */
    @Override
    public void onBackPressed() {
        Stack<UniversalFragment> mCurrentFragmentStack = mStacks.get(last_item_id);
        if (mCurrentFragmentStack == null) return;

        // The top must be findable by its id tag; otherwise the back press is ignored.
        Fragment fragment = fm.findFragmentByTag(mCurrentFragmentStack.get(mCurrentFragmentStack.size()-1).id);
        if (fragment == null) return;

        if (mCurrentFragmentStack.size() > 1) {
            if (mCurrentFragmentStack.lastElement() == null) return;
            if (fm.findFragmentByTag(mCurrentFragmentStack.lastElement().id) == null) return;

            mCurrentFragmentStack.lastElement().active(false);
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
            fragmentTransaction.hide(fragment).commit();

            fm.beginTransaction().show(mCurrentFragmentStack.get(mCurrentFragmentStack.size()-2)).commit();

            var finalMCurrentFragmentStack1 = mCurrentFragmentStack;
            var finalFragment = fragment;
            // The delayed step re-checks that the fragment it hid is still on top and still found
            // by tag, so a push or another pop within the 350 ms leaves it undone. Example: two
            // quick presses on [A,B,C] both capture C; the first runnable removes C and activates
            // B, and the second sees B on top and returns.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (finalMCurrentFragmentStack1.lastElement() == null) return;
                    if (finalMCurrentFragmentStack1.lastElement() != finalFragment) return;
                    if (fm.findFragmentByTag(finalMCurrentFragmentStack1.lastElement().id) == null) return;

                    try {
                        // commitAllowingStateLoss lets the removal go through even if the activity
                        // state was saved during the delay. Any exception in this step is
                        // swallowed.
                        fm.beginTransaction().remove(finalFragment).commitAllowingStateLoss();
                        finalMCurrentFragmentStack1.remove(finalMCurrentFragmentStack1.lastElement());

                        finalMCurrentFragmentStack1.lastElement().active(true);
                        mStacks.put(last_item_id, finalMCurrentFragmentStack1);
                    } catch(Exception ignored) {}
                }
            }, 350);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 101 with RESULT_OK starts location monitoring; every other result goes
        // only to the superclass.
        if(requestCode == 101) {
            if(resultCode == RESULT_OK) {
                LocationManager.getInstance().startMonitoring();
            }
        }
    }
}
