/*
 * Screen with two tabs listing relations, users and places, fetched from the Relations endpoint
 * for the given uid and type. Every response is written to UrlCacher and then read back by
 * cache_load. cache_load filters out incomplete entries into users_response and places_response
 * and tells both child lists to redraw from them. loading chooses between showing the spinner and
 * requesting data, while add_timer schedules a single delayed reload. Refreshing therefore
 * continues as a chain of load, cache_load and add_timer, and it stops when the screen goes to the
 * background, editing is on, or AutoUpdate.isStarted is false.
 */
package com.f2p.face2place.controllers.subscriptions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.handlers.adapters.CategoriesPagerAdapter;
import com.f2p.face2place.handlers.jsonformats.GetRelations;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.google.gson.Gson;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * uid, type and title_text must be set before the view is created. title_text is applied in
 * onCreateView, and the other two go into every cache key and request.
 */
public class SubscriptionsFragment extends UniversalFragment {

    /**
     * Passed with the user list to the users adapter on each update.
     */
    public Boolean isMySubscribers = false;
    public Boolean isNeedBackButton = true;
    public String uid;
    /**
     * Holds the latest one-shot reload timer, which active(false) cancels.
     */
    public Timer timer;
    public String title_text;
    public String type;

    /**
     * Filled only by cache_load and read directly by the child fragments' update methods. When
     * both lists are empty, loading treats it as no data yet.
     */
    ArrayList<GetRelations.GetRelationsUsers> users_response = new ArrayList<>();
    ArrayList<GetRelations.GetRelationsPlaces> places_response = new ArrayList<>();

    /**
     * Bound to the looper of the thread that constructs the fragment. Timer tasks post load
     * through it, so the request and the view work run on that thread rather than on the Timer
     * thread.
     */
    final Handler handler = new Handler();

    private View view;

    /**
     * While true, add_timer schedules nothing, which pauses periodic reloads.
     */
    public Boolean isInEditing = false;

