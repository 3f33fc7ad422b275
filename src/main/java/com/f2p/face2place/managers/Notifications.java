/*
 * Holds at most one pending notification string and forwards it to the server as a "notification"
 * socket event once AutoUpdate has started. It also creates the app's six notification channels.
 * parseNotifications stores the value and tries to send it at once, and check can be called later
 * to flush a value stored while paused.
 */
package com.f2p.face2place.managers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.SocketConnection;

import java.util.Arrays;
import java.util.List;

public class Notifications {
    /**
     * These four lists are parallel: create_channels reads them by the same index, so they must
     * keep the same length and order.
     */
    static List<String> channels_ids = Arrays.asList("advice", "invite", "ping", "promo", "system", "facestat");
    static List<String> channels_names = Arrays.asList("Advice notifications", "Invite notifications", "Ping notifications", "Promo notifications", "System notifications", "Facestat notifications");
    static List<String> channels_descriptions = Arrays.asList("", "", "", "", "", "");
    /**
     * Built when the class loads, so App.getContext() must already return a context the first time
     * Notifications is used.
     */
    static List<Uri> channels_sound = Arrays.asList(
            Uri.parse("android.resource://" + App.getContext().getPackageName() + "/" + R.raw.advice),
            Uri.parse("android.resource://" + App.getContext().getPackageName() + "/" + R.raw.invite),
            Uri.parse("android.resource://" + App.getContext().getPackageName() + "/" + R.raw.ping),
            Uri.parse("android.resource://" + App.getContext().getPackageName() + "/" + R.raw.promo),
            Uri.parse("android.resource://" + App.getContext().getPackageName() + "/" + R.raw.system),
            Uri.parse("android.resource://" + App.getContext().getPackageName() + "/" + R.raw.facestat)
    );
    public static String notification = null;

    /**
     * The value is stored even while paused. A null replaces any pending value, so nothing is then
     * sent.
     */
    public static void parseNotifications(String notification) {
        Notifications.notification = notification;
        if(notification == null || AutoUpdate.isPaused) {
            return;
        }
        check();
    }

    public static void check() {
        if(notification == null) return;
        if(!AutoUpdate.isStarted) return;
        SocketConnection.getInstance().emit("notification", notification);
        // Cleared after emitting, so each stored notification is sent once.
        notification = null;
    }

    /**
     * Only channels missing from the system are created. Existing channels are left untouched, so
     * changes here to names or sounds don't reach devices that already have them.
     */
    public static void create_channels() {
        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for(int i=0; i < channels_ids.size(); i++) {
            if(notificationManager.getNotificationChannel(channels_ids.get(i)) == null) {
                NotificationChannel channel = new NotificationChannel(channels_ids.get(i), channels_names.get(i), NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(false);
                channel.enableVibration(false);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                channel.setSound(channels_sound.get(i), audioAttributes);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
