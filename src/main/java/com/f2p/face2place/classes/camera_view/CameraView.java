/*
 * Wraps CameraX in a custom layout that shows a live preview, takes JPEG photos and MP4 videos of
 * up to 15 seconds, can stream analysis frames, and reports each result to one CameraViewListener
 * on the main thread. init must run first: it inflates the layout, attaches touch handling and,
 * once the ProcessCameraProvider future resolves, fills per-facing camera lists with loadCameras
 * and binds use cases with initializeCamera. initializeCamera is rerun whenever the mode, facing
 * or physical lens changes, rebuilding the preview, capture and recorder objects and rebinding
 * them to the context, which must be a LifecycleOwner. Pinching past the zoom limits steps to a
 * neighbouring lens of the same facing, horizontal swipes request a mode change, and vertical
 * swipes adjust exposure compensation. Capture callbacks run on one background executor and return
 * to the main thread through mainHandler.
 */
package com.f2p.face2place.classes.camera_view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaActionSound;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraFilter;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.daasuu.mp4compose.composer.Mp4Composer;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.CameraGridView;
import com.f2p.face2place.managers.LocationManager;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The constructors only pass through to RelativeLayout; child views, the provider and the camera
 * lists stay unset until init(Context) is called.
 */
public class CameraView extends RelativeLayout {
    private RelativeLayout focusView;
    private View shutter;
    public PreviewView previewView;
    /**
     * Resolved asynchronously; cameraProvider is only assigned once the listener added in init
     * runs on the main executor.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    public ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;
    private VideoCapture <Recorder> videoCapture;
    /**
     * Result of the latest bindToLifecycle call. It stays null until the first initializeCamera
     * completes, which is why onTouch checks it before handling any gesture.
     */
    private Camera camera;
    /**
     * Single background thread shared by the analyzer, the recorder, the photo-save callbacks and
     * the focus-complete listeners, so these callbacks run one after another and off the UI
     * thread.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    public CameraGridView cameraView;
    private CameraViewListener listener;
    Context context;
    /**
     * Decides which use cases initializeCamera binds and the preview aspect ratio: 4:3 for photo
     * and 16:9 for video.
     */
    public CameraViewData.CameraOutputMode camera_mode = CameraViewData.CameraOutputMode.photo;
    /**
     * Read each time imageCapture is rebuilt, so the chosen flash setting carries over across
     * rebinds. Torch is applied separately through enableTorch.
     */
    public CameraViewData.CameraFlashMode flash_mode = CameraViewData.CameraFlashMode.off;
    /**
     * Non-null from the start of a recording until its Finalize event. takeVideo refuses to start
     * while it is set.
     */
    public Recording recording;
    public boolean with_audio = true;
    public PreviewView.ScaleType scaleType = PreviewView.ScaleType.FILL_CENTER;
    /**
     * When true, front-camera photos are flipped horizontally in pictureDegree and front-camera
     * videos are re-encoded flipped before delivery.
     */
    public boolean isFrontMirror = true;
    /**
     * Only has an effect in photo mode, where it adds ImageAnalysis to the binding so frames reach
     * listener.onScan.
     */
    public boolean isWithScanning = true;
    public boolean shutter_sound = true;
    /**
     * Restricts changeFlashMode in photo mode to toggling between off and torch.
     */
    public boolean isOnlyScanner = false;
    /**
     * Replaced in loadCameras by a selector for the first back camera in the list, and later by
     * switchCameraFacing and changeCamera.
     */
    private CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

    /**
     * Recreated on every initializeCamera. The old instance is disabled first, so only one
     * listener pushes rotations to the current use cases.
     */
    OrientationEventListener orientationEventListener;

    // Handler and listener for scaling gestures
    public ScaleGestureDetector scaleGestureDetector;
    /**
     * All listener callbacks are posted through this handler, so the receiver always runs on the
     * main thread even when the event comes from the executor.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            // Reads the bound camera's zoom state on each scale step; a null value before the
            // first state arrives makes the step a no-op.
            LiveData<ZoomState> zoomState = camera.getCameraInfo().getZoomState();
            if (zoomState.getValue() == null) return false;
            float currentZoomRatio = zoomState.getValue().getZoomRatio();
            float scaleFactor = detector.getScaleFactor();

            Log.e("getMinZoomRatio", String.valueOf(zoomState.getValue().getMinZoomRatio()));
            Log.e("getMaxZoomRatio", String.valueOf(zoomState.getValue().getMaxZoomRatio()));
            Log.e("currentZoomRatio", String.valueOf(currentZoomRatio));
            Log.e("getScaleFactor", String.valueOf(detector.getScaleFactor()));

            // Pinching in at the minimum ratio (within 0.01) moves one step up in this facing's
            // lens list, and pinching out near the maximum (within 0.1) moves one step down.
            // Either way the step is consumed without changing zoom, and changeCamera ignores a
            // step past either end of the list.
            if (scaleFactor < 1f && currentZoomRatio <= zoomState.getValue().getMinZoomRatio() + 0.01) {
                changeCamera(true);
                return false;
            } else if (scaleFactor > 1f && currentZoomRatio >= zoomState.getValue().getMaxZoomRatio() - 0.1) {
                changeCamera(false);
                return false;
            }

            // Scale factors compound on the current ratio: at ratio 2.0, a step with factor 1.1
            // requests 2.2.
            float delta = scaleFactor * currentZoomRatio;
            camera.getCameraControl().setZoomRatio(delta);
            return true;
        }
    };

    /**
     * Bound to the looper of the thread that constructs the view, normally the main thread. It is
     * only used to hide the focus ring after a delay.
     */
    private Handler handler = new Handler();
    /**
     * Each new focus request removes this runnable before starting, so an older delayed hide
     * cannot hide a freshly placed ring.
     */
    private Runnable focusingTOInvisible = new Runnable() {
        @Override
        public void run() {
            focusView.setVisibility(INVISIBLE);
        }
    };

