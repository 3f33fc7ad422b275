/*
 * Shows nearby users in a three-column grid, loaded by a POST request that carries the account
 * token. Once the list has been laid out, onCreateView's deferred step sets up the adapter and
 * calls load(), and the refresh gesture also calls load(). load() fills response_value_users,
 * which is the list shared with the adapter, fades the grid in and hides the spinner. Until the
 * first load succeeds, every failure schedules a one-shot retry through add_timer(); after that, a
 * failure only stops the refresh indicator. The isBusy, isLoaded and isInBackground flags, set by
 * load() and active(), decide whether a request starts and whether a retry is scheduled.
 */
package com.f2p.face2place.controllers.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.CustomRecyclerView;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.adapters.activity.ActivityNearPeopleAdapter;
import com.f2p.face2place.handlers.jsonformats.GetNear;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.ManualsManager;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

public class ActivityNearPeopleFragment extends UniversalFragment {
    private ImageView request_button;
    private View view;
    private ActivityNearPeopleAdapter nearPeopleAdapter;
    public CustomRecyclerView recycler_view;
    public SwipeRefreshLayout swipeRefreshLayout;
    public Timer timer;
    private BlurView blurView;
    private RelativeLayout blure_background_container;
    private AVLoadingIndicatorView activityIndicator;
    public int width = 0;
    /**
     * Created with no looper argument, so it belongs to the thread that constructs the fragment;
     * timer callbacks post through it so that load() and the view changes it makes run there
     * instead of on the Timer thread.
     */
    final Handler handler = new Handler();
    /**
     * isBusy stops overlapping requests; isLoaded becomes true after the first successful parse
     * and switches failure handling from retrying to stopping the refresh indicator;
     * isInBackground is set by active(false) and blocks timer retries.
     */
    public Boolean
            isInBackground = false,
            isBusy = false,
            isLoaded = false;
    /**
     * The adapter gets this same list instance on every setItems call, and load() clears and
     * refills it in place.
     */
    ArrayList<GetNear.GetNearUsers> response_value_users = new ArrayList<>();

