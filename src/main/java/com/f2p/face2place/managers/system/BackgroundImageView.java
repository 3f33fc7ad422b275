/*
 * Shows a center-cropped background image that starts as the bundled drawable and, while polling
 * runs, follows the theme background URL from the app configuration. Every constructor loads the
 * drawable through Glide and then calls start. start runs checkImage on the main thread and
 * reposts itself every second through a single Handler and Runnable. checkImage compares the
 * configured URL with saved_url and reloads the image only when they differ. Attaching to a window
 * resumes the loop, detaching removes the pending tick, and once isStopped is set no further tick
 * is scheduled.
 */
package com.f2p.face2place.managers.system;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.DelegateControllers;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundImageView extends ImageView {
    /**
     * Last background value applied by checkImage. It starts null, so a configuration whose
     * background is also null counts as unchanged, and the drawable loaded by the constructor
     * stays without a second load.
     */
    String saved_url = null;

    public BackgroundImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        // Loads the bundled drawable first so an image shows before any configured URL is known.
        Glide.with(this)
                .load(R.drawable.background)
                .centerCrop()
                .priority(Priority.HIGH)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Clears any background set on the view once the image is ready; returning
                        // false still lets Glide put the drawable into this view.
                        setBackground(null);
                        return false;
                    }
                })
                .into(this);
        // Polling starts here or when the view is attached, if AutoUpdate.isStarted and
        // tabController are set; otherwise the bundled image stays.
        start();
    }

    /**
     * Same setup as the one-argument constructor; layout inflation calls this form.
     */
    public BackgroundImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        Glide.with(this)
                .load(R.drawable.background)
                .centerCrop()
                .priority(Priority.HIGH)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        setBackground(null);
                        return false;
                    }
                })
                .into(this);
        start();
    }

    /**
     * Same setup again, for callers that pass a default style attribute.
     */
    public BackgroundImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.CENTER_CROP);
        Glide.with(this)
                .load(R.drawable.background)
                .centerCrop()
                .priority(Priority.HIGH)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        setBackground(null);
                        return false;
                    }
                })
                .into(this);
        start();
    }

    /**
     * Set by a failed configuration read or by finalize; nothing resets it, so polling stays off
     * afterwards.
     */
    Boolean isStopped = false;

    /**
     * Bound to the main looper, so every tick, and with it each Glide call in checkImage, runs on
     * the UI thread.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can find and drop the pending tick.
     */
    private final Runnable pollTick = this::start;

    /**
     * Runs checkImage and then reschedules itself one second later. The loop ends once
     * isStopped is true or either precondition fails, since no further tick is scheduled. It
     * pauses while the view is detached and runs again when the view is attached.
     */
    void start() {
        if (!isStopped && AutoUpdate.isStarted && DelegateControllers.tabController != null) {
            checkImage();
            // Dropping any pending tick before posting keeps at most one tick queued, even though
            // start runs from both the constructor and onAttachedToWindow.
            pollHandler.removeCallbacks(pollTick);
            pollHandler.postDelayed(pollTick, 1000);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the tick pauses polling while detached; saved_url is kept, so reattaching
        // reloads nothing unless the configured URL changed meanwhile.
        pollHandler.removeCallbacks(pollTick);
        super.onDetachedFromWindow();
    }

    void checkImage() {
        try {
            // Objects.equals treats two nulls as equal. Example: with saved_url "a" and configured
            // "b", "b" is loaded; with saved "a" and configured null, the bundled drawable comes
            // back.
            if(!Objects.equals(AppConfigManager.getInstance().get().getSettings().getTheme().getBackground(), saved_url)) {
                saved_url = AppConfigManager.getInstance().get().getSettings().getTheme().getBackground();
                if (saved_url == null) {
                    Glide.with(this)
                            .load(R.drawable.background)
                            .priority(Priority.HIGH)
                            .centerCrop()
                            .into(this);
                } else {
                    // saved_url is already updated, so an invalid URL is not retried every second;
                    // the current image stays until the configured value changes again.
                    if (Components.isValidURL(saved_url)) {
                        // The bundled drawable serves as the placeholder while loading and as the
                        // image when the download fails.
                        Glide.with(this)
                                .load(saved_url)
                                .placeholder(R.drawable.background)
                                .error(R.drawable.background)
                                .priority(Priority.HIGH)
                                .centerCrop()
                                .into(BackgroundImageView.this);
                    }
                }
            }
        }catch (Exception ignored){
            // Any exception, such as a null anywhere in the configuration chain, sets the flag;
            // start still posts one more tick, which then finds it set and schedules nothing
            // further.
            isStopped = true;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        isStopped = true;
        super.finalize();
    }
}
