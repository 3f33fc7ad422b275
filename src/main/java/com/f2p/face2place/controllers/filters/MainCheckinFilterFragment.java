/*
 * Shows the check-in filter settings, loads them from the server's filters endpoint and sends the
 * user's changes back to it. Each change handler builds a form with only the changed field and
 * calls load with force_update true, which blocks the screen with a progress HUD; the first load
 * and loads on re-activation use the inline spinner instead. Each reply is checked and then
 * applied to the switches, the radius slider, the sort label and the hidden-user lists. Incomplete
 * replies, failures and exceptions are retried after 5 seconds through add_timer. The isBusy flag
 * drops calls made while a request is in flight, and isInBackground, set by active, stops those
 * retries.
 */
package com.f2p.face2place.controllers.filters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.jsonformats.GetEventManagment;
import com.f2p.face2place.handlers.jsonformats.GetFiltersCheckins;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.google.gson.Gson;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.suke.widget.SwitchButton;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * Its view shows the loaded settings, and every control that changes one calls load again, so the
 * screen always reflects the last accepted reply.
 */
public class MainCheckinFilterFragment extends UniversalFragment {

    // UTILS CONTROLS
    private AVLoadingIndicatorView activityIndicator;
    /**
     * The HUD exists only during forced updates; it is created lazily in load and set back to null
     * once it is dismissed.
     */
    KProgressHUD hud = null;
    private ScrollView scroll_view;
    private View view;

    private CardView info_card;
    private TextView info;

    private SwitchButton smart_switch;
    private SwitchButton strangers_switch;
    private SwitchButton only_media_switch;
    private TextView radius;
    private Button reset;
    private SeekBar radius_slider;

    private TextView sort;

    private TextView hidden_users;

    private LinearLayout strangers_layout;
    private LinearLayout only_media_layout;
    private LinearLayout radius_layout;
    private LinearLayout sort_layout;

    // GET RESPONSE
    GetFiltersCheckins response_value;

    // TIMER
    Integer load_attempts = 0;
    /**
     * Holds only the radius debounce timer, so that the next slider move can cancel a pending
     * radius request.
     */
    Timer timer;

    // COPY ITEMS
    String saved_sort = "time";

    // LISTS
    List<String> sort_list = Arrays.asList("В хронологическом порядке", "Интересные места", "Рейтинговые места", "Путешествия");
    /**
     * Matches sort_list by index: the label at position i is sent to and received from the server
     * as the value at position i.
     */
    List<String> sort_list_params = Arrays.asList("time", "poi", "rating", "travels");

    /**
     * Filled with the same entries as saved_hidden_users on every valid reply, but as separate
     * objects, so one list can be edited without touching the other.
     */
    public List<GetEventManagment> stored_hidden_users = new ArrayList<>();
    public List<GetEventManagment> saved_hidden_users = new ArrayList<>();

    // CARDS
    private CardView select_hidden_users;
    private CardView select_sort;

    // FRAGMENTS
    public MainFiltersFragment parent;

    //VAR
    private Boolean isInBackground = false;
    /**
     * Becomes true only after a non-forced load has been applied, so active can tell whether the
     * first load still needs to happen.
     */
    private Boolean isLoaded = false;
    /**
     * Set on entry to load and cleared in both request callbacks; any load call made in between is
     * dropped, not queued.
     */
    private Boolean isBusy = false;

    // INIT
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // FIRST GET VIEW
        view = inflater.inflate(R.layout.fragment_main_filter_checkins, null);

        // SETUP BASIC VISUALS
        scroll_view = view.findViewById(R.id.scroll_view);

        // MAIN INFO
        info_card = view.findViewById(R.id.info_card);
        // Tapping the info card closes the parent filters container rather than this fragment.
        info_card.setOnClickListener(view -> parent.dismiss());
        info = view.findViewById(R.id.info);

