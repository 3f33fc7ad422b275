/*
 * Builds the profile settings screen and wires each of its controls to an action. onCreateView
 * inflates the layout, publishes this instance through the static DelegateControllers, binds four
 * buttons to the private handlers, attaches a long-press data-management menu to the exit button,
 * sets up the toolbar and finally fills the settings list. The list is read from
 * DelegateControllers.profileFragment, so that fragment and its loaded profile must exist before
 * this view is created. Every destructive action goes through a non-cancelable confirmation
 * dialog, and the two reset paths stop background services and restart the app through
 * ActivityLoading.
 */
package com.f2p.face2place.controllers.profiles;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.controllers.ActivityLoading;
import com.f2p.face2place.controllers.webviews.WebViewChatFragment;
import com.f2p.face2place.handlers.adapters.profile.ProfileSettingsAdapter;
import com.f2p.face2place.managers.AuthorizationManager;
import com.f2p.face2place.managers.FiltersManager;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.checkin.CheckinManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.CacheManager;
import com.f2p.face2place.managers.system.ManualsManager;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.varunjohn1990.iosdialogs4android.IOSDialog;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Hosted by the activity held in the inherited navigation_controller, which every handler here
 * uses for dialogs, navigation and the action bar.
 */
public class ProfileSettingsFragment extends UniversalFragment {

