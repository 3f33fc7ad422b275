/*
 * Drives the capture screen of a check-in and the QR scanning that runs beside it. CameraView is
 * set up from AppConfig's camera settings, and the inner Listener receives its callbacks. A photo
 * or video is stored in CheckinManager's statics, with the other kind cleared, before openComment
 * pushes the comment screen with the location and the accelerometer-derived orientation. Scanning
 * goes from onScan through ML Kit to scan(), which posts the code and drives the grid view's
 * scannerStart, scannerFinish and scannerStop. isScannerBusy and lastCode gate new frames until
 * the grid calls resetScanner or stopScanner. active() binds and unbinds the camera and the sensor
 * listener as the fragment is shown or hidden.
 */
package com.f2p.face2place.controllers.cameras;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.core.ImageProxy;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.camera_view.CameraView;
import com.f2p.face2place.classes.camera_view.CameraViewData;
import com.f2p.face2place.handlers.jsonformats.GetCheckinQR;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.checkin.CheckinManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.google.gson.Gson;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.FormBody;

/**
 * Capture screen of a check-in: CameraView takes a photo (shutter or volume keys) or a video of up
 * to 15 s, the result goes to CheckinManager's statics and CheckinCommentFragment is pushed. While
 * photo mode is idle, frames are scanned for QR codes, which are posted to /qr.
 */
public class CheckinPhotoFragment extends UniversalFragment {