        // SWITCH
        smart_switch = view.findViewById(R.id.smart_switch);
        smart_switch.setOnCheckedChangeListener(this::switch_changed);
        strangers_switch = view.findViewById(R.id.strangers_switch);
        strangers_switch.setOnCheckedChangeListener(this::switch_changed);
        only_media_switch = view.findViewById(R.id.only_media_switch);
        only_media_switch.setOnCheckedChangeListener(this::switch_changed);

        // RADIUS
        radius = view.findViewById(R.id.radius);
        radius_slider = view.findViewById(R.id.radius_slider);
        radius_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The km label is rounded to whole kilometres, so 42300 shows "42 km"; any
                    // position of 175000 or more shows "∞".
                    if (progress < 175000) {
                        String km = String.format("%.0f km", progress / 1000.0);
                        radius.setText(km);
                    } else if (progress >= 100000) {
                        radius.setText("∞");
                    }
                    // Only moves made by the user restart the debounce; the setProgress call in
                    // the reply handler passes fromUser false and so sends nothing back.
                    timer_radius();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // HIDDEN USERS
        select_hidden_users = view.findViewById(R.id.select_hidden_users);
        // Opens the separate hidden-users screen; this card only displays the names from
        // saved_hidden_users.
        select_hidden_users.setOnClickListener(view ->
                requireActivity().startActivity(new Intent(requireActivity(), ActivityMainCheckinsFilterNavigation.class)));
        hidden_users = view.findViewById(R.id.hidden_users);

        // SORTING
        select_sort = view.findViewById(R.id.select_sort);
        select_sort.setOnClickListener(this::select_sort);
        sort = view.findViewById(R.id.sort);

        // RESET BUTTON
        reset = view.findViewById(R.id.reset);
        // The reset form carries only the reset flag, and the server's reply then fills every
        // control again.
        reset.setOnClickListener(v -> {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("reset", "true");
            load(formBuilder, true);
        });

        // LAYOUT
        strangers_layout = view.findViewById(R.id.strangers_layout);
        only_media_layout = view.findViewById(R.id.only_media_layout);
        radius_layout = view.findViewById(R.id.radius_layout);
        sort_layout = view.findViewById(R.id.sort_layout);

        // LOADER
        activityIndicator = view.findViewById(R.id.activityIndicator);

        // LOAD
        load(new FormBody.Builder(), false);

