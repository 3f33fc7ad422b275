/*
 * Shows the user's favorite events in a list that is filled first from a cached response and then
 * refreshed from the server. cache_load parses the cached bytes, drops incomplete events and fades
 * the list in; when the fade ends it either starts the first load or schedules the next one
 * through add_timer. load posts a request whose success writes the response to the cache and calls
 * cache_load again, so every refresh goes through the cache and ends by scheduling another
 * one-shot timer. isInBackground, isInEditing, isLoading and save mode decide whether load and
 * add_timer run, and active toggles them when the tab is shown or hidden.
 */
package com.f2p.face2place.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.CustomRecyclerView;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.handlers.adapters.FavoritesAdapter;
import com.f2p.face2place.handlers.jsonformats.GetFavorites;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

public class FavoriteFragment extends UniversalFragment {

    private View view;
    private CustomRecyclerView recyclerView;
    private FavoritesAdapter favoritesAdapter;

    public KProgressHUD hud;

    /**
     * Set by active; while true, add_timer schedules nothing.
     */
    public Boolean isInBackground = false;
    /**
     * Only read in this class; while true, add_timer schedules nothing.
     */
    public Boolean isInEditing = false;
    /**
     * Becomes true when the first cached list has faded in and started a load; after that, later
     * fades schedule a timer instead of loading at once, and active reloads when the tab comes
     * back.
     */
    public Boolean isLoading = false;
    private AVLoadingIndicatorView activityIndicator;

    /**
     * Holds only events that pass the completeness check in cache_load; whether it is empty
     * decides in loading if the spinner is shown.
     */
    ArrayList<GetFavorites.GetFavoritesEvents> events_response = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_favorite, null);

        // Kept in a shared static field, replacing any earlier instance.
        DelegateControllers.favoriteFragment = this;

        ((View)view.findViewById(R.id.toolbar)).setPadding(
                0, Components.getTopInset(navigation_controller), 0, 0
        );

        activityIndicator = view.findViewById(R.id.activityIndicator);

        // Must run after activityIndicator is found, because cache_load may call loading, which
        // uses the indicator.
        this.initRecyclerView();

        return view;
    }

    /**
     * Scrolls smoothly back to the first item, and does nothing while the list or its layout
     * manager is missing.
     */
    public void up() {
        if(recyclerView != null) {
            if(recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().smoothScrollToPosition(
                        recyclerView,
                        new RecyclerView.State(),
                        0);
            }
        }
    }

    private void initRecyclerView() {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        favoritesAdapter = new FavoritesAdapter();
        recyclerView.setAdapter(favoritesAdapter);

        // Starts hidden; cache_load fades it to full opacity, and load reads an alpha of 1 as a
        // sign that data is already shown.
        recyclerView.setAlpha(0f);

        cache_load();
    }


    /**
     * Holds the most recently created timer; active cancels it when the tab goes into the
     * background.
     */
    public Timer timer;

    @Override
    public void active(Boolean active) {
        // Coming back to the foreground reloads at once only if the first load has already
        // happened.
        if(active) {
            DelegateControllers.tabController.changeCenterIndicator("Checkin");
            isInBackground = false;
            if(isLoading) {
                load();
            }
        } else {
            isInBackground = true;
            if(timer != null) timer.cancel();
        }
    }


    /**
     * Bound to the looper of the thread that creates the fragment, so load runs there and not on
     * the timer's own thread.
     */
    final Handler handler = new Handler();
    public void add_timer() {
        // No refresh is scheduled while the tab is hidden, during editing, or in save mode.
        if(isInBackground || isInEditing || ProfileManager.isSaveMode()) return;

        // Each call makes a new non-daemon Timer that fires once, after the delay given by
        // Components.getCollectionTime.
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
        timer.schedule(timerTask, Components.getCollectionTime());
    }

    void cache_load() {
        // Reads what load stored under the key favorites; null means nothing is cached yet, so
        // loading(true) shows the spinner and fetches.
        byte[] cache = UrlCacher.getInstance().get("favorites", "");

        if(cache != null) {
            try {
                GetFavorites get_response = new Gson().fromJson(String.valueOf(new JSONObject(new String(cache))), GetFavorites.class);
                // A response without a result or without an event list is treated as no data:
                // loading(false) waits for the timer instead of fetching.
                if(get_response.getResult() == null) {
                    loading(false);
                    return;
                }
                if(get_response.getResult().getEvents() == null) {
                    loading(false);
                    return;
                }

                events_response.clear();

                if (get_response.getResult().getEvents().size() > 0) {
                    for (GetFavorites.GetFavoritesEvents event : get_response.getResult().getEvents()) {
                        // Skip events with any missing field
                        boolean is_allow = true;

                        // For example, an event whose status has no color, or whose ticket has no
                        // event type, is dropped, so the adapter only gets complete events from
                        // here.
                        if(event.getId() == null || event.getTitle() == null || event.getCover() == null || event.getDate() == null || event.getTimeRange() == null || event.getStatus() == null || event.getStatus().getProcessed() == null || event.getStatus().getText() == null || event.getStatus().getColor() == null || event.getOwner() == null || event.getOwner().getName() == null || event.getOwner().getType() == null || event.getOwner().getId() == null || event.getFavorite() == null || event.getTicket() == null || event.getTicket().getEventType() == null) {
                            is_allow = false;
                        }

                        if(is_allow) {
                            events_response.add(event);
                        }

                    }
                }

                // Hands over the same list object that the next cache_load clears and refills.
                favoritesAdapter.setItems(events_response);

                recyclerView.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // A refresh that comes after the first load schedules the next
                                // one; the first fade sets isLoading and fetches immediately.
                                if(isLoading) {
                                    if(!ProfileManager.isSaveMode()) {
                                        add_timer();
                                    }
                                } else {
                                    isLoading = true;
                                    load();
                                }
                            }
                        });
            } catch (Exception ignored) {
                // Any parse failure, such as bytes that are not valid JSON, ends here and is
                // handled as if there were no data.
                loading(false);
            }
        } else {
            loading(true);
        }
    }

    /**
     * When events are already shown, this only schedules the next refresh; otherwise it hides the
     * list, shows the spinner and either fetches now or waits for the timer.
     */
    void loading(Boolean load) {
        if(!events_response.isEmpty()) {
            add_timer();
            return;
        }

        recyclerView.setAlpha(0f);
        activityIndicator.setVisibility(View.VISIBLE);
        activityIndicator.smoothToShow();
        if(load) {
            load();
        } else {
            add_timer();
        }
    }

    public void load() {
        // Nothing is fetched until AutoUpdate reports that it has started.
        if(!AutoUpdate.isStarted) return;

        // In save mode the network is skipped while a list is visible; with nothing shown it still
        // fetches.
        if(recyclerView.getAlpha() == 1 && ProfileManager.isSaveMode()) return;

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("token", AccountsManager.getToken());
        formBody.add("action", "get");
        formBody.add("type", "events");

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Favorite, formBody, new ConnectionListener() {
            @Override
            public void onSuccess(final byte[] response) {
                // The spinner is hidden before parsing, so it also stays hidden if caching or
                // parsing then fails.
                activityIndicator.hide();
                activityIndicator.setVisibility(View.GONE);

                try {
                    // The response is cached first and then shown by reading it back through
                    // cache_load, which also schedules the next refresh.
                    UrlCacher.getInstance().add(response, "favorites", "");
                    cache_load();
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onFailure() {
                // A failed request is retried after the timer delay, subject to the same
                // conditions as add_timer.
                add_timer();
            }

            @Override
            public void onProgress(double progress) {

            }
        });
    }
}
