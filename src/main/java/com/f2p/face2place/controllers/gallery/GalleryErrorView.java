/*
 * Covers one gallery page with a message view and keeps two flags that decide what a middle tap
 * does. setError fills the flags; reset clears them together with the banner, and the constructor
 * runs reset once. On a tap, retry resets the overlay before calling the holder, so a retry that
 * fails at once can show its new error without it being wiped afterwards. The banner is hidden by
 * a Runnable on the main looper, and every show and every reset first removes the one still
 * pending.
 */
package com.f2p.face2place.controllers.gallery;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.f2p.face2place.R;

/**
 * Error overlay of one gallery page, plus a short banner for transient alerts. With retry on, a
 * tap in the middle half retries: the check-in fetch (galleryDidTapError) or, for content-level
 * errors, the media (galleryDidTapMediaReload). Side taps and taps without retry go to the usual
 * tap zones, and a swipe down closes the gallery.
 */
class GalleryErrorView {

    /**
     * Banner lifetime in milliseconds, as passed to Handler.postDelayed.
     */
    private static final long ALERT_DURATION = 2500;

    GalleryViewHolder holder;
    View error_view;
    TextView error_text;
    TextView timed_alert;

    /**
     * Both flags are read only on a tap, and both are cleared by reset.
     */
    Boolean isRetryOnTap = false;
    Boolean isContentLevel = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper, so the visibility change runs on the UI thread.
     */
    private final Runnable hideAlert = new Runnable() {
        @Override
        public void run() {
            timed_alert.setVisibility(View.GONE);
        }
    };

    GalleryErrorView(GalleryViewHolder holder) {
        this.holder = holder;
        error_view = holder.itemView.findViewById(R.id.error_view);
        error_text = holder.itemView.findViewById(R.id.error_text);
        timed_alert = holder.itemView.findViewById(R.id.timed_alert);

        error_view.setOnTouchListener(new OnGalleryTouchListener(error_view.getContext()) {
            @Override
            public void onSwipeDown() {
                super.onSwipeDown();
                holder.galleryZoomView.close();
            }

            @Override
            public void onClick(MotionEvent event, Boolean isDoubleTapClick) {
                super.onClick(event, isDoubleTapClick);
                // A double tap is left to the base listener; it never retries and never toggles
                // the interface.
                if (isDoubleTapClick) return;
                float width = error_view.getWidth();
                // Middle half, bounds included. For a 400-pixel-wide overlay, x from 100 to 300
                // counts as center and everything else counts as a side tap.
                boolean isCenter = event.getX() >= width / 4F && event.getX() <= width - width / 4F;
                // No retry starts once the gallery is closing; the tap falls through to
                // changeInterface instead.
                if (isRetryOnTap && isCenter && !holder.galleryAdapter.gallery.isNeedClose) retry();
                else holder.galleryZoomView.changeInterface(event, false);
            }
        });
        reset();
    }

    private void retry() {
        // Copied first because reset clears the flag.
        boolean isContent = isContentLevel;
        reset();
        if (isContent) holder.galleryDidTapMediaReload();
        else holder.galleryDidTapError();
    }

    /**
     * A message that cannot be retried.
     */
    void setError(String message) {
        setError(message, false, false);
    }

    void setError(String message, boolean retryOnTap, boolean contentLevel) {
        isRetryOnTap = retryOnTap;
        isContentLevel = contentLevel;
        // The spinner is hidden so it does not show over the message.
        holder.activityIndicator.setVisibility(View.GONE);
        error_text.setText(message);
        error_view.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the banner for a moment; a new alert restarts the countdown.
     */
    void setTimedAlert(String message) {
        handler.removeCallbacks(hideAlert);
        timed_alert.setText(message);
        timed_alert.setVisibility(View.VISIBLE);
        handler.postDelayed(hideAlert, ALERT_DURATION);
    }

    void reset() {
        isRetryOnTap = false;
        isContentLevel = false;
        error_text.setText("");
        error_view.setVisibility(View.GONE);
        handler.removeCallbacks(hideAlert);
        timed_alert.setVisibility(View.GONE);
    }
}
