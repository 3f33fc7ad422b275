/*
 * Shows six notification switches on a profile settings screen, fills them from the server and
 * sends changes back. onCreateView wires the switches and toolbar, hides the scroll view and calls
 * load, which posts a settings request and, on a complete reply, sets each switch and fades the
 * content in. Failed or incomplete replies schedule another load through add_timer, but only while
 * the screen is in the foreground. Each toggle or reset goes out through ProfileManager, and on
 * rejection the switches are restored from the shared settings field, guarded by isLoaded.
 */
package com.f2p.face2place.controllers.profiles;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.CustomScrollView;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.jsonformats.GetSettings;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.google.gson.Gson;
import com.suke.widget.SwitchButton;
import com.vanniktech.emoji.EmojiTextView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

public class ProfileSettingsNotificationsFragment extends UniversalFragment {

 private SwitchButton event_invitations, new_subscribers, chats_actions, nearby_events, nearby_offers, sms;
 private Button reset;
 private AVLoadingIndicatorView activityIndicator;
 private CustomScrollView scrollView;
 private EmojiTextView title;
 /**
  * Last reply parsed by load; the rollbacks in changed and reset_settings read it only once
  * isLoaded shows that all six values were present.
  */
 private GetSettings settings;

 private View view;
 /**
  * Set by active and checked by add_timer, so retries stop while the screen is hidden.
  */
 private Boolean isInBackground = false;
 /**
  * Built with no looper argument, so it posts to the thread that created the fragment; add_timer
  * uses it to move load off the Timer thread.
  */
 final Handler handler = new Handler();
 Timer update_timer;
 /**
  * isLoaded becomes true only after a complete reply fills the switches; isBusy blocks a second
  * request while one is in flight and is cleared in both callbacks.
  */
 private Boolean isLoaded = false, isBusy = false;
 /**
  * Read once in onCreateView, so it must be assigned before the view is created.
  */
 public String title_text = "";

 @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  view = inflater.inflate(R.layout.fragment_profile_settings_notifications, null);

  title = view.findViewById(R.id.title);
  title.setText(title_text);

  event_invitations = view.findViewById(R.id.event_invitations);
  event_invitations.setOnCheckedChangeListener(this::changed);

  new_subscribers = view.findViewById(R.id.new_subscribers);
  new_subscribers.setOnCheckedChangeListener(this::changed);

  chats_actions = view.findViewById(R.id.chats_actions);
  chats_actions.setOnCheckedChangeListener(this::changed);

  nearby_events = view.findViewById(R.id.nearby_events);
  nearby_events.setOnCheckedChangeListener(this::changed);

  nearby_offers = view.findViewById(R.id.nearby_offers);
  nearby_offers.setOnCheckedChangeListener(this::changed);

  sms = view.findViewById(R.id.sms);
  sms.setOnCheckedChangeListener(this::changed);

  reset = view.findViewById(R.id.reset);
  reset.setOnClickListener(this::reset_settings);

  activityIndicator = view.findViewById(R.id.activityIndicator);
  scrollView = view.findViewById(R.id.scrollView);

  Toolbar toolbar = view.findViewById(R.id.toolbar);
  navigation_controller.setSupportActionBar(toolbar);
  Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
  Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
  toolbar.setNavigationOnClickListener(new View.OnClickListener() {
   @Override public void onClick(View v) {
    navigation_controller.onBackPressed();
   }
  });
  // Pushes the toolbar below the top system inset reported by Components.
  toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

  // Content stays invisible until load succeeds and fades it to full opacity.
  scrollView.setAlpha(0);

  load();

