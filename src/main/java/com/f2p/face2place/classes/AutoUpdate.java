package com.f2p.face2place.classes;

import android.os.Handler;

import com.f2p.face2place.managers.AuthorizationManager;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.profile.ProfileManager;

import java.util.Timer;
import java.util.TimerTask;

public class AutoUpdate {
    static Timer timer;

    public static Boolean isStarted = false;
    public static Boolean isSafeMode = false;
    public static Boolean isPaused = false;
    public static Boolean isLoading = false;

    final static Handler handler = new Handler();

    // method start timer to check update profile data from server
    public static void Start() {
        // A non-null timer means polling is already scheduled, so Start does nothing until Stop or
        // Pause clears it.
        if(timer != null)
            return;

        isPaused = false;
        isStarted = true;
        // Poll intervals are in milliseconds: 30 s normally, 300 s in profile save mode and 150 s
        // in automatic low-energy mode.
        int delay = 30000;

        if(ProfileManager.isSaveMode()) {
            isSafeMode = true;
            delay = 300000;
        }
        else if(Components.isNeedAutoLowEnergyMode()) {
            // check need low battery mode
            isSafeMode = true;
            delay = 150000;
        } else {
            isSafeMode = false;
        }

        start_timer(delay);
    }

    public static void start_timer(int timer_count) {
        timer = new Timer(false);
        update_timer(timer_count);
    }

    public static void update_timer(final int timer_count) {
        TimerTask subTask = new TimerTask() {
            @Override
            public void run() {
                // Posting hands the profile request from the Timer thread to the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // While a request is still loading, only the next tick is queued and
                        // no new request is made.
                        if (isLoading) {
                            update_timer(timer_count);
                            return;
                        }

                        isLoading = true;
                        AuthorizationManager.GetProfile(""); // if timer end, make request for update

                        // Each tick queues the next one-shot task, so the interval counts from
                        // when the previous tick ran.
                        update_timer(timer_count);
                    }
                });
            }
        };

        // set next task to update
        if(timer != null)
            timer.schedule(subTask, timer_count);
    }

    public static void CheckSafeMode() {
        if(isSafeMode != (ProfileManager.isSaveMode() || Components.isNeedAutoLowEnergyMode())) {
            if(timer != null) {
                // restart timer and location updates
                isPaused = false;
                isStarted = false;
                isLoading = false;

                // The timer must be nulled before Start, which returns early while a timer exists.
                timer.cancel();
                timer.purge();
                timer = null;

                AutoUpdate.Start();

                LocationManager.getInstance().restart();
            }
        }
    }

    public static void Stop() {
        if(timer != null) {
            isPaused = false;
            isStarted = false;
            isLoading = false;

            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    public static void Pause() {
        if(timer != null) {
            // Unlike Stop, this keeps isStarted true and sets isPaused, which is what App's resume
            // path checks.
            isPaused = true;
            isLoading = false;

            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

}
