/*
 * Shows and edits the user's data settings: two four-segment media-quality pickers, a save-data
 * switch, a low-energy switch and an improved-location switch, plus reset, manual and
 * account-deletion buttons. load() posts a "settings" request with the account token, parses the
 * reply with Gson into the settings field and fills the controls from it. If the request fails,
 * the reply is missing a field, or any exception occurs, add_timer schedules another load five
 * seconds later, but only while the fragment is in the foreground and AutoUpdate is started. Each
 * user change first updates the controls and then sends a form through ProfileManager.update. On
 * failure it shows a toast and puts the controls back from the cached settings. On success,
 * segment and save-data changes call AuthorizationManager.GetProfile and the location switch calls
 * load(). isBusy allows only one load request in flight at a time.
 */
package com.f2p.face2place.controllers.profiles;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.CustomScrollView;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.controllers.webviews.ActivityWebViewProfileCard;
import com.f2p.face2place.controllers.webviews.WebViewChatFragment;
import com.f2p.face2place.handlers.jsonformats.GetSettings;
import com.f2p.face2place.managers.AuthorizationManager;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.ManualsManager;
import com.google.gson.Gson;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.suke.widget.SwitchButton;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.vanniktech.emoji.EmojiTextView;
import com.varunjohn1990.iosdialogs4android.IOSDialog;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * navigation_controller is not declared here and comes from UniversalFragment. It is used
 * throughout for the window, the toolbar, dialogs and navigation.
 */
public class ProfileSettingsDataFragment extends UniversalFragment {
	
	/**
	 * The root view is kept so that delete_account_request can take its Context for the progress
	 * HUD.
	 */
	private View view;

	private AVLoadingIndicatorView activityIndicator;
	private CustomScrollView scrollView;
	/**
	 * Each quality layout is read by child index 0 to 3 as four segments that stand for values 1
	 * to 4, so both layouts must have at least four children.
	 */
	private LinearLayout upload_media_quality, request_media_quality, nds_layout;
	private SwitchButton save_data_mode, low_energy_mode, improved_accuracy_location;
	private EmojiTextView title;
	private Button reset, manual, delete;

	/**
	 * Assigned on every reply that parses, even one that then fails the null checks. The failure
	 * handlers restore the controls from it, so most handlers rely on a completed load.
	 */
	private GetSettings settings;

	/**
	 * Set by active(). add_timer schedules a retry only while this is false.
	 */
	private Boolean isInBackground = false;
	Timer update_timer;
	/**
	 * Created without a Looper, so it is bound to the thread that constructs the fragment. Timer
	 * retries post load() through it and so run off the Timer thread.
	 */
	final Handler update_handler = new Handler();
	/**
	 * isLoaded becomes true only after the controls have been filled completely, and from then on
	 * active() stops triggering loads. isBusy is the in-flight guard for load().
	 */
	private Boolean isLoaded = false, isBusy = false;
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	public String title_text = "";
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	@SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated without a parent, so the root's layout_* attributes are not applied. The
		// fragment host attaches the returned view.
		view = inflater.inflate(R.layout.fragment_profile_settings_data, null);
		
		upload_media_quality = view.findViewById(R.id.upload_media_quality);
		request_media_quality = view.findViewById(R.id.request_media_quality);
		
		nds_layout = view.findViewById(R.id.nds_layout);
		
		title = view.findViewById(R.id.title);
		// title_text is read only here, so it must be assigned before the view is created.
		title.setText(title_text);
		
		save_data_mode = view.findViewById(R.id.save_data_mode);
		// The three switches share the SwitchButton listener signature of (view, checked). Each
		// one is routed to its own handler below.
		save_data_mode.setOnCheckedChangeListener(this::changed);

		low_energy_mode = view.findViewById(R.id.low_energy_mode);
		low_energy_mode.setOnCheckedChangeListener(this::low_energy_mode_changed);

		improved_accuracy_location = view.findViewById(R.id.improved_accuracy_location);
		improved_accuracy_location.setOnCheckedChangeListener(this::improved_accuracy_location_changed);
		
		///////////////////////////////////////////////////////////////////////////////////////////

		if (!DebugOptionsManager.contains("nds"))
			nds_layout.setVisibility(View.GONE);
		else
			nds_layout.setVisibility(View.VISIBLE);
		