  return view;
 }

 /**
  * When the screen comes back with no settings shown yet, loading restarts here, since retries
  * scheduled by add_timer were skipped while it was in the background.
  */
 @Override public void active(Boolean is_active) {
  if (is_active) {
   if (!isLoaded) {
    load();
   }

   isInBackground = false;
   DelegateControllers.tabController.changeCenterIndicator("BackPack");
  } else {
   isInBackground = true;
  }
 }

 // Retries loading after 5 seconds while the fragment is in the foreground
 public void add_timer() {
  // Both checks must hold, or no retry is scheduled and the screen waits for the next
  // active(true).
  if (!isInBackground && AutoUpdate.isStarted) {
   // A new Timer is created for each retry and runs the task once, 5000 ms later.
   update_timer = new Timer(false);
   TimerTask updateTask = new TimerTask() {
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
   update_timer.schedule(updateTask, 5000);
  }
 }

 public void load() {
  // A call made while a request is still pending is dropped rather than queued.
  if (isBusy) return;
  isBusy = true;
  activityIndicator.setVisibility(View.VISIBLE);
  activityIndicator.smoothToShow();

  FormBody.Builder formBuilder = new FormBody.Builder();
  formBuilder.add("token", AccountsManager.getToken());
  formBuilder.add("type", "settings");
  Connection.getInstance().makePostRequest(Connection.Connection_Flags.Profile, formBuilder, new ConnectionListener() {
   @Override public void onProgress(double v) {

   }

   @Override public void onSuccess(byte[] result) {
    isBusy = false;

    try {
     // Parsing into JSONObject first means malformed text throws and lands in the catch below,
     // which schedules a retry; the object is then turned back into a string for Gson.
     JSONObject object = new JSONObject(new String(result));
     Gson gson = new Gson();
     settings = gson.fromJson(String.valueOf(object), GetSettings.class);

     // Each level of the reply is checked in turn, so a missing user, settings or notification
     // block leads to a retry instead of an exception.
     if (settings == null) {
      add_timer();
      return;
     }

     if (settings.getUser() == null) {
      add_timer();
      return;
     }

     if (settings.getUser().getSettings() == null) {
      add_timer();
      return;
     }

     if (settings.getUser().getSettings().getNotification() == null) {
      add_timer();
      return;
     }

     // All six values must be present before any switch is touched, so the screen never shows a
     // partly filled state.
     if (settings.getUser().getSettings().getNotification().getEventInvitations() == null ||
      settings.getUser().getSettings().getNotification().getNewSubscribers() == null ||
      settings.getUser().getSettings().getNotification().getChatsActions() == null ||
      settings.getUser().getSettings().getNotification().getNearbyEvents() == null ||
      settings.getUser().getSettings().getNotification().getNearbyOffers() == null ||
      settings.getUser().getSettings().getNotification().getGlobal() == null) {
      add_timer();
      return;
     }

     event_invitations.setOn(settings.getUser().getSettings().getNotification().getEventInvitations());
     new_subscribers.setOn(settings.getUser().getSettings().getNotification().getNewSubscribers());
     chats_actions.setOn(settings.getUser().getSettings().getNotification().getChatsActions());
     nearby_events.setOn(settings.getUser().getSettings().getNotification().getNearbyEvents());
     nearby_offers.setOn(settings.getUser().getSettings().getNotification().getNearbyOffers());
     // The sms switch shows the value of the global notification flag.
     sms.setOn(settings.getUser().getSettings().getNotification().getGlobal());

     activityIndicator.hide();
     activityIndicator.setVisibility(View.GONE);
     isLoaded = true;
     scrollView.animate().alpha(1).setDuration(300).setListener(null);
    } catch (Exception e) {
     add_timer();
    }
   }

   @Override public void onFailure() {
    isBusy = false;
    add_timer();
   }
  });
 }

 /**
  * Shared listener for all six switches: it sends only the key of the switch that moved, with its
  * new state as the value.
  */
 private void changed(SwitchButton button, boolean isChecked) {
  FormBody.Builder formBuilder = new FormBody.Builder();
  // The key is chosen by comparing the button against each field; for example, turning
  // nearby_events off sends notifications_nearby_events with the value false.
  formBuilder.add(button == event_invitations ? "notifications_event_invitations" : button == new_subscribers ? "notifications_new_subscribers" : button == chats_actions ? "notifications_chats_actions" : button == nearby_events ? "notifications_nearby_events" : button == nearby_offers ? "notifications_nearby_offers" : button == sms ? "notification_global" : "", String.valueOf(isChecked));
  ProfileManager.update(formBuilder, this, new ProfileManager.OnProfileUpdateListener() {
   @Override public void onResult(Boolean result, String value) {
    // On failure, when complete settings are available, all six switches are restored to those
    // values, not just the one that changed.
    if (result == false) {
     Components.toast(navigation_controller, value, "error");
     // Without a complete loaded reply there are no values to restore, so the switch keeps its new
     // position after the error toast.
     if (!isLoaded) return;
     event_invitations.setOn(settings.getUser().getSettings().getNotification().getEventInvitations());
     new_subscribers.setOn(settings.getUser().getSettings().getNotification().getNewSubscribers());
     chats_actions.setOn(settings.getUser().getSettings().getNotification().getChatsActions());
     nearby_events.setOn(settings.getUser().getSettings().getNotification().getNearbyEvents());
     nearby_offers.setOn(settings.getUser().getSettings().getNotification().getNearbyOffers());
     sms.setOn(settings.getUser().getSettings().getNotification().getGlobal());
    }
   }
  });
 }

 /**
  * The switches are set to the defaults before the server answers, and the same six values then go
  * out in one request.
  */
 private void reset_settings(View view) {
  event_invitations.setOn(true);
  new_subscribers.setOn(true);
  chats_actions.setOn(true);
  // Nearby events and nearby offers default to off; every other switch defaults to on.
  nearby_events.setOn(false);
  nearby_offers.setOn(false);
  sms.setOn(true);

  FormBody.Builder formBuilder = new FormBody.Builder();
  formBuilder.add("notifications_event_invitations", "true");
  formBuilder.add("notifications_new_subscribers", "true");
  formBuilder.add("notifications_chats_actions", "true");
  formBuilder.add("notifications_nearby_events", "false");
  formBuilder.add("notifications_nearby_offers", "false");
  formBuilder.add("notification_global", "true");
  ProfileManager.update(formBuilder, this, new ProfileManager.OnProfileUpdateListener() {
   @Override public void onResult(Boolean result, String value) {
    // A rejected reset rolls the switches back to the loaded settings, when they are complete.
    if (result == false) {
     Components.toast(navigation_controller, value, "error");
     if (!isLoaded) return;
     event_invitations.setOn(settings.getUser().getSettings().getNotification().getEventInvitations());
     new_subscribers.setOn(settings.getUser().getSettings().getNotification().getNewSubscribers());
     chats_actions.setOn(settings.getUser().getSettings().getNotification().getChatsActions());
     nearby_events.setOn(settings.getUser().getSettings().getNotification().getNearbyEvents());
     nearby_offers.setOn(settings.getUser().getSettings().getNotification().getNearbyOffers());
     sms.setOn(settings.getUser().getSettings().getNotification().getGlobal());
    }
   }
  });
 }
}
