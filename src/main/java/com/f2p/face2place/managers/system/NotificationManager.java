/*
 * Shows a server-sent GetAppAction as either a toast or an alert on the current activity. show()
 * first normalises the duration. For toasts it then picks a Components.toast overload from the
 * optional style type and position. For alerts it uses Components.alert when no button list is
 * given and AlertMultiButtonsManager when one is. Any other action type shows nothing, and
 * getNotification() must be non-null, which the socket dispatcher checks before posting.
 */
package com.f2p.face2place.managers.system;

import android.view.Gravity;

import androidx.appcompat.app.AppCompatActivity;

import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.handlers.jsonformats.GetAppAction;
import com.f2p.face2place.handlers.jsonformats.GetAppAction.AppActionNotificationButtons;
import com.f2p.face2place.managers.system.AlertMultiButtonsManager.AlertButton;

import java.util.ArrayList;

public class NotificationManager {
    public static void show (GetAppAction action) {
        AppCompatActivity activity = App.getActivity();
        // Nothing is shown, and nothing is kept for later, when App has no current activity.
        if (activity == null) { return; }

        // A missing duration becomes 5000, and then zero and any negative value other than -1 also
        // become 5000. For example, 0 and -3 become 5000, while -1 and 2000 are kept.
        long duration = (action.getNotification().getDuration() == null) ? 5000L : action.getNotification().getDuration();
        duration = (duration > 0 || duration == -1) ? duration : 5000L;
        // Branches on action.getType(), the field the dispatcher requires to be non-null; any
        // other value shows nothing.
        switch (action.getType()) {
            case "toast":
                if (action.getNotification().getType() != null) {
                    if (action.getNotification().getPosition() != null) {
                        // Only "top" and "bottom" set a gravity; any other position uses the
                        // overload without gravity, just as a missing position does.
                        switch (action.getNotification().getPosition()) {
                            case "top":
                                Components.toast(activity, action.getNotification().getText(), action.getNotification().getType(), Gravity.TOP, duration);
                                break;
                            case "bottom":
                                Components.toast(activity, action.getNotification().getText(), action.getNotification().getType(), Gravity.BOTTOM, duration);
                                break;
                            default:
                                Components.toast(activity, action.getNotification().getText(), action.getNotification().getType(), duration);
                                break;
                        }
                    } else {
                        Components.toast(activity, action.getNotification().getText(), action.getNotification().getType(), duration);
                    }
                } else {
                    // With no style type, "normal" is passed, and the same position rules apply.
                    if (action.getNotification().getPosition() != null) {
                        switch (action.getNotification().getPosition()) {
                            case "top":
                                Components.toast(activity, action.getNotification().getText(), "normal", Gravity.TOP, duration);
                                break;
                            case "bottom":
                                Components.toast(activity, action.getNotification().getText(), "normal", Gravity.BOTTOM, duration);
                                break;
                            default:
                                Components.toast(activity, action.getNotification().getText(), "normal", duration);
                                break;
                        }
                    } else {
                        Components.toast(activity, action.getNotification().getText(), "normal", duration);
                    }
                }
                break;
            case "alert":
                // A null button list gives a plain alert, but an empty list shows nothing at all.
                if (action.getNotification().getButtons() == null) {
                    if (action.getNotification().getTitle() != null) {
                        Components.alert(activity, action.getNotification().getTitle(), action.getNotification().getText());
                    } else {
                        Components.alert(activity, "", action.getNotification().getText());
                    }
                } else if (action.getNotification().getButtons().size() > 0) {
                    ArrayList<AlertButton> buttons = new ArrayList<>();
                    for (AppActionNotificationButtons button : action.getNotification().getButtons()) {
                        // Buttons without a type or text are skipped, and link, data and frame are
                        // passed as they are, even if null. If every button is skipped, the alert
                        // is shown with an empty list.
                        if(button.getType() != null && button.getText() != null) {
                            buttons.add(new AlertButton(button.getType(), button.getText(), button.getLink(), button.getData(), button.getFrame()));
                        }
                    }
                    // A missing title becomes an empty string, as in the plain alert branch.
                    if (action.getNotification().getTitle() != null) {
                        AlertMultiButtonsManager.show(action.getNotification().getTitle(), action.getNotification().getText(), buttons);
                    } else {
                        AlertMultiButtonsManager.show("", action.getNotification().getText(), buttons);
                    }
                }
                break;
        }
    }
}