    /**
     * Root of the inflated layout; initRecyclerView looks up the list through it, so it must be
     * assigned before that method runs.
     */
    private View view;
    private RecyclerView recyclerView;
    /**
     * Kept in a field so the adapter outlives initRecyclerView; it also receives a back-reference
     * to this fragment.
     */
    private ProfileSettingsAdapter profileSettingsAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing null as the root means layout_ attributes on the layout's top element are not
        // resolved against a parent; the fragment system attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_profile_settings, null);
        // Static reference that other code uses to reach this screen; each new view creation
        // overwrites it with the newest instance.
        DelegateControllers.profileSettingsFragment = this;
        // Method references bind the clicks to the private handlers below; each handler receives
        // the clicked View but does not use it.
        view.findViewById(R.id.collaboration).setOnClickListener(this::collaboration);
        view.findViewById(R.id.support).setOnClickListener(this::support);
        view.findViewById(R.id.privacy).setOnClickListener(this::privacy);
        view.findViewById(R.id.exit).setOnClickListener(this::exit);
        // Returning true at the end consumes the long press, so the ordinary click handler (the
        // exit dialog) does not also fire.
        view.findViewById(R.id.exit).setOnLongClickListener((v) -> {
            AlertView alert = new AlertView("Управление данными", "Выберите, что будем делать:", AlertStyle.IOS);
            alert.setTheme(AlertTheme.DARK);
            // Every action in this menu follows the same pattern: a confirmation dialog with
            // cancelable(false), so only the two buttons can close it and only the positive one
            // changes anything.
            alert.addAction(new AlertAction("Сбросить настройки", AlertActionStyle.DEFAULT, action -> {
                // The dialog is built on the hosting activity rather than the fragment, since it
                // needs an activity context.
                new IOSDialog.Builder(navigation_controller)
                        .title("Сбросить настройки")
                        .message("Вы уверены, что хотите сбросить настройки?")
                        .cancelable(false)
                        .positiveButtonTextColor(ColorStateList.valueOf(Color.RED))
                        .positiveButtonText("Да")
                        .negativeButtonText("Отменить")
                        .positiveClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                                // Full settings reset: the socket is disconnected and stored
                                // settings, manuals and filters are dropped, then check-ins,
                                // auto-update and location tracking are stopped and location
                                // listeners removed before the app restarts. Cached media is not
                                // touched here, unlike the "clear all" action.
                                SocketConnection.getInstance().disconnect();
                                AppConfigManager.getInstance().removeSettings();
                                ManualsManager.removeAll();
                                FiltersManager.clear();
                                CheckinManager.stop();
                                AutoUpdate.Stop();
                                LocationManager.getInstance().stop();
                                LocationManager.getInstance().removeListeners();
                                // Starting ActivityLoading and then finishing the current activity
                                // restarts the flow from the loading screen, so back navigation
                                // cannot return to this screen.
                                navigation_controller.startActivity(new Intent(navigation_controller, ActivityLoading.class));
                                Animatoo.animateSlideLeft(navigation_controller);
                                navigation_controller.finish();
                            }
                        })
                        .negativeClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                            }
                        })
                        .build().show();
            }));
            // The size in the label is computed once, when the long press builds the menu, so it
            // does not refresh after clearing until the menu is opened again.
            alert.addAction(new AlertAction("Очистить видео данные ("+CacheManager.getSize("video")+")", AlertActionStyle.DEFAULT, action -> {
                new IOSDialog.Builder(navigation_controller)
                        .title("Очистить видео данные")
                        .message("Вы уверены, что хотите очистить видео данные?")
                        .cancelable(false)
                        .positiveButtonTextColor(ColorStateList.valueOf(Color.RED))
                        .positiveButtonText("Да")
                        .negativeButtonText("Отменить")
                        .positiveClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                                // Removes only the cache category named by the key; other
                                // categories and the app settings stay intact.
                                CacheManager.remove("video");
                                Components.toast(navigation_controller, "Готово");
                            }
                        })
                        .negativeClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                            }
                        })
                        .build().show();
            }));
            alert.addAction(new AlertAction("Очистить аудио данные ("+CacheManager.getSize("audio")+")", AlertActionStyle.DEFAULT, action -> {
                new IOSDialog.Builder(navigation_controller)
                        .title("Очистить аудио данные")
                        .message("Вы уверены, что хотите очистить аудио данные?")
                        .cancelable(false)
                        .positiveButtonTextColor(ColorStateList.valueOf(Color.RED))
                        .positiveButtonText("Да")
                        .negativeButtonText("Отменить")
                        .positiveClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                                // Same flow as the video entry, with the cache category key
                                // changed.
                                CacheManager.remove("audio");
                                Components.toast(navigation_controller, "Готово");
                            }
                        })
                        .negativeClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                            }
                        })
                        .build().show();
            }));
            alert.addAction(new AlertAction("Очистить фото данные ("+CacheManager.getSize("photo")+")", AlertActionStyle.DEFAULT, action -> {
                new IOSDialog.Builder(navigation_controller)
                        .title("Очистить фото данные")
                        .message("Вы уверены, что хотите очистить фото данные?")
                        .cancelable(false)
                        .positiveButtonTextColor(ColorStateList.valueOf(Color.RED))
                        .positiveButtonText("Да")
                        .negativeButtonText("Отменить")
                        .positiveClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                                // Same flow as the video entry, with the cache category key
                                // changed.
                                CacheManager.remove("photo");
                                Components.toast(navigation_controller, "Готово");
                            }
                        })
                        .negativeClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                            }
                        })
                        .build().show();
            }));
            alert.addAction(new AlertAction("Очистить данные запросов ("+CacheManager.getSize("requests")+")", AlertActionStyle.DEFAULT, action -> {
                new IOSDialog.Builder(navigation_controller)
                        .title("Очистить данные запросов")
                        .message("Вы уверены, что хотите очистить данные запросов?")
                        .cancelable(false)
                        .positiveButtonTextColor(ColorStateList.valueOf(Color.RED))
                        .positiveButtonText("Да")
                        .negativeButtonText("Отменить")
                        .positiveClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                                // Same flow as the video entry, with the cache category key
                                // changed.
                                CacheManager.remove("requests");
                                Components.toast(navigation_controller, "Готово");
                            }
                        })
                        .negativeClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                            }
                        })
                        .build().show();
            }));
            alert.addAction(new AlertAction("Очистить данные чекинов ("+CacheManager.getSize("checkins")+")", AlertActionStyle.DEFAULT, action -> {
                new IOSDialog.Builder(navigation_controller)
                        .title("Очистить данные чекинов")
                        .message("Вы уверены, что хотите очистить данные чекинов?\n Чекины из хранилища будут удалены")
                        .cancelable(false)
                        .positiveButtonTextColor(ColorStateList.valueOf(Color.RED))
                        .positiveButtonText("Да")
                        .negativeButtonText("Отменить")
                        .positiveClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                                // Unlike the other cache categories, check-ins first stop
                                // CheckinManager and only then remove the cached data.
                                CheckinManager.stop();
                                CacheManager.remove("checkins");
                                Components.toast(navigation_controller, "Готово");
                            }
                        })
                        .negativeClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                            }
                        })
                        .build().show();
            }));
            alert.addAction(new AlertAction("Очистить web данные ("+CacheManager.getSize("web")+")", AlertActionStyle.DEFAULT, action -> {
                new IOSDialog.Builder(navigation_controller)
                        .title("Очистить web данные")
                        .message("Вы уверены, что хотите очистить web данные?")
                        .cancelable(false)
                        .positiveButtonTextColor(ColorStateList.valueOf(Color.RED))
                        .positiveButtonText("Да")
                        .negativeButtonText("Отменить")
                        .positiveClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                                // Same flow as the video entry, with the cache category key
                                // changed.
                                CacheManager.remove("web");
                                Components.toast(navigation_controller, "Готово");
                            }
                        })
                        .negativeClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                            }
                        })
                        .build().show();
            }));
            // NEGATIVE style visually marks this as the destructive option; its label uses the
            // combined size from getTotalSize instead of a single category.
            alert.addAction(new AlertAction("Очистить все ("+CacheManager.getTotalSize()+")", AlertActionStyle.NEGATIVE, action -> {
                new IOSDialog.Builder(navigation_controller)
                        .title("Очистить все данные")
                        .message("Вы уверены, что хотите очистить и сбросить все данные?")
                        .cancelable(false)
                        .positiveButtonTextColor(ColorStateList.valueOf(Color.RED))
                        .positiveButtonText("Да")
                        .negativeButtonText("Отменить")
                        .positiveClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                                // Performs the same steps as the settings reset, with
                                // CacheManager.removeAll added and FiltersManager.clear moved
                                // first, then restarts through ActivityLoading the same way.
                                FiltersManager.clear();
                                SocketConnection.getInstance().disconnect();
                                AppConfigManager.getInstance().removeSettings();
                                ManualsManager.removeAll();
                                CheckinManager.stop();
                                CacheManager.removeAll();
                                AutoUpdate.Stop();
                                LocationManager.getInstance().stop();
                                LocationManager.getInstance().removeListeners();
                                navigation_controller.startActivity(new Intent(navigation_controller, ActivityLoading.class));
                                Animatoo.animateSlideLeft(navigation_controller);
                                navigation_controller.finish();
                            }
                        })
                        .negativeClickListener(new IOSDialog.Listener() {
                            @Override
                            public void onClick(IOSDialog iosDialog) {
                                iosDialog.dismiss();
                            }
                        })
                        .build().show();
            }));

            // The menu is built anew on each long press, so all size labels reflect the cache at
            // that moment.
            alert.show(navigation_controller);
            return true;
        });
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The layout's toolbar becomes the activity's action bar; requireNonNull throws if the
        // activity reports no action bar after this call.
        navigation_controller.setSupportActionBar(toolbar);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // The back arrow is shown but the title is hidden, so the toolbar shows only the layout's
        // own content.
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow goes through the activity's normal back handling, so it behaves
                // like the system back button.
                navigation_controller.onBackPressed();
            }
        });
        // Only top padding is set, to the value from Components.getTopInset, pushing the toolbar
        // content down while leaving its sides and bottom unchanged.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);
        initRecyclerView();
        return view;
    }

    /**
     * Must run after view is inflated, because it looks up the list through that field.
     */
    private void initRecyclerView() {

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Tells RecyclerView that adapter changes never alter its own size, letting it skip full
        // layout requests when items change.
        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views bound before they go back to the shared pool.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        // A vertical list of settings rows, using the hosting activity as context.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        profileSettingsAdapter = new ProfileSettingsAdapter();
        // Gives the adapter a reference back to this fragment.
        profileSettingsAdapter.parent = this;
        recyclerView.setAdapter(profileSettingsAdapter);
        // Requires DelegateControllers.profileFragment and its profile to be non-null, otherwise
        // this throws; when getSettings returns null the adapter is left with no items.
        if ((DelegateControllers.profileFragment.profile.getUser().getSettings()) != null) {
            profileSettingsAdapter.setItems(DelegateControllers.profileFragment.profile.getUser().getSettings());
        }
    }

    /**
     * Visibility callback: on true it switches the tab controller's center indicator to
     * "BackPack"; on false it does nothing.
     */
    @Override
    public void active(Boolean status) {
        if (status) {
            DelegateControllers.tabController.changeCenterIndicator("BackPack");
        }
    }

    /**
     * Opens the cooperation web page in a web-view fragment, keyed by the user's web key.
     */
    private void collaboration(View view) {
        WebViewChatFragment fragment = new WebViewChatFragment();
        // The same URL is built twice, once for the fragment's link and once as the push argument;
        // both must stay in sync if the path changes.
        fragment.link = Connection.getInstance().getWebSite()+"/coop?key="+ProfileManager.getWebKey();
        navigation_controller.push(fragment, Connection.getInstance().getWebSite()+"/coop?key="+ProfileManager.getWebKey());
    }

    /**
     * Same as collaboration but with the support path; the URL is again built twice and both
     * copies must match.
     */
    private void support(View view) {
        WebViewChatFragment fragment = new WebViewChatFragment();
        fragment.link = Connection.getInstance().getWebSite()+"/support?key="+ProfileManager.getWebKey();
        navigation_controller.push(fragment, Connection.getInstance().getWebSite()+"/support?key="+ProfileManager.getWebKey());
    }

    /**
     * Nothing opens locally; the client only emits a "user_action" event with action
     * "open_privacy" over the socket.
     */
    private void privacy(View view) {
        try {
            JSONObject object = new JSONObject();
            object.put("action", "open_privacy");
            SocketConnection.getInstance().emit("user_action", object);
        } catch (Exception ex) {ex.printStackTrace();}
    }

    /**
     * Shows a non-cancelable exit confirmation; the outcome depends on how many accounts the app
     * config holds.
     */
    private void exit(View view) {
        new IOSDialog.Builder(navigation_controller)
                .title("Выйти")
                .message("Вы уверены, что хотите выйти из учетной записи?")
                .cancelable(false)
                .positiveButtonTextColor(ColorStateList.valueOf(Color.RED))
                .positiveButtonText("Выйти")
                .negativeButtonText("Отменить")
                .positiveClickListener(new IOSDialog.Listener() {
                    @Override
                    public void onClick(IOSDialog iosDialog) {
                        iosDialog.dismiss();
                        // With two or more stored accounts, only the active one is removed and the
                        // app switches to another; with one or none, a full log-out runs.
                        if (AppConfigManager.getInstance().get().getAccounts().size() > 1) {
                            AccountsManager.removeActiveAccount();
                            // The account list is read again after removal, so index 0 comes from
                            // whatever list AccountsManager.removeActiveAccount leaves. For
                            // example, with three accounts the switch goes to the first of the
                            // remaining entries.
                            AccountsManager.changeAccount(AppConfigManager.getInstance().get().getAccounts().get(0).getToken());
                        } else {
                            // Reached when one or no account is stored;
                            // AuthorizationManager.logOut handles the whole sign-out.
                            AuthorizationManager.logOut();
                        }
                    }
                })
                .negativeClickListener(new IOSDialog.Listener() {
                    @Override
                    public void onClick(IOSDialog iosDialog) {
                        iosDialog.dismiss();
                    }
                })
                .build().show();
    }
}