		///////////////////////////////////////////////////////////////////////////////////////////
		
		activityIndicator = view.findViewById(R.id.activityIndicator);
		// The scroll view holds all the controls. It stays transparent until a load succeeds.
		scrollView = view.findViewById(R.id.scrollView);

		///////////////////////////////////////////////////////////////////////////////////////////

		reset = view.findViewById(R.id.reset);
		// Restores the default values locally and on the server in one request.
		reset.setOnClickListener(this::reset_settings);

		manual = view.findViewById(R.id.manual);
		// Leaves this screen and replays the main-screen manual.
		manual.setOnClickListener(this::manual);

		delete = view.findViewById(R.id.delete);
		// Opens a two-step confirmation before the account is deleted.
		delete.setOnClickListener(this::delete_account);

		///////////////////////////////////////////////////////////////////////////////////////////
		
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		// The toolbar becomes the activity's action bar. requireNonNull throws if the activity
		// reports no action bar after the call.
		navigation_controller.setSupportActionBar(toolbar);
		Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The up arrow behaves like the system back button.
				navigation_controller.onBackPressed();
			}
		});
		// The top padding equals the window's top inset, so the toolbar content sits below the
		// status bar.
		toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);
		
		///////////////////////////////////////////////////////////////////////////////////////////

		scrollView.setAlpha(0.0f);
		// Starts fully transparent. A successful load fades it in over 300 ms, so half-filled
		// controls are never shown.
		load();
		
		return view;
	}
	
	/**
	 * Called when the fragment becomes visible or hidden. When it becomes visible, it loads again
	 * if no load has completed yet, clears the background flag so retries can run, and switches
	 * the soft input mode. When it is hidden, it sets the flag that stops add_timer from
	 * scheduling.
	 */
	@Override
	public void active(Boolean is_active) {
		if (is_active) {
			if (!isLoaded)
				load();
			isInBackground = false;
			DelegateControllers.tabController.changeCenterIndicator("BackPack");
			navigation_controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		} else {
			isInBackground = true;
			navigation_controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}
	}

	/**
	 * Schedules a single retry of load() after 5000 ms. Each call creates a new non-daemon Timer,
	 * and the task hands load() to update_handler instead of running it on the timer thread.
	 */
	public void add_timer() {
		if (!isInBackground && AutoUpdate.isStarted) {
			update_timer = new Timer(false);
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					update_handler.post(new Runnable() {
						public void run() {
							load();
						}
					});
				}
			};
			update_timer.schedule(task, 5000);
		}
	}

	/**
	 * Fetches the settings and fills every control. It returns at once if a previous request has
	 * not yet answered, and every failure path ends in add_timer.
	 */
	public void load() {
		
		// A call made while a request is pending is dropped, not queued.
		if (isBusy)
			return;
		isBusy = true;
		
		activityIndicator.setVisibility(View.VISIBLE);
		activityIndicator.smoothToShow();
		
		FormBody.Builder body = new FormBody.Builder();
		// The request form carries the account token and type "settings" and is sent to the
		// Profile endpoint.
		body.add("token", AccountsManager.getToken());
		body.add("type", "settings");
		Connection.getInstance().makePostRequest(Connection.Connection_Flags.Profile, body, new ConnectionListener() {
			
			@Override
			public void onProgress(double progress) {
			
			}
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public void onSuccess(byte[] data) {

				// Cleared before parsing, so every exit below, including the exception path,
				// allows the next load.
				isBusy = false;

				try {
					
					// The bytes go through JSONObject first, so malformed JSON throws into the
					// catch and schedules a retry before Gson runs.
					settings = new Gson().fromJson(String.valueOf(new JSONObject(new String(data))), GetSettings.class);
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

					if (settings.getUser().getSettings().getData() == null) {
						add_timer();
						return;
					}
					
					// All four values are unboxed further down, so a null in any of them would
					// throw. They are checked together and lead to a retry instead.
					if (settings.getUser().getSettings().getData().getUploadMediaQuality() == null ||
							settings.getUser().getSettings().getData().getRequestMediaQuality() == null ||
							settings.getUser().getSettings().getData().getSaveDataMode() == null ||
							settings.getUser().getSettings().getData().getNDS() == null) {
						add_timer();
						return;
					}

					///////////////////////////////////////////////////////////////////////////////////////////

					if (ProfileManager.isSaveMode()) {

						// In save mode both pickers are disabled, faded to half opacity and show
						// value 1 (child index 0), whatever values the server stored.
						for (int i = 0; i < 4; i++) {
							View upload_media_quality_child = upload_media_quality.getChildAt(i);
							View request_media_quality_child = request_media_quality.getChildAt(i);

							// Click listeners are attached here rather than in onCreateView, so
							// the segments only react after a reply has passed the checks.
							upload_media_quality_child.setOnClickListener((view) -> segment_change(upload_media_quality, view));
							upload_media_quality_child.setBackgroundResource(0);
							upload_media_quality_child.setEnabled(false);
							upload_media_quality_child.setAlpha(0.5f);
							if (i == 0) {
								upload_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
							}

							request_media_quality_child.setOnClickListener((view) -> segment_change(request_media_quality, view));
							request_media_quality_child.setBackgroundResource(0);
							request_media_quality_child.setEnabled(false);
							request_media_quality_child.setAlpha(0.5f);
							if (i == 0) {
								request_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
							}
						}

					} else {

						for (int i = 0; i < 4; i++) {
							View upload_media_quality_child = upload_media_quality.getChildAt(i);
							View request_media_quality_child = request_media_quality.getChildAt(i);

							upload_media_quality_child.setOnClickListener((view) -> segment_change(upload_media_quality, view));
							upload_media_quality_child.setBackgroundResource(0);
							upload_media_quality_child.setEnabled(true);
							upload_media_quality_child.setAlpha(1.0f);
							// Server values 1 to 4 map to child index value minus 1. For example,
							// an upload quality of 3 highlights child 2. A value outside 1 to 4
							// leaves every segment unhighlighted.
							if (i == settings.getUser().getSettings().getData().getUploadMediaQuality() - 1) {
								upload_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
							}

							request_media_quality_child.setOnClickListener((view) -> segment_change(request_media_quality, view));
							request_media_quality_child.setBackgroundResource(0);
							request_media_quality_child.setEnabled(true);
							request_media_quality_child.setAlpha(1.0f);
							if (i == settings.getUser().getSettings().getData().getRequestMediaQuality() - 1) {
								request_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
							}
						}

					}

					///////////////////////////////////////////////////////////////////////////////////////////

					save_data_mode.setOn(settings.getUser().getSettings().getData().getSaveDataMode());
					// The low-energy switch comes from the local AppConfigManager settings, not
					// from the server reply.
					low_energy_mode.setOn(AppConfigManager.getInstance().get().getSettings().getOther().getAutoLowEnergyMode());
					improved_accuracy_location.setOn(settings.getUser().getSettings().getData().getNDS());

					///////////////////////////////////////////////////////////////////////////////////////////
					
					activityIndicator.hide();
					activityIndicator.setVisibility(View.GONE);
					// Set only after every control has been filled, which marks the load as
					// complete for active().
					isLoaded = true;
					
					scrollView.animate()
							.alpha(1.0f)
							.setDuration(300)
							.setListener(null);
					
				} catch (Exception ex) {
					// Covers parse errors and also unboxing or missing-child failures during the
					// fill. Each of them schedules a retry.
					add_timer();
				}
				
			}
			
			@Override
			public void onFailure() {
				// A network failure releases the guard and retries in the same way as a bad reply.
				isBusy = false;
				add_timer();
			}
			
		});
		
	}
	
	/**
	 * Highlights the tapped segment and sends its 1-based position under the field name for its
	 * layout. For example, tapping the third child of request_media_quality sends
	 * request_media_quality=3.
	 */
	private void segment_change(LinearLayout layout, View selected) {
		
		FormBody.Builder body = new FormBody.Builder();
		
		String name = "";
		
		if (layout == upload_media_quality) {
			name = "upload_media_quality";
		} else if (layout == request_media_quality) {
			name = "request_media_quality";
		}

		// Every child is cleared first so that exactly one highlight remains. The loop uses
		// getChildCount, unlike the fixed count of four used elsewhere.
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			child.setBackgroundResource(0);
			if (child == selected) {
				child.setBackgroundResource(R.drawable.settings_segment_selected_background);
				body.add(name, String.valueOf(i + 1));
			}
		}

		// This fragment is passed to ProfileManager along with the form. The result arrives in the
		// listener below.
		ProfileManager.update(body, this, new ProfileManager.OnProfileUpdateListener() {
			@Override
			public void onResult(Boolean completed, String error) {
				if (!completed) {

					Components.toast(navigation_controller, error, "error");

					// On failure both pickers are redrawn from settings, the last reply that load
					// parsed, which undoes the highlight set above.
					for (int i = 0; i < 4; i++) {
						View upload_media_quality_child = upload_media_quality.getChildAt(i);
						View request_media_quality_child = request_media_quality.getChildAt(i);

						upload_media_quality_child.setBackgroundResource(0);
						if (i == settings.getUser().getSettings().getData().getUploadMediaQuality() - 1) {
							upload_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
						}

						request_media_quality_child.setBackgroundResource(0);
						if (i == settings.getUser().getSettings().getData().getRequestMediaQuality() - 1) {
							request_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
						}
					}

				} else {

					// After a saved change the profile is fetched again through
					// AuthorizationManager with an empty argument.
					AuthorizationManager.GetProfile("");

				}
			}
		});

	}
	
	/**
	 * The save-data switch handler. Turning it on disables both pickers and shows value 1. Turning
	 * it off enables them and shows the stored values. The new state is then sent to the server.
	 */
	private void changed(final SwitchButton switchView, final boolean isChecked) {
		
		if (isChecked) {
			
			for (int i = 0; i < 4; i++) {
				View upload_media_quality_child = upload_media_quality.getChildAt(i);
				View request_media_quality_child = request_media_quality.getChildAt(i);

				upload_media_quality_child.setBackgroundResource(0);
				upload_media_quality_child.setEnabled(false);
				upload_media_quality_child.setAlpha(0.5f);
				if (i == 0) {
					upload_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
				}

				request_media_quality_child.setBackgroundResource(0);
				request_media_quality_child.setEnabled(false);
				request_media_quality_child.setAlpha(0.5f);
				if (i == 0) {
					request_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
				}
			}
			
		} else {
			
			for (int i = 0; i < 4; i++) {
				View upload_media_quality_child = upload_media_quality.getChildAt(i);
				View request_media_quality_child = request_media_quality.getChildAt(i);

				upload_media_quality_child.setBackgroundResource(0);
				upload_media_quality_child.setEnabled(true);
				upload_media_quality_child.setAlpha(1.0f);
				if (i == settings.getUser().getSettings().getData().getUploadMediaQuality() - 1) {
					upload_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
				}

				request_media_quality_child.setBackgroundResource(0);
				request_media_quality_child.setEnabled(true);
				request_media_quality_child.setAlpha(1.0f);
				if (i == settings.getUser().getSettings().getData().getRequestMediaQuality() - 1) {
					request_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
				}
			}
			
		}

		FormBody.Builder body = new FormBody.Builder();
		// String.valueOf of a boolean yields "true" or "false", which is the form the server
		// receives.
		body.add("save_data_mode", String.valueOf(isChecked));
		
		ProfileManager.update(body, this, new ProfileManager.OnProfileUpdateListener() {
			@Override
			public void onResult(Boolean completed, String error) {
				if (!completed) {

					Components.toast(navigation_controller, error, "error");

					// On failure the pickers return to the state before the tap. If the user
					// turned save mode off, they are disabled again showing value 1. If the user
					// turned it on, they are enabled again with the stored values.
					if (!isChecked) {

						for (int i = 0; i < 4; i++) {
							View upload_media_quality_child = upload_media_quality.getChildAt(i);
							View request_media_quality_child = request_media_quality.getChildAt(i);

							upload_media_quality_child.setBackgroundResource(0);
							upload_media_quality_child.setEnabled(false);
							upload_media_quality_child.setAlpha(0.5f);
							if (i == 0) {
								upload_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
							}

							request_media_quality_child.setBackgroundResource(0);
							request_media_quality_child.setEnabled(false);
							request_media_quality_child.setAlpha(0.5f);
							if (i == 0) {
								request_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
							}
						}

					} else {

						for (int i = 0; i < 4; i++) {
							View upload_media_quality_child = upload_media_quality.getChildAt(i);
							View request_media_quality_child = request_media_quality.getChildAt(i);

							upload_media_quality_child.setBackgroundResource(0);
							upload_media_quality_child.setEnabled(true);
							upload_media_quality_child.setAlpha(1.0f);
							if (i == settings.getUser().getSettings().getData().getUploadMediaQuality() - 1) {
								upload_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
							}

							request_media_quality_child.setBackgroundResource(0);
							request_media_quality_child.setEnabled(true);
							request_media_quality_child.setAlpha(1.0f);
							if (i == settings.getUser().getSettings().getData().getRequestMediaQuality() - 1) {
								request_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
							}
						}

					}

					// The switch itself is reset to the value cached from the last load.
					save_data_mode.setOn(settings.getUser().getSettings().getData().getSaveDataMode());

				} else {

					AuthorizationManager.GetProfile("");

				}
			}
		});
		
	}
	
	/**
	 * Opens the profile card URL in ActivityWebViewProfileCard. It does so only when settings, the
	 * user, the card and a non-empty URL are present and Components.isValidURL accepts the URL.
	 * Otherwise it does nothing.
	 */
	private void open_holder(View view) {
		if (settings != null && settings.getUser() != null && settings.getUser().getProfileCard() != null &&
				settings.getUser().getProfileCard().getUrl() != null && !settings.getUser().getProfileCard().getUrl().isEmpty() && Components.isValidURL(settings.getUser().getProfileCard().getUrl())) {
			Intent intent = new Intent(navigation_controller, ActivityWebViewProfileCard.class);
			intent.putExtra("link", settings.getUser().getProfileCard().getUrl());
			startActivity(intent);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////

	private void reset_settings(View view) {
		// Sets the defaults on screen: save-data off, improved location off, low energy on, and
		// both pickers enabled with value 4 (child index 3).
		save_data_mode.setOn(false);
		improved_accuracy_location.setOn(false);

		low_energy_mode.setOn(true);
		// Low energy is stored locally right away and is not part of the server form. The failure
		// path reads it back from AppConfigManager, so it stays on.
		AppConfigManager.getInstance().set().getSettings().getOther().setAutoLowEnergyMode(true);

		for (int i = 0; i < 4; i++) {
			View upload_media_quality_child = upload_media_quality.getChildAt(i);
			View request_media_quality_child = request_media_quality.getChildAt(i);

			upload_media_quality_child.setOnClickListener((view1) -> segment_change(upload_media_quality, view1));
			upload_media_quality_child.setBackgroundResource(0);
			upload_media_quality_child.setEnabled(true);
			upload_media_quality_child.setAlpha(1.0f);
			if (i == 3) {
				upload_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
			}

			request_media_quality_child.setOnClickListener((view1) -> segment_change(request_media_quality, view1));
			request_media_quality_child.setBackgroundResource(0);
			request_media_quality_child.setEnabled(true);
			request_media_quality_child.setAlpha(1.0f);
			if (i == 3) {
				request_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
			}
		}

		FormBody.Builder body = new FormBody.Builder();
		// The server receives the same defaults that were just shown: both qualities 4, save-data
		// false and nds false.
		body.add("upload_media_quality", "4");
		body.add("request_media_quality", "4");
		body.add("save_data_mode", "false");
		body.add("nds", "false");

		ProfileManager.update(body, this, new ProfileManager.OnProfileUpdateListener() {
			@Override
			public void onResult(Boolean completed, String error) {
				if (!completed) {

					Components.toast(navigation_controller, error, "error");

					// On failure the pickers, listeners and switches are rebuilt exactly as load()
					// builds them, from save mode and the cached settings. A successful reset
					// triggers no refresh.
					if (ProfileManager.isSaveMode()) {

						for (int i = 0; i < 4; i++) {
							View upload_media_quality_child = upload_media_quality.getChildAt(i);
							View request_media_quality_child = request_media_quality.getChildAt(i);

							upload_media_quality_child.setOnClickListener((view) -> segment_change(upload_media_quality, view));
							upload_media_quality_child.setBackgroundResource(0);
							upload_media_quality_child.setEnabled(false);
							upload_media_quality_child.setAlpha(0.5f);
							if (i == 0) {
								upload_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
							}

							request_media_quality_child.setOnClickListener((view) -> segment_change(request_media_quality, view));
							request_media_quality_child.setBackgroundResource(0);
							request_media_quality_child.setEnabled(false);
							request_media_quality_child.setAlpha(0.5f);
							if (i == 0) {
								request_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
							}
						}

					} else {

						for (int i = 0; i < 4; i++) {
							View upload_media_quality_child = upload_media_quality.getChildAt(i);
							View request_media_quality_child = request_media_quality.getChildAt(i);

							upload_media_quality_child.setOnClickListener((view) -> segment_change(upload_media_quality, view));
							upload_media_quality_child.setBackgroundResource(0);
							upload_media_quality_child.setEnabled(true);
							upload_media_quality_child.setAlpha(1.0f);
							if (i == settings.getUser().getSettings().getData().getUploadMediaQuality() - 1) {
								upload_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
							}

							request_media_quality_child.setOnClickListener((view) -> segment_change(request_media_quality, view));
							request_media_quality_child.setBackgroundResource(0);
							request_media_quality_child.setEnabled(true);
							request_media_quality_child.setAlpha(1.0f);
							if (i == settings.getUser().getSettings().getData().getRequestMediaQuality() - 1) {
								request_media_quality_child.setBackgroundResource(R.drawable.settings_segment_selected_background);
							}
						}

					}

					// Both server-backed switches go back to the cached values, and the low-energy
					// switch to the local config.
					save_data_mode.setOn(settings.getUser().getSettings().getData().getSaveDataMode());
					improved_accuracy_location.setOn(settings.getUser().getSettings().getData().getNDS());
					low_energy_mode.setOn(AppConfigManager.getInstance().get().getSettings().getOther().getAutoLowEnergyMode());

				}
			}
		});
	}

	/**
	 * Clears the "main_screen" entry in ManualsManager and navigates back. One second later it
	 * switches to the Main tab and starts its manual.
	 */
	private void manual(View view) {

		ManualsManager.remove("main_screen");

		navigation_controller.onBackPressed();

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {

				// The Timer thread has no looper. A Handler on the main looper moves the tab
				// change and the manual start onto the UI thread.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(() -> {
					DelegateControllers.tabController.changePage("Main");
					DelegateControllers.mainFragment.manual();
				});

			}
		};

		Timer timer = new Timer();
		timer.schedule(timerTask, 1000);

	}

	/**
	 * The first dialog offers three choices: support, delete or cancel. Only delete leads further,
	 * to a second dialog whose red negative button sends the request. Nothing is removed until the
	 * user confirms in that second dialog.
	 */
	private void delete_account(View view) {

		AlertView alert = new AlertView("Вы уверены?", "Вы действительно хотите удалить учетную запись? Возможно мы сможем помочь вам и решить проблему", AlertStyle.DIALOG);
		alert.setTheme(AlertTheme.DARK);
		alert.setCancelable(false);

		///////////////////////////////////////////////////////////////////////////////////////////

		alert.addAction(new AlertAction("Поддержка", AlertActionStyle.POSITIVE, action -> {

			WebViewChatFragment f = new WebViewChatFragment();
			// The support page address is the connection's web site followed by /support with the
			// profile web key. The same string is set on the fragment and passed to push.
			f.link = Connection.getInstance().getWebSite() + "/support?key=" + ProfileManager.getWebKey();
			navigation_controller.push(f, Connection.getInstance().getWebSite() + "/support?key=" + ProfileManager.getWebKey());

		}));

		alert.addAction(new AlertAction("Удалить", AlertActionStyle.NEGATIVE, action -> {

			// In this dialog the positive button carries the cancel label and only dismisses. The
			// red negative button dismisses and then calls delete_account_request.
			IOSDialog dialog = new IOSDialog.Builder(navigation_controller)
					.title("Обратного пути не будет")
					.message("Если вы действительно решились на это, то мы проведем полную очистку ваших данных без возможности их последующего восстановления")
					.cancelable(false)
					.negativeButtonTextColor(ColorStateList.valueOf(0xFFFF0000))
					.positiveButtonText("Отмена")
					.negativeButtonText("Удалить")
					.positiveClickListener(new IOSDialog.Listener() {
						@Override
						public void onClick(IOSDialog dialog) {
							dialog.dismiss();
						}
					})
					.negativeClickListener(new IOSDialog.Listener() {
						@Override
						public void onClick(IOSDialog dialog) {
							dialog.dismiss();

							delete_account_request();

						}
					})
					.build();
			dialog.show();

		}));

		///////////////////////////////////////////////////////////////////////////////////////////

		alert.addAction(new AlertAction("Отмена", AlertActionStyle.DEFAULT, action -> {

		}));

		alert.show(navigation_controller);

	}

	/**
	 * Posts action "remove" with the token to the Account endpoint while a non-cancellable spinner
	 * blocks the screen.
	 */
	private void delete_account_request() {
		FormBody.Builder body = new FormBody.Builder();
		body.add("token", AccountsManager.getToken());
		body.add("action", "remove");

		// The HUD is dismissed in both callbacks, and only if it is still showing.
		KProgressHUD hud = KProgressHUD.create(view.getContext())
				.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setBackgroundColor(Color.parseColor("#2B2A2A"))
				.setCancellable(false)
				.setAnimationSpeed(2)
				.setDimAmount(0.5f)
				.show();

		Connection.getInstance().makePostRequest(Connection.Connection_Flags.Account, body, new ConnectionListener() {
			@Override
			public void onProgress(double progress) {

			}

			@Override
			public void onSuccess(byte[] data) {

				// The main fragment's editing flag is cleared on any reply, before the status is
				// checked.
				DelegateControllers.mainFragment.isInEditing = false;

				if (hud.isShowing())
					hud.dismiss();

				try {
					JSONObject json = new JSONObject(new String(data));
					if (json.has("status")) {
						// Only status 1 counts as success and reloads authorization. A missing
						// status, any other value or a parse error shows the same failure alert.
						if (json.getInt("status") == 1) {
							AuthorizationManager.Load();
						} else {
							Components.alert(navigation_controller, "Ошибка", "Не удалось удалить");
						}
					} else {
						Components.alert(navigation_controller, "Ошибка", "Не удалось удалить");
					}
				} catch (Exception ex) {
					Components.alert(navigation_controller, "Ошибка", "Не удалось удалить");
				}

			}

			@Override
			public void onFailure() {

				if (hud.isShowing())
					hud.dismiss();

				Components.alert(navigation_controller, "Ошибка", "Не удалось удалить");

			}
		});
	}

	@SuppressLint("MissingPermission")
	private void low_energy_mode_changed(SwitchButton switchView, boolean isChecked) {
		// Changes only the local app config. No server request is made.
		AppConfigManager.getInstance().set().getSettings().getOther().setAutoLowEnergyMode(isChecked);
	}

	/**
	 * Turning improved location off sends nds=false at once. Turning it on first runs these checks
	 * in order: save mode, Components.isNeedAutoLowEnergyMode, Bluetooth scan permission on API 31
	 * and above, coarse location permission, presence of a Bluetooth adapter, Bluetooth enabled,
	 * and Wi-Fi enabled. The first failing check shows a message, flips the switch back off after
	 * 1000 ms and returns without sending.
	 */
	@SuppressLint("MissingPermission")
	private void improved_accuracy_location_changed(SwitchButton switchView, boolean isChecked) {

		// Returns without a request when the switch already matches the cached server value. This
		// comparison needs settings from a completed load.
		if (settings.getUser().getSettings().getData().getNDS() == isChecked)
			return;

		if (isChecked) {

			if (ProfileManager.isSaveMode()) {

				// The switch is reset on the main thread one second later rather than at once.
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(() -> {

							switchView.setOn(false);

						});
					}
				};

				Timer timer = new Timer();
				timer.schedule(timerTask, 1000);

				Components.alert(navigation_controller, "Повышенная точность определения локации", "Необходимо отключить экономию данных в настройках приложения");

				return;

			}

			if (Components.isNeedAutoLowEnergyMode()) {

				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(() -> {

							switchView.setOn(false);

						});
					}
				};

				Timer timer = new Timer();
				timer.schedule(timerTask, 1000);

				Components.alert(navigation_controller, "Повышенная точность определения локации", "Необходимо зарядить аккумулятор устройства");

				return;

			}

			// Build.VERSION_CODES.S is API 31, where Bluetooth scanning needs its own runtime
			// permission.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				RxPermissions rxPermissions = new RxPermissions(navigation_controller);
				rxPermissions
						.request(Manifest.permission.BLUETOOTH_SCAN)
						.subscribe(granted -> {
							if (granted) {
								// After a grant the handler runs again from the top, so the
								// remaining checks are still applied before anything is sent.
								improved_accuracy_location_changed(switchView, isChecked);
							} else {

								TimerTask timerTask = new TimerTask() {
									@Override
									public void run() {

										Handler handler = new Handler(Looper.getMainLooper());
										handler.post(() -> {

											switchView.setOn(false);

										});

									}
								};

								Timer timer = new Timer();
								timer.schedule(timerTask, 1000);

							}
						});
				return;
			}

			// Only coarse location is checked. The dialog's request asks for both fine and coarse
			// location.
			if (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {

						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(() -> {

							switchView.setOn(false);

						});

					}
				};

				Timer timer = new Timer();
				timer.schedule(timerTask, 1000);

				IOSDialog dialog = new IOSDialog.Builder(navigation_controller)
						.title("Геопозиция запрещена")
						.message("Для корректной работы, приложению требуется доступ к геопозиции" + "\n" + "Пожалуйста, разрешите приложению использовать геопозицию")
						.cancelable(false)
						.positiveButtonText("Запросить")
						.negativeButtonText("Закрыть")
						.positiveClickListener(new IOSDialog.Listener() {
							@Override
							public void onClick(IOSDialog dialog) {
								dialog.dismiss();

								// Permissions are requested through the tab controller's
								// RxPermissions. A denial does nothing further, and the switch has
								// already been scheduled to turn off.
								RxPermissions rxPermissions = new RxPermissions(DelegateControllers.tabController);
								rxPermissions
										.request(Manifest.permission.ACCESS_FINE_LOCATION,
												Manifest.permission.ACCESS_COARSE_LOCATION)
										.subscribe(granted -> {
											if (granted) {
												// From API 29 background location is requested
												// separately. Its result is ignored: the location
												// manager is prepared and the handler re-run either
												// way.
												if (Build.VERSION.SDK_INT >= 29) {
													rxPermissions
															.request(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
															.subscribe(granted1 -> {
																LocationManager.getInstance().prepare();
																improved_accuracy_location_changed(switchView, isChecked);
															});
												} else {
													improved_accuracy_location_changed(switchView, isChecked);
													LocationManager.getInstance().prepare();
												}
											}
										});

							}
						})
						.negativeClickListener(new IOSDialog.Listener() {
							@Override
							public void onClick(IOSDialog dialog) {
								dialog.dismiss();
							}
						})
						.build();
				dialog.show();

				return;
			}

			// getDefaultAdapter returns null on devices without Bluetooth, which is handled before
			// isEnabled is called.
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null) {

				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(() -> {

							switchView.setOn(false);

						});
					}
				};

				Timer timer = new Timer();
				timer.schedule(timerTask, 1000);

				Components.alert(navigation_controller, "Повышенная точность определения локации", "Bluetooth не обнаружен");

				return;

			}
			if (!bluetoothAdapter.isEnabled()) {

				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(() -> {

							switchView.setOn(false);

						});
					}
				};

				Timer timer = new Timer();
				timer.schedule(timerTask, 1000);

				Components.alert(navigation_controller, "Повышенная точность определения локации", "Для максимальной точности, необходимо включить Bluetooth");

				return;

			}
			// Wi-Fi must be enabled as well. If it is off, the request is refused in the same way
			// as for Bluetooth.
			WifiManager wifiManager = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
			if (!wifiManager.isWifiEnabled()) {

				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(() -> {

							switchView.setOn(false);

						});
					}
				};

				Timer timer = new Timer();
				timer.schedule(timerTask, 1000);

				Components.alert(navigation_controller, "Повышенная точность определения локации", "Для максимальной точности, необходимо включить Wi-FI");

				return;

			}

		}

		///////////////////////////////////////////////////////////////////////////////////////////
		
		FormBody.Builder body = new FormBody.Builder();

		// Sent as "true" or "false". It is reached either when the switch is turned off or after
		// every check has passed.
		body.add("nds", String.valueOf(isChecked));
		
		ProfileManager.update(body, this, new ProfileManager.OnProfileUpdateListener() {
			@Override
			public void onResult(Boolean completed, String error) {
				if (!completed) {

					Components.toast(navigation_controller, error, "error");
					// On failure the switch goes back to the cached server value.
					improved_accuracy_location.setOn(settings.getUser().getSettings().getData().getNDS());

				} else {

					// On success the settings are reloaded, so the cached NDS value that the
					// early-return check compares against matches the server.
					load();

				}
			}
		});
		
	}
	
}
