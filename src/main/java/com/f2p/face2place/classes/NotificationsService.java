/*
 * Turns Firebase data messages into an in-app banner, shown through Noty on the current activity.
 * A message needs an action key. A message whose action opens the chat already at the end of
 * chat_list is dropped. The title and body are combined into styled text and shown on the main
 * thread, and tapping the banner passes the action to Notifications.parseNotifications. Any
 * exception silently drops the message. New push tokens are stored in the app settings.
 */
package com.f2p.face2place.classes;

import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.f2p.face2place.managers.Notifications;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationsService extends FirebaseMessagingService {

    /**
     * Shared counter behind getID; it is thread-safe, and its first value is 1.
     */
    private final static AtomicInteger idCounter = new AtomicInteger(0);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        sendNotification(remoteMessage);
    }

    public void sendNotification(RemoteMessage message) {
        // Messages with no data payload are ignored.
        if (message.getData().size() <= 0) {
            return;
        }

        try {
            Map<String, String> data = message.getData();

            if (data.get("action") == null) {
                return;
            }

            String title = data.get("title");
            String body = data.get("message");
            String action = data.get("action");

            if (action != null) {
                // The action is split on spaces. For "open_chat 42", the second word is compared
                // with the last entry of chat_list.
                String[] array = action.split(" ");

                try {
                    if (array.length > 1 && array[0].equals("open_chat")
                            && DelegateControllers.tabController.chat_list.isEmpty() == false
                            && DelegateControllers.tabController.chat_list.get(DelegateControllers.tabController.chat_list.size()-1).equals(array[1])) {
                        return;
                    }
                } catch (Exception e) {}
            }

            Handler mHandler = new Handler(Looper.getMainLooper());

            // With neither a title nor a body there is nothing to show.
            if (title == null && body == null) {
                return;
            }

            String full_text = "";

            if (title != null && body != null) {
                full_text = title + "\n" + body;
            } else if (title == null && body != null) {
                full_text = body;
            } else if (title != null && body == null) {
                full_text = title;
            }

            SpannableStringBuilder str = new SpannableStringBuilder(full_text);

            // The title is set at 15 and the body at 13, both in dp because the second argument is
            // true; each span is found with indexOf in the combined text.
            if (title != null) {
                str.setSpan(new AbsoluteSizeSpan(15, true), full_text.indexOf(title), full_text.indexOf(title) + title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (body != null) {
                str.setSpan(new AbsoluteSizeSpan(13, true), full_text.indexOf(body), full_text.indexOf(body) + body.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            mHandler.post(() -> {

                AppCompatActivity activity = App.getActivity();

                if (activity == null) {
                    return;
                }

                // The banner is attached to the first child of the activity's content view.
                ViewGroup mContainer = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                Noty.init(activity, "", str, mContainer, Noty.WarningStyle.SIMPLE)
                        .setAnimation(Noty.RevealAnim.SLIDE_DOWN, Noty.DismissAnim.BACK_TO_TOP, 400, 400)
                        .setWarningBoxBgColor("#100c16")
                        .setWarningTextColor("#cacaca")
                        .setWarningBoxRadius(18, 18, 18, 18)
                        .setWarningBoxBorder(1, "#4De2c813")
                        .setWarningBoxPosition(Noty.WarningPos.TOP)
                        .setWarningBoxMargins(0, (int) (Components.getTopInset(activity) / Components.getDensity(activity)), 0, 0)
                        .setDuration(5000)
                        .setWarningBoxPaddings(15, 20, 15, 20)
                        .setTapListener(new Noty.TapListener() {
                            @Override
                            public void onTap(Noty noty) {
                                if (action != null) {
                                    Notifications.parseNotifications(action);
                                }
                            }
                        })
                        .show();
            });

        } catch (Exception ex) {}
    }

    @Override
    public void onNewToken(String s) {
        // Each new token replaces the stored one.
        AppConfigManager.getInstance().set().getSettings().getOther().setPushToken(s);
    }

    public static int getID() {
        return idCounter.incrementAndGet();
    }

}
