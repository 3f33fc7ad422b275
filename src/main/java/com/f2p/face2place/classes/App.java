package com.f2p.face2place.classes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.f2p.face2place.managers.DeepLink;
import com.f2p.face2place.managers.FiltersManager;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.Notifications;
import com.f2p.face2place.managers.checkin.CheckinStorageManager;
import com.f2p.face2place.managers.debug.DebugManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.CacheManager;
import com.f2p.face2place.managers.system.NetworkManager;
import com.f2p.face2place.managers.system.ShareSystemManager;
import com.unsplash.pickerandroid.photopicker.UnsplashPhotoPicker;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.search.SearchFactory;

import java.util.ArrayList;

import org.json.JSONObject;

public class App extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private static Application sApplication;
    private static ArrayList<Activity> open_activities = new ArrayList<Activity>();

    public static Application getApplication() {
        return sApplication;
    }

    /**
     * Returns the newest activity still alive, or the application context when none is open, so
     * callers may get either kind of context.
     */
    public static Context getContext() {
        if (open_activities.isEmpty()) {
            return getApplication().getApplicationContext();
        } else {
            return open_activities.get(open_activities.size() - 1);
        }

    }

    public static ArrayList<Activity> getActivitys() {
        return open_activities;
    }

    /**
     * Returns null both when no activity is open and when the newest one is not a
     * UniversalActivity.
     */
    public static UniversalActivity getActivityUniversal() {
        if (getActivitys().isEmpty())
            return null;

        if (open_activities.get(open_activities.size() - 1) instanceof UniversalActivity) {
            return (UniversalActivity) open_activities.get(open_activities.size() - 1);
        }

        return null;
    }

    /**
     * Returns null when no activity is open; otherwise the newest activity is cast, so every
     * tracked activity is expected to be an AppCompatActivity.
     */
    public static AppCompatActivity getActivity() {
        if (getActivitys().isEmpty())
            return null;

        return (AppCompatActivity) open_activities.get(open_activities.size() - 1);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EmojiManager.install(new IosEmojiProvider());

        // yandex maps api key
        MapKitFactory.setApiKey("YOUR_MAPKIT_API_KEY");
        MapKitFactory.initialize(this);
        SearchFactory.initialize(this);

        // initial app on night theme
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        // With no activity open, getContext reads this field, so it must be set before anything
        // calls getContext.
        sApplication = this;
        this.registerActivityLifecycleCallbacks(this);

        // unsplash images api key
        UnsplashPhotoPicker.INSTANCE.init(this, "YOUR_UNSPLASH_ACCESS_KEY", "YOUR_UNSPLASH_SECRET_KEY", 20);

        AppConfigManager.getInstance().load(); // load app config
        CacheManager.checkDateAll(); // check cache date, if expired delete
        CacheManager.clearTemp();
        UrlCacher.getInstance().load();

        DebugManager.load(); // load debug params

        NetworkManager.getInstance().start(); // start controll network, handle when net lost, restored

        CheckinStorageManager.getInstance().load();

        Glide.get(this).setMemoryCategory(MemoryCategory.HIGH); // set memory category High

        // call resume and pause state of application
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {

                // Both ON_PAUSE and ON_STOP lead here. Pause leaves isStarted true, so this block
                // can run for each of them.
                if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_PAUSE) {
                    // A background
                    if (AutoUpdate.isStarted) {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("view", "hidden");
                            // The hidden notice is sent before the socket is disconnected further
                            // down.
                            SocketConnection.getInstance().emit("active_view", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        AutoUpdate.Pause();

                        LocationManager.getInstance().pauseSensors();

                        // The filter timer is dropped only when no filters are loaded; with a
                        // non-empty list it keeps running in the background.
                        if (FiltersManager.list.isEmpty() && FiltersManager.timer != null) {
                            FiltersManager.timer.cancel();
                            FiltersManager.timer = null;
                        }

                        SocketConnection.getInstance().disconnect();
                    }

                } else if (event == Lifecycle.Event.ON_RESUME) {
                    // back to foreground
                    if (AutoUpdate.isPaused) {

                        // The reconnect call comes before the restored notice is emitted.
                        SocketConnection.getInstance().initial_connect();

                        try {
                            JSONObject data = new JSONObject();
                            data.put("view", "restored");
                            SocketConnection.getInstance().emit("active_view", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Filters are fetched again only when the list is empty, which is the same
                        // case in which the background step cancels the filter timer.
                        if (FiltersManager.list.isEmpty()) {
                            FiltersManager.get();
                        }

                        AutoUpdate.Start();

                        CheckinStorageManager.getInstance().start();

                        // check link clicked
                        DeepLink.check();

                        // check notify clicked
                        Notifications.check();

                        // check share clicked
                        ShareSystemManager.check();

                        // start gps or other sensors resume
                        LocationManager.getInstance().resumeSensors();
                    }
                }


            }
        });

    }

    // add current activity in list active activitys
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // The contains check keeps an activity from being listed twice, so the last entry stays
        // the newest distinct activity.
        if (!open_activities.contains(activity))
            open_activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    // remove activity from active list
    @Override
    public void onActivityDestroyed(Activity activity) {
        // Activities are removed only when destroyed, so stopped but living activities stay in the
        // list.
        open_activities.remove(activity);
    }
}
