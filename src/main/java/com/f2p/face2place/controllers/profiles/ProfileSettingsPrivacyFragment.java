/*
 * Shows and edits the user's privacy settings. load posts a settings request and checks the nested
 * response. It then highlights one child in each of four segment rows, sets four switches and
 * fades the content in. Each tap or toggle changes the view first and is then sent through
 * ProfileManager.update. On failure the view is put back from the snapshot of the last successful
 * load. The authentication switch is kept in the local AppConfigManager instead and changes only
 * after a biometric or device-credential prompt succeeds, and a failed load can be retried through
 * add_timer.
 */
package com.f2p.face2place.controllers.profiles;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.CustomScrollView;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.controllers.facestat.InfoAlertFragment;
import com.f2p.face2place.handlers.jsonformats.GetSettings;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.google.gson.Gson;
import com.suke.widget.SwitchButton;
import com.vanniktech.emoji.EmojiTextView;
import com.varunjohn1990.iosdialogs4android.IOSDialog;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import okhttp3.FormBody;

import org.json.JSONObject;

public class ProfileSettingsPrivacyFragment extends UniversalFragment {
    private View view;

    private CustomScrollView scrollView;
    private EmojiTextView title;
    /**
     * Set by the caller before the view is created; onCreateView copies it into the title once, so
     * a later assignment is not shown.
     */
    public String title_text = "";

    /**
     * Set by active(); while it is true add_timer schedules no retry, so a failed load is not
     * repeated for a hidden screen.
     */
    private Boolean isInBackground = false;

    private LinearLayout segment_checkins;
    private LinearLayout segment_photos;
    private LinearLayout segment_location;
    private LinearLayout segment_reviews;

    private SwitchButton near;
    private SwitchButton search_visibility;
    private SwitchButton public_activity;
    private SwitchButton map;
    private SwitchButton authentication;
    private LinearLayout authentication_layout;

    private Button near_info;

    private Button reset;

    private AVLoadingIndicatorView activityIndicator;

    /**
     * Holds the timer from the latest add_timer call, which fires one reload 5000 ms after it is
     * created.
     */
    Timer update_timer;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment; the timer task uses it to run load there instead of on the timer's own thread.
     */
    final Handler handler = new Handler();

    /**
     * Becomes true after the first fully parsed load; active() reloads only while it is false, and
     * the switch rollbacks skip their work until then because settings may still be null.
     */
    private Boolean isLoaded = false;
    /**
     * Guards load against overlapping requests; both result callbacks clear it before anything
     * else, so a retry can start again.
     */
    private Boolean isBusy = false;

    /**
     * Snapshot of the last parsed server response, read by every rollback after a failed update.
     * It is replaced on each parse, even one that then fails the null checks in load.
     */
    private GetSettings settings;

    public ProfileSettingsPrivacyFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters on the layout's root element are not
        // applied against a container.
        view = inflater.inflate(R.layout.fragment_profile_settings_privacy, null);

        title = view.findViewById(R.id.title);
        title.setText(title_text);

        segment_checkins = view.findViewById(R.id.segment_checkins);
        segment_photos = view.findViewById(R.id.segment_photos);
        segment_location = view.findViewById(R.id.segment_location);
        segment_reviews = view.findViewById(R.id.segment_reviews);

        near = view.findViewById(R.id.near);
        // All four privacy switches share changed, which works out the setting name from the
        // switch that fired.
        near.setOnCheckedChangeListener(this::changed);
        search_visibility = view.findViewById(R.id.search_visibility);
        search_visibility.setOnCheckedChangeListener(this::changed);
        public_activity = view.findViewById(R.id.public_activity);
        public_activity.setOnCheckedChangeListener(this::changed);
        map = view.findViewById(R.id.map);
        map.setOnCheckedChangeListener(this::changed);

        authentication = view.findViewById(R.id.authentication);
        // The authentication switch has its own handler because it changes a local setting behind
        // a prompt instead of calling the server.
        authentication.setOnCheckedChangeListener(this::authentication_changed);
        authentication_layout = view.findViewById(R.id.authentication_layout);

