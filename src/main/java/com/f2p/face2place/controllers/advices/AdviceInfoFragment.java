/*
 * Shows a single advice and keeps it fresh by polling. Rendering always goes through cache_load,
 * which parses the cached response for advice_id, checks the required fields, fills the views and
 * fades them in. load fetches from the server, writes the bytes into UrlCacher and calls
 * cache_load again, so network data reaches the views only through the cache. Between fetches
 * add_timer arms a one-shot Timer that posts load back to the handler's thread, and active,
 * update_rating and the save-mode checks decide whether that chain continues. Voting goes through
 * update_rating, which blocks other edits until the server answers.
 */
package com.f2p.face2place.controllers.advices;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.CustomScrollView;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.handlers.jsonformats.GetAdvice;
import com.f2p.face2place.managers.PlaceInfoManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.google.gson.Gson;
import com.vanniktech.emoji.EmojiTextView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

public class AdviceInfoFragment extends UniversalFragment {

    /**
     * Id sent to the server and used as the cache key; it must be assigned before onCreateView,
     * because cache_load reads it right away.
     */
    String advice_id;
    /**
     * Last response that passed the field checks in cache_load; non-null means content has been
     * rendered, so loading keeps that content and only re-arms the timer.
     */
    GetAdvice advice;
    private AVLoadingIndicatorView activityIndicator;

    /**
     * Bound to the looper of the thread that constructs the fragment; the timer task posts through
     * it so load never runs on the Timer's own thread.
     */
    final Handler handler = new Handler();
    /**
     * Most recent one-shot poll timer; replaced on every add_timer call and cancelled when the
     * fragment goes to the background or a vote starts.
     */
    Timer timer;

