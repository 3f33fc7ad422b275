/*
 * Opens a link in a target chosen by a frame keyword: the system browser, a custom tab, one of two
 * full-screen web view activities, a bottom sheet, or a web view fragment pushed onto the
 * navigation activity. Each valid call records the link and frame in static fields, and
 * getNavigation uses them to replay the last request after it closes a non-navigation activity
 * lying on top. Duplicate checks skip reopening when the same link is already showing in the
 * matching activity or sheet.
 */
package com.f2p.face2place.managers.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.controllers.webviews.ActivityWebViewFacestat;
import com.f2p.face2place.controllers.webviews.ActivityWebViewFull;
import com.f2p.face2place.controllers.webviews.WebViewBottomFragment;
import com.f2p.face2place.controllers.webviews.WebViewChatFragment;
import com.f2p.face2place.controllers.webviews.WebViewUniversalFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class URLManager {

    /**
     * Invalid URLs return before anything is saved; an unknown frame saves the values but opens
     * nothing. A null frame throws NullPointerException from the string switch.
     */
    public static void open (String link, String frame) {

        if (!Components.isValidURL(link)){
            return;
        }

        // Saved before dispatching, so a deferred retry from getNavigation repeats this exact
        // request.
        saved_link = link;
        saved_frame = frame;

        NavigationActivity navigation;
        WebViewUniversalFragment webviewuniversalfragment;

        switch(frame) {
            case "_blank":
                AppCompatActivity activity = App.getActivity();
                if (activity == null) return;

                // Failures such as no app being able to handle the view intent are swallowed, so
                // the link is silently not opened.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Exception ignored) {
                }
                break;
            case "_app":

                AppCompatActivity new_activity = App.getActivity();
                if (new_activity == null) return;

                try {
                    new CustomTabsIntent.Builder().build().launchUrl(new_activity, Uri.parse(link));
                } catch (Exception ignored) {
                }
                break;
            case "_full":

                AppCompatActivity full_activity = App.getActivity();
                if (full_activity == null) return;

                // If the top activity already shows this link full screen, nothing new is started.
                if(full_activity instanceof ActivityWebViewFull && ((ActivityWebViewFull) full_activity).link.equals(link)){
                    break;
                }

                Intent intent = new Intent(full_activity, ActivityWebViewFull.class);
                intent.putExtra("link", link);
                full_activity.startActivity(intent);
                Animatoo.animateFade(full_activity);
                break;
            case "_inventory":

                AppCompatActivity inventory_activity = App.getActivity();
                if (inventory_activity == null) return;

                if(inventory_activity instanceof ActivityWebViewFacestat && ((ActivityWebViewFacestat) inventory_activity).link.equals(link)){
                    break;
                }

                Intent intent2 = new Intent(inventory_activity, ActivityWebViewFacestat.class);
                intent2.putExtra("link", link);
                inventory_activity.startActivity(intent2);
                Animatoo.animateFade(inventory_activity);
                break;
            case "_chatBottom":
            case "_selfBottom":

                AppCompatActivity bottom_activity = App.getActivity();
                if (bottom_activity == null) return;

                // The fragment tag is the link itself, so a second bottom sheet for the same link
                // is not shown while one is attached.
                if(bottom_activity.getSupportFragmentManager().findFragmentByTag(link) != null) {
                    break;
                }

                WebViewBottomFragment webViewBottomFragment = WebViewBottomFragment.newInstance();
                webViewBottomFragment.link = link;
                webViewBottomFragment.show(bottom_activity.getSupportFragmentManager(), link);
                break;
            case "_selfBackground":
                // A null result may mean a retry was scheduled; this call then ends and the retry
                // calls open again about 500 ms later.
                navigation = getNavigation();
                if (navigation == null) return;

                webviewuniversalfragment =  new WebViewUniversalFragment();
                webviewuniversalfragment.link = link;
                webviewuniversalfragment.withBackground = true;
                navigation.push(webviewuniversalfragment, link);
                break;
            case "_self":
                navigation = getNavigation();
                if (navigation == null) return;

                webviewuniversalfragment =  new WebViewUniversalFragment();
                webviewuniversalfragment.link = link;
                navigation.push(webviewuniversalfragment, link);
                break;
            case "_chat":
                navigation = getNavigation();
                if (navigation == null) return;
                WebViewChatFragment webViewFragmentChat =  new WebViewChatFragment();
                webViewFragmentChat.link = link;
                navigation.push(webViewFragmentChat, link);
                break;
        }
    }

    /**
     * Last request that passed URL validation, shared with the retry in getNavigation.
     */
    static String saved_link;
    static String saved_frame;

    /**
     * Returns the navigation activity only when it is the newest tracked activity; reversing the
     * copied list puts the last entry of App.getActivitys() first.
     */
    static NavigationActivity getNavigation() {

        Context h_context = App.getContext();
        if (h_context == null) return null;

        NavigationActivity navigation = null;
        ArrayList<Activity> h_activities = new ArrayList<>(App.getActivitys());
        Collections.reverse(h_activities);

        // Both paths inside the loop exit on the first activity, so only that one is ever
        // inspected.
        if(h_activities.size() > 1) {
            // Only the topmost activity is checked: if it is not a navigation activity,
            // it is closed and the last link is reopened shortly afterwards.
            for (Activity activity: h_activities) {
                if(!(activity instanceof NavigationActivity)){
                    activity.finish();

                    if(saved_link != null && saved_frame != null) {
                        // The timer runs off the main thread, so the replayed open is posted to
                        // the main looper before it touches activities or fragments.
                        TimerTask t = new TimerTask() {
                            @Override
                            public void run() {
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(() -> URLManager.open(saved_link, saved_frame));
                            }
                        };

                        // The replay goes through open again, which saves the same values and
                        // calls getNavigation anew, so it succeeds only if the navigation activity
                        // is then on top.
                        new Timer().schedule(t, 500);
                    }
                    return null;
                }

                navigation = (NavigationActivity) activity;
                break;
            }
        } else {
            // With a single tracked activity nothing is finished or retried; null is returned
            // unless that activity is a NavigationActivity.
            if(h_activities.get(0) instanceof NavigationActivity){
                navigation = (NavigationActivity) h_activities.get(0);
            }
        }

        return navigation;

    }

}
