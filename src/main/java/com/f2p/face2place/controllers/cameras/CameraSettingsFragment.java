/*
 * Edits three camera settings (front mirror, scanning, shutter sound) with switches bound to
 * AppConfigManager. The switches are loaded from get() when the view is built. Each toggle writes
 * straight back through set(), and reset turns all three on. The fragment relies on
 * navigation_controller being assigned before onCreateView, because it installs its toolbar as
 * that activity's action bar.
 */
package com.f2p.face2place.controllers.cameras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.CustomScrollView;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.suke.widget.SwitchButton;

import java.util.Objects;

public class CameraSettingsFragment extends UniversalFragment {

    private CustomScrollView scrollView;
    private SwitchButton front_mirror, scanner, shutter_sound;
    private Button reset;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_camera_settings, null);
        front_mirror = view.findViewById(R.id.front_mirror);
        front_mirror.setOnCheckedChangeListener(this::changed);
        scanner = view.findViewById(R.id.scanner);
        scanner.setOnCheckedChangeListener(this::changed);
        shutter_sound = view.findViewById(R.id.shutter_sound);
        shutter_sound.setOnCheckedChangeListener(this::changed);

        // Initial switch states come from the stored camera settings.
        front_mirror.setOn(AppConfigManager.getInstance().get().getSettings().getCamera().getFrontMirror());
        scanner.setOn(AppConfigManager.getInstance().get().getSettings().getCamera().getScanning());
        shutter_sound.setOn(AppConfigManager.getInstance().get().getSettings().getCamera().getShutterSound());

        reset = view.findViewById(R.id.reset);
        reset.setOnClickListener(this::reset_settings);

        scrollView = view.findViewById(R.id.scrollView);

        Toolbar myToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Objects.requireNonNull throws if the host activity has no support action bar after this
        // call.
        navigation_controller.setSupportActionBar(myToolbar);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow uses the controller's back handling, which pops this screen off its
                // stack.
                navigation_controller.onBackPressed();
            }
        });
        myToolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        return view;
    }

    @Override
    public void active(Boolean status) {
        if(status){
            // Only activation updates the center indicator; deactivation does nothing.
            DelegateControllers.tabController.changeCenterIndicator("BackPack");
        }
    }

    /**
     * One handler serves all three switches, telling them apart by reference. A switch not matched
     * writes nothing.
     */
    private void changed(SwitchButton button, boolean isChecked) {
        if(button == front_mirror){
            AppConfigManager.getInstance().set().getSettings().getCamera().setFrontMirror(isChecked);
        } else if(button == scanner) {
            AppConfigManager.getInstance().set().getSettings().getCamera().setScanning(isChecked);
        } else if(button == shutter_sound) {
            AppConfigManager.getInstance().set().getSettings().getCamera().setShutterSound(isChecked);
        }
    }

    /**
     * Reset updates the switch views and also writes true for each setting directly.
     */
    private void reset_settings(View view) {
        front_mirror.setOn(true);
        scanner.setOn(true);
        shutter_sound.setOn(true);
        AppConfigManager.getInstance().set().getSettings().getCamera().setFrontMirror(true);
        AppConfigManager.getInstance().set().getSettings().getCamera().setScanning(true);
        AppConfigManager.getInstance().set().getSettings().getCamera().setShutterSound(true);
    }

}
