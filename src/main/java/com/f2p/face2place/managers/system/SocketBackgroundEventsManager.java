/*
 * Subscribes to the socket's "app_action" event and routes each payload to the manager named by
 * its action field. Gson parses the JSON argument into GetAppAction. Badge counts are applied
 * directly, while every other handler is posted to the main looper. start() needs
 * SocketConnection's socket to be non-null, and stop() removes the event's listeners.
 */
package com.f2p.face2place.managers.system;

import android.os.Handler;
import android.os.Looper;

import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.handlers.jsonformats.GetAppAction;
import com.google.gson.Gson;

import io.socket.emitter.Emitter;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class SocketBackgroundEventsManager {
        public static void start () {
        SocketConnection.getInstance().socket.on("app_action", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // The first argument is expected to be a JSONObject; a missing or differently
                    // typed argument throws, and the catch below drops the event.
                    JSONObject jsonObject = (JSONObject) args[0];
                    GetAppAction action = new Gson().fromJson(String.valueOf(jsonObject), GetAppAction.class);
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    if (action.getAction() != null) {
                        switch (action.getAction()) {
                            case "set_badge":
                                // Missing or negative counts are ignored, while zero is passed on
                                // to the badge library.
                                if (action.getCount() != null && action.getCount() >= 0) {
                                    if (App.getContext() != null && App.getContext() != null) {
                                        ShortcutBadger.applyCount(App.getContext(), action.getCount());
                                    }
                                }
                                break;
                            case "open_frame":
                                // return only leaves this listener call, so the event is dropped
                                // when a required field is missing.
                                if (action.getType() == null || action.getUrl() == null) { return; }
                                mHandler.post(() -> URLManager.open(action.getUrl(), action.getType()));
                                break;
                            case "deeplink":
                                if (action.getType() == null) { return; }
                                mHandler.post(() -> DeepLinkManager.open(action));
                                break;
                            case "notification":
                                // A notification needs a type, a notification object and its text;
                                // NotificationManager.show() relies on getNotification() being
                                // non-null.
                                if (action.getType() == null) { return; }
                                if (action.getNotification() == null || action.getNotification().getText() == null) { return; }
                                mHandler.post(() -> NotificationManager.show(action));
                                break;
                            case "theme":
                                if (action.getTheme() == null) { return; }
                                mHandler.post(() -> ThemeManager.change(action));
                                break;
                            case "play_media":
                                if (action.getMedia() == null) { return; }
                                mHandler.post(() -> MediaPlayerManager.getInstance().play(action.getMedia()));
                                break;
                        }
                    }
                } catch (Exception error) {

                }
            }
        });
    }

    public static void stop () {
        // The null check lets stop() run before any socket exists; off() with only an event name
        // removes every listener for that event.
        if (SocketConnection.getInstance().socket != null)
            SocketConnection.getInstance().socket.off("app_action");
    }
}
