/*
 * Applies the theme part of an incoming action: it switches which component named
 * "com.f2p.face2place." plus an icon name is enabled in the package manager, and stores the icon
 * and background choices in the shared app config. The stored icon name is the only record of
 * which component is enabled, so each branch disables the component for the stored name before
 * replacing or clearing it. A "reset" value or an unlisted name removes the current icon at once,
 * while a listed name is applied only after the user confirms a dialog. The background is handled
 * afterwards and separately, unless an early return ends the method first.
 */
package com.f2p.face2place.managers.system;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.handlers.jsonformats.GetAppAction;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ThemeManager {

    /**
     * The action's theme is dereferenced without a check, so getTheme() must not return null.
     */
    public static void change(GetAppAction action){

        // Only these names can be enabled; any other non-empty value, other than "reset", falls
        // through to the final branch and removes the current icon.
        List<String> appicons = new ArrayList<String>(Arrays.asList("neon",
                "biz",
                "breeze",
                "dev",
                "test",
                "hallowen_1",
                "hallowen_2",
                "light",
                "kdg",
                "spb",
                "msk",
                "christmas"));

        // A null or empty icon value leaves the icon and its setting untouched and moves straight
        // on to the background.
        if(action.getTheme().getAppIcon() != null && !action.getTheme().getAppIcon().isEmpty()) {

            AppCompatActivity activity = App.getActivity();
            // This return leaves the whole method, so the background step is skipped too when
            // there is no current activity.
            if (activity == null) return;

            PackageManager packageManager = activity.getPackageManager();
            // With "reset" and no stored icon nothing happens; otherwise the stored component is
            // disabled, a notice is shown and the setting is cleared.
            if (action.getTheme().getAppIcon().equals("reset")) {
                if (AppConfigManager.getInstance().get().getSettings().getTheme().getIcon() != null) {
                    packageManager.setComponentEnabledSetting(new ComponentName(App.getActivity(), "com.f2p.face2place." + AppConfigManager.getInstance().get().getSettings().getTheme().getIcon()), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    Components.alert(activity,"","Тематический ярлык удален");
                    AppConfigManager.getInstance().set().getSettings().getTheme().setIcon(null);

                }
            } else if (appicons.contains(action.getTheme().getAppIcon())) {
                if (AppConfigManager.getInstance().get().getSettings().getTheme().getIcon() != null) {

                    // Asking for the icon that is already stored returns at once, which also skips
                    // the background update below.
                    if (Objects.equals(AppConfigManager.getInstance().get().getSettings().getTheme().getIcon(), action.getTheme().getAppIcon())) {
                        return;
                    }

                    // The dialog cannot be dismissed, so the user must pick an action; the switch
                    // runs later in the callback, after change() has already returned.
                    AlertView alert = new AlertView("Изменение ярлыка", "Вы хотите изменить тематический ярлык в списке приложений?", AlertStyle.DIALOG);
                    alert.setTheme(AlertTheme.DARK);
                    alert.setCancelable(false);
                    alert.addAction(new AlertAction("Изменить", AlertActionStyle.DEFAULT, action1 -> {
                        // The stored icon is read again when the button is pressed, so the
                        // component disabled is the one stored at that moment, not when the dialog
                        // opened.
                        if (AppConfigManager.getInstance().get().getSettings().getTheme().getIcon() != null) {
                            packageManager.setComponentEnabledSetting(new ComponentName(App.getActivity(), "com.f2p.face2place." + AppConfigManager.getInstance().get().getSettings().getTheme().getIcon()), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        }
                        // The new name is stored before its component is enabled, so the next call
                        // knows which component to disable.
                        AppConfigManager.getInstance().set().getSettings().getTheme().setIcon(action.getTheme().getAppIcon());
                        packageManager.setComponentEnabledSetting(new ComponentName(App.getActivity(), "com.f2p.face2place." + action.getTheme().getAppIcon()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }));
                    alert.addAction(new AlertAction("Отмена", AlertActionStyle.DEFAULT, action1 -> {
                    }));
                    alert.show(activity);
                }
                else
                {
                    // Same confirm-then-switch flow for when no icon is stored yet; the null check
                    // in the callback covers an icon stored while this dialog was open.
                    AlertView alert = new AlertView("Добавление ярлыка", "Вы хотите добавить тематический ярлык в список приложений?", AlertStyle.DIALOG);
                    alert.setTheme(AlertTheme.DARK);
                    alert.setCancelable(false);
                    alert.addAction(new AlertAction("Добавить", AlertActionStyle.DEFAULT, action1 -> {
                        if (AppConfigManager.getInstance().get().getSettings().getTheme().getIcon() != null) {
                            packageManager.setComponentEnabledSetting(new ComponentName(App.getActivity(), "com.f2p.face2place." + AppConfigManager.getInstance().get().getSettings().getTheme().getIcon()), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        }
                        AppConfigManager.getInstance().set().getSettings().getTheme().setIcon(action.getTheme().getAppIcon());
                        packageManager.setComponentEnabledSetting(new ComponentName(App.getActivity(), "com.f2p.face2place." + action.getTheme().getAppIcon()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }));
                    alert.addAction(new AlertAction("Отмена", AlertActionStyle.DEFAULT, action1 -> {
                    }));
                    alert.show(activity);
                }
            } else {
                // An unlisted name acts like "reset": the stored component is disabled and the
                // setting cleared.
                if (AppConfigManager.getInstance().get().getSettings().getTheme().getIcon() != null) {
                    packageManager.setComponentEnabledSetting(new ComponentName(App.getActivity(), "com.f2p.face2place." + AppConfigManager.getInstance().get().getSettings().getTheme().getIcon()), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    Components.alert(activity,"","Тематический ярлык удален");
                    AppConfigManager.getInstance().set().getSettings().getTheme().setIcon(null);
                }
            }
        }

        if(action.getTheme().getBackground() != null && !action.getTheme().getBackground().isEmpty()) {

            // "reset" clears the stored background; any other value is stored only if it is a
            // valid URL, so an invalid value leaves the old background in place.
            if (action.getTheme().getBackground().equals("reset")) {
                AppConfigManager.getInstance().set().getSettings().getTheme().setBackground(null);
            } else if (Components.isValidURL(action.getTheme().getBackground())) {
                AppConfigManager.getInstance().set().getSettings().getTheme().setBackground(action.getTheme().getBackground());
            }
        }
    }

}