    public ActivityNearPeopleFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_activity_near_people, null);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(ActivityNearPeopleFragment.this::load);
        recycler_view = view.findViewById(R.id.recycler_view);
        // getWidth() returns 0 before the first layout pass, so the width is read in a posted
        // runnable; the adapter setup and the first request wait for this too.
        recycler_view.post(() -> {
            this.width = recycler_view.getWidth();
            initRecyclerView();
        });
        blurView = view.findViewById(R.id.blurView);
        blure_background_container = view.findViewById(R.id.blure_background_container);
        activityIndicator = view.findViewById(R.id.activityIndicator);
        // The spinner stays visible until the first successful response hides it.
        activityIndicator.setVisibility(View.VISIBLE);
        activityIndicator.smoothToShow();
        // Auto-update is off, so the blur does not redraw every frame; the overlay is black at
        // alpha 120 of 255, about 47% opaque.
        blurView.setupWith(blure_background_container)
                .setFrameClearDrawable(blure_background_container.getBackground())
                .setBlurAlgorithm(new RenderScriptBlur(requireContext()))
                .setBlurRadius(20f)
                .setBlurAutoUpdate(false)
                .setOverlayColor(Color.argb(120, 0, 0, 0))
                .setHasFixedTransformationMatrix(false);
        request_button = view.findViewById(R.id.request_button);
        request_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManualsManager.remove("contacts");
                Intent intent = new Intent(navigation_controller, ActivityContactsManualController.class);
                startActivity(intent);
                Animatoo.animateFade(navigation_controller);
            }
        });
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        navigation_controller.setSupportActionBar(toolbar);
        // requireNonNull throws at once if no action bar exists even after setSupportActionBar.
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigation_controller.onBackPressed();
            }
        });
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);
        return view;
    }

    private void initRecyclerView() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        recycler_view.setLayoutManager(gridLayoutManager);
        nearPeopleAdapter = new ActivityNearPeopleAdapter();
        recycler_view.setAdapter(nearPeopleAdapter);
        nearPeopleAdapter.setItems(response_value_users, this);
        // The grid stays invisible until the first successful load fades it from alpha 0 to 1 over
        // 300 ms.
        swipeRefreshLayout.setAlpha(0F);
        load();
    }

    /**
     * Returns without scheduling while auto-update is off or the fragment is in the background.
     * Each call creates a new Timer and stores it in the field, and the task runs once. The
     * conditions are checked again when it fires, because active(false) may run during the delay.
     */
    public void add_timer() {
        if (!AutoUpdate.isStarted || isInBackground) return;
        this.timer = new Timer(false);
        TimerTask timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if (AutoUpdate.isStarted && !isInBackground) {
                            load();
                        }
                    }
                });
            }
        };
        // Single delay with no period; another retry happens only if the retried load() fails
        // again before anything has loaded.
        this.timer.schedule(timerTask, Components.getCollectionTime());
    }

    private void load() {
        // A timer call or a pull-to-refresh made while a request is still running returns here
        // without sending anything.
        if (isBusy) return;
        isBusy = true;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Near, builder, new ConnectionListener() {
            @Override
            public void onFailure() {
                isBusy = false;
                // Before the first success a failure schedules a retry; after it, the failure only
                // stops the pull-to-refresh indicator.
                if (!isLoaded) add_timer();
                else swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onProgress(double progress) {

            }

            @Override
            public void onSuccess(byte[] response) {
                try {
                    // Parsing into JSONObject first makes malformed text throw into the catch
                    // below; the object is then turned back into a string for Gson.
                    JSONObject jsonObject = new JSONObject((new String(response)));
                    GetNear getNear = new Gson().fromJson(String.valueOf(jsonObject), GetNear.class);
                    // A missing users array counts as a failure, so the list keeps its previous
                    // contents.
                    if (getNear.getUsers() == null) {
                        isBusy = false;
                        if (!isLoaded) add_timer();
                        else swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    // Cleared before filtering, so an empty users array shows an empty grid and
                    // still counts as loaded.
                    response_value_users.clear();
                    if (getNear.getUsers().size() != 0) {
                        for (GetNear.GetNearUsers users : getNear.getUsers()) {
                            // Entries without an id, avatar or name are dropped; for example, 5
                            // users with one avatar missing show as 4 cells.
                            if (users.getId() != null && users.getAvatar() != null && users.getName() != null) {
                                response_value_users.add(users);
                            }
                        }
                    }
                    nearPeopleAdapter.setItems(response_value_users, ActivityNearPeopleFragment.this);
                    activityIndicator.smoothToHide();
                    activityIndicator.setVisibility(View.GONE);
                    isLoaded = true;
                    // isBusy is cleared only when the fade ends, so no new request can start
                    // during the 300 ms animation.
                    swipeRefreshLayout.animate().alpha(1F).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            swipeRefreshLayout.setRefreshing(false);
                            isBusy = false;
                        }
                    });
                } catch (Exception e) {
                    isBusy = false;
                    if (!isLoaded) add_timer();
                    else swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * On activation the request button is hidden only when the contactRequest setting is exactly
     * true; null or false shows it. Activation also clears the background flag, loads if nothing
     * has loaded yet and hides the bottom bar. Deactivation only sets the background flag, so a
     * pending retry skips its load.
     */
    @Override
    public void active(Boolean active) {
        if (active) {
            if (AppConfigManager.getInstance().get().getSettings().getOther().getContactRequest() == null) {
                request_button.setVisibility(View.VISIBLE);
            } else if (!AppConfigManager.getInstance().get().getSettings().getOther().getContactRequest()) {
                request_button.setVisibility(View.VISIBLE);
            } else {
                request_button.setVisibility(View.GONE);
            }
            isInBackground = false;
            if (!isLoaded) load();
            DelegateControllers.tabController.setHiddenBottomBar(true);
        } else {
            isInBackground = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bottom bar hidden in active(true) is shown again when this screen is destroyed.
        DelegateControllers.tabController.setHiddenBottomBar(false);
    }
}
