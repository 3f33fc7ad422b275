/*
 * Holds a shared URL until the app can show the share sheet. While the loading screen is current,
 * send() retries every 100 ms. Otherwise it stores the URL and opens ShareSystemFragment only when
 * AutoUpdate is started and not paused, both named manuals exist, and "main_screen" is at step 6
 * or later. check() replays the stored URL.
 */
package com.f2p.face2place.managers.system;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.controllers.ActivityLoading;
import com.f2p.face2place.controllers.share.ShareSystemFragment;

import java.util.Timer;
import java.util.TimerTask;

public class ShareSystemManager {
    public static String saved_share;

    public static void send (String url) {
        AppCompatActivity activity = App.getActivity();
        if (activity == null) { return; }

        // While ActivityLoading is current, send() retries on the main thread every 100 ms until
        // another activity is current; the URL is not stored during this wait.
        if (activity instanceof ActivityLoading) {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(() -> send(url));
                }
            };
            Timer timer = new Timer();
            timer.schedule(timerTask, 100);
        } else {
            saved_share = url;

            // saved_share stays set after the fragment is shown, so each check() call runs send()
            // with it again.
            if (AutoUpdate.isStarted && ! AutoUpdate.isPaused &&
                    ManualsManager.exist("location_always") && ManualsManager.exist("main_screen") &&
                    ManualsManager.getStep("main_screen") >= 6) {
                ShareSystemFragment shareSystem = ShareSystemFragment.newInstance();
                shareSystem.show(activity.getSupportFragmentManager(), "shareSystem");
            }
        }
    }

    public static void check () {
        if (saved_share != null) send(saved_share);
    }
}