    private CameraView cameraView;
    private TextView flash_button, mode_photo, mode_video, record_timer;
    private View shutter_button;
    private AVLoadingIndicatorView loader;
    private Location location;
    private SensorManager sensorManager;
    /**
     * Device orientation from the accelerometer, sent with the check-in.
     */
    private String orientation = "portrait";
    /**
     * isBound is false after active(false) has unbound the camera, so the next active(true)
     * re-initialises it. isScannerBusy drops new frames while one is being decoded or a result is
     * on screen.
     */
    private boolean isBound = true, isScannerBusy = false;
    /**
     * failScan uses this to delay stopping the grid until its loop has started.
     */
    private long scannerStartedAt = 0;
    /**
     * The code most recently sent. The same code is ignored until one of the timers below clears
     * it.
     */
    private String lastCode = "";
    /**
     * Main-thread handler for the delayed resets, the recording timer and the deferred permission
     * request. onDestroyView removes all of its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Restricts detection to QR codes, so other barcode formats are never returned.
     */
    private final BarcodeScannerOptions options = new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build();
    private final BarcodeScanner scanner = BarcodeScanning.getClient(options);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkin_photo, container, false);
        // The location extra from the launching intent, which may be null. It is the fallback
        // whenever LocationManager has none.
        location = navigation_controller.getIntent().getParcelableExtra("location");
        sensorManager = (SensorManager) navigation_controller.getSystemService(Context.SENSOR_SERVICE);

        flash_button = view.findViewById(R.id.flash_button);
        mode_photo = view.findViewById(R.id.mode_photo);
        mode_video = view.findViewById(R.id.mode_video);
        record_timer = view.findViewById(R.id.record_timer);
        shutter_button = view.findViewById(R.id.shutter_button);
        loader = view.findViewById(R.id.loader);
        view.findViewById(R.id.top_bar).setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        AppConfigManager.AppConfig.AppConfigSettingsCamera settings = AppConfigManager.getInstance().get().getSettings().getCamera();
        cameraView = view.findViewById(R.id.camera_view);
        // The settings are applied before init, so the first binding already uses them.
        cameraView.isFrontMirror = settings.getFrontMirror();
        cameraView.isWithScanning = settings.getScanning();
        cameraView.shutter_sound = settings.getShutterSound();
        // Restores the mode saved by changeMode. The audio request is posted because of the
        // transaction noted below.
        if ("video".equals(settings.getMode())) {
            cameraView.camera_mode = CameraViewData.CameraOutputMode.video;
            // Permission requests add a fragment, which cannot happen inside this transaction.
            handler.post(this::requestAudio);
        }
        // The listener is attached before init, so no early callback is missed.
        cameraView.addCameraViewLisneter(new Listener());
        cameraView.init(navigation_controller);
        // Registers this fragment as the grid's parent; the loop has not started, so nothing stops.
        cameraView.cameraView.scannerStop(this, true);
        cameraView.cameraView.gridShow();

        view.findViewById(R.id.close_button).setOnClickListener(v -> close());
        view.findViewById(R.id.settings_button).setOnClickListener(v -> navigation_controller.push(new CameraSettingsFragment(), "camera_settings"));
        // Switching cameras is refused before the provider is ready and while recording.
        view.findViewById(R.id.switch_button).setOnClickListener(v -> { if (cameraView.cameraProvider != null && !cameraView.isTakingVideo) cameraView.switchCameraFacing(); });
        flash_button.setOnClickListener(v -> changeFlash());
        shutter_button.setOnClickListener(v -> shutter());
        mode_photo.setOnClickListener(v -> changeMode(CameraViewData.CameraOutputMode.photo));
        mode_video.setOnClickListener(v -> changeMode(CameraViewData.CameraOutputMode.video));
        updateMode();
        return view;
    }

    @Override
    public void active(Boolean ready) {
        if (cameraView == null) return;
        if (ready) {
            // The navigation controller, not this fragment, is registered for accelerometer
            // events, and only if it implements SensorEventListener.
            if (sensorManager != null && navigation_controller instanceof SensorEventListener)
                sensorManager.registerListener((SensorEventListener) navigation_controller, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            // Settings may have changed in CameraSettingsFragment.
            AppConfigManager.AppConfig.AppConfigSettingsCamera settings = AppConfigManager.getInstance().get().getSettings().getCamera();
            cameraView.isFrontMirror = settings.getFrontMirror();
            cameraView.shutter_sound = settings.getShutterSound();
            // The camera is re-initialised if it was unbound while hidden, or if the scanning
            // setting changed.
            boolean rebind = cameraView.isWithScanning != settings.getScanning();
            cameraView.isWithScanning = settings.getScanning();
            if (cameraView.cameraProvider != null && (!isBound || rebind)) cameraView.initializeCamera();
            isBound = true;
            cameraView.cameraView.gridShow();
        } else {
            if (sensorManager != null && navigation_controller instanceof SensorEventListener)
                sensorManager.unregisterListener((SensorEventListener) navigation_controller);
            cameraView.cameraView.gridHide();
            // A running recording is stopped instead of unbinding. While a file is processing the
            // camera stays bound and isBound stays true.
            if (cameraView.isTakingVideo) cameraView.stopVideo();
            else if (cameraView.cameraProvider != null && !cameraView.isFileProcessing) {
                cameraView.cameraProvider.unbindAll();
                isBound = false;
            }
        }
    }

    /**
     * Volume keys work as the shutter. Back leaves through close(), which also clears the tab
     * controller's camera flag.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Only the first key event fires the shutter, so holding a volume key takes one shot,
            // not a burst. The key is consumed either way.
            if (event.getRepeatCount() == 0) shutter();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) close();
            return true;
        }
        // Other keys are left for the activity to handle.
        return false;
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        float x = event.values[0], y = event.values[1];
        // With both tilt axes under 3 the device is near flat and the last orientation is kept.
        // Example: x=1, y=9 gives portrait; x=-8, y=2 gives landscape_right.
        if (Math.abs(x) < 3 && Math.abs(y) < 3) return;
        if (Math.abs(y) >= Math.abs(x)) orientation = y > 0 ? "portrait" : "portrait_upside_down";
        else orientation = x > 0 ? "landscape_left" : "landscape_right";
    }

    /**
     * Called by CameraGridView once a stopped scanner has removed its frame.
     */
    public void resetScanner() {
        // New frames are accepted again at once, but the same code stays blocked for another 5 s.
        isScannerBusy = false;
        handler.postDelayed(() -> lastCode = "", 5000);
    }

    /**
     * Called by CameraGridView when the result colour has faded out. With pause, the same code is
     * ignored for a while so it is not sent again at once.
     */
    public void stopScanner(boolean pause) {
        // With pause, both the busy flag and lastCode clear after 3 s. Without it, only the busy
        // flag clears and the last code stays blocked.
        if (pause) handler.postDelayed(() -> { isScannerBusy = false; lastCode = ""; }, 3000);
        else isScannerBusy = false;
    }

    private void close() {
        // An active recording is stopped before the activity closes.
        if (cameraView.isTakingVideo) cameraView.stopVideo();
        ((ActivityCheckinController) navigation_controller).close();
    }

    private void shutter() {
        // Ignored before the camera provider is ready, while a file is processing, or when the
        // fragment is hidden. In video mode the same call toggles recording.
        if (cameraView.cameraProvider == null || cameraView.isFileProcessing || !isVisible()) return;
        if (cameraView.getMode() == CameraViewData.CameraOutputMode.photo) cameraView.takePhoto();
        else if (cameraView.isTakingVideo) cameraView.stopVideo();
        else cameraView.takeVideo();
    }

    private void changeFlash() {
        // Does nothing on a camera without a flash.
        if (cameraView.cameraProvider == null || !cameraView.hasFlash()) return;
        cameraView.changeFlashMode();
        updateFlash();
    }

    private void updateFlash() {
        switch (cameraView.getFlash()) {
            case on: flash_button.setText("Вспышка: вкл"); break;
            case auto: flash_button.setText("Вспышка: авто"); break;
            case torch: flash_button.setText("Фонарик"); break;
            default: flash_button.setText("Вспышка: выкл");
        }
    }

    private void changeMode(CameraViewData.CameraOutputMode mode) {
        // No switch while recording or processing, before the camera is ready, or to the mode
        // already active.
        if (cameraView.cameraProvider == null || cameraView.isTakingVideo || cameraView.isFileProcessing || cameraView.getMode() == mode) return;
        if (mode == CameraViewData.CameraOutputMode.video) requestAudio();
        // Flash is reset to off on every mode change, and updateMode then refreshes its label.
        cameraView.flash_mode = CameraViewData.CameraFlashMode.off;
        cameraView.setMode(mode);
        // Saved so the next opening restores this mode in onCreateView.
        AppConfigManager.getInstance().set().getSettings().getCamera().setMode(mode.name());
        updateMode();
    }

    private void updateMode() {
        boolean photo = cameraView.getMode() == CameraViewData.CameraOutputMode.photo;
        mode_photo.setTextColor(photo ? Color.parseColor("#FFD54F") : Color.WHITE);
        mode_video.setTextColor(photo ? Color.WHITE : Color.parseColor("#FFD54F"));
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views sharing the same background.
        shutter_button.getBackground().mutate().setTint(photo ? Color.WHITE : Color.parseColor("#FF3B30"));
        updateFlash();
    }

    /**
     * CameraView records sound only when RECORD_AUDIO is granted, otherwise the clip is silent.
     */
    @SuppressLint("CheckResult")
    private void requestAudio() {
        // The result only decides whether a warning is shown. Recording continues either way.
        new RxPermissions(navigation_controller).request(Manifest.permission.RECORD_AUDIO).subscribe(granted -> {
            if (!granted) Components.toast(navigation_controller, "Нет доступа к микрофону, видео будет без звука", "warning");
        });
    }

    private Location getLocation() {
        // Prefers a fresh fix and falls back to the intent's location. openComment uses the
        // opposite order.
        Location current = LocationManager.getInstance().getLocation();
        return current != null ? current : location;
    }

    private void openComment() {
        loader.hide();
        // Capture callbacks can arrive after the fragment is detached or the activity is
        // finishing, and then nothing is pushed.
        if (!isAdded() || navigation_controller.isFinishing()) return;
        CheckinCommentFragment fragment = new CheckinCommentFragment();
        // The intent's location wins here and LocationManager is only the fallback.
        fragment.location = location != null ? location : LocationManager.getInstance().getLocation();
        fragment.orientation = orientation;
        navigation_controller.push(fragment, "checkin_comment");
    }

    /**
     * Ticks every 500 ms while recording and stops on its own once isTakingVideo is false.
     * Example: 9.7 s elapsed shows "00:09 / 00:15".
     */
    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (!cameraView.isTakingVideo) return;
            long seconds = (SystemClock.elapsedRealtime() - recordStartedAt) / 1000;
            record_timer.setText(String.format(Locale.US, "%02d:%02d / 00:15", seconds / 60, seconds % 60));
            handler.postDelayed(this, 500);
        }
    };
    /**
     * Set in onRecordStarted and read by the timer.
     */
    private long recordStartedAt = 0;

    private class Listener implements CameraView.CameraViewListener {
        @Override
        public void onScan(ImageProxy imageProxy) {
            // Every early return closes the frame, because CameraX delivers no further frames
            // while one is held open.
            if (isScannerBusy || !isVisible() || cameraView.isFileProcessing) {
                imageProxy.close();
                return;
            }
            @SuppressLint("UnsafeOptInUsageError") Image mediaImage = imageProxy.getImage();
            if (mediaImage == null) {
                imageProxy.close();
                return;
            }
            // The busy flag is set before the asynchronous decode, so frames arriving meanwhile
            // are dropped.
            isScannerBusy = true;
            scanner.process(InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees()))
                    .addOnSuccessListener(barcodes -> {
                        imageProxy.close();
                        // Only the first detected barcode is considered.
                        String code = barcodes.isEmpty() ? null : barcodes.get(0).getRawValue();
                        // Only a new, allowed code starts the request. Anything else frees the
                        // scanner straight away.
                        if (code != null && !code.equals(lastCode) && isAllowedCode(code)) scan(code);
                        else isScannerBusy = false;
                    })
                    .addOnFailureListener(e -> {
                        imageProxy.close();
                        isScannerBusy = false;
                    });
        }

        @Override
        public void onPhotoTaken(Bitmap bitmap, byte[] file) {
            // A photo replaces any earlier media, and the video and default fields are cleared so
            // the comment screen shows the photo.
            CheckinManager.image_bitmap = bitmap;
            CheckinManager.image_bytes = file;
            CheckinManager.image_default = null;
            CheckinManager.video_default = null;
            CheckinManager.video_file = null;
            openComment();
        }

        @Override
        public void onVideoTaken(String file) {
            // Hides the counter now that recording has ended, even though the timer runnable also
            // stops itself.
            record_timer.setVisibility(View.GONE);
            CheckinManager.image_bitmap = null;
            CheckinManager.image_bytes = null;
            CheckinManager.image_default = null;
            CheckinManager.video_default = null;
            CheckinManager.video_file = file;
            openComment();
        }

        @Override
        public void onFileProcessing() {
            record_timer.setVisibility(View.GONE);
            // The loader stays up while CameraView processes the file, until openComment or
            // onError hides it.
            loader.show();
        }

        @Override
        public void onError(String error) {
            loader.hide();
            record_timer.setVisibility(View.GONE);
            Components.toast(navigation_controller, error, "error");
        }

        @Override
        public void onRecordStarted() {
            // The timer measures from this moment with elapsedRealtime, which is unaffected by
            // wall-clock changes.
            recordStartedAt = SystemClock.elapsedRealtime();
            record_timer.setVisibility(View.VISIBLE);
            handler.post(timer);
        }

        @Override
        public void onChangeMode(CameraViewData.CameraOutputMode mode) {
            // Mode requests from CameraView go through the same guards as the on-screen buttons.
            changeMode(mode);
        }
    }

    /**
     * Codes must contain one of the profile's scanner conditions, unless there are none or the
     * "scanner_conditions" debug option says to ignore them.
     */
    private boolean isAllowedCode(String code) {
        ArrayList<String> conditions = ProfileManager.getScannerConditions();
        // A null condition list or the debug option accepts every code. Otherwise the code must
        // contain one of the conditions as a substring.
        if (conditions == null || DebugOptionsManager.contains("scanner_conditions")) return true;
        for (String condition : conditions) if (code.contains(condition)) return true;
        return false;
    }

    private void scan(String code) {
        // lastCode is set before the request, so the same code is ignored while the request is in
        // flight.
        lastCode = code;
        scannerStartedAt = SystemClock.elapsedRealtime();
        // The grid starts its pulsing animation, and the start time is recorded for failScan.
        cameraView.cameraView.scannerStart();
        FormBody.Builder builder = new FormBody.Builder();
        // The form posts the account token and the raw code, plus coordinates when any location is
        // known.
        builder.add("token", AccountsManager.getToken());
        builder.add("data", code);
        Location current = getLocation();
        if (current != null) {
            builder.add("latitude", String.valueOf(current.getLatitude()));
            builder.add("longitude", String.valueOf(current.getLongitude()));
        }
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.QR, builder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    // Bad JSON or null data throws, and the exception leads to failScan.
                    GetCheckinQR qr = new Gson().fromJson(new String(data), GetCheckinQR.class);
                    if (qr.getStatus() == 1 && qr.getResult() != null && qr.getResult().getColor() != null) {
                        GetCheckinQR.CheckinQRResult result = qr.getResult();
                        // parseColor throws on an invalid colour string, which sends the response
                        // to failScan before scannerFinish receives it.
                        Color.parseColor(result.getColor());
                        cameraView.cameraView.scannerFinish(result.getColor(), CheckinPhotoFragment.this);
                        // Only a response that performed a check-in shows the toast, with the
                        // place name and any award appended.
                        if (Boolean.TRUE.equals(result.getCheckin())) {
                            String text = result.getPlace() != null && result.getPlace().getName() != null ? "Вы отметились: " + result.getPlace().getName() : "Вы отметились";
                            if (result.getFsAward() != null && result.getFsAward() > 0) text += "\n+" + result.getFsAward() + " FaceStat";
                            Components.toast(navigation_controller, text);
                        }
                        return;
                    }
                } catch (Exception ignored) {}
                // Reached when the status is not 1, the result or colour is missing, or parsing
                // threw.
                failScan();
            }

            @Override
            public void onFailure() {
                failScan();
            }

            @Override
            public void onProgress(double pos) {}
        });
    }

    /**
     * Stops the grid once its pulsing loop runs (500 ms after scannerStart).
     */
    private void failScan() {
        Components.toast(navigation_controller, "Не удалось распознать код", "error");
        // Example: failing 200 ms after scannerStart waits another 400 ms. After 600 ms or more
        // the wait is 0.
        long wait = Math.max(0, 600 - (SystemClock.elapsedRealtime() - scannerStartedAt));
        // The grid stops with this fragment as parent and later calls resetScanner to free the
        // scanner.
        handler.postDelayed(() -> cameraView.cameraView.scannerStop(this, true), wait);
    }

    @Override
    public void onDestroyView() {
        // Pending resets, timer ticks and the deferred permission request are dropped so they
        // never touch destroyed views.
        handler.removeCallbacksAndMessages(null);
        if (sensorManager != null && navigation_controller instanceof SensorEventListener)
            sensorManager.unregisterListener((SensorEventListener) navigation_controller);
        if (cameraView != null) cameraView.cameraView.gridHide();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The ML Kit client is created with the fragment, so it is closed with it.
        scanner.close();
        super.onDestroy();
    }
}
