/*
 * Builds a dark, non-cancelable dialog from a list of AlertButton descriptions and shows it on the
 * current activity. Each button's integer type selects what its tap does: 1 emits its data over
 * the socket, 2 opens its link, 3 opens a support web sheet, 4 exits the process, and 5 to 7 call
 * authorization or account routines. Type-2 buttons without a usable link are skipped. The dialog
 * is shown only if at least one button was added and an activity is available.
 */
package com.f2p.face2place.managers.system;

import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.controllers.webviews.WebViewBottomFragment;
import com.f2p.face2place.managers.AuthorizationManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;

import java.util.ArrayList;

public class AlertMultiButtonsManager {

    static public void show(String title, String message, ArrayList<AlertButton> buttons)
    {
        // An empty list produces no dialog at all.
        if(buttons.isEmpty()) { return; }

        AlertView alert = new AlertView(title, message, AlertStyle.DIALOG);
                  alert.setTheme(AlertTheme.DARK);
                  alert.setCancelable(false);

        boolean isOpen = false;
        for (AlertButton button: buttons)
        {
            // A type-2 button is dropped when its link is null, empty or rejected by
            // Components.isValidURL. Other types never look at the link, so it may be null for
            // them.
            if(button.getType() == 2 && button.getLink() == null) { continue; }
            if(!(button.getLink() == null) && button.getType() == 2 && (button.getLink().isEmpty() || !Components.isValidURL(button.getLink()))) { continue; }

            // Set as soon as one action is added; it decides at the end whether the dialog is
            // worth showing.
            isOpen = true;

            // The lambda captures this loop's button, so each action reacts with its own type,
            // link, data and frame.
            alert.addAction(new AlertAction(button.getTitle(), AlertActionStyle.DEFAULT, action -> {

                switch (button.getType()) {
                    case 1: {

                        // Emission happens only after auto-update has started and only for
                        // non-null data; otherwise a type-1 tap does nothing here.
                        if (AutoUpdate.isStarted) {
                            if(!(button.getData() == null)) { SocketConnection.getInstance().emitWithConvert("user_action", button.getData()); }
                        }

                    }
                    break;
                    case 2: {

                        AppCompatActivity activity = App.getActivity();
                        // A return inside the lambda only leaves this click handler; the loop has
                        // already finished by the time it runs.
                        if (activity == null) { return; }
                        // Before auto-update has started, the dialog's own title, message and
                        // buttons are handed to check_status, and then the link still opens.
                        if (!AutoUpdate.isStarted) { AuthorizationManager.check_status(title, message, buttons); }
                        // A non-null frame sends the link through URLManager; without one it opens
                        // in a Chrome Custom Tab on the current activity.
                        if(!(button.getFrame() == null)) { URLManager.open(button.getLink(), button.getFrame()); }
                        else { new CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(button.getLink())); }

                    }
                    break;
                    case 3: {

                        AppCompatActivity activity = App.getActivity();
                        if (activity == null) { return; }
                        if (!AutoUpdate.isStarted) { AuthorizationManager.check_status(title, message, buttons); }

                        WebViewBottomFragment fragment = WebViewBottomFragment.newInstance();
                                              // The sheet's URL is the connection's web site
                                              // followed by /support, with the profile web key as
                                              // the key query parameter.
                                              fragment.link = Connection.getInstance().getWebSite() + "/support?key=" + ProfileManager.getWebKey();
                                              fragment.show(activity.getSupportFragmentManager(), "support");

                    }
                    break;
                    // System.exit(0) ends the whole process at once, without the usual activity
                    // shutdown.
                    case 4: { System.exit(0); }
                    break;
                    case 5: { AuthorizationManager.LoadAuthorization(); }
                    break;
                    case 6: { AuthorizationManager.GetProfile(""); }
                    break;
                    case 7: { AccountsManager.removeActiveAccount(); }
                    break;
                }

            }));
        }

        // Stays false when every button was skipped, so a dialog with no actions is never shown.
        if(!isOpen) { return; }
        AppCompatActivity activity = App.getActivity();
        if (activity == null) { return; }
                          // The dialog is shown only when an activity exists; with a null activity
                          // the built alert is simply discarded.
                          alert.show(activity);
    }

    /**
     * Immutable holder for one button: its fields are set only in the constructor and have no
     * setters. show() reads type to choose the action. It reads link and frame for type 2 and data
     * for type 1.
     */
    static public class AlertButton
    {
        /**
         * Boxed Integer; show() compares it with == against int literals, which unboxes it, so a
         * null type would throw there.
         */
        private Integer type;
        private String title;
        private String link;
        private Object data;
        private String frame;

        public AlertButton(Integer type, String title, String link, Object data, String frame)
        {
            this.type = type;
            this.title = title;
            this.link = link;
            this.data = data;
            this.frame = frame;
        }

        public Integer getType() { return type; }
        public String getTitle()
        {
            return title;
        }
        public String getLink()
        {
            return link;
        }
        public Object getData() { return data; }
        public String getFrame() { return frame; }
    }
}