    private ImageView avatar;
    private ImageView place_avatar;
    private TextView name;
    private TextView place_name;
    private TextView place_facestat;
    private EmojiTextView rating;
    private TextView description;
    private Button rating_up;
    private Button rating_down;
    private Button close;
    private View view;
    /**
     * True while a like or dislike request is in flight; it blocks new votes, closing, opening the
     * place and scheduling polls.
     */
    private Boolean isInEditing = false;
    private Boolean isInBackground = false;
    /**
     * Becomes true once the first render has finished its fade-in and started a fresh fetch; until
     * then active(true) does not fetch.
     */
    public Boolean isLoading = false;
    private CustomScrollView scrollView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_advice_info, null);

        avatar = view.findViewById(R.id.avatar);
        name = view.findViewById(R.id.name);
        rating = view.findViewById(R.id.rating);
        description = view.findViewById(R.id.description);


        place_avatar = view.findViewById(R.id.place_avatar);
        place_avatar.setOnClickListener(this::open_profile);
        place_name = view.findViewById(R.id.place_name);
        place_name.setOnClickListener(this::open_profile);
        place_facestat = view.findViewById(R.id.place_facestat);
        place_facestat.setOnClickListener(this::open_profile);

        rating_up = view.findViewById(R.id.rating_up);
        rating_up.setOnClickListener(this::update_rating);
        rating_down = view.findViewById(R.id.rating_down);
        rating_down.setOnClickListener(this::update_rating);
        close = view.findViewById(R.id.close);
        close.setOnClickListener(this::close);

        activityIndicator = view.findViewById(R.id.activityIndicator);
        scrollView = view.findViewById(R.id.scrollView);

        View toolbar = view.findViewById(R.id.toolbar);
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        // Content stays invisible until cache_load renders data and fades it in; load also reads
        // this alpha to tell whether anything is shown yet.
        scrollView.setAlpha(0);

        cache_load();

        return view;
    }

    @Override
    public void active(Boolean state) {
        // With false the fragment leaves the screen, polling stops and add_timer refuses to
        // restart it; with true a fetch runs at once, but only after the first render has
        // happened.
        if (state) {
            isInBackground = false;
            if (isLoading) load();
        } else {
            isInBackground = true;
            if (timer != null) timer.cancel();
        }
    }

    private void add_timer() {
        // No poll is scheduled while hidden, in save mode or during a vote, so the refresh chain
        // stops here until active, a vote result or another load restarts it.
        if (isInBackground || ProfileManager.isSaveMode() ||  isInEditing) return;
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
        // Fires once after Components.getCollectionTime(); repetition comes from load leading back
        // into cache_load, which calls add_timer again.
        timer.schedule(task, Components.getCollectionTime());
    }


    void cache_load() {

        // A null entry means nothing has been stored for this id yet, which sends control to
        // loading(TRUE) for an immediate fetch.
        byte[] cache = UrlCacher.getInstance().get("advice", advice_id);
        if (cache != null) {
            try {
                JSONObject jsonObj = new JSONObject(new String(cache));
                Gson gson = new Gson();
                GetAdvice res = gson.fromJson(String.valueOf(jsonObj), GetAdvice.class);
                // An empty result or a missing required field rejects the whole response: older
                // content on screen stays and only the next poll is armed, otherwise
                // loading(FALSE) shows the spinner and retries via the timer instead of fetching
                // at once.
                if (res.getResult() == null) {
                    if (advice != null) {
                        add_timer();
                    } else {
                        loading(Boolean.FALSE);
                    }
                    return;
                } else {
                    // Title is not checked and isLiked may be null; price and place id are
                    // required, and the id is later used by open_profile.
                    if (res.getResult().getPlaceImage() == null || res.getResult().getPrice() == null || res.getResult().getText() == null || res.getResult().getRatingS() == null || res.getResult().getPlace() == null || res.getResult().getPlace().getName() == null || res.getResult().getPlace().getId() == null || res.getResult().getPlace().getImage() == null || res.getResult().getPlace().getFacestat() == null) {
                        if (advice != null) {
                            add_timer();
                        } else {
                            loading(Boolean.FALSE);
                        }
                        return;
                    }
                }

                advice = res;

                Glide.with(this)
                        .load(advice.getResult().getPlaceImage())
                        .priority(Priority.HIGH)
                        .into(avatar);
                name.setText(advice.getResult().getTitle());
                rating.setText(advice.getResult().getRatingS());
                description.setText(advice.getResult().getText());

                Glide.with(this)
                        .load(advice.getResult().getPlace().getImage())
                        .priority(Priority.HIGH)
                        .into(place_avatar);
                place_name.setText(advice.getResult().getPlace().getName());
                // Facestat is formatted with %d, so a value of 42 reads "42 FS"; a non-integer
                // value would throw and land in the catch below.
                place_facestat.setText(String.format("%d FS", advice.getResult().getPlace().getFacestat()));


                // The button matching the current vote is dimmed to 0.5: liked dims rating_up,
                // disliked dims rating_down, and no vote leaves both fully opaque.
                if (advice.getResult().getIsLiked() != null) {
                    if (advice.getResult().getIsLiked()) {
                        rating_up.setAlpha(0.5f);
                        rating_down.setAlpha(1f);
                    } else {
                        rating_up.setAlpha(1f);
                        rating_down.setAlpha(0.5f);
                    }
                } else {
                    rating_up.setAlpha(1f);
                    rating_down.setAlpha(1f);
                }

                scrollView.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // After the first fade-in isLoading is still false, so one fresh
                                // fetch starts immediately; later renders take the other branch
                                // and only re-arm the poll timer.
                                if (isLoading) {
                                    if (!ProfileManager.isSaveMode()) add_timer();
                                } else {
                                    isLoading = true;
                                    load();
                                }
                            }
                        });
            } catch (Exception e) {
                // Any parse or formatting failure is handled like invalid data.
                loading(Boolean.FALSE);
            }
        } else {
            loading(Boolean.TRUE);
        }
    }


    /**
     * normal is TRUE when there is no cache and a fetch should start now, FALSE when cached data
     * was unusable and the retry should wait for the timer.
     */
    void loading(Boolean normal) {

        // Once content has been rendered the spinner is not shown again; only the poll is
        // re-armed.
        if (advice != null) {
            add_timer();
            return;
        }

        scrollView.setAlpha(0f);

        activityIndicator.setVisibility(View.VISIBLE);
        activityIndicator.smoothToShow();
        if (normal) {
            load();
        } else {
            add_timer();
        }
    }


    public void load() {
        // Nothing is fetched while AutoUpdate is stopped, and in save mode only until content has
        // faded in.
        if (!AutoUpdate.isStarted) return;
        if (scrollView.getAlpha() == 1 && ProfileManager.isSaveMode()) return;
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("token", AccountsManager.getToken());
        formBody.add("advice_id", String.valueOf(advice_id));

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Advice, formBody, new ConnectionListener() {
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onSuccess(byte[] result) {
                // The spinner is hidden on every success, even if the response later fails
                // validation; the bytes are cached first so cache_load reads exactly what arrived.
                activityIndicator.hide();
                activityIndicator.setVisibility(View.GONE);

                try {
                    UrlCacher.getInstance().add(result, "advice", advice_id);
                    cache_load();
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure() {
                // A failed request retries after the collection time, subject to add_timer's
                // guards.
                add_timer();
            }
        });
    }

    public void update_rating(View sender) {
        // Only one vote at a time; the timer is cancelled so no poll redraws the screen while the
        // vote is pending.
        if (isInEditing) return;
        isInEditing = true;
        if (timer != null) timer.cancel();

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("token", AccountsManager.getToken());
        formBody.add("advice_id", advice_id);
        // Buttons are told apart by tag: a tag of "1" sends like, any other tag sends dislike.
        if (sender.getTag().equals("1")) {
            formBody.add("action", "like");
        } else {
            formBody.add("action", "dislike");
        }

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Advice, formBody, new ConnectionListener() {
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onSuccess(byte[] result) {
                isInEditing = false;
                try {
                    JSONObject jsonObj = new JSONObject(new String(result));
                    if (jsonObj.has("status")) {
                        // Status 1 means accepted, and load then refetches so the rating and the
                        // dimmed button reflect the new vote; a missing status, another value or
                        // unparsable JSON all show the error toast and resume polling.
                        if (jsonObj.getInt("status") == 1) {
                            load();
                        } else {
                            Components.toast(navigation_controller, "Не удалось", "error");
                            add_timer();
                        }
                    } else {
                        Components.toast(navigation_controller, "Не удалось", "error");
                        add_timer();
                    }
                } catch (Exception e) {
                    Components.toast(navigation_controller, "Не удалось", "error");
                    add_timer();
                }
            }

            @Override
            public void onFailure() {
                // isInEditing is cleared on every outcome; otherwise votes, close and opening the
                // place would stay blocked.
                isInEditing = false;
                Components.toast(navigation_controller, "Не удалось", "error");
                add_timer();
            }
        });
    }

    public void close(View sender) {
        // Leaving is ignored while a vote is pending.
        if (isInEditing) return;
        navigation_controller.onBackPressed();
    }

    public void open_profile(View sender) {
        // Needs a rendered advice, since the place id comes from the last validated response.
        if (isInEditing || advice == null) return;
        PlaceInfoManager.open(navigation_controller, advice.getResult().getPlace().getId());
    }
}
