/*
 * Shows one author page of a ViewPager2 gallery: the author at `index` in the shared
 * gallery.authors list, and that author's current photo, video or map item. The event handlers
 * here lock or unlock the pager, pause or resume playback, and step between items or on to the
 * neighbouring author page. With autoplay on, autoPlayTimer advances photos after 5 s and maps
 * after 8 s. With it off, updateTimer re-runs update every 5 s, and a successful update of an
 * already shown item schedules it again. Failed photo and map loads are retried through
 * repeatCount before an error view appears.
 */
package com.f2p.face2place.controllers.gallery;

import static androidx.viewpager2.widget.ViewPager2.SCROLL_STATE_DRAGGING;
import static androidx.viewpager2.widget.ViewPager2.SCROLL_STATE_SETTLING;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Every holder reads and writes the same galleryAdapter.gallery object (pager, authors,
 * current_index, isAutoPlay, isShowInterface, isCropped, isNeedClose). So a change made on one
 * page, such as toggling the interface or autoplay, is what the next page renders with. Per-page
 * state lives in the fields below and in the three child views, and each child view receives this
 * holder at construction.
 */
class GalleryViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set by appMovedToBackground and cleared by appMovedFromBackground, stop and both slide
     * directions. While it is true, autoTimer and updateTimer return without scheduling, so the
     * page neither advances nor refreshes while the app is hidden.
     */
    Boolean isInBackground = false;
    /**
     * Route to the shared gallery; every read of authors, pager, current_index and the mode flags
     * goes through galleryAdapter.gallery rather than a cached copy.
     */
    GalleryAdapter galleryAdapter;
    /**
     * Position of this page's author in gallery.authors; null until initial runs. Async callbacks
     * capture the index they were started for and compare it with this field and with
     * gallery.current_index. Results that arrive after the holder was rebound, or after the page
     * stopped being current, are dropped.
     */
    Integer index;

    GalleryErrorView galleryErrorView;
    GalleryInterfaceView galleryInterfaceView;
    GalleryZoomView galleryZoomView;

    /**
     * Spinner made visible when a photo or map download starts and in some status or request
     * states. It is hidden when a bitmap is applied or when repeatLoadContent gives up.
     */
    ProgressBar activityIndicator;
    /**
     * Blocking progress overlay, created only by galleryRequest(true). galleryRequest(false)
     * dismisses it, so a false call needs an earlier true call on the same holder.
     */
    KProgressHUD hud;

    /**
     * One-shot timer that advances to the next item in autoplay mode. Every cancel also sets it to
     * null, so a non-null value means an advance is still pending, and the null checks before each
     * cancel skip a timer that was already cleared.
     */
    Timer autoPlayTimer;
    /**
     * One-shot timer that calls update after 5 s in manual mode. It follows the same
     * cancel-then-null rule as autoPlayTimer.
     */
    Timer updateTimer;

    /**
     * Retries spent on the current item. repeatLoadContent increments it and shows the error view
     * once it reaches 3. slide, stop and the exhaustion branch set it back to 0, so each item, and
     * each reload after an exhausted round, gets its own budget.
     */
    Integer repeatCount = 0;

    /**
     * True between galleryHandleLike(true) and galleryHandleLike(false). While it is set, zoom
     * changes and left, right and center taps are ignored. Entering it cancels the pending timers.
     */
    Boolean isInLike = false;
    /**
     * Builds the three child views, passing this holder to each, then finds the spinner in the
     * item view. Nothing is rendered yet, because index stays null until initial is called.
     */
    GalleryViewHolder(@NonNull GalleryAdapter galleryAdapter,@NonNull View view) {
        super(view);
        this.galleryAdapter = galleryAdapter;

        // 2.1. Initial GalleryInterfaceView
        galleryInterfaceView = new GalleryInterfaceView(this);
        // 2.2. Initial GalleryZoomView
        galleryZoomView = new GalleryZoomView(this);
        // 2.3. Initial GalleryErrorView
        galleryErrorView = new GalleryErrorView(this);

        // 2.5. Initial Activity Indicator
        activityIndicator = view.findViewById(R.id.activityIndicator);
    }

    /**
     * 1. INITIAL FUNCTIONS
     */

    void initial(Integer index) {
        // Only records which author this holder shows; prepare does the rendering and must come
        // after this call.
        this.index = index;
    }

    /**
     * 2. EVENT HANDLERS
     */

    void galleryDidZoom(Boolean isZoom) {

        // Can't handle zoom while like is in progress
        if(isInLike) return;

        // Is not right zoom state
        if(galleryAdapter.gallery.pager.isUserInputEnabled() == !isZoom) return;

        // Is showing comment
        if(galleryInterfaceView.galleryCommentView.isInShowComment) return;

        // Lock pager while zoomed and pause playback
        galleryAdapter.gallery.pager.setUserInputEnabled(!isZoom);
        // The guards above skip the zoom change during a like or while the comment is open. The
        // pager check drops repeated events, because pager input already equals !isZoom once that
        // zoom state has been applied. Example: zooming in with input already disabled gives false
        // == false, so the method returns. Otherwise the pager is locked while zoomed, and
        // galleryDidPause runs with isZoom true so the interface stays unclickable and playback
        // stays paused until the zoom is fully gone.
        galleryDidPause(isZoom, true);
    }

    /**
     * Pauses or resumes the current item. is_pause chooses the direction, and isZoom marks calls
     * from the zoom flow, which change clickability differently and may be deferred. Pausing
     * cancels autoPlayTimer and pauses a video. Resuming plays a video and, in autoplay mode,
     * restarts the animation and the timer, the timer for photo and map items only.
     */
    void galleryDidPause(Boolean is_pause, Boolean isZoom) {
        if(!is_pause && isZoom) {
            if(!galleryZoomView.isActivated) return;

            // A zoom resume is dropped when the zoom view is not activated. While the pager is
            // still being dragged or settling, the same call is retried 100 ms later, posted to
            // the main looper, until the swipe has finished.
            if(galleryAdapter.gallery.pager.getScrollState() == SCROLL_STATE_DRAGGING || galleryAdapter.gallery.pager.getScrollState() == SCROLL_STATE_SETTLING) {
                TimerTask task = new TimerTask() {
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(() -> galleryDidPause(is_pause, isZoom));
                    }
                };
                // Each retry builds its own one-shot non-daemon Timer. The Timer is not stored in
                // a field, so the paths that cancel autoPlayTimer or updateTimer do not cancel it.
                new Timer(false).schedule(task, 100);
                return;
            }
        }

        // Zoom-driven calls make the interface clickable only on resume, and a resume while the
        // photo is still zoomed returns here, leaving playback paused. Calls from other sources
        // always make the interface clickable.
        if(isZoom) {
            galleryInterfaceView.clickable(!is_pause);
            if(!is_pause && galleryZoomView.hasZoomed()) return;
        }
        else galleryInterfaceView.clickable(true);

        if(is_pause) {
            // 00. Pause timer
            if(autoPlayTimer != null) {
                autoPlayTimer.cancel();
                autoPlayTimer = null;
            }

            // 01. Pause auto play animation
            if(galleryAdapter.gallery.isAutoPlay) {
                galleryInterfaceView.update(false);
            }

            // 02. Pause video
            if(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.video) {
                // The current item is always looked up as authors[index].content[contentPosition];
                // the player is touched only for video items.
                galleryZoomView.player.setPlayWhenReady(false);
            }
        } else {
            // 01. Play video
            if(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.video) {
                galleryZoomView.player.setPlayWhenReady(true);
            }

            // 02. Resume animation
            if(!galleryAdapter.gallery.isAutoPlay) return;
            // Reached only in autoplay mode, because manual mode returns just above after resuming
            // a video, restarting no animation and no timer.
            galleryInterfaceView.update(true);

            // 03. Resume timer
            if(!galleryZoomView.isActivated) return;
            // Video items get no autoplay timer here; only photo and map items are scheduled, and
            // only while the zoom view is activated.
            if(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() != GalleryData.ContentType.photo &&  galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() != GalleryData.ContentType.map) return;
            // need_schedule true waits the full delay again rather than sliding at once, so a
            // resume restarts the countdown from zero.
            autoTimer(true, index);
        }
    }

    /**
     * Handles a tap zone. An open comment takes priority: the tap only closes it, whatever the
     * zone. During a like the tap is ignored. Otherwise left steps back, right steps forward, and
     * center toggles the interface.
     */
    void galleryDidChangeInterface(GalleryData.InterfaceDirection action) {
        // 1. Close comment
        if(galleryInterfaceView.galleryCommentView.isInShowComment) {
            galleryInterfaceView.galleryCommentView.handleComment();
            return;
        }

        // 2. Can't handle action while like is in progress
        if(isInLike) return;

        switch (action) {
            case left:
                slide(false);
                break;
            case right:
                slide(true);
                break;
            case center:
                // The visibility is stored in the shared gallery.isShowInterface, so slide and
                // prepareInterface render the next item or page with the same choice.
                if(galleryAdapter.gallery.isShowInterface) {
                    galleryInterfaceView.visible(false);
                    galleryAdapter.gallery.isShowInterface = false;
                } else {
                    galleryInterfaceView.visible(true);
                    galleryAdapter.gallery.isShowInterface = true;
                }
                break;
        }
    }

    /**
     * status true locks pager input and pauses the content through galleryDidPause(status, false),
     * and false reverses both. When the photo is zoomed, only the interface part toggles, leaving
     * pager input and playback as the zoom handling set them.
     */
    void galleryHandleComment(Boolean status) {
        // Zoomed photo, pager does not locked
        if(galleryZoomView.hasZoomed()) {
            galleryInterfaceView.showHideWithoutComment(status);
            return;
        }

        galleryAdapter.gallery.pager.setUserInputEnabled(!status);
        galleryInterfaceView.showHideWithoutComment(status);
        galleryDidPause(status, false);
    }

    /**
     * Enters or leaves like mode; a repeated status is ignored, so timers are not restarted twice.
     * Entering cancels the update timer and, in autoplay mode, the autoplay timer. Leaving
     * restarts the timer that matches the mode, and only while the zoom view is activated.
     */
    void galleryHandleLike(Boolean status) {
        if(status == isInLike) return;

        isInLike = status;

        if(status) {
            // Stop update timer
            if(updateTimer != null) {
                updateTimer.cancel();
                updateTimer = null;
            }

            // Stop auto timer
            if(galleryAdapter.gallery.isAutoPlay) {
                if(autoPlayTimer != null) {
                    autoPlayTimer.cancel();
                    autoPlayTimer = null;
                }
            }
        } else {
            // Start timer for autoplay
            if(galleryAdapter.gallery.isAutoPlay) {
                if(galleryZoomView.isActivated) {
                    // Autoplay resumes only for photo and map items; a video item gets no timer
                    // here.
                    if(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.photo || galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.map) {
                        autoTimer(true, index);
                    }
                }
            } else {
                // Start update timer
                if(galleryZoomView.isActivated) updateTimer(index);
            }
        }
    }

    void galleryDidTapError() {
        // Reload and show activity indicator
        update(index);
        // Retries the author info request through update, and the spinner shows while that request
        // is pending.
        activityIndicator.setVisibility(View.VISIBLE);
    }

    void galleryDidTapMediaReload() {
        // When the media error came from repeatLoadContent, the counter was reset to 0 as the
        // error appeared. So this call starts a fresh round of loads before the error can show
        // again.
        repeatLoadContent(index);
    }

    void galleryDidChangeContentMode() {
        // Flips the cropped mode through GalleryHandler.setCropped, passes the new flag to the
        // zoom view and refreshes the interface. It is ignored while the zoom view is not
        // activated.
        if(galleryZoomView.isActivated) {
            GalleryHandler.setCropped(galleryAdapter.gallery, !galleryAdapter.gallery.isCropped);
            galleryZoomView.update_content_mode(galleryAdapter.gallery.isCropped, true);
            galleryInterfaceView.update(galleryAdapter.gallery.isAutoPlay);
        }
    }

    /**
     * Switches between autoplay and manual mode and is refused while zoomed or during a like. Both
     * timers are cancelled first, so the old mode's timer cannot fire after the switch. Then the
     * flag is flipped through GalleryHandler.setAutoPlay and the timer for the new mode starts,
     * the autoplay timer only for photo and map items.
     */
    void galleryDidChangeAutoPlayMode() {
        // Can't handle action because zoom or like
        if(galleryZoomView.hasZoomed() || isInLike) return;

        // Remove timers
        if(autoPlayTimer != null) {
            autoPlayTimer.cancel();
            autoPlayTimer = null;
        }

        // Remove timers
        if(updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        // Change parameters
        GalleryHandler.setAutoPlay(galleryAdapter.gallery, !galleryAdapter.gallery.isAutoPlay);
        // Reads the flag back after setAutoPlay, so the interface shows the new mode.
        galleryInterfaceView.update(galleryAdapter.gallery.isAutoPlay);

        if(galleryAdapter.gallery.isAutoPlay) {
            // Start timer for autoplay
            if(galleryZoomView.isActivated) {
                if(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.photo || galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.map) {
                    autoTimer(true, index);
                }
            }
        } else {
            // Start update timer
            if(galleryZoomView.isActivated) updateTimer(index);
        }
    }

    /**
     * Wraps a blocking request: true shows a non-cancellable, dimmed spinner overlay, and false
     * dismisses it and refreshes the comment view. In both cases the content is paused or resumed
     * to match, unless zoom or an open comment already governs the pause state.
     */
    void galleryRequest(Boolean active) {
        if(active) {
            hud = KProgressHUD.create(itemView.getContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setBackgroundColor(Color.parseColor("#2B2A2A"))
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f).show();
        } else {
            // Dereferences hud, so this branch relies on an earlier galleryRequest(true).
            if (hud.isShowing()) hud.dismiss();
            galleryInterfaceView.galleryCommentView.update();
        }

        if(!galleryZoomView.hasZoomed() && !galleryInterfaceView.galleryCommentView.isInShowComment) this.galleryDidPause(active, false);
    }

    /**
     * 3. HELPER FUNCTIONS
     */

    // 3.1 SWIPE FUNCTION
    void slide(Boolean isForward) {
        // Moves one item within the author's content or, at either end, to the neighbouring author
        // page via pager.setCurrentItem. With no neighbour, the first or last page toggles the
        // interface through the center action, which still obeys the comment and like checks.
        // Example: with 3 items at position 2, moving forward gives size 3 == 2 + 1, so the pager
        // goes to index + 1.
        if(isForward) {
            // 01. Content is empty
            if(galleryAdapter.gallery.authors.get(index).getContent() == null) {
                // With null content there are no items to step through, so the step goes straight
                // to the neighbouring author.
                if(galleryAdapter.gallery.authors.size() - 1 >= index + 1) galleryAdapter.gallery.pager.setCurrentItem(index + 1, true);
                else galleryDidChangeInterface(GalleryData.InterfaceDirection.center);
                return;
            }

            // 02 Last in content
            if(!(galleryAdapter.gallery.authors.get(index).getContent().size() != galleryAdapter.gallery.authors.get(index).getContentPosition() + 1)) {
                // 02.1 Move to the next author
                if(galleryAdapter.gallery.authors.size() - 1 >= index + 1) galleryAdapter.gallery.pager.setCurrentItem(index + 1, true);
                else galleryDidChangeInterface(GalleryData.InterfaceDirection.center);
                return;
            }

            // 03 RELOAD
            // 03.1 Reset repeat count
            repeatCount = 0;

            // 03.2 Reset pre-conditions
            galleryZoomView.reset();
            // Retries, zoom, error view and both timers belong to the item being left. They are
            // cleared before the position changes, so nothing started for the old item acts on the
            // new one.
            galleryErrorView.reset();

            // 03.3 Stop timer
            if(autoPlayTimer != null) {
                autoPlayTimer.cancel();
                autoPlayTimer = null;
            }

            if(updateTimer != null) {
                updateTimer.cancel();
                updateTimer = null;
            }

            // 03.4 Changing stats
            isInBackground = false;
            galleryInterfaceView.reset();
            // The position changes after the interface reset and before show, which reads it to
            // pick the new item.
            galleryAdapter.gallery.authors.get(index).setContentPosition(galleryAdapter.gallery.authors.get(index).getContentPosition() + 1);

            // 03.5 Render content
            show();

            // 03.6 Render interface
            galleryInterfaceView.visible(galleryAdapter.gallery.isShowInterface);
        } else {
            // 01. Content is empty
            if(galleryAdapter.gallery.authors.get(index).getContent() == null) {
                // Backward mirror: index - 1 must stay >= 0 to move to the previous author page.
                if(index - 1 >= 0) galleryAdapter.gallery.pager.setCurrentItem(index - 1, true);
                else galleryDidChangeInterface(GalleryData.InterfaceDirection.center);
                return;
            }

            // 01. First in content
            if(galleryAdapter.gallery.authors.get(index).getContentPosition() == 0) {
                // 02.1 Move to the previous author
                if(index - 1 >= 0) galleryAdapter.gallery.pager.setCurrentItem(index - 1, true);
                else galleryDidChangeInterface(GalleryData.InterfaceDirection.center);
                return;
            }

            // 03. Reset repeat count
            repeatCount = 0;

            // 04. Reset pre-conditions
            galleryZoomView.reset();
            galleryErrorView.reset();

            // 05. Stop timer
            if(autoPlayTimer != null) {
                autoPlayTimer.cancel();
                autoPlayTimer = null;
            }

            if(updateTimer != null) {
                updateTimer.cancel();
                updateTimer = null;
            }

            // 06. Changing stats
            isInBackground = false;
            galleryInterfaceView.reset();
            // Position 0 was handled above, so this decrement never goes below 0.
            galleryAdapter.gallery.authors.get(index).setContentPosition(galleryAdapter.gallery.authors.get(index).getContentPosition() - 1);

            // 07. Render content
            show();

            // 08. Render interface
            galleryInterfaceView.visible(galleryAdapter.gallery.isShowInterface);
        }
    }

    // 3.2 SHOW CONTENT
    void show() {
        // Renders the current item. The photo view's tag, or the video surface's tag, holds the
        // URL that is shown or being loaded. A visible view with a matching tag counts as already
        // showing the item, and then only the refresh timer is scheduled. Otherwise the tag is set
        // before the load starts, so every async callback can compare it with the current item's
        // URL and drop stale results. Afterwards the comment, avatars, timestamp, place name,
        // child views and counter are refreshed.
        if (!galleryZoomView.isActivated) galleryInterfaceView.showHideWithoutAutoPlay(false);

        // 03.1 Image content
        if(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.photo) {
            // 03.1.1 Content exist
            if(!(galleryZoomView.photo.getVisibility() == View.GONE) && galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl())) {
                // Same photo already in place: no new download, only the manual-mode refresh is
                // scheduled (updateTimer returns at once in autoplay mode).
                updateTimer(index);
            } else {
                // 03.1.2 Show content
                galleryZoomView.zoom_surface.setVisibility(View.GONE);
                galleryZoomView.photo.setTag(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl());
                activityIndicator.setVisibility(View.VISIBLE);
                try {
                    // Requests a screen-sized bitmap with full disk caching and high priority.
                    // preload() attaches no view, so the bitmap reaches the screen only through
                    // onResourceReady below. Returning true from both callbacks marks the event as
                    // handled for Glide.
                    Glide.with(itemView).asBitmap()
                            .load(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.HIGH)
                            .override((int) Components.getScreenWidth(galleryAdapter.gallery.navigation_controller), Components.getScreenHeight(galleryAdapter.gallery.navigation_controller))
                            .listener(new RequestListener<Bitmap>() {
                                // A failed download is retried only if the author still has
                                // content, the current item is still a photo and the tag still
                                // matches its URL. Failures of an item the user has already left
                                // are therefore ignored.
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Bitmap> target, boolean b) {
                                    // Post pone
                                    if(galleryAdapter.gallery.authors.get(index).getContent() != null && galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.photo) {
                                        if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl())) {
                                            repeatLoadContent(index);
                                        }
                                    }

                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
                                    // Runs the same staleness check as on failure before drawing.
                                    // The photo view receives a mutable copy of the delivered
                                    // bitmap. The background view is filled by a second request
                                    // for the same tag with onlyRetrieveFromCache, so it uses
                                    // cached data only and makes no network request.
                                    try {
                                        // Post pone
                                        if(galleryAdapter.gallery.authors.get(index).getContent() != null && galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.photo) {
                                            if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl())) {
                                                activityIndicator.setVisibility(View.GONE);
                                                Bitmap new_bitmap = bitmap.copy(bitmap.getConfig(), true);

                                                // Update main photo
                                                galleryZoomView.photo.setImage(ImageSource.bitmap(new_bitmap));

                                                // Add blure to background
                                                Glide.with(itemView).load(galleryZoomView.photo.getTag())
                                                        .onlyRetrieveFromCache(true)
                                                        .override((int) Components.getScreenWidth(galleryAdapter.gallery.navigation_controller), Components.getScreenHeight(galleryAdapter.gallery.navigation_controller))
                                                        .into(galleryZoomView.blure_background);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Post pone
                                        try {
                                            // An exception while drawing counts as a failed load
                                            // and goes to the same retry, under the same item and
                                            // tag checks. An exception during those checks is
                                            // swallowed.
                                            if(galleryAdapter.gallery.authors.get(index).getContent() != null && galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.photo) {
                                                if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl())) {
                                                    repeatLoadContent(index);
                                                }
                                            }
                                        } catch (Exception ignored) {}
                                    }

                                    return true;
                                }
                            }).preload();
                    // The photo is made visible as soon as the request is issued, before any
                    // bitmap arrives. A later show for the same URL therefore treats the item as
                    // present even while it is still loading.
                    galleryZoomView.photo.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // A synchronous exception while building the request is also routed to
                    // repeatLoadContent.
                    try {
                        if(galleryAdapter.gallery.authors.get(index).getContent() != null && galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.photo) {
                            if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl())) {
                                repeatLoadContent(index);
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
        }

        // 03.2 Video content
        else if(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.video) {
            // 03.2.1 Content exist
            if(!(galleryZoomView.zoom_surface.getVisibility() == View.GONE) && galleryZoomView.zoom_surface.getTag().toString().equals(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl())) {
                // A video whose surface is visible and tagged with the same URL only schedules the
                // refresh.
                updateTimer(index);
            } else {
                // 03.2.2 Show content
                galleryZoomView.photo.setVisibility(View.GONE);
                galleryZoomView.zoom_surface.setTag(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl());
                // The surface is tagged with the URL before player_url is called, so later show
                // and retry checks can compare against it.
                galleryZoomView.player_url();
            }
        }

        // 03.3 Map content
        else if(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.map) {
            // 03.3.1 Content exist
            if(!(galleryZoomView.photo.getVisibility() == View.GONE) && galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl())) {
                // Map items reuse the photo view and its tag, so the same-URL check works as it
                // does for photos.
                updateTimer(index);
            }
            // 03.3.2 Show content
            else {
                galleryZoomView.zoom_surface.setVisibility(View.GONE);
                galleryZoomView.photo.setTag(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl());
                activityIndicator.setVisibility(View.VISIBLE);

                try {
                    // Unlike the photo request, no disk cache strategy or priority is set here, so
                    // Glide's defaults apply. The listener logic mirrors the photo path but checks
                    // for the map type.
                    Glide.with(itemView).asBitmap()
                            .load(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl())
                            .override((int) Components.getScreenWidth(galleryAdapter.gallery.navigation_controller), Components.getScreenHeight(galleryAdapter.gallery.navigation_controller))
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Bitmap> target, boolean b) {
                                    // Post pone
                                    if(galleryAdapter.gallery.authors.get(index).getContent() != null && galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.map) {
                                        if (galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl())) {
                                            repeatLoadContent(index);
                                        }
                                    }

                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
                                    try {
                                        // Post pone
                                        if(galleryAdapter.gallery.authors.get(index).getContent() != null && galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.map) {
                                            if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl())) {
                                                // A map bitmap also sets isAlwaysCropped on the zoom
                                                // view, and no blurred background request is made
                                                // for maps.
                                                activityIndicator.setVisibility(View.GONE);

                                                // Set image is always `isCropped`
                                                galleryZoomView.isAlwaysCropped = true;

                                                Bitmap new_bitmap = bitmap.copy(bitmap.getConfig(), true);
                                                galleryZoomView.photo.setImage(ImageSource.bitmap(new_bitmap));
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Post pone
                                        try {
                                            if(galleryAdapter.gallery.authors.get(index).getContent() != null && galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.map) {
                                                if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl())) {
                                                    repeatLoadContent(index);
                                                }
                                            }
                                        } catch (Exception ignored) {}
                                    }

                                    return true;
                                }
                            }).preload();
                    // As for photos, the view is visible from the moment the request is issued.
                    galleryZoomView.photo.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    try {
                        if(galleryAdapter.gallery.authors.get(index).getContent() != null && galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.map) {
                            if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getUrl())) {
                                repeatLoadContent(index);
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
        }

        // 04. Set comment
        if(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getComment() != null) {
            // The comment is rebuilt only when its text differs from original_text, so moving
            // between items with identical text keeps the current layout. Empty or null text
            // resets the comment view instead.
            if(!galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getComment().isEmpty()) {
                if(!(galleryInterfaceView.galleryCommentView.original_text.equals(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getComment()))) {
                    galleryInterfaceView.galleryCommentView.reset();

                    // Restart stat
                    galleryInterfaceView.galleryCommentView.original_text = galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getComment();
                    // The full text is set first so the TextView can lay it out. The line count is
                    // read in a posted runnable, because getLineCount and getLayout reflect the
                    // new text only after layout.
                    galleryInterfaceView.galleryCommentView.comment.setText(galleryInterfaceView.galleryCommentView.original_text);
                    galleryInterfaceView.galleryCommentView.comment.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Get number of lines
                                galleryInterfaceView.galleryCommentView.lines = galleryInterfaceView.galleryCommentView.comment.getLineCount();

                                // Handle size of lines
                                if(galleryInterfaceView.galleryCommentView.lines > 3) {
                                    // Get hide portion of text
                                    Layout layout = galleryInterfaceView.galleryCommentView.comment.getLayout();
                                    // Truncates to three lines: end is the visible end of the
                                    // third line, and the kept prefix leaves room for the three
                                    // dots and the suffix. Example: end 120 with the
                                    // four-character suffix keeps 120 - 4 - 3 = 113 characters,
                                    // and 113 + 3 + 4 = 120 characters fit where the third line
                                    // ended.
                                    int end = layout.getLineVisibleEnd(2);

                                    // Update comment
                                    galleryInterfaceView.galleryCommentView.comment.setMaxLines(3);

                                    // Create hidden text
                                    String view_full_comment = " " + "еще";
                                    // If end is below 7 the substring call throws. The catch below
                                    // swallows it, leaving the full text with maxLines already set
                                    // to 3.
                                    String modified_comment = galleryInterfaceView.galleryCommentView.original_text.substring(0, end - view_full_comment.length() - 3) + "..." + view_full_comment;

                                    // Update hidden text
                                    SpannableString new_comment = new SpannableString(modified_comment);
                                    String goal = "еще";
                                    // The local index shadows the field. lastIndexOf finds the
                                    // suffix word at the end, and the span gives its three
                                    // characters a separate colour.
                                    int index = modified_comment.lastIndexOf(goal);
                                    new_comment.setSpan(new ForegroundColorSpan(Color.parseColor("#39A5DA")), index, index + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    // Update main comment
                                    galleryInterfaceView.galleryCommentView.comment.setText(new_comment);
                                    // In both branches handleComment is called while the comment
                                    // view is in its shown state, after the new text is in place.
                                    if(galleryInterfaceView.galleryCommentView.isInShowComment) galleryInterfaceView.galleryCommentView.handleComment();
                                } else {
                                    if(galleryInterfaceView.galleryCommentView.isInShowComment) galleryInterfaceView.galleryCommentView.handleComment();
                                }

                                // Update comment
                                galleryInterfaceView.galleryCommentView.update_size();
                            } catch (Exception ignored) {}
                        }
                    });
                }
            } else {
                // Empty comment text resets the comment view, and so does a null comment in the
                // else branch below.
                galleryInterfaceView.galleryCommentView.reset();
            }
        } else {
            galleryInterfaceView.galleryCommentView.reset();
        }

        // 05. Update user info
        try {
            // Avatars load without a listener. Any exception while starting these requests is
            // ignored, so the rest of the item still renders.
            Glide.with(itemView).load(galleryAdapter.gallery.authors.get(index).getUserAvatar()).into(galleryInterfaceView.user_avatar);

            Glide.with(itemView).load(galleryAdapter.gallery.authors.get(index).getPlaceAvatar()).into(galleryInterfaceView.galleryCommentView.place_avatar);
        } catch (Exception ignored) {}

        // 06. Update time stamp
        galleryInterfaceView.timestamp.setText(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getTimeStamp());

        // 07. Update place info
        galleryInterfaceView.galleryCommentView.place_name.setText(galleryAdapter.gallery.authors.get(index).getPlaceName());
        // requestLayout after the name change makes the place name measure again for the new text.
        galleryInterfaceView.galleryCommentView.place_name.requestLayout();

        // 08. Update galleryCommentView
        galleryInterfaceView.galleryCommentView.update();

        // 08.1 Update gallery like view
        galleryInterfaceView.galleryLikeView.update();

        // 08.2 Update gallery user comments view
        galleryInterfaceView.galleryUserCommentsView.update();

        // 09. Update counter
        if(galleryAdapter.gallery.authors.get(index).getContent().size() > 1) {
            // The counter text is position + 1 over the item count, for example position 1 of 4
            // items gives 2/4, and it is rewritten only when the text changes. With one item the
            // counter becomes invisible but keeps its space.
            if(!String.format("%d/%d", galleryAdapter.gallery.authors.get(index).getContentPosition() + 1, galleryAdapter.gallery.authors.get(index).getContent().size()).equals(galleryInterfaceView.counter.getText().toString())) {
                galleryInterfaceView.counter.setVisibility(View.VISIBLE);
                galleryInterfaceView.counter.setText(String.format("%d/%d", galleryAdapter.gallery.authors.get(index).getContentPosition() + 1, galleryAdapter.gallery.authors.get(index).getContent().size()));
            }
        } else {
            galleryInterfaceView.counter.setVisibility(View.INVISIBLE);
        }
    }

    // 3.3 RENDER INTERFACE
    void prepareInterface(Boolean isSelected) {
        // Renders according to the author's load status. isSelected true, as prepare passes it,
        // first resets and refreshes the interface and lets loading, error and broken authors
        // whose content exists render. false comes from a failed update callback and only updates
        // the status-driven views. ready always renders.
        if(isSelected) {
            galleryInterfaceView.reset();
            galleryInterfaceView.update(galleryAdapter.gallery.isAutoPlay);
        }

        switch (galleryAdapter.gallery.authors.get(index).getStatus()) {
            case none: {
                activityIndicator.setVisibility(View.VISIBLE);
                break;
            }

            // While loading, the spinner shows only if no content exists yet; content from an
            // earlier load is rendered when selected.
            case loading: {
                // Show activity indicator
                if(galleryAdapter.gallery.authors.get(index).getContent() == null) activityIndicator.setVisibility(View.VISIBLE);

                // Update
                if(galleryAdapter.gallery.authors.get(index).getContent() != null && isSelected) show();
                break;
            }

            case error: {
                // Add Error
                if(galleryAdapter.gallery.authors.get(index).getContent() == null) {
                    // An error without content shows a message view with flags true, false, while
                    // the media errors in repeatLoadContent pass true, true.
                    galleryErrorView.setError("Не удалось загрузить чекин. Нажмите, чтобы попробовать еще раз", true, false);
                } else {
                    // Update
                    if (isSelected) show();
                }
                break;
            }

            case broken: {
                // Add Error
                if(galleryAdapter.gallery.authors.get(index).getContent() == null) {
                    // A broken author without content shows its message through the one-argument
                    // setError.
                    galleryErrorView.setError("Нет информации о чекине");
                } else {
                    // Update
                    if (isSelected) show();
                }
                break;
            }

            case ready: {
                // Update
                show();
                break;
            }
        }

        // Fix auto play mode
        if(galleryAdapter.gallery.isAutoPlay) {
            // The autoplay button icon follows the shared flag on each render: pause while
            // autoplay is on, play otherwise.
            galleryInterfaceView.auto_play.setBackgroundResource(R.drawable.icon_gallery_pause);
        } else {
            galleryInterfaceView.auto_play.setBackgroundResource(R.drawable.icon_gallery_play);
        }

        // Fix interface visibility
        if(galleryAdapter.gallery.isShowInterface) {
            // Visibility comes from the shared flag, so this page matches whatever the last center
            // tap chose on any page.
            galleryInterfaceView.visible(true);
        } else {
            galleryInterfaceView.visible(false);
        }
    }

    /**
     * First render after initial; it returns at once while index is still null.
     */
    void prepare() {
        if(index == null) return;

        // With a single author the autoplay button is dimmed and made unclickable.
        if(galleryAdapter.gallery.authors.size() == 1) {
            galleryInterfaceView.auto_play.setAlpha(0.5f);
            galleryInterfaceView.auto_play.setClickable(false);
        }

        prepareInterface(true);
        // The interface is rendered from the current status first, then update fetches author info
        // and renders again when the request completes.
        update(index);
    }

    void update(@NonNull Integer index) {
        // Registers the completion callback on GalleryHandler, then requests info for this index
        // with false as the third argument. The callback ignores results for another index or for
        // a page that is not current. On success it renders the item with show; on failure it
        // re-renders the status views with prepareInterface(false).
        GalleryHandler.setCompletionListener(new GalleryHandler.OnCompletionListener() {
            @Override
            public void completion(Boolean is_success, Integer get_index) {
                // The parameter shadows the field, so the outer field is named explicitly here.
                if(!GalleryViewHolder.this.index.equals(get_index)) return;
                if(!galleryAdapter.gallery.current_index.equals(get_index)) return;
                if(is_success) show();
                else prepareInterface(false);
            }
        });
        GalleryHandler.getInfo(galleryAdapter.gallery, index, false);
    }

    void start() {
        // Makes this page the current one. A repeated call for the index that is already current
        // returns at once, so playback and the timer are not restarted. Setting current_index
        // makes callbacks started by other pages drop their results.
        if(galleryAdapter.gallery.current_index.equals(index)) return;
        galleryAdapter.gallery.current_index = index;

        // An author whose content is still null starts nothing. A video plays unless the comment
        // is open. Photo and map items start the autoplay timer when the zoom view is activated,
        // and autoTimer itself checks the mode.
        if(galleryAdapter.gallery.authors.get(index).getContent() != null) {
            if(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.video) {
                if(!galleryInterfaceView.galleryCommentView.isInShowComment) galleryZoomView.player.setPlayWhenReady(true);
            } else {
                if(galleryZoomView.isActivated) autoTimer(true, index);
            }
        }
    }

    /**
     * Leaves the page: clears retries, zoom, the error view and both timers. It also clears
     * isInBackground, so the page starts in the foreground state next time. current_index is not
     * changed here.
     */
    void stop() {
        // Reset repeat count
        repeatCount = 0;

        // Reset pre-conditions
        galleryZoomView.reset();
        galleryErrorView.reset();

        // Stop auto timer
        if(autoPlayTimer != null) {
            autoPlayTimer.cancel();
            autoPlayTimer = null;
        }

        // Stop timer
        if(updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        isInBackground = false;
    }

    void autoTimer(Boolean need_schedule, Integer get_index) {
        // Guards: the index must still be this holder's and the current page, the app in the
        // foreground, autoplay on, the gallery not closing and the zoom view activated. Any failed
        // check schedules nothing.
        if (!get_index.equals(this.index)) return;
        if(isInBackground) return;
        if(!galleryAdapter.gallery.isAutoPlay) return;
        if(galleryAdapter.gallery.isNeedClose) return;
        if(!galleryZoomView.isActivated) return;
        if (!galleryAdapter.gallery.current_index.equals(get_index)) return;

        if(need_schedule) {
            // A pending advance is cancelled first, so at most one advance is pending per holder.
            if(autoPlayTimer != null) {
                autoPlayTimer.cancel();
                autoPlayTimer = null;
            }
            long delay;
            // Maps stay for 8000 ms; photos and other items stay for 5000 ms.
            if (galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.map) delay = 8000L;
            else delay = 5000L;
            autoPlayTimer = new Timer(false);

            // Handler() binds to the calling thread's Looper, so slide runs back on that thread
            // rather than on the Timer thread. autoTimer therefore has to be called from a Looper
            // thread such as the main thread.
            final Handler handler = new Handler();
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    handler.post(() -> slide(true));
                }
            };
            autoPlayTimer.schedule(timerTask, delay);
        } else {
            // need_schedule false skips the delay and advances immediately.
            slide(true);
        }
    }

    /**
     * Going to background raises the flag so neither timer can be rescheduled, cancels both timers
     * and stops the autoplay animation. A video is paused only when no comment is open, nothing is
     * zoomed, the zoom view is activated and the author has content.
     */
    public void appMovedToBackground() {
        isInBackground = true;

        if(autoPlayTimer != null) {
            autoPlayTimer.cancel();
            autoPlayTimer = null;
        }

        if(updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        galleryInterfaceView.update(false);
        if(!galleryInterfaceView.galleryCommentView.isInShowComment && !galleryZoomView.hasZoomed() && galleryZoomView.isActivated)
            if(galleryAdapter.gallery.authors.get(index).getContent() != null)
                if(galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.video)
                    galleryZoomView.player.setPlayWhenReady(false);
    }

    /**
     * Returning to foreground: unless the comment is open, and only while the zoom view is
     * activated, autoplay mode restarts the animation and the timer for photo or map items. A
     * video resumes when not zoomed.
     */
    public void appMovedFromBackground() {
        isInBackground = false;

        if(!galleryInterfaceView.galleryCommentView.isInShowComment)
            if (galleryZoomView.isActivated) {
                if (galleryAdapter.gallery.isAutoPlay && !galleryZoomView.hasZoomed()) {
                    galleryInterfaceView.update(true);

                    // Image, photo
                    if (galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.photo || galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.map) {
                        autoTimer(true, index);
                    }
                }

                // Video
                if(!galleryZoomView.hasZoomed() && galleryAdapter.gallery.authors.get(index).getContent() != null) {
                    if (galleryAdapter.gallery.authors.get(index).getContent().get(galleryAdapter.gallery.authors.get(index).getContentPosition()).getType() == GalleryData.ContentType.video) {
                        galleryZoomView.player.setPlayWhenReady(true);
                    }
                }
            }

        // Runs even while the comment is open; only manual mode with an activated zoom view calls
        // update, whose successful show of the same item schedules updateTimer again.
        if(galleryZoomView.isActivated && !galleryAdapter.gallery.isAutoPlay) update(index);
    }

    /**
     * Retries loading the current item, and drops calls for an index that is no longer this
     * holder's or no longer current. Trace: the first failure sees 0 and reloads with count 1,
     * then 2, then 3. The next failure sees 3, resets the count to 0, hides the spinner and shows
     * the error message for the item type. Three retries follow the first attempt.
     */
    void repeatLoadContent(@NonNull Integer get_index) {
        if(!get_index.equals(index)) return;
        if(!galleryAdapter.gallery.current_index.equals(get_index)) return;

        if (repeatCount == 3) {
            // Reset counter
            repeatCount = 0;

            // Stop activity indicator
            activityIndicator.setVisibility(View.GONE);

            // Show error for updating
            if (galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.photo) {
                galleryErrorView.setError("Не удалось загрузить фото.\nНажмите, чтобы попробовать еще раз",true, true);
            } else if (galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.video) {
                galleryErrorView.setError("Не удалось загрузить видео.\nНажмите, чтобы попробовать еще раз",true, true);
            } else if (galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.map) {
                galleryErrorView.setError("Не удалось загрузить местоположение.\nНажмите, чтобы попробовать еще раз",true, true);
            }
            return;
        }
        // Counted before the reload starts, so a synchronous failure inside the reload already
        // sees the new value.
        repeatCount += 1;

        // 3.8.3 Reset pre-conditions
        galleryZoomView.reset();

        // After the zoom view reset, a photo is reloaded only if its view is hidden or tagged with
        // a different URL. The request itself matches the one in show.
        if(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.photo) {
            if(galleryZoomView.photo.getVisibility() == View.GONE || !galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl())) {
                // 3.8.3.1 Show content
                galleryZoomView.zoom_surface.setVisibility(View.GONE);
                galleryZoomView.photo.setTag(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl());
                activityIndicator.setVisibility(View.VISIBLE);

                try {
                    Glide.with(itemView).asBitmap()
                            .load(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.HIGH)
                            .override((int) Components.getScreenWidth(galleryAdapter.gallery.navigation_controller), Components.getScreenHeight(galleryAdapter.gallery.navigation_controller))
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Bitmap> target, boolean b) {
                                    // Post pone
                                    if(galleryAdapter.gallery.authors.get(get_index).getContent() != null && galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.photo) {
                                        if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl())) {
                                            repeatLoadContent(get_index);
                                        }
                                    }

                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
                                    try {
                                        // Post pone
                                        if(galleryAdapter.gallery.authors.get(get_index).getContent() != null && galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.photo) {
                                            if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl())) {

                                                // Post pone
                                                if(!get_index.equals(index)) return true;
                                                if(!galleryAdapter.gallery.current_index.equals(get_index)) return true;

                                                // Stop loading indicator
                                                activityIndicator.setVisibility(View.GONE);

                                                // galleryZoomView
                                                Bitmap new_bitmap = bitmap.copy(bitmap.getConfig(), true);

                                                // Update main photo
                                                galleryZoomView.photo.setImage(ImageSource.bitmap(new_bitmap));

                                                // Add blure to background
                                                Glide.with(itemView).load(galleryZoomView.photo.getTag())
                                                        .onlyRetrieveFromCache(true)
                                                        .override((int) Components.getScreenWidth(galleryAdapter.gallery.navigation_controller), Components.getScreenHeight(galleryAdapter.gallery.navigation_controller))
                                                        .into(galleryZoomView.blure_background);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Post pone
                                        try {
                                            if(galleryAdapter.gallery.authors.get(get_index).getContent() != null && galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.photo) {
                                                if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl())) {
                                                    repeatLoadContent(get_index);
                                                }
                                            }
                                        } catch (Exception ignored) {}
                                    }

                                    return true;
                                }
                            }).preload();
                    galleryZoomView.photo.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    try {
                        if(galleryAdapter.gallery.authors.get(get_index).getContent() != null && galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.photo) {
                            if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl())) {
                                repeatLoadContent(get_index);
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
        } else if(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.video) {
            // For video, a visible surface with the same URL only schedules the refresh; otherwise
            // the surface is tagged again and player_url is called.
            if(!(galleryZoomView.zoom_surface.getVisibility() == View.GONE) && galleryZoomView.zoom_surface.getTag().toString().equals(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl())) {
                updateTimer(get_index);
            } else {
                galleryZoomView.photo.setVisibility(View.GONE);
                galleryZoomView.zoom_surface.setTag(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl());
                galleryZoomView.player_url();
            }
        } else if(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.map) {
            // The map retry follows the photo branch, with default Glide options and the same
            // rebind and current-page guards on success.
            if(galleryZoomView.photo.getVisibility() == View.GONE || !galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl())) {
                galleryZoomView.zoom_surface.setVisibility(View.GONE);
                galleryZoomView.photo.setTag(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl());
                activityIndicator.setVisibility(View.VISIBLE);

                try {
                    Glide.with(itemView).asBitmap()
                            .load(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl())
                            .override((int) Components.getScreenWidth(galleryAdapter.gallery.navigation_controller), Components.getScreenHeight(galleryAdapter.gallery.navigation_controller))
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Bitmap> target, boolean b) {
                                    // Post pone
                                    if(galleryAdapter.gallery.authors.get(get_index).getContent() != null && galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.map) {
                                        if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl())) {
                                            repeatLoadContent(get_index);
                                        }
                                    }

                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
                                    try {
                                        // Post pone
                                        if(galleryAdapter.gallery.authors.get(get_index).getContent() != null && galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.map) {
                                            if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl())) {

                                                // Post pone
                                                if(!get_index.equals(index)) return true;
                                                if(!galleryAdapter.gallery.current_index.equals(get_index)) return true;

                                                // Stop loading indicator
                                                activityIndicator.setVisibility(View.GONE);

                                                // Set image is always `isCropped`
                                                galleryZoomView.isAlwaysCropped = true;

                                                Bitmap new_bitmap = bitmap.copy(bitmap.getConfig(), true);
                                                galleryZoomView.photo.setImage(ImageSource.bitmap(new_bitmap));
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Post pone
                                        try {
                                            if(galleryAdapter.gallery.authors.get(get_index).getContent() != null && galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.map) {
                                                if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl())) {
                                                    repeatLoadContent(get_index);
                                                }
                                            }
                                        } catch (Exception ignored) {}
                                    }

                                    return true;
                                }
                            }).preload();
                    galleryZoomView.photo.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    try {
                        if(galleryAdapter.gallery.authors.get(get_index).getContent() != null && galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getType() == GalleryData.ContentType.map) {
                            if(galleryZoomView.photo.getTag().toString().equals(galleryAdapter.gallery.authors.get(get_index).getContent().get(galleryAdapter.gallery.authors.get(get_index).getContentPosition()).getUrl())) {
                                repeatLoadContent(get_index);
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Schedules one refresh in manual mode. It returns in autoplay mode, in the background, while
     * the gallery is closing or when the zoom view is not activated. It does not check
     * current_index itself; update's completion callback does.
     */
    void updateTimer(Integer get_index) {
        if (!get_index.equals(this.index)) return;
        if(isInBackground) return;
        if(galleryAdapter.gallery.isAutoPlay) return;
        if(galleryAdapter.gallery.isNeedClose) return;
        if(!galleryZoomView.isActivated) return;

        // Restarting replaces any pending refresh, so repeated show calls for the same item keep
        // one timer.
        if(updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        updateTimer = new Timer(false);

        // Handler() binds to the calling thread's Looper, so update runs there 5000 ms later
        // rather than on the Timer thread.
        final Handler handler = new Handler();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                handler.post(() -> update(get_index));
            }
        };
        updateTimer.schedule(timerTask, 5000);
    }
}
