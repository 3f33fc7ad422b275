/*
 * Polls the rating list from the server while the app is running. get() works through a series of
 * guards. An unstarted auto-update returns without scheduling anything, so the chain stops. Every
 * other guard (mock or denied location, paused updates, save mode, rating tab open) only postpones
 * the call through timer(). When no guard applies, get() posts the account token and optional
 * category filters, stores the response bytes in UrlCacher under "rating", and reschedules on
 * success, on a caching exception or on request failure. timer() fires once after thirty seconds
 * and hops to the main thread before calling get() again.
 */
package com.f2p.face2place.managers.rating;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

public class RatingUpdateManager {

    /**
     * Entry point: runs the first pass immediately; later passes come from timer().
     */
    static public void start()
    {
        get();
    }

    static public void timer()
    {
        // The TimerTask runs on the Timer's own background thread, so it only posts get() to the
        // main looper rather than calling it there.
        TimerTask listener = new TimerTask() {
            @Override
            public void run() {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {@Override public void run() { RatingUpdateManager.get(); }});
            }
        };

        Timer timer = new Timer(false);
        // One-shot delay of 1000 * 30 = 30 000 ms. Repetition comes from get() calling timer()
        // again, and each call creates a new non-daemon Timer thread.
        timer.schedule(listener, 1000 * 30);
    }
    static public void get()
    {
        // This is the only exit that skips timer(), so once updates are not started polling ends
        // until start() is called again.
        if(!AutoUpdate.isStarted)
            return;

        if(LocationManager.getInstance().isMockLocation)
        {
            timer();
            return;
        }

        if(LocationManager.getInstance().isTelephoneDenied)
        {
            timer();
            return;
        }

        if(LocationManager.getInstance().isDenied)
        {
            timer();
            return;
        }

        if(AutoUpdate.isPaused)
        {
            timer();
            return;
        }

        if(ProfileManager.isSaveMode()){ timer(); return; }
        if(DelegateControllers.tabController.isRatingOpen) { timer(); return; }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        // With no categories the filters field is left out entirely; with categories ["a", "b"] it
        // is sent as "a,b".
        if(!RatingFiltersManager.categories.isEmpty())
            builder.add("filters", TextUtils.join(",", RatingFiltersManager.categories));

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.GetAdvicesList, builder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {

                try
                {
                    // The raw response is cached as-is; any exception while caching is caught and
                    // still reschedules, so polling continues.
                    UrlCacher.getInstance().add(data, "rating", "");
                    timer();
                }
                catch (Exception ignored) { timer(); }
            }

            @Override
            public void onFailure() {
                timer();
            }

            @Override
            public void onProgress(double progress) { }
        });

    }
}
