/*
 * Shows a two-page tab, users and places, filled from an activity feed that is fetched from the
 * server and kept in the URL cache under the key "activity". Network responses are not parsed
 * directly. load() posts the account token and stores the reply in the cache, and then
 * cache_load() parses the cached copy. cache_load() drops incomplete entries into users_response
 * and places_response, updates both child fragments and fades the pager in. Refreshing is a chain
 * of one-shot Timer tasks: after the first display, a fetch that completes or fails hands back to
 * add_timer(), which schedules the next load() unless a guard blocks it. active() starts and stops
 * this chain as the tab gains or loses focus, and keeps the stored contact-permission flag in step
 * with the real permission.
 */
package com.f2p.face2place.controllers.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.handlers.adapters.CategoriesPagerAdapter;
import com.f2p.face2place.handlers.jsonformats.GetActivity;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.ManualsManager;
import com.google.gson.Gson;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

public class ActivityFragment extends UniversalFragment {

    private View view;

    private LinearLayout activityIndicatorLayout;
    private AVLoadingIndicatorView activityIndicator;

    /**
     * Holds only the most recently scheduled one-shot timer; active(false) cancels it to stop the
     * refresh chain.
     */
    public Timer timer;

    //arrays
    ArrayList<GetActivity.GetActivityUsers> users_response = new ArrayList<>();
    /**
     * Filtered results of the latest parse; each list is replaced only when the response carries
     * that array, otherwise it keeps its previous entries.
     */
    ArrayList<GetActivity.GetActivityPlaces> places_response = new ArrayList<>();
    /**
     * Bound to the looper of the thread that constructed the fragment; timer tasks post load()
     * through it so view work leaves the Timer thread.
     */
    final Handler handler = new Handler();

    private ViewPager viewPager;

    private SmartTabLayout tabLayout;
    private Button near;

    private ActivityUsersFragment usersFragment;
    private ActivityPlacesFragment placesFragment;

    /**
     * While true, add_timer() schedules nothing, which pauses the refresh chain.
     */
    public Boolean isInEditing = false;
    /**
     * Set by active(); while true, add_timer() schedules nothing.
     */
    private Boolean isInBackground = false;

    /**
     * Tracks which tab is showing (page 0 is users) so a second tap on the same tab scrolls its
     * list up.
     */
    public Boolean isOpenUsers = true;
    /**
     * False until the first data display has finished fading in. After that, the end of each
     * fade-in only schedules the next refresh, and active(true) fetches at once.
     */
    public Boolean isLoading = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //root and preloader
        view = inflater.inflate(R.layout.fragment_activity, null);

        //view pager layout
        activityIndicatorLayout = view.findViewById(R.id.activityIndicatorLayout);

        //view pager loader
        activityIndicator = view.findViewById(R.id.activityIndicator);

        //view pager
        viewPager = view.findViewById(R.id.viewpager);

        //near
        near = view.findViewById(R.id.near);
        near.setOnClickListener(p -> navigation_controller.push(new ActivityNearPeopleFragment(), "activity_near_people"));

        //setup viewpager
        setupCategories(viewPager);

