/*
 * Base activity that registers result launchers for the camera, a crop step, an image source
 * tagged unsplash and the system photo picker, each handing its result to ImagePickerManager. It
 * also caps the font scale. Subclasses reach the launchers as public fields once onCreate has run.
 */
package com.f2p.face2place.classes;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.f2p.face2place.managers.system.ImagePickerManager;

public abstract class UniversalActivity extends AppCompatActivity {

    public ActivityResultLauncher<Intent> cameraResultLauncher, cropResultLauncher, unsplashResultLauncher;
    public ActivityResultLauncher<PickVisualMediaRequest> systemGalleryResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens in onCreate because AndroidX requires registerForActivityResult to
        // be called before the activity is started; before onCreate the launchers are null.
        initializeActivityResults();
    }

    private void initializeActivityResults(){
        cameraResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // The string tag tells ImagePickerManager which flow produced the result;
                        // the camera, crop and unsplash launchers share one contract and differ
                        // only by this tag.
                        ImagePickerManager.getInstance().onActivityResult(result,"camera");
                    }
                });

        systemGalleryResultLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    // The photo picker returns a Uri rather than an ActivityResult, so it goes to
                    // a separate handler.
                    ImagePickerManager.getInstance().onActivitySystemResult(uri);
                });

        cropResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        ImagePickerManager.getInstance().onActivityResult(result,"crop");
                    }
                });
        unsplashResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        ImagePickerManager.getInstance().onActivityResult(result,"unsplash");
                    }
                });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        // Font scales above 1.3 are clamped, so a system setting of 1.5 is drawn as 1.3; smaller
        // scales leave the configuration untouched.
        if (override.fontScale > 1.3f) {
            override.fontScale = 1.3f;
            applyOverrideConfiguration(override);
        }
        super.attachBaseContext(newBase);
    }
}