    /**
     * Every callback reaches the receiver on the main thread, either posted through mainHandler or
     * called from touch handling. onScan hands over the ImageProxy without closing it, so closing
     * it is left to the receiver; CameraX delivers no further analysis frames until it is closed.
     */
    public interface CameraViewListener {
        void onScan(ImageProxy image);
        void onPhotoTaken(Bitmap bitmap, byte [] file);
        void onVideoTaken(String file);
        void onFileProcessing();
        void onError(String error);
        void onRecordStarted();
        void onChangeMode(CameraViewData.CameraOutputMode mode);
    }

    /**
     * Holds a single listener; a later call replaces the previous one.
     */
    public void addCameraViewLisneter(CameraViewListener listener) {
        this.listener = listener;
    }

    /**
     * Used for inflation from XML; init(Context) must still be called before the view does
     * anything.
     */
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CameraView(Context context, ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        super(context);
    }

    public void init(Context context) {
        // One list per lens-facing value (front 0, back 1, external 2), so cameras.get(facing) can
        // be indexed directly with CameraSelector and Camera2 facing constants. They must exist
        // before loadCameras adds to them.
        cameras.add(new ArrayList<>());
        cameras.add(new ArrayList<>());
        cameras.add(new ArrayList<>());
        this.context = context;

        // Inflates camera_view with this view as the parent and attaches it, so the child lookups
        // below find the preview, focus ring, shutter overlay and grid.
        View v = View.inflate(getContext(), R.layout.camera_view, this);

        focusView = v.findViewById(R.id.focus);
        cameraView = v.findViewById(R.id.cameraView);
        shutter = v.findViewById(R.id.shutter);
        cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        previewView = findViewById(R.id.previewView);

        // The touch listener is created here, after context is assigned, because its
        // GestureDetector is built from that field.
        previewView.setOnTouchListener(new OnCameraTouchListener());

        // Runs on the main thread once the provider is ready. loadCameras must come before
        // initializeCamera because it sets cameraSelector and active_camera. If get() throws,
        // nothing is bound and camera stays null.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                loadCameras();
                initializeCamera();
            } catch (ExecutionException | InterruptedException e) {
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Rebuilds and rebinds every use case from the current fields (camera_mode, flash_mode,
     * scaleType, cameraSelector, isWithScanning), so callers change those fields first and then
     * call this. It requires cameraProvider and a context that is a LifecycleOwner.
     */
    public void initializeCamera() {
        // Unbinding first lets the new combination of use cases and camera selector bind without
        // conflicting with the previous one.
        cameraProvider.unbindAll();

        // getDisplay() is null while the view is detached; 0 is then used, which equals
        // Surface.ROTATION_0.
        int rotation = previewView.getDisplay() == null ? 0 : previewView.getDisplay().getRotation();

        final Preview preview = new Preview.Builder()
                .setTargetAspectRatio(camera_mode == CameraViewData.CameraOutputMode.photo ? AspectRatio.RATIO_4_3 : AspectRatio.RATIO_16_9)
                .setTargetRotation(rotation)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        previewView.setScaleType(scaleType);


        // Photos are always 4:3 whatever the preview ratio. Torch maps to FLASH_MODE_OFF here
        // because torch is switched through enableTorch.
        imageCapture = new ImageCapture.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .setFlashMode(flash_mode == CameraViewData.CameraFlashMode.on ? ImageCapture.FLASH_MODE_ON
                        : flash_mode == CameraViewData.CameraFlashMode.auto ? ImageCapture.FLASH_MODE_AUTO
                        : ImageCapture.FLASH_MODE_OFF)
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setTargetRotation(rotation)
                .build();

        // Quality.HIGHEST lets the recorder pick the highest quality the bound camera supports.
        // Recorder events run on the shared executor.
        Recorder recorder = new Recorder.Builder()
                .setExecutor(executor)
                .setQualitySelector(QualitySelector.from(Quality.HIGHEST))
                .build();
        videoCapture = VideoCapture.withOutput(recorder);
        videoCapture.setTargetRotation(rotation);

        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();

        // The analyzer runs on the background executor and only posts each frame to the main
        // thread for onScan.
        imageAnalysis.setAnalyzer(executor, new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(@NonNull ImageProxy image) {
                Runnable runnable = () -> {
                    listener.onScan(image);
                };
                mainHandler.post(runnable);
            }
        });

        // The bound sets are: photo with scanning = preview, capture and analysis; photo = preview
        // and capture; video = preview and video capture. imageCapture is built in every mode but
        // is only bound in photo mode.
        if(camera_mode == CameraViewData.CameraOutputMode.photo) {
            if (isWithScanning) {
                camera = cameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector, preview, imageCapture, imageAnalysis);
            } else {
                camera = cameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector, preview, imageCapture);
            }
        } else if(camera_mode == CameraViewData.CameraOutputMode.video){
            camera = cameraProvider.bindToLifecycle((LifecycleOwner)context, cameraSelector, preview, videoCapture);
        }
        // Starts an initial focus and metering pass at the preview centre as soon as the camera is
        // bound.
        MeteringPoint meteringPoint = previewView.getMeteringPointFactory()
                .createPoint(previewView.getWidth() / 2f, previewView.getHeight() / 2f);
        FocusMeteringAction action = new FocusMeteringAction.Builder(meteringPoint).build();
        camera.getCameraControl().startFocusAndMetering(action);

        // These calls need the newly bound camera, so they must follow bindToLifecycle.
        initializeZoom();
        initializeAutoFocus();
        initializeExposureCompensation();

        if (orientationEventListener != null) orientationEventListener.disable();
        orientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {

                // Monitors orientation values to determine the target rotation value
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                int targetRotation;
                // Each range covers 45 degrees on either side of 90, 180 or 270; the rest (315–359
                // and 0–44) means upright. For example, an orientation of 100 gives ROTATION_270,
                // and 200 gives ROTATION_180.
                if (orientation >= 45 && orientation < 135) {
                    targetRotation = Surface.ROTATION_270;
                } else if (orientation >= 135 && orientation < 225) {
                    targetRotation = Surface.ROTATION_180;
                } else if (orientation >= 225 && orientation < 315) {
                    targetRotation = Surface.ROTATION_90;
                } else {
                    targetRotation = Surface.ROTATION_0;
                }

                // All three use cases are updated whatever the mode; the ones not bound just keep
                // the value until the next capture.
                preview.setTargetRotation(targetRotation);
                imageCapture.setTargetRotation(targetRotation);
                videoCapture.setTargetRotation(targetRotation);
            }
        };
        orientationEventListener.enable();
    }

    /**
     * Builds a Matrix from the EXIF orientation of the saved JPEG, plus a horizontal flip for
     * mirrored front-camera shots. If EXIF cannot be read, it returns an identity matrix.
     */
    private Matrix pictureDegree(String path) {
        Matrix matrix = new Matrix();

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif == null) return matrix;

        // A missing tag yields -1, and flip or transpose orientations fall to the default branch,
        // so both leave the rotation at 0.
        int reszoe = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        int degree = 0;

        // According to the EXIF information obtained, the degree of rotation has been determined
        switch (reszoe) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            default:
                break;
        }

        // Rotate and return it
        matrix.postRotate(degree);
        // Depends on active_camera, which loadCameras, switchCameraFacing and changeCamera keep
        // current.
        if(active_camera.getFacing() == CameraSelector.LENS_FACING_FRONT && isFrontMirror) {
            matrix.postScale(-1, 1); // Horizontal mirror
        }
        return matrix;
    }

    private DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    public int getScreenwidth() {
        return getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    /**
     * Decodes the saved JPEG, crops it to the screen's height-to-width ratio when the picture is
     * relatively taller, then applies the EXIF rotation and mirror. The ratio test uses the
     * unrotated bitmap dimensions.
     */
    public Bitmap bitmapClip(String path) {
        // Open the original Bitmap
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        Log.d("wld__________bitmap", "width:" + bitmap.getWidth() + "--->height:" + bitmap.getHeight());
        // Calculate the rotation degree
        Matrix matrix = pictureDegree(path);

        double picHeightScreenWidthRatio = bitmap.getHeight() * 1.0 / bitmap.getWidth();
        // The crop is based on the screen's height to width ratio
        int screenwidth = getScreenwidth();
        double screenHeigth = getScreenHeight();
        double screenRatio = screenHeigth * 1.0 / screenwidth;

        Bitmap rotateBitmap = null;
        //The image after rotation has a high proportion of picture than the height and width of the screen.
        if (picHeightScreenWidthRatio > screenRatio) {
            //Calculate crop picture height
            int picCropHeight = (int) (bitmap.getWidth() * screenRatio);
            rotateBitmap = Bitmap.createBitmap(bitmap,
                    0,
                    (bitmap.getHeight() - picCropHeight) >> 1,
                    bitmap.getWidth(), picCropHeight, matrix, true);
        } else {
            //create picture
            rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return rotateBitmap;
    }

    /**
     * Clears any pending focus and ring-hide timer and resets exposure compensation to 0, then
     * positions the ring at the preview centre using integer division and starts metering. It does
     * not change the ring's visibility.
     */
    private void initializeAutoFocus() {
        camera.getCameraControl().cancelFocusAndMetering();
        handler.removeCallbacks(focusingTOInvisible);
        camera.getCameraControl().setExposureCompensationIndex(0);

        focusView.setX(previewView.getWidth() / 2 - focusView.getWidth() / 2);
        focusView.setY(previewView.getHeight() / 2 - focusView.getHeight() / 2);

        MeteringPoint meteringPoint = previewView.getMeteringPointFactory()
                .createPoint(previewView.getWidth() / 2 - focusView.getWidth() / 2, previewView.getHeight() / 2 - focusView.getHeight() / 2);
        FocusMeteringAction action = new FocusMeteringAction.Builder(meteringPoint).build();
        camera.getCameraControl().startFocusAndMetering(action);
    }

    public void initializeExposureCompensation() {

    }


    /**
     * On the first bind, this just creates the detector. On later binds it drops the detector,
     * resets zoom to 1.0 and recreates it on the main thread after 1000 ms. While the detector is
     * null, onTouch skips scale handling, so a pinch that just switched lenses cannot chain into
     * another switch right away.
     */
    private void initializeZoom() {
        if(scaleGestureDetector != null) {
            scaleGestureDetector = null;
            camera.getCameraControl().setZoomRatio(1.0f);
            TimerTask doSomething = new TimerTask() {
                @Override
                public void run() {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    Runnable r = () -> {
                        scaleGestureDetector = new ScaleGestureDetector(context, scaleGestureListener);
                    };
                    handler.post(r);
                }
            };
            Timer timer = new Timer();
            timer.schedule(doSomething, 1000);
        } else {
            scaleGestureDetector = new ScaleGestureDetector(context, scaleGestureListener);
        }
    }

    private void stop() {

    }

    /**
     * Feeds every preview touch to the pinch detector, its own swipe logic and a GestureDetector
     * for taps, in that order.
     */
    public class OnCameraTouchListener implements View.OnTouchListener {
        /**
         * Distance is in pixels; velocity is in pixels per second because computeCurrentVelocity
         * is called with 1000.
         */
        private static final int SWIPE_THRESHOLD = 50;
        private static final int SWIPE_VELOCITY_THRESHOLD = 50;
        private VelocityTracker mVelocityTracker = null;
        private GestureDetector gestureDetector = new GestureDetector(context, new GestureListener());

        /**
         * Position of the current gesture's down event; each move is measured against it, so a
         * swipe is judged by total travel, not per-event travel.
         */
        float start_x, start_y;

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

            /**
             * The result of onTouch comes from GestureDetector. Returning true for the down event
             * marks it as consumed, so the preview keeps receiving the rest of the gesture.
             */
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            /**
             * Focuses and meters at the tapped point and centres the ring on it.
             */
            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent e) {
                // Cancel any previous focus
                camera.getCameraControl().cancelFocusAndMetering();
                handler.removeCallbacks(focusingTOInvisible);
                camera.getCameraControl().setExposureCompensationIndex(0);

                focusView.setX(e.getX() - focusView.getWidth() / 2);
                focusView.setY(e.getY() - focusView.getHeight() / 2);
                focusView.setVisibility(VISIBLE);

                MeteringPoint meteringPoint = previewView.getMeteringPointFactory()
                        .createPoint(e.getX(), e.getY());
                FocusMeteringAction action = new FocusMeteringAction.Builder(meteringPoint).build();
                // The completion listener runs on the background executor and only posts to
                // handler, so the ring is hidden on handler's thread 800 ms after metering
                // finishes, whether it succeeded or not.
                camera.getCameraControl().startFocusAndMetering(action).addListener(() -> handler.postDelayed(focusingTOInvisible, 800),  executor);

                return super.onSingleTapUp(e);
            }

            /**
             * A double tap places the ring back at the preview centre and meters there, like
             * initializeAutoFocus but with the ring visible.
             */
            @Override
            public boolean onDoubleTap(@NonNull MotionEvent e) {
                // Cancel any previous focus
                camera.getCameraControl().cancelFocusAndMetering();
                handler.removeCallbacks(focusingTOInvisible);
                camera.getCameraControl().setExposureCompensationIndex(0);

                focusView.setX(previewView.getWidth() / 2 - focusView.getWidth() / 2);
                focusView.setY(previewView.getHeight() / 2 - focusView.getHeight() / 2);
                focusView.setVisibility(VISIBLE);

                MeteringPoint meteringPoint = previewView.getMeteringPointFactory()
                        .createPoint(previewView.getWidth() / 2 - focusView.getWidth() / 2, previewView.getHeight() / 2 - focusView.getHeight() / 2);
                FocusMeteringAction action = new FocusMeteringAction.Builder(meteringPoint).build();
                camera.getCameraControl().startFocusAndMetering(action).addListener(() -> handler.postDelayed(focusingTOInvisible, 800),  executor);

                return super.onDoubleTap(e);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Gestures are ignored until the first bind has produced a camera.
            if (camera == null) return false;
            final int index = event.getActionIndex();
            final int pointerId = event.getPointerId(index);

            // The pinch detector sees every event first. It is null during the cooldown set by
            // initializeZoom.
            if(scaleGestureDetector != null) scaleGestureDetector.onTouchEvent(event);

            // getAction() keeps the pointer-index bits, so secondary-finger down and up events
            // match none of these cases and only reach the detectors.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    mVelocityTracker.clear();
                    mVelocityTracker = null;
                    break;
                case MotionEvent.ACTION_DOWN:
                    // The exposure index at the start of the gesture; vertical drags set the index
                    // relative to this value, not relative to the last move.
                    saved_bias = camera.getCameraInfo().getExposureState().getExposureCompensationIndex();
                    start_x = event.getX();
                    start_y = event.getY();
                    // One tracker is reused across gestures and cleared at each new down event.
                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    }
                    else {
                        mVelocityTracker.clear();
                    }
                    mVelocityTracker.addMovement(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_HOVER_MOVE:
                    // Moves with two or more fingers are left to the pinch detector.
                    if (event.getPointerCount() > 1) {
                        break;
                    }
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float yDiff = event.getY()-start_y;
                    float xDiff = event.getX()-start_x;
                    // The dominant axis decides the gesture: horizontal travel requests a mode
                    // change, and vertical travel adjusts exposure.
                    if (Math.abs(xDiff) > Math.abs(yDiff)) {
                        if (Math.abs(xDiff) > SWIPE_THRESHOLD && Math.abs(mVelocityTracker.getXVelocity(pointerId)) > SWIPE_VELOCITY_THRESHOLD) {
                            // A rightward swipe asks for photo and a leftward swipe for video. The
                            // view only reports the request through onChangeMode and does not
                            // switch itself, so the callback can fire on each qualifying move
                            // until camera_mode actually changes.
                            if (xDiff > 0) {
                                if(listener != null && camera_mode != CameraViewData.CameraOutputMode.photo) {
                                    listener.onChangeMode(CameraViewData.CameraOutputMode.photo);
                                }
                            } else {
                                if(listener != null && camera_mode != CameraViewData.CameraOutputMode.video) {
                                    listener.onChangeMode(CameraViewData.CameraOutputMode.video);
                                }
                            }
                        }
                    } else {
                        // Dragging up raises exposure by one step per full 100 px, using integer
                        // division that truncates toward zero. With saved_bias 0, a 250 px drag up
                        // gives 2, and a 150 px drag down gives −1. The result is then held within
                        // the camera's compensation range.
                        if (Math.abs(yDiff) > SWIPE_THRESHOLD && Math.abs(mVelocityTracker.getYVelocity(pointerId)) > SWIPE_VELOCITY_THRESHOLD) {
                            float y_new = event.getY();
                            float by = start_y-y_new;
                            int bias = saved_bias + Math.round(by) / 100;
                            Range<Integer> range = camera.getCameraInfo().getExposureState().getExposureCompensationRange();
                            if(bias > range.getUpper())
                                bias = range.getUpper();
                            else if(bias < range.getLower())
                                bias = range.getLower();
                            if (range.contains(bias)) {
                                camera.getCameraControl().setExposureCompensationIndex(bias);
                            }
                        }

                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mVelocityTracker.clear();
                    mVelocityTracker = null;
                    break;
            }
            // Whether the event counts as consumed depends on the GestureDetector, which also
            // drives the tap handlers above.
            return gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Changes only the live preview. initializeCamera reapplies the scaleType field on every
     * rebind.
     */
    public void setScaleType(PreviewView.ScaleType scaleType) {
        previewView.setScaleType(scaleType);
    }

    /**
     * Needs a bound camera; the ratio is passed to CameraX unchanged.
     */
    public void setZoom(Float value) {
        camera.getCameraControl().setZoomRatio(value);
    }

    /**
     * In photo mode only, this hides the focus ring, prepares a randomly named JPEG in the app
     * cache with the current location as metadata, plays the shutter sound, then plays the shutter
     * animation on the main thread. The capture itself starts only when the animation ends.
     */
    public void takePhoto() {
        focusView.setVisibility(INVISIBLE);
        if(camera_mode != CameraViewData.CameraOutputMode.photo) return;

        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        metadata.setLocation(LocationManager.getInstance().getLocation());

        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions
                .Builder(new File(App.getContext().getCacheDir(), UUID.randomUUID().toString() + ".jpeg"))
                .setMetadata(metadata)
                .build();

        if(shutter_sound) {
            MediaActionSound mediaActionSound = new MediaActionSound();
            mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
        }
        // Stays true until the save callback either delivers the photo or reports an error.
        isFileProcessing = true;

        Runnable runnable = () -> {
            shutter.setVisibility(VISIBLE);
            Animation shutter_animation =
                    AnimationUtils.loadAnimation(context, R.anim.shutter);
            shutter_animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    shutter.setVisibility(GONE);
                    if(listener != null) {
                        Runnable runnable = () -> {
                            listener.onFileProcessing();
                        };
                        mainHandler.post(runnable);
                    }
                    // Save callbacks run on the background executor, so reading the file and
                    // decoding the bitmap happen off the main thread.
                    imageCapture.takePicture(outputFileOptions, executor, new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                            // A null saved URI is reported as an error through onError and nothing
                            // is delivered.
                            if(outputFileResults.getSavedUri() == null) {
                                if(listener != null) {
                                    Runnable runnable = () -> {
                                        listener.onError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c");
                                    };
                                    mainHandler.post(runnable);
                                }
                            } else {
                                // The output was given as a File, so the saved URI's path is that
                                // file's path.
                                File file = new File(outputFileResults.getSavedUri().getPath());
                                int size = (int) file.length();
                                final byte[] bytes = new byte[size];
                                try {
                                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                                    buf.read(bytes, 0, bytes.length);
                                    buf.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The file is decoded a second time for the rotated and cropped
                                // bitmap. The listener receives both this bitmap and the original
                                // JPEG bytes, which keep their EXIF data.
                                Bitmap rotated = bitmapClip(outputFileResults.getSavedUri().getPath());
                                isFileProcessing = false;

                                if(listener != null) {
                                    Runnable runnable = () -> {
                                        listener.onPhotoTaken(rotated, bytes);
                                    };
                                    mainHandler.post(runnable);
                                }
                            }
                        }

                        @Override
                        public void onError(@NonNull ImageCaptureException error) {
                            if(listener != null) {
                                Runnable runnable = () -> {
                                    listener.onError(error.getLocalizedMessage());
                                };
                                mainHandler.post(runnable);
                            }
                            isFileProcessing = false;
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            shutter.startAnimation(shutter_animation);
        };

        mainHandler.post(runnable);
    }

    /**
     * True between the recorder's Start and Finalize events.
     */
    public boolean isTakingVideo = false;
    public boolean isFileProcessing = false;

    /**
     * In video mode with no recording in progress, this records to a randomly named MP4 in the app
     * cache, tagged with the current location.
     */
    public void takeVideo() {
        focusView.setVisibility(INVISIBLE);
        if(camera_mode != CameraViewData.CameraOutputMode.video || recording != null) return;

        FileOutputOptions fileOutputOptions = new FileOutputOptions
                .Builder(new File(App.getContext().getCacheDir(), UUID.randomUUID().toString() + ".mp4"))
                .setLocation(LocationManager.getInstance().getLocation())
                .setDurationLimitMillis(15 * 1000)
                .build();

        PendingRecording pendingRecording = videoCapture.getOutput().prepareRecording(context, fileOutputOptions);

        // Audio is added only when with_audio is set and RECORD_AUDIO is granted; otherwise the
        // video is recorded silently without any error.
        if (with_audio) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                pendingRecording.withAudioEnabled();
            }
        }

        // Recorder events arrive on the background executor; every listener call is posted to the
        // main thread.
        recording = pendingRecording.start(executor, new Consumer <VideoRecordEvent>() {
            @Override
            public void accept(VideoRecordEvent videoRecordEvent) {
                if(videoRecordEvent instanceof VideoRecordEvent.Start) {
                    isTakingVideo = true;
                    if(listener != null) {
                        Runnable runnable = () -> {
                            listener.onRecordStarted();
                        };
                        mainHandler.post(runnable);
                    }
                } else if(videoRecordEvent instanceof VideoRecordEvent.Finalize) {
                    isTakingVideo = false;
                    isFileProcessing = true;
                    Runnable runnable = () -> {
                        listener.onFileProcessing();
                    };
                    mainHandler.post(runnable);
                    isFileProcessing = false;

                    VideoRecordEvent.Finalize finalizeEvent = (VideoRecordEvent.Finalize) videoRecordEvent;
                    // A clean finish or a duration-limit stop both deliver the file; any other
                    // error goes to onError.
                    if (!finalizeEvent.hasError() || finalizeEvent.getError() == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED ) {
                        if(listener != null) {
                            // For a mirrored front camera, the clip is re-encoded with a
                            // horizontal flip into a new cache file. On completion the listener
                            // gets the new path, and on cancel or failure it gets the original
                            // recording's path.
                            if(active_camera.getFacing() == CameraSelector.LENS_FACING_FRONT && isFrontMirror) {
                                mainHandler.post(runnable);
                                File file = new File(App.getContext().getCacheDir(), UUID.randomUUID().toString() + ".mp4");

                                // The composer is built and started from the main thread, and each
                                // of its outcomes posts the delivery back through mainHandler.
                                Runnable runnable2 = () -> {
                                    Mp4Composer mp4Composer = new Mp4Composer(((VideoRecordEvent.Finalize) videoRecordEvent).getOutputResults().getOutputUri().getPath(), file.getPath())
                                            .flipHorizontal(true).listener(new Mp4Composer.Listener() {
                                                @Override
                                                public void onProgress(double progress) {

                                                }

                                                @Override
                                                public void onCompleted() {
                                                    Runnable video = () -> {
                                                        listener.onVideoTaken(file.getPath());
                                                    };
                                                    mainHandler.post(video);
                                                }

                                                @Override
                                                public void onCanceled() {
                                                    Runnable video = () -> {
                                                        listener.onVideoTaken(((VideoRecordEvent.Finalize) videoRecordEvent).getOutputResults().getOutputUri().getPath());
                                                    };
                                                    mainHandler.post(video);
                                                }

                                                @Override
                                                public void onFailed(Exception exception) {
                                                    Runnable video = () -> {
                                                        listener.onVideoTaken(((VideoRecordEvent.Finalize) videoRecordEvent).getOutputResults().getOutputUri().getPath());
                                                    };
                                                    mainHandler.post(video);
                                                }

                                                @Override
                                                public void onCurrentWrittenVideoTime(long timeUs) {

                                                }
                                            });
                                    mp4Composer.start();
                                };
                                mainHandler.post(runnable2);
                            } else {
                                // For other cameras, the original path is delivered after a 500 ms
                                // delay run on a Timer thread, then posted to the main thread.
                                TimerTask doSomething = new TimerTask() {
                                    @Override
                                    public void run() {
                                        Runnable runnable = () -> {
                                            listener.onVideoTaken(((VideoRecordEvent.Finalize) videoRecordEvent).getOutputResults().getOutputUri().getPath());
                                        };
                                        mainHandler.post(runnable);
                                    }
                                };
                                Timer timer = new Timer(false);
                                timer.schedule(doSomething, 500);

                            }
                        }
                    } else {
                        // The message passed to onError ends with the numeric Finalize error code.
                        if(listener != null) {
                            Runnable errorRunnable = () -> {
                                listener.onError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u0432\u0438\u0434\u0435\u043e. \u041e\u0448\u0438\u0431\u043a\u0430: " + finalizeEvent.getError());
                            };
                            mainHandler.post(errorRunnable);
                        }
                    }
                    // Cleared on every Finalize, success or not, so takeVideo can start the next
                    // recording.
                    recording = null;
                }
            }
        });
    }

    /**
     * Only requests the stop; the file arrives later through the Finalize event handled in
     * takeVideo.
     */
    public void stopVideo() {
        if(recording != null) {
            recording.stop();
        }
    }

    /**
     * Does nothing if the mode is unchanged; otherwise it rebinds with the use cases for the new
     * mode.
     */
    public void setMode(CameraViewData.CameraOutputMode mode) {
        if(camera_mode == mode) return;

        camera_mode = mode;
        initializeCamera();
    }

    public CameraViewData.CameraOutputMode getMode() {
        return camera_mode;
    }

    /**
     * Advances the flash state and returns it. In video mode it toggles the torch on and off. In
     * photo mode it first turns the torch off, then cycles off→torch→off for scanner use, or
     * off→on→auto→torch→off otherwise. For example, from off in normal photo mode it returns on
     * and sets FLASH_MODE_ON on imageCapture.
     */
    public CameraViewData.CameraFlashMode changeFlashMode() {
        if(camera_mode == CameraViewData.CameraOutputMode.video) {
            if(flash_mode != CameraViewData.CameraFlashMode.torch) {
                flash_mode = CameraViewData.CameraFlashMode.torch;
                camera.getCameraControl().enableTorch(true);
            } else {
                camera.getCameraControl().enableTorch(false);
                flash_mode = CameraViewData.CameraFlashMode.off;
            }
        } else {
            camera.getCameraControl().enableTorch(false);
            if(isOnlyScanner){
                switch (flash_mode) {
                    case off: flash_mode = CameraViewData.CameraFlashMode.torch; break;
                    case torch: flash_mode = CameraViewData.CameraFlashMode.off; break;
                }
                switch (flash_mode) {
                    case off: imageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF); break;
                    case torch: camera.getCameraControl().enableTorch(true); break;
                }
                return flash_mode;
            }
            switch (flash_mode) {
                case off: flash_mode = CameraViewData.CameraFlashMode.on; break;
                case torch: flash_mode = CameraViewData.CameraFlashMode.off; break;
                case on: flash_mode = CameraViewData.CameraFlashMode.auto; break;
                case auto: flash_mode = CameraViewData.CameraFlashMode.torch; break;
            }

            switch (flash_mode) {
                case off: imageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF); break;
                case torch: camera.getCameraControl().enableTorch(true); break;
                case on: imageCapture.setFlashMode(ImageCapture.FLASH_MODE_ON); break;
                case auto: imageCapture.setFlashMode(ImageCapture.FLASH_MODE_AUTO); break;
            }
        }
        return flash_mode;
    }

    /**
     * Needs a bound camera; it reports whether the currently bound lens has a flash unit.
     */
    public Boolean hasFlash() {
        return camera.getCameraInfo().hasFlashUnit();
    }

    public CameraViewData.CameraFlashMode getFlash() {
        return flash_mode;
    }

    /**
     * Switches to the first camera in the other facing's list. getDefaultCameraID also updates
     * active_camera, and any facing other than back leads to the back list.
     */
    public void switchCameraFacing() {
        if(Objects.equals(active_camera.getFacing(), CameraSelector.LENS_FACING_BACK)) {
            cameraSelector = getCameraSelector(getDefaultCameraID(CameraSelector.LENS_FACING_FRONT));
        } else {
            cameraSelector = getCameraSelector(getDefaultCameraID(CameraSelector.LENS_FACING_BACK));
        }

        this.initializeCamera();
    }

    // Cameras grouped by lens facing
    ArrayList<ArrayList<CameraData>> cameras = new ArrayList<>();
    /**
     * The camera currently selected. Pinch steps, front-camera mirroring and facing switches all
     * read it.
     */
    CameraData active_camera;
    /**
     * The exposure index captured at each touch-down, used as the base for vertical exposure
     * drags.
     */
    int saved_bias = 0;

    /**
     * Moves to the next (up) or previous (down) camera in the active camera's facing list and
     * rebinds. At either end of the list it does nothing. For example, with back list [A, B, C]
     * and B active, up selects C and down selects A.
     */
    void changeCamera(boolean up) {
        if(up) {
            if(cameras.get(active_camera.getFacing()).size()-1 > cameras.get(active_camera.getFacing()).indexOf(active_camera)) {
                active_camera = cameras.get(active_camera.getFacing()).get(cameras.get(active_camera.getFacing()).indexOf(active_camera) + 1);
                cameraSelector = getCameraSelector(active_camera.getId());
                initializeCamera();
            }
        } else {
            if(cameras.get(active_camera.getFacing()).indexOf(active_camera) != 0) {
                active_camera = cameras.get(active_camera.getFacing()).get(cameras.get(active_camera.getFacing()).indexOf(active_camera) - 1);
                cameraSelector = getCameraSelector(active_camera.getId());
                initializeCamera();
            }
        }
    }

    /**
     * Has the side effect of making the first camera of that facing active. A facing with no
     * cameras makes get(0) throw IndexOutOfBoundsException.
     */
    String getDefaultCameraID(Integer facing) {
        active_camera = cameras.get(facing).get(0);
        return cameras.get(facing).get(0).getId();
    }

    /**
     * An empty id falls back to the default back camera. Otherwise, the filter keeps only the
     * CameraX camera whose Camera2 id equals id exactly.
     */
    CameraSelector getCameraSelector(String id) {
        if(id.isEmpty()) {
            return CameraSelector.DEFAULT_BACK_CAMERA;
        }
        return new CameraSelector.Builder()
                .addCameraFilter(new CameraFilter() {
                    @NonNull
                    @Override
                    public List <CameraInfo> filter(@NonNull List <CameraInfo> list) {
                        List <CameraInfo> filteredInfo = new ArrayList <>();
                        for (CameraInfo info : list) {
                            if (Camera2CameraInfo.from(info).getCameraId().equals(id)) {
                                filteredInfo.add(info);
                            }
                        }
                        return filteredInfo;
                    }
                })
                .build();
    }

    /**
     * Collects cameras from two sources: first the Camera2 id list, then the ids CameraX reports.
     * Duplicates are skipped, so each id appears once per facing. It then selects the first back
     * camera, so it needs at least one back camera.
     */
    void loadCameras() {
        CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                addCamera(manager, id);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // Adds any camera CameraX exposes that the Camera2 list did not include; ids already
        // present are skipped by isAlreadyHaveCamera.
        for(CameraInfo cameraInfo : cameraProvider.getAvailableCameraInfos()) {
            addCamera(manager, Camera2CameraInfo.from(cameraInfo).getCameraId());
        }
        for(CameraData camera2 : cameras.get(CameraSelector.LENS_FACING_FRONT)){
            Log.e("front camera", camera2.getId() + " - " + camera2.getFacing() + " - " + camera2.getFlash());
        }
        // After the reversal, index 0 of the front list, which switchCameraFacing uses as the
        // default, is the last front camera enumerated.
        Collections.reverse(cameras.get(CameraSelector.LENS_FACING_FRONT));
        for(CameraData camera2 : cameras.get(CameraSelector.LENS_FACING_BACK)){
            Log.e("back camera", camera2.getId() + " - " + camera2.getFacing() + " - " + camera2.getFlash());
        }

        // Must run after both passes, because getDefaultCameraID reads the filled back list and
        // sets active_camera.
        cameraSelector = getCameraSelector(getDefaultCameraID(CameraSelector.LENS_FACING_BACK));
    }

    /**
     * Cameras with no reported facing are skipped, and a missing flash flag counts as false. Any
     * exception, including an unknown id or a facing value with no list, drops that camera
     * silently.
     */
    void addCamera(CameraManager manager, String id) {
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if(facing == null) return;

            Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if(flash == null) flash = false;

            if(!isAlreadyHaveCamera(id, facing)) {
                cameras.get(facing).add(new CameraData(id, facing, flash));
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Checks only the list for the given facing, comparing ids as strings. cameras is empty only
     * before init has created the three lists.
     */
    Boolean isAlreadyHaveCamera(String id, Integer facing) {
        if(cameras.isEmpty()) return false;
        for(CameraData camera : cameras.get(facing)) {
            if(camera.getId().equals(id)) return true;
        }
        return false;
    }

}