        BiometricManager biometricManager = BiometricManager.from(navigation_controller);
        // The switch is offered only from API 30 on. No biometric hardware, or hardware that is
        // unavailable, hides the row. Success and no-enrolment keep it, since enrolment is offered
        // when the switch is toggled, and any other result also leaves the row shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    authentication.setClickable(false);
                    authentication.setEnabled(false);
                    authentication_layout.setVisibility(View.GONE);
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    authentication.setClickable(false);
                    authentication.setEnabled(false);
                    authentication_layout.setVisibility(View.GONE);
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    break;
            }
        } else {
            authentication.setClickable(false);
            authentication.setEnabled(false);
            authentication_layout.setVisibility(View.GONE);
        }

        near_info = view.findViewById(R.id.near_info);
        near_info.setOnClickListener(this::near_info_show);

        reset = view.findViewById(R.id.reset);
        reset.setOnClickListener(this::reset_settings);

        activityIndicator = view.findViewById(R.id.activityIndicator);

        scrollView = view.findViewById(R.id.scrollView);

        // The fragment's toolbar becomes the activity's action bar, with an up arrow and no title;
        // the arrow goes through onBackPressed.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        navigation_controller.setSupportActionBar(toolbar);

        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                navigation_controller.onBackPressed();
            }
        });

        // Moves the toolbar content down by the top inset that Components.getTopInset reports.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        // Content stays invisible until a load succeeds and fades it in over 300 ms; a failed load
        // leaves it hidden with the indicator still showing.
        scrollView.setAlpha(0.0f);

        // The views above must be bound before this first load, since its callbacks write to them;
        // isBusy drops any further call to load while this one is in flight.
        load();

        return view;
    }

    @Override
    public void active(Boolean active) {
        // Coming back to the front reloads only if no load has succeeded yet, and clears the
        // background flag so retries are allowed again.
        if (active) {
            if(!isLoaded)
                load();
            this.isInBackground = false;
            DelegateControllers.tabController.changeCenterIndicator("BackPack");
        } else
            this.isInBackground = true;
    }


    ///***   Создание таймера      ***///
    public void add_timer() {
        // A retry is scheduled only while the screen is in front and AutoUpdate.isStarted is set.
        // Otherwise a failed load waits until active(true) finds isLoaded still false.
        if (!isInBackground) {
            if (AutoUpdate.isStarted) {
                update_timer = new Timer(false);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run on the timer's own thread, so load, which touches views,
                        // is posted through handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                load();
                            }
                        });
                    }
                };
                // One-shot: it fires once after 5000 ms, and each further failure creates a new
                // timer.
                update_timer.schedule(timerTask, 5000L);
            }
        }
    }

    ///***   Загрузка настроек      ***///
    public void load() {
        // Returns silently while a request is running, so overlapping timer and active() calls
        // collapse into one request.
        if (this.isBusy)
            return;
        this.isBusy = true;
        this.activityIndicator.setVisibility(View.VISIBLE);
        this.activityIndicator.smoothToShow();

        FormBody.Builder values = new FormBody.Builder();
        // Form-encoded body with the account token and type=settings, sent to the endpoint chosen
        // by Connection_Flags.Profile.
        values.add("token", AccountsManager.getToken());
        values.add("type", "settings");

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Profile, values, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                // Cleared before parsing, so the retry scheduled by any failed check below is not
                // dropped by the busy guard.
                isBusy = false;
                try {
                    // Decoded with the platform default charset; the JSONObject step makes
                    // malformed text throw into the catch below, which schedules a retry.
                    String out = new String(data);
                    JSONObject dataOutput = new JSONObject(out);
                    Gson user_json = new Gson();
                    settings = user_json.fromJson(String.valueOf(dataOutput), GetSettings.class);

                    // Each missing level of the nested response ends this callback with a retry,
                    // leaving the indicator spinning and the content hidden.
                    if(settings == null) {
                        add_timer();
                        return;
                    }

                    if(settings.getUser() == null) {
                        add_timer();
                        return;
                    }

                    if(settings.getUser().getSettings() == null) {
                        add_timer();
                        return;
                    }

                    if(settings.getUser().getSettings().getPrivacy() == null) {
                        add_timer();
                        return;
                    }

                    // The four segment positions and the search-visibility and public-activity
                    // flags must all be present before any view is touched.
                    if(settings.getUser().getSettings().getPrivacy().getCheckins() == null ||
                       settings.getUser().getSettings().getPrivacy().getPhotos() == null ||
                       settings.getUser().getSettings().getPrivacy().getLocation() == null ||
                       settings.getUser().getSettings().getPrivacy().getReviews() == null ||
                       settings.getUser().getSettings().getPrivacy().getSearchVisibility() == null ||
                       settings.getUser().getSettings().getPrivacy().getPublicActivity() == null) {
                        add_timer();
                        return;
                    }

                    // Server values are 1-based positions, so a checkins value of 3 highlights
                    // child index 2, and a value outside 1..childCount highlights nothing in that
                    // row. The loop counts the checkins row's children and uses the same index in
                    // the other three rows, so those rows need at least as many children.
                    for (int i = 0; i < segment_checkins.getChildCount(); i++) {
                        View segment = segment_checkins.getChildAt(i);
                        View segment_photo = segment_photos.getChildAt(i);
                        View segment_loc = segment_location.getChildAt(i);
                        View segment_rev = segment_reviews.getChildAt(i);
                        // Click listeners are attached only after a successful parse, so segments
                        // do nothing before the first load, and settings is non-null at that point
                        // for segment_change's rollback.
                        segment.setOnClickListener(view -> segment_change(segment_checkins, view));
                        // Clearing before the conditional set makes a reload move the highlight
                        // instead of adding a second one.
                        segment.setBackgroundResource(0);
                        if (i == settings.getUser().getSettings().getPrivacy().getCheckins()-1)
                            segment.setBackgroundResource(R.drawable.settings_segment_selected_background);

                        segment_photo.setOnClickListener(view -> segment_change(segment_photos, view));
                        segment_photo.setBackgroundResource(0);
                        if (i == settings.getUser().getSettings().getPrivacy().getPhotos()-1)
                            segment_photo.setBackgroundResource(R.drawable.settings_segment_selected_background);

                        segment_loc.setOnClickListener(view -> segment_change(segment_location, view));
                        segment_loc.setBackgroundResource(0);
                        if (i == settings.getUser().getSettings().getPrivacy().getLocation()-1)
                            segment_loc.setBackgroundResource(R.drawable.settings_segment_selected_background);

                        segment_rev.setOnClickListener(view -> segment_change(segment_reviews, view));
                        segment_rev.setBackgroundResource(0);
                        if (i == settings.getUser().getSettings().getPrivacy().getReviews()-1)
                            segment_rev.setBackgroundResource(R.drawable.settings_segment_selected_background);
                    }

                    near.setOn(settings.getUser().getSettings().getPrivacy().getNearFriends());
                    search_visibility.setOn(settings.getUser().getSettings().getPrivacy().getSearchVisibility());
                    public_activity.setOn(settings.getUser().getSettings().getPrivacy().getPublicActivity());
                    map.setOn(settings.getUser().getSettings().getPrivacy().getMapActivity());

                    // This switch reflects the local app configuration, not the server response.
                    authentication.setOn(AppConfigManager.getInstance().get().getSettings().getOther().getAuthentication());

                    activityIndicator.hide();
                    activityIndicator.setVisibility(View.GONE);
                    // Set only here, after every view is filled; active() and the switch rollbacks
                    // rely on it.
                    isLoaded = true;

                    scrollView.animate().alpha(1.0f).setDuration(300).setListener(null);
                } catch (Exception e) {
                    add_timer();
                }
            }

            @Override
            public void onFailure() {
                isBusy = false;
                add_timer();
            }

            @Override
            public void onProgress(double progress) {}
        });
    }

    /**
     * Marks the tapped segment at once and sends its 1-based position; for example, tapping the
     * third child of the photos row sends privacy_photos=3. The layout must be one of the four
     * rows, or setting_name stays empty. If view is not a child of layout, no field is added and
     * ProfileManager.update still gets the empty form.
     */
    private void segment_change(LinearLayout layout, View view) {
        FormBody.Builder values = new FormBody.Builder();

        String setting_name = "";
        if (layout == segment_checkins)
            setting_name = "privacy_checkins";
        else if (layout == segment_photos)
            setting_name = "privacy_photos";
        else if (layout == segment_location)
            setting_name = "privacy_location";
        else if (layout == segment_reviews)
            setting_name = "privacy_reviews";

        for (int i = 0; i < layout.getChildCount(); i++) {
            View segment = layout.getChildAt(i);
            segment.setBackgroundResource(0);
            if (segment == view) {
                segment.setBackgroundResource(R.drawable.settings_segment_selected_background);
                values.add(setting_name, String.valueOf(i+1));
            }
        }

        // On failure the error is shown, and all four rows, not only the tapped one, are redrawn
        // from the snapshot, which discards the new highlight.
        ProfileManager.update(values, this, new ProfileManager.OnProfileUpdateListener() {
            @Override
            public void onResult(Boolean success, String error) {
                if(!success) {
                    Components.toast(navigation_controller, error, "error");
                    for (int i = 0; i < segment_checkins.getChildCount(); i++) {
                        View segment = segment_checkins.getChildAt(i);
                        View segment_photo = segment_photos.getChildAt(i);
                        View segment_loc = segment_location.getChildAt(i);
                        View segment_rev = segment_reviews.getChildAt(i);
                        segment.setBackgroundResource(0);
                        if (i == settings.getUser().getSettings().getPrivacy().getCheckins()-1) segment.setBackgroundResource(R.drawable.settings_segment_selected_background);
                        segment_photo.setBackgroundResource(0);
                        if (i == settings.getUser().getSettings().getPrivacy().getPhotos()-1) segment_photo.setBackgroundResource(R.drawable.settings_segment_selected_background);
                        segment_loc.setBackgroundResource(0);
                        if (i == settings.getUser().getSettings().getPrivacy().getLocation()-1) segment_loc.setBackgroundResource(R.drawable.settings_segment_selected_background);
                        segment_rev.setBackgroundResource(0);
                        if (i == settings.getUser().getSettings().getPrivacy().getReviews()-1) segment_rev.setBackgroundResource(R.drawable.settings_segment_selected_background);
                    }
                }
            }
        });
    }

    /**
     * Sends one field named after the switch, with the text true or false. The map check is a
     * separate if that runs after the chain above, but only one switch can match, so the outcome
     * is the same.
     */
    private void changed(SwitchButton view, boolean isChecked) {
        FormBody.Builder values = new FormBody.Builder();

        String setting_name = "";
        if (view == near)
            setting_name = "privacy_near_friends";
        else if (view == search_visibility)
            setting_name = "privacy_search_visibility";
        else if (view == public_activity)
            setting_name = "privacy_public_activity";

        if (view == map)
            setting_name = "privacy_map_activity";

        // String.valueOf gives true or false, the same literals reset_settings sends.
        values.add(setting_name, String.valueOf(isChecked));

        // On failure every switch is set back from the snapshot, not just the one that changed;
        // before the first load there is nothing to restore, so the switch keeps the user's new
        // state.
        ProfileManager.update(values, this, new ProfileManager.OnProfileUpdateListener() {
            @Override
            public void onResult(Boolean success, String error) {
                if(!success) {
                    Components.toast(navigation_controller, error, "error");
                    if (!isLoaded)
                        return;
                    near.setOn(settings.getUser().getSettings().getPrivacy().getNearFriends());
                    search_visibility.setOn(settings.getUser().getSettings().getPrivacy().getSearchVisibility());
                    public_activity.setOn(settings.getUser().getSettings().getPrivacy().getPublicActivity());
                    map.setOn(settings.getUser().getSettings().getPrivacy().getMapActivity());
                }
            }
        });
    }

    private void authentication_changed(SwitchButton view, boolean isChecked) {
        // Single-element array used as a flag that ends the method before the prompt is built.
        final Boolean[] works = {true};
        BiometricManager biometricManager = BiometricManager.from(navigation_controller);
        // The revert is posted to the main looper instead of run directly, so setOn runs after
        // this change callback has returned.
        Handler handler = new Handler(Looper.getMainLooper());
        // Puts the switch back to its state before this toggle; used when the prompt cannot be
        // shown or ends in an error.
        Runnable runnable = () -> authentication.setOn(!isChecked);

        // Only the security-update and no-enrolment results stop here, and success and every other
        // code fall through to the prompt. Below API 30 the method returns without reverting,
        // though onCreateView already disabled the switch on those versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)) {
                case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                    works[0] = false;
                    Components.toast(navigation_controller, "Обнаружена уязвимость в системе безопасности, и датчик недоступен, пока эта проблема не будет устранена в обновлении для системы безопасности телефона.", "warning", Gravity.TOP);
                    handler.post(runnable);
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    works[0] = false;
                    handler.post(runnable);
                    // The dialog cannot be dismissed by cancelling. The positive button opens the
                    // system enrolment screen for the same authenticator set the prompt uses. The
                    // toggle is already reverted, so the user must flip it again after enrolling.
                    new IOSDialog.Builder(navigation_controller)
                            .title("Нет данных авторизации")
                            .message("Для продолжения, настройте один из вариантов авторизации")
                            .cancelable(false)
                            .positiveButtonText("Настроить")
                            .negativeButtonText("Отменить")
                            .positiveClickListener(new IOSDialog.Listener() {
                                @Override
                                public void onClick(IOSDialog iosDialog) {
                                    iosDialog.dismiss();
                                    Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                                    enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                                            BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                                    startActivity(enrollIntent);
                                }
                            }).negativeClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(IOSDialog iosDialog) {
                            iosDialog.dismiss();
                        }
                    }).build().show();
                    break;
            }
        } else {
            works[0] = false;
        }

        if (!works[0])
            return;

        // Prompt callbacks are delivered on the main thread through this executor.
        Executor executor = ContextCompat.getMainExecutor(navigation_controller);
        final BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Any error, including the user cancelling the prompt, reverts the switch through
                // the posted runnable.
                handler.post(runnable);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                // Only a successful authentication stores the new value. Error callbacks revert
                // the switch, and the stored value stays as it was.
                AppConfigManager.getInstance().set().getSettings().getOther().setAuthentication(isChecked);
                super.onAuthenticationSucceeded(result);
            }

            @Override
            public void onAuthenticationFailed() {
                // The prompt stays open after a rejected attempt, so the switch is left as is.
                super.onAuthenticationFailed();
            }
        });

        // No negative button is set, which the builder requires when DEVICE_CREDENTIAL is allowed,
        // because the system then offers the credential fallback itself. Confirmation is off, so a
        // passive biometric succeeds without an extra tap.
        final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Подтверждение личности")
                .setDescription("Пожалуйста, авторизуйтесь, чтобы продолжить")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .setConfirmationRequired(false)
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Attached to near_info; fills the alert's a_title, a_text and b_text fields and then shows it
     * as a dialog under the tag fs_alert.
     */
    private void near_info_show(View v) {
        InfoAlertFragment infoAlertFragment = InfoAlertFragment.newInstance();
        infoAlertFragment.a_title = "\uD83D\uDC4B";
        infoAlertFragment.a_text = "С помощью этой функции вы можете делиться с друзьями своей активностью, а так же узнавать об активности друзей в приложении. Так же эта функция поможет вам чаще встречаться с друзьями.";
        infoAlertFragment.b_text = "Закрыть";
        infoAlertFragment.show(navigation_controller.getSupportFragmentManager(), "fs_alert");
    }

    /**
     * Restores defaults on screen first, then sends all eight privacy fields in one request. The
     * default positions are checkins 3, photos 4, location 1 and reviews 4, which is why the loop
     * highlights indexes 2, 3, 0 and 3. Each row needs at least four children for every highlight
     * to show.
     */
    private void reset_settings(View v) {
        for (int i = 0; i < segment_checkins.getChildCount(); i++) {
            View segment = segment_checkins.getChildAt(i);
            View segment_photo = segment_photos.getChildAt(i);
            View segment_loc = segment_location.getChildAt(i);
            View segment_rev = segment_reviews.getChildAt(i);
            segment.setBackgroundResource(0);
            if (i == 2) segment.setBackgroundResource(R.drawable.settings_segment_selected_background);
            segment_photo.setBackgroundResource(0);
            if (i == 3) segment_photo.setBackgroundResource(R.drawable.settings_segment_selected_background);
            segment_loc.setBackgroundResource(0);
            if (i == 0) segment_loc.setBackgroundResource(R.drawable.settings_segment_selected_background);
            segment_rev.setBackgroundResource(0);
            if (i == 3) segment_rev.setBackgroundResource(R.drawable.settings_segment_selected_background);
        }

        // Switch defaults: near friends on, the other three off, matching the form fields below.
        near.setOn(true);
        search_visibility.setOn(false);
        public_activity.setOn(false);
        map.setOn(false);

        // These values must stay in step with the highlight indexes above, since load selects the
        // child at the server value minus one.
        FormBody.Builder values = new FormBody.Builder();
        values.add("privacy_checkins", "3");
        values.add("privacy_photos", "4");
        values.add("privacy_location", "1");
        values.add("privacy_reviews", "4");
        values.add("privacy_near_friends", "true");
        values.add("privacy_search_visibility", "false");
        values.add("privacy_public_activity", "false");
        values.add("privacy_map_activity", "false");

        ProfileManager.update(values, this, new ProfileManager.OnProfileUpdateListener() {
            @Override
            public void onResult(Boolean success, String error) {
                // On failure both the segments and the switches go back to the last loaded
                // snapshot. The rollback is skipped until a successful load has filled settings.
                if(!success) {
                    Components.toast(navigation_controller, error, "error");
                    if (!isLoaded)
                        return;
                    for (int i = 0; i < segment_checkins.getChildCount(); i++) {
                        View segment = segment_checkins.getChildAt(i);
                        View segment_photo = segment_photos.getChildAt(i);
                        View segment_loc = segment_location.getChildAt(i);
                        View segment_rev = segment_reviews.getChildAt(i);
                        segment.setBackgroundResource(0);
                        if (i == settings.getUser().getSettings().getPrivacy().getCheckins()-1) segment.setBackgroundResource(R.drawable.settings_segment_selected_background);
                        segment_photo.setBackgroundResource(0);
                        if (i == settings.getUser().getSettings().getPrivacy().getPhotos()-1) segment_photo.setBackgroundResource(R.drawable.settings_segment_selected_background);
                        segment_loc.setBackgroundResource(0);
                        if (i == settings.getUser().getSettings().getPrivacy().getLocation()-1) segment_loc.setBackgroundResource(R.drawable.settings_segment_selected_background);
                        segment_rev.setBackgroundResource(0);
                        if (i == settings.getUser().getSettings().getPrivacy().getReviews()-1) segment_rev.setBackgroundResource(R.drawable.settings_segment_selected_background);
                    }

                    near.setOn(settings.getUser().getSettings().getPrivacy().getNearFriends());
                    search_visibility.setOn(settings.getUser().getSettings().getPrivacy().getSearchVisibility());
                    public_activity.setOn(settings.getUser().getSettings().getPrivacy().getPublicActivity());
                    map.setOn(settings.getUser().getSettings().getPrivacy().getMapActivity());
                }
            }
        });
    }
}
