/*
 * Runs at launch behind the splash screen: forces dark mode, registers itself in
 * DelegateControllers, and hands any shared text, notification action or deep link to their
 * managers. The introduction screen comes first if it has not been completed. Otherwise a
 * biometric or device-credential prompt runs, or AuthorizationManager.Load runs directly. An error
 * or failed attempt sets isStartedAuthenticationFinished, and the prompt is shown again whenever
 * the window regains focus.
 */
package com.f2p.face2place.controllers;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricPrompt.PromptInfo;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.controllers.introduce.ActivityIntroduce;
import com.f2p.face2place.managers.AuthorizationManager;
import com.f2p.face2place.managers.DeepLink;
import com.f2p.face2place.managers.Notifications;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.ShareSystemManager;

import java.util.concurrent.Executor;

public class ActivityLoading extends UniversalActivity {
    /**
     * Set true when the prompt reports an error or a failed attempt and cleared on success;
     * onWindowFocusChanged reads it to decide whether to prompt again.
     */
    Boolean isStartedAuthenticationFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Установка SplashScreen
        SplashScreen.installSplashScreen(this);

        // Comes after installSplashScreen, which the splash-screen library requires before
        // super.onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Stores this activity in a static field of DelegateControllers so other code can reach
        // it.
        DelegateControllers.activityLoading=this;

        Uri DeepLinkLink = getIntent().getData();
        Bundle bundle = getIntent().getExtras();

        // Shared text goes to ShareSystemManager and a notification's action string to
        // Notifications. A value that is not a String throws and is ignored, which also skips any
        // extra checked after it.
        if(bundle!=null && bundle.size()>0){
            try {
                if (bundle.get(Intent.EXTRA_TEXT) != null) {
                    ShareSystemManager.send((String) bundle.get(Intent.EXTRA_TEXT));
                }
                if (bundle.get("action") != null) {
                    Notifications.parseNotifications((String) bundle.get("action"));
                }
            }catch (Exception ignore){}
        }
        if (DeepLinkLink!=null) {
            DeepLink.getType(DeepLinkLink.toString());
        }

        // While an update is running or waiting, or the sign-in screen has isInAuthorize set,
        // startup is skipped and the activity backs out through the default back handling.
        if(!AutoUpdate.isStarted &&  // Если нет обновления
                !AutoUpdate.isPaused && // Если нет ожидания скаченного апдейта
                !AuthorizationManager.isInAuthorize) { // Если нет открытой авторизации
            Start();
        } else {
            super.onBackPressed();
        }
    }

    private void Start (){
        // Resets the check-in privacy setting to -1 on every launch that reaches this point.
        AppConfigManager.getInstance().set().getSettings().getCheckin().setPrivacy(-1);
        // An introduction flag of false sends the user to ActivityIntroduce and closes this
        // screen.
        if(!AppConfigManager.getInstance().get().getSettings().getOther().getIntroduce()){
            startActivity(new Intent(ActivityLoading.this, ActivityIntroduce.class));
            Animatoo.animateSlideLeft(ActivityLoading.this);
            finish();
        } else {
            if(AppConfigManager.getInstance().get().getSettings().getOther().getAuthentication()){
                authenticate();
            }else{
                AuthorizationManager.Load();
            }
        }
    }

    private void authenticate(){
        Executor executor = ContextCompat.getMainExecutor(this);

        // BIOMETRIC_WEAK combined with DEVICE_CREDENTIAL lets the device PIN, pattern or password
        // stand in for a biometric, and no confirmation tap is required after a passive biometric
        // match.
        PromptInfo promptInfo = new PromptInfo.Builder()
                .setTitle("Подтверждение личности")
                .setDescription("Пожалуйста, авторизуйтесь, чтобы продолжить")
                .setAllowedAuthenticators(BIOMETRIC_WEAK
                        | DEVICE_CREDENTIAL)
                .setConfirmationRequired(false)
                .build();

        BiometricPrompt myBiometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                isStartedAuthenticationFinished = true;
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                isStartedAuthenticationFinished = false;
                AuthorizationManager.Load();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                isStartedAuthenticationFinished = true;
            }
        });

        myBiometricPrompt.authenticate(promptInfo);
    }

    // Переопределение метода onWindowFocusChanged
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Если окно получило фокус и isStartedAuthenticationFinished равно true
        if (hasFocus && isStartedAuthenticationFinished) {
            // Вызов метода authenticate
            authenticate();
        }
    }

    // Переопределение метода onBackPressed
    @Override
    public void onBackPressed() {

    }
}