        //tabs
        tabLayout = view.findViewById(R.id.sliding_tabs);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {

            @Override
            public void onTabClicked(int position) {
                // Example: users open and tab 0 tapped again gives last and isOpenUsers both true,
                // so the users list scrolls up; tapping tab 1 only flips isOpenUsers to false.
                Boolean last = isOpenUsers;

                isOpenUsers = position == 0;

                if(last == isOpenUsers)
                {
                    if(isOpenUsers)
                    {
                        //up recycler
                        usersFragment.up();
                    }
                    else
                    {
                        //up recycler
                        placesFragment.up();
                    }
                }
            }
        });

        //set stuff
        viewPager.setAlpha(0);
        // Pager and tabs stay invisible and untouchable until cache_load() has data to show.
        tabLayout.setAlpha(0);
        tabLayout.setEnabled(false);

        //toolbar padding
        view.findViewById(R.id.toolbar).setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        //manual
        if(AppConfigManager.getInstance().get().getSettings().getOther().getContactRequest() == null)
        {
            // The manual launches only while the permission was never requested and the manual is
            // not recorded as shown; the manual activity records itself on creation, so it appears
            // once.
            if(!ManualsManager.exist("contacts")) {

                //contacts manual
                Intent i = new Intent(navigation_controller, ActivityContactsManualController.class);
                startActivity(i);

                //animate
                Animatoo.animateFade(navigation_controller);
            }
        }
        return view;
    }

    private void setupCategories(ViewPager viewPager) {

        CategoriesPagerAdapter adapter = new CategoriesPagerAdapter(getChildFragmentManager());

        usersFragment = new ActivityUsersFragment();
        placesFragment = new ActivityPlacesFragment();

        // Page order fixes the tab indices, 0 for users and 1 for places, which onTabClicked
        // relies on.
        adapter.addFragment(usersFragment, "Пользователи");
        adapter.addFragment(placesFragment, "Заведения");

        viewPager.setAdapter(adapter);
    }

    @Override
    public void active(Boolean user_action) {

        // True when the tab is being shown, false when it is left.
        if (user_action)
        {
            //check contact permission
            if(ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // The flag is synced only when it is already set, so a never-asked null survives
                // and the contacts manual can still appear.
                if(AppConfigManager.getInstance().get().getSettings().getOther().getContactRequest() != null)
                    AppConfigManager.getInstance().set().getSettings().getOther().setContactRequest(false);
            }
            else
            {
                if(AppConfigManager.getInstance().get().getSettings().getOther().getContactRequest() != null)
                    AppConfigManager.getInstance().set().getSettings().getOther().setContactRequest(true);
            }

            DelegateControllers.tabController.changeCenterIndicator("Checkin");
            isInBackground = false;

            // Returning to the tab refreshes at once only after the first display; before that,
            // the first-display path starts its own fetch.
            if(isLoading)
                load();
        }
        else
        {
            isInBackground = true;

            // timer stays null until add_timer() has scheduled at least once.
            if (timer != null)
                timer.cancel();
        }
    }

    public void add_timer()
    {
        // Any guard ends the refresh chain until load() or add_timer() is called again, for
        // example by active(true).
        if (isInBackground || isInEditing || ProfileManager.isSaveMode() || !AutoUpdate.isStarted)
            return;

        // A new non-daemon Timer is created on every call, and the field is overwritten with it.
        timer = new Timer(false);

        TimerTask timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        //load
                        load();
                    }
                });
            }
        };
        // One-shot, not repeating: the next delay is scheduled only from the outcome of this
        // load().
        timer.schedule(timerTask, Components.getCollectionTime());
    }

    /**
     * A missing cache entry leads to a visible first fetch through loading(true). An unparsable,
     * null or empty response falls back to loading(false), which shows the loader when there is no
     * data and retries by timer.
     */
    void cache_load()
    {
        //try load data
        byte[] buffer = UrlCacher.getInstance().get("activity");

        if(buffer != null)
        {
            try
            {
                //load into gson
                JSONObject jsonObject = new JSONObject(new String(buffer));
                // The round trip through JSONObject rejects text that is not a JSON object before
                // Gson maps it, and any exception lands in the catch below.
                GetActivity response = new Gson().fromJson(String.valueOf(jsonObject), GetActivity.class);

                if (response == null) {
                    loading(false);
                    return;
                }

                Boolean usersAreNull = response.getUsers() == null;
                Boolean placesAreNull = response.getPlaces() == null;

                // With neither array, both lists keep their contents, and loading(false) either
                // shows the loader or just schedules the next refresh.
                if(usersAreNull && placesAreNull)
                {
                    loading(false);
                    return;
                }

                // Example: users holding a (complete) and b (null avatar) with no places array
                // makes users_response just a, while places_response keeps its old entries.
                if(!usersAreNull)
                {
                    //clear old ones and add new ones
                    users_response.clear();

                    if(response.getUsers().size() != 0)
                    {
                        for (GetActivity.GetActivityUsers user : response.getUsers())
                        {
                            //check all fields
                            if(user.getId() == null ||
                                    user.getName() == null ||
                                    user.getAvatar() == null ||
                                    user.getStatus() == null ||
                                    user.getLocation() == null ||

                                    user.getLocation().getLatitude() == null ||
                                    user.getLocation().getLongitude() == null ||
                                    user.getLocation().getPointIcon() == null) //invalid user
                                continue;

                            users_response.add(user); //add
                        }
                    }
                }

                if(!placesAreNull)
                {
                    //clear old ones and add new ones
                    places_response.clear();

                    if(response.getPlaces().size() != 0)
                    {
                        for (GetActivity.GetActivityPlaces place : response.getPlaces())
                        {
                            //check all fields
                            if(place.getId() == null ||
                                    place.getName() == null ||
                                    place.getAvatar() == null ||
                                    place.getStatus() == null ||
                                    place.getLocation() == null ||

                                    place.getLocation().getLatitude() == null ||
                                    place.getLocation().getLongitude() == null ||
                                    place.getLocation().getPointIcon() == null) //invalid place
                                continue;

                            places_response.add(place); //add
                        }
                    }
                }

                //update fragment
                usersFragment.update();
                // Both children are refreshed only after both lists have been rebuilt.
                placesFragment.update();

                //set visible
                viewPager.animate().alpha(1).setDuration(300).setListener(null);
                // The end of the tabs' fade decides what happens next, so the pager fade needs no
                // listener.
                tabLayout.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        //enabled
                        tabLayout.setEnabled(true);

                        // On the first display, with isLoading false, the code flips isLoading and
                        // fetches fresh data. On later displays it only schedules the next
                        // refresh, and save mode suppresses that.
                        if(isLoading) //it's cache
                        {
                            if (!ProfileManager.isSaveMode())
                                add_timer(); //add timer again
                        }
                        else //it's not cache
                        {
                            isLoading = true;
                            load(); //init loading
                        }
                    }
                });
            }
            catch (Exception e) {
                // Parse or update failures are treated like an empty response.
                loading(false);
            }
        }
        else
            loading(true);
    }

    /**
     * With nothing to show, the pager is hidden behind the loader, and the data is fetched now
     * (start) or retried by timer. With data already shown, the pager stays visible and only the
     * next refresh is scheduled. Example: an empty cache gives loading(true), which shows the
     * loader and calls load().
     */
    void loading(Boolean start)
    {
        //check if both responses are empty
        if(users_response.isEmpty() && places_response.isEmpty())
        {
            //translucent
            viewPager.setAlpha(0);
            tabLayout.setAlpha(0);
            tabLayout.setEnabled(false);

            //make loader visible
            activityIndicatorLayout.setVisibility(View.VISIBLE);
            activityIndicator.smoothToShow();

            if(start) //init loading
                load();
            else //add timer
                add_timer();
        }
        else
        {
            //add timer
            add_timer();
        }
    }

    /**
     * Save mode allows a fetch only while the pager is not fully visible (alpha below 1), so an
     * empty screen can still get its first data.
     */
    public void load()
    {
        //if not started
        if(!AutoUpdate.isStarted) return;

        //if visible and in save mode
        if (viewPager.getAlpha() == 1 && ProfileManager.isSaveMode())
            return;

        //Request Builder
        FormBody.Builder postData = new FormBody.Builder();

        postData.add("token", AccountsManager.getToken()); //receive token

        //request
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Activity, postData, new ConnectionListener() {
            @Override
            public void onProgress(double progress) {

            }

            @Override
            public void onSuccess(byte[] response) {

                //hide loader
                activityIndicator.hide();
                // The loader is hidden on any successful response; if the parse then finds nothing
                // to show, loading() brings it back.
                activityIndicatorLayout.setVisibility(View.GONE);

                // The response reaches the screen only through the cache: it is stored first, then
                // re-read and parsed by cache_load().
                try {
                    //cache response
                    UrlCacher.getInstance().add(response, "activity");

                    //load
                    cache_load();
                } catch (Exception ignored) {}
            }

            // A failed request changes no lists; the retry goes through add_timer() and its
            // guards.
            @Override
            public void onFailure() {
                //add timer if failed
                add_timer();
            }
        });
    }
}
