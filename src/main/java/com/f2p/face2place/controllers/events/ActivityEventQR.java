/*
 * Runs a full-screen camera scanner for event check-in. CameraView delivers frames to a listener,
 * an ML Kit barcode scanner decodes them, and the first decoded value is posted to the Event
 * endpoint with the account token and action "scan". The reply is parsed with Gson into
 * GetEventScanner, whose guest count, name and text update the screen or raise an alert. Two flags
 * coordinate the work: isScannerBusy limits analysis to one frame at a time, and isLoading limits
 * the screen to one request in flight. A torch button toggles the flash, and closing goes back
 * with a fade animation.
 */
package com.f2p.face2place.controllers.events;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.core.ImageProxy;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.classes.camera_view.CameraView;
import com.f2p.face2place.classes.camera_view.CameraViewData;
import com.f2p.face2place.handlers.jsonformats.GetEventScanner;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.google.gson.Gson;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import okhttp3.FormBody;

import org.json.JSONObject;

public class ActivityEventQR extends UniversalActivity {

    private CameraView cameraManager;

    private Button close_button;

    private ImageView torch_button;

    private TextView guests;

    private TextView name;

    /**
     * Restricts decoding to QR, EAN-8, EAN-13 and Data Matrix codes.
     */
    private BarcodeScannerOptions options;

    /**
     * Created once in onCreate from options and closed in onDestroy.
     */
    private BarcodeScanner scanner;

    /**
     * True while a frame is being decoded or a scanned value is being sent, and frames that arrive
     * then are closed unread. It is cleared by the outcomes of onScan and load, and in onResume.
     */
    Boolean isScannerBusy = false;