        // RETURN
        return view;
    }

    /**
     * Going inactive only sets the flag that add_timer checks. Coming back triggers a load only if
     * no non-forced load has succeeded yet.
     */
    @Override
    public void active(Boolean active) {
        if (active) {
            if (!isLoaded)
                load(new FormBody.Builder(), false);
            isInBackground = false;
        } else {
            isInBackground = true;
        }
    }

    /**
     * Debounces the radius slider: every call cancels the pending timer, so only the position held
     * for a full second after the last move is sent. For example, dragging for three seconds sends
     * one request, one second after the drag stops.
     */
    public void timer_radius() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer(false);
        // The Handler is built on the calling thread, which is the slider's UI thread, so load and
        // its view updates run back on that thread.
        Handler handler = new Handler();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("radius", String.valueOf(radius_slider.getProgress()));
                    load(formBuilder, true);
                });
            }
        };
        // The slider position is read when the timer fires, not when it was scheduled, so the
        // request holds the latest value.
        timer.schedule(task, 1000L);
    }

    /**
     * Retries the same request after 5 s, but only while AutoUpdate is started and this fragment
     * is in the foreground; otherwise no retry is scheduled and a pending forced request's HUD is
     * closed. Each retry gets its own Timer that is not kept, so it cannot be cancelled.
     */
    private void add_timer(FormBody.Builder formBuilder, Boolean force_update) {
        if (AutoUpdate.isStarted && !isInBackground) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            load(formBuilder, force_update);
                        }
                    });
                }
            };
            Timer timer = new Timer(false);
            timer.schedule(task, 5000L);
        } else if (force_update && hud != null) {
            load_attempts = 0;
            if (hud.isShowing())
                hud.dismiss();
            hud = null;
        }
    }

    /**
     * Sends one settings request and applies the reply. A forced call shows the HUD and counts
     * attempts in load_attempts; a non-forced call shows the inline spinner and fades the content
     * in on success.
     */
    public void load(FormBody.Builder formBuilder, Boolean force_update) {

        // ************************ CHECK ************************

        if (isBusy) return;
        isBusy = true;

        // ************************ LOADER ************************

        if (!force_update) {
            // The visibility check keeps a retry from restarting the spinner's show animation when
            // it is already visible.
            if (activityIndicator.getVisibility() != View.VISIBLE) {
                activityIndicator.setVisibility(View.VISIBLE);
                activityIndicator.smoothToShow();
            }
        } else {
            // Every forced request sets the parent's isNeedUpdate flag before the request is even
            // sent.
            parent.isNeedUpdate = true;
            // After five forced attempts without a valid reply (attempts 1 to 5 each add one), the
            // sixth call gives up on the HUD. It fades the content out, marks it not loaded and
            // reloads as a normal load with the spinner.
            if (load_attempts == 5) {
                load_attempts = 0;
                if (hud.isShowing()) {
                    hud.dismiss();
                    hud = null;
                }

                // The fallback load starts only when the fade ends, so the spinner appears over
                // content that is already hidden.
                scroll_view.animate().alpha (0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isLoaded = false;
                        load(formBuilder, false);
                    }
                });

                // Cleared here because this branch returns without a request; otherwise the
                // fallback load in onAnimationEnd would be dropped as busy.
                isBusy = false;
                return;
            }
        }

        // ************************ MAKE REQUEST ************************

        formBuilder.add("token", AccountsManager.getToken());
        // Token and type are added to whatever fields the caller put in the builder, so each
        // request carries the change plus the identity of the filter set.
        formBuilder.add("type", "checkins");

        // ************************ HUD ************************

        if (force_update) {
            // The HUD is reused across retries, so only the first forced attempt creates one.
            if (hud == null) {
                hud = KProgressHUD.create(DelegateControllers.tabController)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setBackgroundColor(Color.parseColor("#2B2A2A"))
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
            }
            load_attempts += 1;
        }

        // ************************ CALLBACK ************************

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Filters, formBuilder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] response) {

                // Cleared before parsing so that any retry or follow-up load from the handlers
                // below is not dropped.
                isBusy = false;

                try {

                    // ************************ PARSE DATA ************************

                    response_value = new Gson().fromJson(String.valueOf(new JSONObject(new String(response))), GetFiltersCheckins.class);

                    // Any missing label, result or settings field, or an empty sort string, counts
                    // as a failed reply and is retried, so a partial reply never reaches the
                    // controls.
                    if (response_value.getLabel() == null || response_value.getResult() == null) {
                        add_timer(formBuilder, force_update);
                        return;
                    }

                    if (response_value.getResult().getSmart() == null || response_value.getResult().getStrangers() == null || response_value.getResult().getWithMedia() == null ||
                            response_value.getResult().getRadius() == null || response_value.getResult().getSort() == null) {
                        add_timer(formBuilder, force_update);
                        return;
                    }

                    if (response_value.getResult().getSort().isEmpty()) {
                        add_timer(formBuilder, force_update);
                        return;
                    }

                    // ************************ SETUP VISUALS ************************

                    info.setText(response_value.getLabel());
                    // Smart mode locks the other filters: their rows are dimmed to half opacity
                    // and their controls disabled, the same as switch_changed does at once on a
                    // tap.
                    smart_switch.setOn(response_value.getResult().getSmart());
                    if (response_value.getResult().getSmart()) {
                        strangers_layout.setAlpha(0.5f);
                        strangers_switch.setEnabled(false);
                        only_media_layout.setAlpha(0.5f);
                        only_media_switch.setEnabled(false);
                        radius_layout.setAlpha(0.5f);
                        radius_slider.setEnabled(false);
                        sort_layout.setAlpha(0.5f);
                        select_sort.setClickable(false);
                    } else {
                        strangers_layout.setAlpha(1f);
                        strangers_switch.setEnabled(true);
                        only_media_layout.setAlpha(1f);
                        only_media_switch.setEnabled(true);
                        radius_layout.setAlpha(1f);
                        radius_slider.setEnabled(true);
                        sort_layout.setAlpha(1f);
                        select_sort.setClickable(true);
                    }
                    strangers_switch.setOn(response_value.getResult().getStrangers());
                    only_media_switch.setOn(response_value.getResult().getWithMedia());

                    // The server radius is clamped to 1000..180000 before it is shown. For
                    // example, 500 becomes 1000 and shows "1 km", while 200000 becomes 180000 and
                    // shows "∞".
                    int radius_last = response_value.getResult().getRadius();
                    if (radius_last < 1000) {
                        radius_last = 1000;
                    } else if (radius_last > 180000)  {
                        radius_last = 180000;
                    }
                    radius_slider.setProgress(radius_last);
                    if (radius_last < 175000) {
                        String km = String.format("%.0f km", radius_last / 1000.0);
                        radius.setText(km);
                    } else if (radius_last >= 100000) {
                        radius.setText("∞");
                    }

                    // A sort value not in sort_list_params falls back to the first label and
                    // "time", so saved_sort always holds a known value.
                    sort.setText(sort_list.get(0));
                    saved_sort = "time";
                    if (sort_list_params.contains(response_value.getResult().getSort())) {
                        saved_sort = response_value.getResult().getSort();
                        sort.setText(sort_list.get(sort_list_params.indexOf(saved_sort)));
                    }

                    // ************************ DATA ************************

                    saved_hidden_users.clear();
                    // Both lists are rebuilt from scratch on every valid reply, so hidden users
                    // that are no longer in the reply disappear.
                    stored_hidden_users.clear();
                    if (response_value.getResult().getHide() != null  && response_value.getResult().getHide().size() > 0) {
                        for (GetFiltersCheckins.GetFilterCheckinsResultHiden hide_users : response_value.getResult().getHide()) {
                            // Entries without an id, avatar, name or facestat are skipped rather
                            // than added with missing fields.
                            if (hide_users.getId() != null && hide_users.getAvatar() != null && hide_users.getName() != null && hide_users.getFacestat() != null) {
                                saved_hidden_users.add(new GetEventManagment(hide_users.getAvatar(), hide_users.getName(), hide_users.getId(), hide_users.getFacestat()));
                                stored_hidden_users.add(new GetEventManagment(hide_users.getAvatar(), hide_users.getName(), hide_users.getId(), hide_users.getFacestat()));
                            }
                        }
                    }

                    // Shows the hidden users as a comma-separated list of names, or the
                    // placeholder label when there are none.
                    if (!saved_hidden_users.isEmpty()) {
                        List<String> users_name = new ArrayList<>();
                        for (GetEventManagment item : saved_hidden_users) {
                            users_name.add(item.getName());
                        }
                        hidden_users.setText(TextUtils.join(", ", users_name));
                    } else {
                        hidden_users.setText("Выбрать");
                    }

                    // ************************ LOADER ************************

                    if (!force_update) {
                        // Only a non-forced load sets isLoaded and fades the content in; a forced
                        // load keeps the content visible and only clears the HUD and the attempt
                        // count.
                        if (activityIndicator.getVisibility() != View.GONE) {
                            activityIndicator.hide();
                            activityIndicator.setVisibility(View.GONE);
                        }
                        isLoaded = true;
                        scroll_view.animate().alpha (1).setDuration(300);
                    } else {
                        load_attempts = 0;
                        if (hud.isShowing()) {
                            hud.dismiss();
                            hud = null;
                        }
                    }
                } catch (Exception e) {
                    // Any exception while parsing or applying the reply is treated like a failed
                    // request and retried.
                    add_timer(formBuilder, force_update);
                }

            }

            @Override
            public void onFailure() {
                // Must be cleared before add_timer, because the retry calls load, which returns at
                // once while isBusy is true.
                isBusy = false;
                add_timer(formBuilder, force_update);
            }

            @Override
            public void onProgress(double progress) {

            }
        });

    }

    /**
     * All three switches share this handler; it tells them apart by reference and sends only the
     * field of the switch that changed.
     */
    private void switch_changed(SwitchButton buttonView, boolean isChecked) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        // The dim-and-disable state is applied at once for feedback, and the reply applies it
        // again from the server's smart value.
        if (buttonView == smart_switch) {
            formBuilder.add("smart", String.valueOf(isChecked));
            if (isChecked) {
                strangers_layout.setAlpha(0.5f);
                strangers_switch.setEnabled(false);
                only_media_layout.setAlpha(0.5f);
                only_media_switch.setEnabled(false);
                radius_layout.setAlpha(0.5f);
                radius_slider.setEnabled(false);
                sort_layout.setAlpha(0.5f);
                select_sort.setClickable(false);
            } else {
                strangers_layout.setAlpha(1f);
                strangers_switch.setEnabled(true);
                only_media_layout.setAlpha(1f);
                only_media_switch.setEnabled(true);
                radius_layout.setAlpha(1f);
                radius_slider.setEnabled(true);
                sort_layout.setAlpha(1f);
                select_sort.setClickable(true);
            }
        } else if (buttonView == strangers_switch) {
            formBuilder.add("strangers", String.valueOf(isChecked));
        } else if (buttonView == only_media_switch) {
            formBuilder.add("with_media", String.valueOf(isChecked));
        }

        // Even a tap on a disabled-looking switch would still send its request here; the lock
        // relies on setEnabled in the smart branch.
        load(formBuilder, true);
    }

    /**
     * The current sort is highlighted. A request goes out only when the choice differs from the
     * sort in the last reply, or when no reply is held yet.
     */
    private void select_sort(View view) {
        AlertView alert = new AlertView("Сортировка", "", AlertStyle.BOTTOM_SHEET);
        alert.setTheme(AlertTheme.DARK);
        for (String item: sort_list) {

            AlertActionStyle style = AlertActionStyle.DEFAULT;
            // The label and the parameter are matched by index, so the entry whose parameter
            // equals saved_sort gets the POSITIVE style.
            if (sort_list_params.get(sort_list.indexOf(item)).equals(saved_sort)) {
                style = AlertActionStyle.POSITIVE;
            }

            alert.addAction(new AlertAction(item, style, action -> {
                sort.setText(item);
                // The label and saved_sort are set before the request is sent, so they show the
                // choice even if the request later fails and is retried.
                saved_sort = sort_list_params.get(sort_list.indexOf(item));
                if (response_value == null || response_value.getResult() == null
                        || !saved_sort.equals(response_value.getResult().getSort())) {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("sort", saved_sort);
                    load(formBuilder, true);
                }
            }));
        }
        alert.show((AppCompatActivity) requireActivity());
    }

    /**
     * Refreshes the hidden-users label from saved_hidden_users and sends the chosen ids as the
     * hide field.
     */
    public void update_list() {

        FormBody.Builder request = new FormBody.Builder();

        if (!saved_hidden_users.isEmpty()) {
            List<String> users_name = new ArrayList<>();
            for (GetEventManagment item : saved_hidden_users) {
                users_name.add(item.getName());
            }
            hidden_users.setText(TextUtils.join(", ", users_name));
        } else {
            hidden_users.setText("Выбрать");
        }

        boolean need_send = false;

        // This compares list references, not contents: a request is sent whenever the two fields
        // refer to different list objects.
        if (saved_hidden_users != stored_hidden_users) {

            List<String> hidden_users = new ArrayList<>();

            for (GetEventManagment item : saved_hidden_users) {
                hidden_users.add(item.getId());
            }
            // The ids are joined with "," and no spaces, for example "12,40"; an empty selection
            // sends an empty hide value.
            request.add("hide", TextUtils.join(",", hidden_users));
            need_send = true;
        }

        if (need_send) {
            load(request, true);
        }
    }
}
