/*
 * Explains why the app wants contacts and asks for the READ_CONTACTS permission, closing itself
 * with a fade once the user has answered. A stored flag in the app settings, read through
 * getContactRequest, decides the path in allow_click. When it is null the permission was never
 * requested, so the system prompt is shown directly. Once it holds true or false, a dialog offers
 * a new request, the app's system settings page, or closing. Both request paths store true and
 * start contact collection through ContactsManager when the permission is granted, and store false
 * when it is denied.
 */
package com.f2p.face2place.controllers.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.ContactsManager;
import com.f2p.face2place.managers.system.ManualsManager;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.tbruyelle.rxpermissions3.RxPermissions;

import java.util.Objects;

public class ActivityContactsManualController extends UniversalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_manual_controller);

        // Display cutout modes exist only from API 28; short-edges mode lets the layout extend
        // under a notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES ;

        // Lays content out behind the status bar; the toolbar is then padded by the top inset so
        // it is not covered.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        /**
         * Back Button & Title
         */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        /**
         * Padding top for status bar
         */
        toolbar.setPadding(0, Components.getTopInset(this), 0, 0);

        //Add manual into stack
        ManualsManager.add("contacts", 0);
    }

    /**
     * Bound from the layout's allow button. The null check separates a first-ever request from a
     * repeat one; on a repeat request the system prompt may not appear, so that path also offers
     * the settings screen.
     */
    public void allow_click(View view)
    {
        if(AppConfigManager.getInstance().get().getSettings().getOther().getContactRequest() == null)
        {
            RxPermissions rxPermissions = new RxPermissions(this);

            //request
            rxPermissions.
                    request(Manifest.permission.READ_CONTACTS).subscribe(granted -> {
                // The manual is closed on either outcome before the flag is written.
                onBackPressed();
                if (granted)
                {
                    AppConfigManager.getInstance().set().getSettings().getOther().setContactRequest(true);
                    ContactsManager.getInstance().get(); //collect contacts
                }
                else
                    AppConfigManager.getInstance().set().getSettings().getOther().setContactRequest(false);
            });
        }
        else
        {
            AlertView alert = new AlertView("Доступ к Контактам",
                    "Разрешите приложению доступ к Контактам, чтобы найти больше друзей",
                    AlertStyle.DIALOG);

            alert.setTheme(AlertTheme.DARK);
            // Not cancelable, so the dialog ends only through one of the three actions below, and
            // each of them also closes this screen.
            alert.setCancelable(false);

            alert.addAction(new AlertAction("Запросить", AlertActionStyle.DEFAULT, action -> {
                // Same request flow as the first-time branch; the stored flag is overwritten with
                // the new outcome.
                RxPermissions rxPermissions = new RxPermissions(this);

                //request
                rxPermissions.
                        request(Manifest.permission.READ_CONTACTS).subscribe(granted -> {
                    onBackPressed();
                    if (granted)
                    {
                        AppConfigManager.getInstance().set().getSettings().getOther().setContactRequest(true);
                        ContactsManager.getInstance().get(); //collect contacts
                    }
                    else
                        AppConfigManager.getInstance().set().getSettings().getOther().setContactRequest(false);
                });
            }));

            alert.addAction(new AlertAction("Перейти в настройки", AlertActionStyle.DEFAULT, action -> {
                //open settings
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package-scheme URI points the details screen at this app.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);

                // The flag is not changed on this path, so it keeps its old value until
                // ActivityFragment.active re-syncs it with the real permission state.
                onBackPressed();
            }));

            alert.addAction(new AlertAction("Закрыть", AlertActionStyle.DEFAULT,action -> {
                onBackPressed();
            }));

            alert.show(this);
        }
    }

    /**
     * Declining leaves the stored flag untouched, so it stays null if the permission was never
     * requested.
     */
    public void forbid_click(View view)
    {
        onBackPressed();
    }

    /**
     * Every exit path above goes through this override, so the fade animation replaces the default
     * transition.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Animatoo.animateFade(this);
    }
}