    private LinearLayout guests_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);

        // Hides the system bars. On API 30+ this uses the insets controller, with bars appearing
        // briefly on swipe; below that it uses the legacy immersive sticky flags. onResume repeats
        // the same block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            if (getWindow().getInsetsController() != null) {
                this.getWindow().setDecorFitsSystemWindows(false);
                this.getWindow().getDecorView().getWindowInsetsController()
                        .hide(WindowInsets.Type.systemBars());
                this.getWindow().getDecorView().getWindowInsetsController()
                        .setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // On API 28+ lets the window extend into short-edge display cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        close_button = findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close(view);
            }
        });

        torch_button = findViewById(R.id.torch_button);
        torch_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFlashMode(view);
            }
        });

        guests = findViewById(R.id.guests);
        name = findViewById(R.id.name);

        guests_layout = findViewById(R.id.guests_layout);

        cameraManager = findViewById(R.id.cameraManager);
        // Camera frames reach the onScan method of this listener; errors go to its onError.
        cameraManager.addCameraViewLisneter(new Listener());

        options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                        Barcode.FORMAT_QR_CODE,
                        Barcode.FORMAT_EAN_8,
                        Barcode.FORMAT_EAN_13,
                        Barcode.FORMAT_DATA_MATRIX
                )
                .build();
        scanner = BarcodeScanning.getClient(options);


        cameraManager.isOnlyScanner = true;
        cameraManager.init(this);

        findViewById(R.id.toolbar).setPadding(0, Components.getTopInset(ActivityEventQR.this), 0, 0);


        // An empty string never reaches the network. load only clears isScannerBusy and isLoading,
        // so the screen starts idle with both flags false.
        load("");
    }

    /**
     * Does nothing when the camera reports no flash. Otherwise changeFlashMode switches the mode
     * and returns the new one, and the icon is set to match; any other returned mode leaves the
     * icon unchanged.
     */
    public void changeFlashMode(View view) {
        if (cameraManager.hasFlash()) {
            switch (cameraManager.changeFlashMode()) {
                case off: {
                    torch_button.setImageResource(R.drawable.camera_torch_off);
                }
                break;
                case torch: {
                    torch_button.setImageResource(R.drawable.camera_torch);
                }
                break;
            }
        }
    }

    public void close(View view) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            if (getWindow().getInsetsController() != null) {
                this.getWindow().setDecorFitsSystemWindows(false);
                this.getWindow().getDecorView().getWindowInsetsController()
                        .hide(WindowInsets.Type.systemBars());
                this.getWindow().getDecorView().getWindowInsetsController()
                        .setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Clears the busy flag on return to the screen, so scanning resumes even if a frame or
        // request had left it set.
        isScannerBusy = false;
    }


    private class Listener implements CameraView.CameraViewListener {
        @Override
        public void onRecordStarted() {

        }

        @Override
        public void onPhotoTaken(Bitmap bitmap, byte[] bytes) {

        }

        @Override
        public void onVideoTaken(String file_path) {

        }

        @Override
        public void onError(String error) {
            // Camera errors are shown as an error toast.
            Components.toast(ActivityEventQR.this, error, "error");
        }

        @Override
        public void onFileProcessing() {

        }

        @SuppressLint("UnsafeOptInUsageError")
        @Override
        public void onScan(ImageProxy imageProxy) {
            // Each ImageProxy has to be closed so CameraX can deliver further frames, and each
            // branch below closes it. While busy, the frame is dropped at once.
            if (isScannerBusy) {
                imageProxy.close();
            } else {
                isScannerBusy = true;
                Image mediaImage = imageProxy.getImage();
                // A null image is closed without decoding.
                if (mediaImage != null) {
                    // Passing the frame's rotation lets ML Kit decode frames captured sideways.
                    InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
                    // The scanner client created in onCreate is shared by every analysed frame.
                    scanner.process(image)
                            .addOnSuccessListener(barcodes -> {
                                int size = barcodes.size();
                                if (size > 0) {
                                    boolean need_close = true;
                                    // Uses the first barcode only when no request is running: it
                                    // closes the frame and sends the raw value, leaving
                                    // isScannerBusy true until the reply arrives. If a request is
                                    // already running, need_close stays true, so the frame is
                                    // released with the flag cleared.
                                    for (Barcode barcode : barcodes) {
                                        if (!isLoading) {
                                            need_close = false;
                                            mediaImage.close();
                                            imageProxy.close();

                                            load(barcode.getRawValue());
                                            break;
                                        }
                                    }
                                    if (need_close) {
                                        isScannerBusy = false;
                                        mediaImage.close();
                                        imageProxy.close();
                                    }

                                } else {
                                    // No barcode found: free the frame and accept the next one.
                                    isScannerBusy = false;
                                    mediaImage.close();
                                    imageProxy.close();
                                }
                            })
                            .addOnFailureListener(e -> {
                                // Decoding failed: same release as an empty result.
                                isScannerBusy = false;
                                mediaImage.close();
                                imageProxy.close();
                            });

                } else {
                    imageProxy.close();
                }
            }
        }

        @Override
        public void onChangeMode(CameraViewData.CameraOutputMode mode) {

        }
    }

    /**
     * Guards load so that a second scanned value is ignored until the current request returns.
     */
    Boolean isLoading = false;
    private void load(String data) {
        if (!isLoading) {
            isLoading = true;

            // Empty data only resets both flags; no request is made.
            if (data.isEmpty()) {
                isScannerBusy = false;
                isLoading = false;
            } else {
                FormBody.Builder builder = new FormBody.Builder();
                // Form fields are the token from AccountsManager, action "scan" and the decoded
                // value as data.
                builder.add("token", AccountsManager.getToken());
                builder.add("action", "scan");
                if (!data.isEmpty()) builder.add("data", data);
                Connection.getInstance().makePostRequest(Connection.Connection_Flags.Event, builder, new ConnectionListener() {
                    @Override
                    public void onProgress(double progress) {

                    }

                    @Override
                    public void onSuccess(byte[] bytes) {
                        // Both flags are cleared before parsing, so a parse error still lets
                        // scanning continue.
                        isLoading = false;
                        isScannerBusy = false;
                        try {
                            JSONObject jsonObject = new JSONObject(new String(bytes));

                            Gson gson = new Gson();
                            GetEventScanner getEventScanner = gson.fromJson(jsonObject.toString(), GetEventScanner.class);

                            // The guests row becomes visible when the reply has a count, and
                            // nothing here hides it again.
                            if (getEventScanner.getGuests() != null) {
                                guests_layout.setVisibility(View.VISIBLE);
                                guests.setText(getEventScanner.getGuests());
                            }

                            if (!data.isEmpty()) {
                                if (getEventScanner.getName() != null) {
                                    name.setText(getEventScanner.getName());
                                }

                                if (getEventScanner.getText() != null) {
                                    // Reply text is shown as an alert titled with the name. For
                                    // example, a reply with both fields puts the name in the name
                                    // view and shows name and text together in a dialog.
                                    Components.alert(ActivityEventQR.this, getEventScanner.getName(), getEventScanner.getText());
                                }
                            }

                        } catch (Exception e) {
                            // Any parse or view error, such as a reply that is not JSON, ends in a
                            // generic failure toast.
                            if (!data.isEmpty()) {
                                Components.toast(ActivityEventQR.this, "Не удалось", "error");
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        // Network failure clears both flags and shows the same failure toast.
                        isLoading = false;
                        isScannerBusy = false;
                        if (!data.isEmpty()) {
                            Components.toast(ActivityEventQR.this, "Не удалось", "error");
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that happens before onCreate built the scanner.
        if (scanner != null) {
            scanner.close();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Applies the fade transition to the screen being closed.
        Animatoo.animateFade(this);
        super.onBackPressed();
    }

}
