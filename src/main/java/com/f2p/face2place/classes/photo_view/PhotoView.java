/*
 * Shows an image through a matrix made of two parts: a base fit that is rebuilt whenever the image
 * or size changes, and a user zoom and pan on top of it. Touches go through a pinch detector and a
 * gesture detector into one handler. The handler either changes the zoom and pan, then clamps them
 * in apply(), or, at the minimum scale, tracks a downward swipe by moving the whole view. The
 * release in onTouchEvent ends the swipe. Any new image or size resets the zoom.
 */
package com.f2p.face2place.classes.photo_view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that fits its picture in the centre and lets the user zoom it (pinch or double tap)
 * and pan it while zoomed. At the minimum scale a downward drag moves the view down as a
 * swipe-to-close: past a quarter of the height OnSwipeCloseListener.onFinish runs, otherwise
 * onCancel (without a listener the view springs back).
 */
public class PhotoView extends AppCompatImageView {

    /**
     * The base fits the image to the view, the supplementary matrix holds the user's zoom and pan,
     * and the draw matrix is the base followed by the supplement.
     */
    private Matrix baseMatrix, suppMatrix, drawMatrix;
    /**
     * Scratch buffer reused by getScale() to avoid allocating on every touch.
     */
    private final float[] values = new float[9];
    /**
     * The scale is measured on the supplementary matrix only, so 1 means exactly the fitted size.
     * swipeY is the accumulated downward drag, never below 0.
     */
    private float minScale = 1f, maxScale = 3f, swipeY = 0f;
    private boolean swiping = false;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnScaleChangedListener onScaleChangedListener;
    private OnSwipeCloseListener onSwipeCloseListener;

    private final OnGestureListener handler = new OnGestureListener() {
        @Override
        public void onDrag(float dx, float dy) {
            // While zoomed, drags pan the image, and apply() stops the pan at the image's edges.
            if (getScale() > minScale) {
                suppMatrix.postTranslate(dx, dy);
                apply();
            } else if (swiping || (dy > 0 && Math.abs(dy) > Math.abs(dx))) {
                swiping = true;
                swipeY = Math.max(0f, swipeY + dy);
                setTranslationY(swipeY);
                // Progress is the swipe distance as a fraction of the height; the divisor of at
                // least 1 avoids a division by zero before layout.
                if (onSwipeCloseListener != null) onSwipeCloseListener.onProgress(swipeY / Math.max(1, getHeight()));
            }
        }

        @Override
        public void onFling(float startX, float startY, float velocityX, float velocityY) {
        }

        @Override
        public void onScale(float scaleFactor, float focusX, float focusY) {
            onScale(scaleFactor, focusX, focusY, 0f, 0f);
        }

        @Override
        public void onScale(float scaleFactor, float focusX, float focusY, float dx, float dy) {
            float scale = getScale();
            // The factor is clamped so the resulting scale stays within min and max; for example,
            // at scale 2.5 with max 3 and min 1, the factor stays between 0.4 and 1.2.
            float factor = Math.max(minScale / scale, Math.min(maxScale / scale, scaleFactor));
            // Back at the minimum the zoom is dropped exactly, so getScale() equals it again.
            if (scale * factor <= minScale + 0.001f) suppMatrix.reset();
            else {
                suppMatrix.postScale(factor, factor, focusX, focusY);
                suppMatrix.postTranslate(dx, dy);
            }
            apply();
            // The listener receives the clamped factor, not the raw gesture factor.
            if (onScaleChangedListener != null) onScaleChangedListener.onScaleChange(factor, focusX, focusY);
        }
    };

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseMatrix = new Matrix();
        suppMatrix = new Matrix();
        drawMatrix = new Matrix();
        // setImageMatrix only affects drawing under ScaleType.MATRIX.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                handler.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector gives the previous position minus the current one, so the values
                // are negated to get the movement. Drags are ignored while a pinch is in progress.
                if (!scaleDetector.isInProgress()) handler.onDrag(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null when the gesture's down event was not seen.
                if (e1 != null) handler.onFling(e1.getX(), e1.getY(), velocityX, velocityY);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap while zoomed returns to the minimum. Otherwise it zooms to 2.5
                // times the minimum, capped at the maximum, which is 2.5 with the defaults.
                float target = getScale() > minScale ? minScale : Math.min(maxScale, minScale * 2.5f);
                // The target is turned into a factor relative to the current scale, which the
                // handler clamps again.
                handler.onScale(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Single taps are confirmed only after the double-tap timeout, so a double tap
                // never also clicks.
                return performClick();
            }
        });
        // The constructor runs before the view has a size, so this usually leaves identity
        // matrices until onSizeChanged.
        updateBase();
    }

    public void setMaximumScale(float maximumScale) {
        // The maximum never drops below the minimum.
        maxScale = Math.max(minScale, maximumScale);
    }

    public float getMinimumScale() {
        return minScale;
    }

    public float getScale() {
        // The image setters can run from the superclass constructor before the matrices exist, so
        // this and updateBase guard against null.
        if (suppMatrix == null) return minScale;
        suppMatrix.getValues(values);
        // Reads the scale from the matrix's first column, which still works after rotation; a pure
        // scale of 2 gives sqrt(4 + 0) = 2.
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        onScaleChangedListener = listener;
    }

    public void setOnSwipeCloseListener(OnSwipeCloseListener listener) {
        onSwipeCloseListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBase();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBase();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateBase();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change refits the image and drops any zoom.
        updateBase();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image, touches get the default ImageView handling.
        if (getDrawable() == null || scaleDetector == null) return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(swiping || getScale() > minScale || event.getPointerCount() > 1);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && swiping) {
            // Only a release past a quarter of the height finishes; for a 2000 px view that is
            // more than 500 px. A cancel always counts as not finished.
            boolean finish = action == MotionEvent.ACTION_UP && swipeY > getHeight() / 4f;
            swiping = false;
            swipeY = 0f;
            // With a listener set, the view keeps its translation, and the listener must move it
            // back or close it.
            if (onSwipeCloseListener == null) setTranslationY(0f);
            else if (finish) onSwipeCloseListener.onFinish();
            else onSwipeCloseListener.onCancel();
        }
        // Every event is consumed, so clicks come only from the single-tap path.
        return true;
    }

    /**
     * Fits the drawable in the centre of the view and drops any zoom.
     */
    private void updateBase() {
        if (baseMatrix == null) return;
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        suppMatrix.reset();
        // Fits only when both the image and the view have sizes; otherwise the base stays identity
        // until a later call.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    /**
     * Keeps the picture centred on an axis where it is smaller than the view, and its edges outside
     * the view where it is larger, then shows the result.
     */
    private void apply() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            // The correction is added to the supplementary matrix, so it persists into the next
            // gesture, and the draw matrix is then rebuilt from it.
            suppMatrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
        }
        setImageMatrix(drawMatrix);
    }

    private static float correction(float start, float end, int size) {
        // Centres a smaller image; for example, width 600 at 100..700 in a 1000 px view gives
        // (1000 - 600) / 2 - 100 = 100, which moves it to 200..800.
        if (end - start <= size) return (size - (end - start)) / 2f - start;
        // A larger image that leaves a gap at the start is pulled back; for example, 50..1550 in
        // 1000 px gives -50.
        if (start > 0) return -start;
        // A larger image that leaves a gap at the end is pushed forward; for example, -600..900 in
        // 1000 px gives 100.
        if (end < size) return size - end;
        return 0f;
    }
}