    /**
     * Changed only by tab clicks. It decides which list a repeated click on the same tab scrolls
     * to the top.
     */
    public Boolean isOpenUsers = true;
    private Boolean isInBackground = false;
    /**
     * False until data is first displayed. cache_load then sets it and starts a live request.
     * After that, reloads run from the timer and active(true) reloads at once.
     */
    public Boolean isLoading = false;

//  Layout
    private SmartTabLayout tabLayout;
    private LinearLayout activityIndicatorLayout;
    private AVLoadingIndicatorView activityIndicator;

//  Other
    private TextView title;

//  Other fragments
    private SubscriptionsUsersFragment usersFragment;
    private SubscriptionsPlacesFragment placesFragment;

//  Pager
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_subscriptions, null);
        // Registers this instance in DelegateControllers so code outside the fragment can reach
        // it.
        DelegateControllers.subscriptionsFragment = this;

        activityIndicatorLayout = view.findViewById(R.id.activityIndicatorLayout);
        activityIndicator = view.findViewById(R.id.activityIndicator);
        viewPager = view.findViewById(R.id.viewpager);
        title = view.findViewById(R.id.title);

        // The pager needs its adapter before the tab strip is bound to it, so setupCategories runs
        // first.
        setupCategories(viewPager);
        tabLayout = view.findViewById(R.id.sliding_tabs);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
            @Override
            public void onTabClicked(int position) {
                // Position 0 is the users tab, as added in setupCategories. Clicking the tab that
                // is already open scrolls its list to the top, while switching tabs only records
                // which one is open.
                Boolean oldIsOpenUsers = isOpenUsers;
                isOpenUsers = position == 0;

                if (oldIsOpenUsers == isOpenUsers) {
                    if (isOpenUsers)
                        usersFragment.up();
                    else
                        placesFragment.up();
                }
            }
        });

        // The pager and tabs stay invisible, and the tabs disabled, until cache_load fades them in
        // with data.
        viewPager.setAlpha(0.0f);
        tabLayout.setAlpha(0.0f);
        tabLayout.setEnabled(false);

        title.setText(title_text);

        if (isNeedBackButton) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);

            navigation_controller.setSupportActionBar(toolbar);
            Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigation_controller.onBackPressed();
                }
            });
        }

        // The top inset is applied to the toolbar even when it stays hidden because no back button
        // is needed.
        view.findViewById(R.id.toolbar).setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        return view;
    }

    /**
     * The order of addFragment sets the tab positions, users at 0 and places at 1. Both children
     * are kept in fields so cache_load can update them directly.
     */
    private void setupCategories(ViewPager viewPager) {

        CategoriesPagerAdapter adapter = new CategoriesPagerAdapter(getChildFragmentManager());

        usersFragment = new SubscriptionsUsersFragment();
        placesFragment = new SubscriptionsPlacesFragment();

        adapter.addFragment(usersFragment, "Пользователи");
        adapter.addFragment(placesFragment, "Заведения");

        viewPager.setAdapter(adapter);

    }

    /**
     * When the screen comes to the front, it reloads at once only if isLoading is true, meaning
     * initial data has already been shown.
     */
    @Override
    public void active(Boolean is) {

        if (is) {

            DelegateControllers.tabController.changeCenterIndicator("Checkin");
            isInBackground = false;

            if (isLoading)
                load();

        }
        else {

            isInBackground = true;

            // Cancelling the pending timer stops the reload chain until active(true) calls load
            // again.
            if (timer != null)
                timer.cancel();

        }

    }

    /**
     * Schedules one reload after Components.getCollectionTime(). Each displayed result or failed
     * request calls this again, which gives repeated refreshes. Nothing is scheduled in the
     * background, while editing, in save mode, or while auto-update is not started.
     */
    public void add_timer() {

        if (isInBackground || isInEditing)
            return;

        if (ProfileManager.isSaveMode())
            return;

        if (!AutoUpdate.isStarted)
            return;

        // A new Timer is created each time because a cancelled Timer cannot schedule further
        // tasks.
        timer = new Timer(false);
        TimerTask task = new TimerTask() {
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
        timer.schedule(task, Components.getCollectionTime());

    }

    /**
     * Reads the cached relations for this type and uid. A cache miss goes to loading(true), which
     * shows the spinner and requests from the network.
     */
    void cache_load() {

        byte[] cache_response = UrlCacher.getInstance().get("relations_" + type, uid);

        if (cache_response != null) {

            try {

                JSONObject jsonObject = new JSONObject(new String(cache_response));
                GetRelations getRelations = new Gson().fromJson(String.valueOf(jsonObject), GetRelations.class);

                // When there is no object, or neither list is present, there is nothing to show.
                // loading(false) then either keeps the spinner with a timed retry or, if older
                // lists are still held, only schedules the next reload.
                if (getRelations == null) {
                    loading(false);
                    return;
                }

                Boolean isEmptyUsers = getRelations.getUsers() == null;
                Boolean isEmptyPlaces = getRelations.getPlaces() == null;

                if (isEmptyUsers && isEmptyPlaces) {
                    loading(false);
                    return;
                }

                //      Relations

                if (!isEmptyUsers) {

                    // A list is cleared only when the reply contains it, so a reply holding only
                    // places keeps the previous users.
                    users_response.clear();
                    if (getRelations.getUsers().size() != 0) {

                        for (GetRelations.GetRelationsUsers user : getRelations.getUsers()) {

                            // Entries missing any displayed field, down to the location's
                            // coordinates or point icon, are skipped. For example, three users
                            // where one lacks an avatar show as two.
                            if (user.getId() == null ||
                                user.getName() == null ||
                                user.getAvatar() == null ||
                                user.getStatus() == null ||
                                user.getDistance() == null ||
                                user.getBadge() == null ||
                                user.getLocation() == null ||
                                user.getLocation().getLatitude() == null ||
                                user.getLocation().getLongitude() == null ||
                                user.getLocation().getPointIcon() == null)
                                continue;

                            users_response.add(user);

                        }

                    }

                }

                if (!isEmptyPlaces) {

                    places_response.clear();
                    if (getRelations.getPlaces().size() != 0) {

                        for (GetRelations.GetRelationsPlaces place : getRelations.getPlaces()) {

                            if (place.getId() == null ||
                                place.getName() == null ||
                                place.getAvatar() == null ||
                                place.getStatus() == null ||
                                place.getDistance() == null ||
                                place.getBadge() == null ||
                                place.getLocation() == null ||
                                place.getLocation().getLatitude() == null ||
                                place.getLocation().getLongitude() == null ||
                                place.getLocation().getPointIcon() == null)
                                continue;

                            places_response.add(place);

                        }

                    }

                }

                // The children redraw from the parent's lists, then the pager and tabs fade in
                // over 300 ms.
                usersFragment.update();
                placesFragment.update();

                viewPager.animate()
                        .alpha(1.0f)
                        .setDuration(300)
                        .setListener(null);
                tabLayout.animate()
                        .alpha(1.0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                tabLayout.setEnabled(true);

                                // On the first display isLoading is false, so the cached data is
                                // shown and a fresh request follows immediately. Later displays
                                // only schedule the next timed reload. Starting from a cache miss,
                                // the chain runs load, cache_load, load, cache_load, then
                                // add_timer.
                                if (isLoading) {
                                    if (!ProfileManager.isSaveMode())
                                        add_timer();
                                }
                                else {
                                    isLoading = true;
                                    load();
                                }
                            }
                        });

            }
            catch (Exception ignored) { loading(false); }
        }
        else {
            loading(true);
        }

    }

    /**
     * The decision depends on whether any data is held, not only on is. With either list
     * non-empty, it just schedules the next reload. With both empty, it shows the spinner and
     * hides the content, then is chooses between requesting now (true) and after the timer
     * (false).
     */
    void loading(Boolean is) {

        if (users_response.isEmpty() && places_response.isEmpty()) {
            viewPager.setAlpha(0.0f);
            tabLayout.setAlpha(0.0f);
            tabLayout.setEnabled(false);
            activityIndicatorLayout.setVisibility(View.VISIBLE);
            activityIndicator.smoothToShow();
        }
        else {
            add_timer();
            return;
        }

        if (is)
            load();
        else
            add_timer();

    }

    public void load() {

        // With auto-update stopped, no request is made and no timer is scheduled, so the reload
        // chain ends here.
        if (!AutoUpdate.isStarted)
            return;

        // In save mode only the first load goes through. Once content is visible at full alpha,
        // further reloads are skipped.
        if (viewPager.getAlpha() == 1.0 && ProfileManager.isSaveMode())
            return;

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("token", AccountsManager.getToken());
        formBody.add("uid", uid);
        formBody.add("type", type);

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Relations, formBody, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] responseByte) {

                // The spinner is hidden on any successful reply, before parsing.
                activityIndicator.hide();
                activityIndicatorLayout.setVisibility(View.GONE);

                try {

                    // The raw bytes are cached first and then read back by cache_load, so live and
                    // cached data go through the same parsing and filtering.
                    UrlCacher.getInstance().add(responseByte, "relations_" + type, uid);
                    cache_load();

                } catch (Exception ignored) { }

            }

            @Override
            public void onFailure() {
                // A failed request is retried after the timer delay, subject to the guards in
                // add_timer.
                add_timer();
            }

            @Override
            public void onProgress(double progress) {}

        });

    }

}
