/*
 * Drives the zoomable content area of one gallery page: a tiled image view for photos, an
 * ExoPlayer drawing into a zoomable surface for videos, and a blurred backdrop behind them. The
 * constructor wires the image-load, scale, zoom-engine and touch listeners. Those listeners feed
 * OnScale or the engine's onUpdate, which set the shared flags isDoubleTapActivated and
 * isLongTapActivated; the flags decide whether a double tap resets zoom and whether a long press
 * pauses. update_content_mode fixes the baseline zoom (fill or fit) in initialImageZoom,
 * initialRealZoom and initialZoom, where -1 means unknown, and hasZoomed measures the current zoom
 * against that baseline. reset, close and the player-error path tear the views and player down,
 * while player_url builds a new player that prefers a cached file and cache downloads one for
 * later.
 */
package com.f2p.face2place.controllers.gallery;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.system.CacheManager;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.video.VideoSize;
import com.otaliastudios.zoom.ZoomEngine;
import com.otaliastudios.zoom.ZoomSurfaceView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Which medium is showing is decided by visibility alone: photo VISIBLE means an image,
 * zoom_surface VISIBLE means a video, and most methods branch on these checks in that order.
 */
public class GalleryZoomView {

    /**
     * Set the first time OnScale requests the full-size original, so the request is made at most
     * once until reset or the player error handler clears it; close does not clear it.
     */
    Boolean isChangedToOriginal = false;
    /**
     * When true, onImageLoaded forces cropped mode and update_content_mode keeps zoom gestures
     * disabled; reset, close and the error handler set it back to false.
     */
    Boolean isAlwaysCropped = false;
    /**
     * Owning page holder; every gallery-level flag, timer, and sibling view is reached through it
     * and its galleryAdapter.gallery.
     */
    GalleryViewHolder holder;
    SubsamplingScaleImageView photo;
    FrameLayout zoom_surface;
    StyledPlayerView player_view;
    ZoomSurfaceView player_zoom_view;
    ExoPlayer player;
    ImageView blure_background;
    RelativeLayout blure_background_container;
    BlurView blurView;
    /**
     * Photo center captured when the image loads; move and update_content_mode animate back to
     * this point together with the baseline scale.
     */
    PointF test;
    /**
     * Photo scale read right after the image loads, i.e. the view's own initial scale, used as the
     * uncropped baseline; -1 until read, and a read of 0 means the view was not measured yet.
     */
    float initialImageZoom = -1F;
    /**
     * Baseline real zoom rounded to six decimals; -1 means no baseline. The uncropped branch of
     * update_content_mode sets it to 0, which lets the zoom callbacks through but makes the
     * cropped branch recompute the fill scale.
     */
    Float initialRealZoom = -1F;
    /**
     * Cropped baseline: the photo scale that fills the view, or the engine zoom reached after
     * realZoomTo for video. In uncropped mode an unset value becomes initialImageZoom for photos
     * or 1 otherwise.
     */
    Float initialZoom = -1F;
    /**
     * Mode last applied by update_content_mode; picks which baseline OnScale, hasZoomed, move and
     * the engine listener compare against.
     */
    Boolean isCropped = true;
    /**
     * True when the current player reads the local cached file; the STATE_ENDED handler uses it to
     * decide whether to rebuild from cache.
     */
    Boolean isPlayFromCache = false;
    /**
     * URL whose player failed and was rebuilt once since its last rendered frame.
     */
    String retried_url = "";

    /**
     * Content is loaded and at a known baseline; set only by active(). It gates swipe-up, the
     * audio alert, zoom enabling and the full-size switch.
     */
    Boolean isActivated = false;
    /**
     * After every scale evaluation exactly one of these two is true: double tap is armed while
     * zoomed away from the baseline, and long press is armed at the baseline. Both are false after
     * teardown.
     */
    Boolean isDoubleTapActivated = false;
    Boolean isLongTapActivated = false;


    /**
     * Expects holder.itemView to contain every id looked up below. The constructor only binds
     * views and listeners; content arrives later through photo's tag and source or through
     * player_url.
     */
    GalleryZoomView (GalleryViewHolder holder)
    {
        this.holder = holder;
        this.zoom_surface = holder.itemView.findViewById(R.id.zoom_surface);
        this.blure_background = holder.itemView.findViewById(R.id.blure_background);
        this.blure_background_container = holder.itemView.findViewById(R.id.blure_background_container);
        blurView = holder.itemView.findViewById(R.id.blurView);

        View rootView = blure_background_container;
        float radius = 20;

        // Blur is taken from the background container with auto-update off, so it is not redrawn
        // on each frame of the views beneath; the overlay darkens it with alpha 210 of 255.
        blurView.setupWith(rootView)
                .setFrameClearDrawable(rootView.getBackground())
                .setBlurAlgorithm(new RenderScriptBlur(holder.itemView.getContext()))
                .setBlurRadius(radius)
                .setBlurAutoUpdate(false)
                .setOverlayColor(Color.argb(210, 0 , 0, 0))
                .setHasFixedTransformationMatrix(true);


        photo = holder.itemView.findViewById(R.id.photo);
        // Scale here is the library's display pixels per source pixel, so the fill and fit scales
        // computed later must fall inside 1 to 50 to take effect.
        photo.setMaxScale(50);
        photo.setMinScale(1);

        photo.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {

            }


            @Override
            public void onImageLoaded() {
                // Already active: the image was replaced, for example by the full-size original
                // from OnScale. The center and scale are re-read because a larger source changes
                // them, and the mode is re-applied without restarting the holder timers.
                if (GalleryZoomView.this.isActivated) {
                    test = GalleryZoomView.this.photo.getCenter();
                    initialRealZoom = -1F;
                    initialZoom = -1F;
                    initialImageZoom = GalleryZoomView.this.photo.getScale();
                    if (isAlwaysCropped)
                    {
                        update_content_mode(true, false);
                    }
                    else
                    {
                        update_content_mode(holder.galleryAdapter.gallery.isCropped, false);
                    }
                }
                else
                {
                    // The baselines are read only on the first load; a later load while inactive
                    // keeps the earlier initialImageZoom and test values.
                    if (initialImageZoom == -1F)
                    {
                        test = GalleryZoomView.this.photo.getCenter();
                        initialImageZoom = GalleryZoomView.this.photo.getScale();
                        if (initialImageZoom == 0F)
                        {
                            // The scale is not known yet, try again shortly
                            initialImageZoom = -1F;

                            // TimerTask runs on the timer's own thread, so the retry is posted to
                            // the main looper before touching views; each retry re-enters
                            // onImageLoaded after 100 ms until the scale reads non-zero.
                            TimerTask zoomTask = new TimerTask() {
                                @Override
                                public void run() {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(() -> {

                                        onImageLoaded();

                                    });
                                }
                            };

                            Timer timer = new Timer(false);
                            timer.schedule(zoomTask, 100);

                            return;
                        }

                        // Clearing the real zoom makes update_content_mode recompute the fill
                        // scale for the newly loaded image instead of animating to a stale one.
                        initialRealZoom = -1F;
                    }

                    // The view is shown and marked active before the mode is applied, because
                    // update_content_mode enables zoom only when isActivated is true.
                    photo.setVisibility(View.VISIBLE);
                    active();

                    if (isAlwaysCropped)
                    {
                        update_content_mode(true, false);
                    }
                    else
                    {
                        update_content_mode(holder.galleryAdapter.gallery.isCropped, false);
                    }


                    holder.updateTimer(holder.index);
                    holder.autoTimer(true, holder.index);
                }
            }

            @Override
            public void onPreviewLoadError(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onImageLoadError(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onTileLoadError(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onPreviewReleased() {

            }
        });

        // Panning as well as zooming goes through OnScale, so the flags and the full-size switch
        // are re-evaluated on every viewport change.
        photo.setOnStateChangedListener(new SubsamplingScaleImageView.OnStateChangedListener() {
            @Override
            public void onScaleChanged(float newScale, int origin) {
                OnScale();
            }

            @Override
            public void onCenterChanged(PointF newCenter, int origin) {
                OnScale();
            }
        });

        player_zoom_view = holder.itemView.findViewById(R.id.player_zoom_view);


        // Video counterpart of OnScale, driven by the zoom engine's matrix updates.
        player_zoom_view.getEngine().addListener(new ZoomEngine.Listener() {
            @Override
            public void onUpdate(@NonNull ZoomEngine engine, @NonNull Matrix matrix) {

                // Updates are ignored while the video surface is hidden, while the gallery is
                // closing, and before any baseline exists on an inactive page; this keeps the
                // teardown and layout passes from flipping the flags.
                if (zoom_surface.getVisibility() != View.VISIBLE)
                {
                    return;
                }

                if (holder.galleryAdapter.gallery.isNeedClose)
                {
                    return;
                }

                if (initialRealZoom == -1F && !isActivated)
                {
                    return;
                }

                // The same hasZoomed result decides the holder notification and whether scrolling
                // is allowed, so at the baseline a drag does not pan the video.
                holder.galleryDidZoom(hasZoomed());

                player_zoom_view.setScrollEnabled(GalleryZoomView.this.hasZoomed());

                // Rounding to six decimals matches how initialRealZoom is stored, so float noise
                // counts as no zoom. For example, 1.23456789 becomes 1.234568 and equals a
                // baseline stored from the same value.
                float realZoom= Float.parseFloat(String.format(Locale.US, "%.6f", player_zoom_view.getRealZoom()));

                if (isCropped)
                {
                    if (realZoom > initialRealZoom || realZoom < initialRealZoom)
                    {
                        isDoubleTapActivated = true;
                        isLongTapActivated = false;
                    }
                    else
                    {
                        isDoubleTapActivated = false;
                        isLongTapActivated = true;
                    }
                }
                else
                {
                    // In uncropped mode the baseline is engine zoom 1, the level
                    // update_content_mode restores with zoomTo(1F).
                    if (player_zoom_view.getZoom() != 1F)
                    {
                        isDoubleTapActivated = true;
                        isLongTapActivated = false;
                    }
                    else
                    {
                        isDoubleTapActivated = false;
                        isLongTapActivated = true;
                    }
                }

            }

            @Override
            public void onIdle(@NonNull ZoomEngine engine) {

            }
        });

        player_view = holder.itemView.findViewById(R.id.player_view);

        // Each time the zoom surface creates its Surface, the current player is pointed at it;
        // player_url also attaches the surface directly after prepare for the case where it
        // already exists.
        player_zoom_view.addCallback(new ZoomSurfaceView.Callback() {
            @Override
            public void onZoomSurfaceCreated(@NonNull ZoomSurfaceView view) {
                player.setVideoSurface(view.getSurface());
            }

            @Override
            public void onZoomSurfaceDestroyed(@NonNull ZoomSurfaceView view) {

            }
        });



        // The photo and video touch listeners below are identical in behaviour, so a change to one
        // must be mirrored in the other.
        photo.setOnTouchListener(new OnGalleryTouchListener(photo.getContext()) {

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();

                // Swipe-up opens the user comments only when comments are not already showing, the
                // pager accepts input, no like is in progress, and the content is active.
                if (holder.galleryInterfaceView.galleryCommentView.isInShowComment)
                {
                    return;
                }

                if (!holder.galleryAdapter.gallery.pager.isUserInputEnabled())
                {
                    return;
                }

                if (holder.isInLike)
                {
                    return;
                }

                if (!isActivated)
                {
                    return;
                }

                holder.galleryInterfaceView.galleryUserCommentsView.user_comments_view.callOnClick();
            }

            @Override
            public void onSwipeDown() {
                super.onSwipeDown();
                // Swipe-down closes the whole gallery whatever the zoom state; close itself
                // refuses while pager input is disabled.
                close();
            }

            @Override
            public void onDoubleClick() {
                super.onDoubleClick();

                move();
            }

            @Override
            public void onClick(MotionEvent event, Boolean isDoubleTapClick) {
                super.onClick(event, isDoubleTapClick);

                changeInterface(event, isDoubleTapClick);
            }

            // A long press pauses only at the baseline; while zoomed, isLongTapActivated is false
            // and the press is ignored.
            @Override
            public void onLongClick(Boolean isInBackground) {
                if (isLongTapActivated)
                {
                    holder.galleryDidPause(isInBackground, true);
                }
            }

        });

        // Same handlers as the photo listener, attached to the video's zoom surface.
        player_zoom_view.setOnTouchListener(new OnGalleryTouchListener(player_zoom_view.getContext()) {

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();

                if (holder.galleryInterfaceView.galleryCommentView.isInShowComment)
                {
                    return;
                }

                if (!holder.galleryAdapter.gallery.pager.isUserInputEnabled())
                {
                    return;
                }

                if (holder.isInLike)
                {
                    return;
                }

                if (!isActivated)
                {
                    return;
                }

                holder.galleryInterfaceView.galleryUserCommentsView.user_comments_view.callOnClick();
            }

            @Override
            public void onSwipeDown() {
                super.onSwipeDown();
                close();
            }

            @Override
            public void onDoubleClick() {
                super.onDoubleClick();

                move();
            }

            @Override
            public void onClick(MotionEvent event, Boolean isDoubleTapClick) {
                super.onClick(event, isDoubleTapClick);
                changeInterface(event, isDoubleTapClick);
            }

            @Override
            public void onLongClick(Boolean isInBackground) {
                if (isLongTapActivated)
                {
                    holder.galleryDidPause(isInBackground, true);
                }
            }

        });
    }

    /**
     * Recomputes the zoom state of the photo after any scale or center change, and triggers the
     * one-time switch to the full-size original.
     */
    void OnScale ()
    {
        if (photo.getVisibility() != View.VISIBLE)
        {
            return;
        }

        // Before the first baseline on an inactive page nothing is evaluated, so the scale changes
        // made while loading do not arm double tap.
        if (initialRealZoom == -1F && !isActivated)
        {
            return;
        }

        holder.galleryDidZoom(hasZoomed());

        // Panning is allowed only while zoomed, so at the baseline horizontal drags are left to
        // the surrounding pager.
        photo.setPanEnabled(GalleryZoomView.this.hasZoomed());

        // Cropped mode measures against the fill scale initialZoom; uncropped mode measures
        // against the load-time scale initialImageZoom. Any difference at all arms double tap.
        if (isCropped)
        {
            if (photo.getScale() > initialZoom || photo.getScale() < initialZoom)
            {
                isDoubleTapActivated = true;
                isLongTapActivated = false;
            }
            else
            {
                isDoubleTapActivated = false;
                isLongTapActivated = true;
            }
        }
        else
        {
            if (photo.getScale() != initialImageZoom)
            {
                isDoubleTapActivated = true;
                isLongTapActivated = false;
            }
            else
            {
                isDoubleTapActivated = false;
                isLongTapActivated = true;
            }
        }


        // Zoomed in far enough: switch to the full-size original image
        if (initialZoom > 0 && photo.getVisibility() == View.VISIBLE && GalleryZoomView.this.isActivated)
        {
            // The zoom is measured as scale above the load-time scale. For example, with
            // initialImageZoom 0.5 and initialZoom 0.8, a scale of 1.4 gives 0.9, which exceeds
            // 0.8 and requests the original.
            float currentZoom = photo.getScale() - initialImageZoom;
            if (currentZoom > initialZoom)
            {
                if (isChangedToOriginal == false)
                {
                    isChangedToOriginal = true;

                    // photo's tag holds the Glide model of the shown image; asFile with
                    // SIZE_ORIGINAL fetches the full file rather than a resized bitmap.
                    RequestBuilder<File> temp = Glide.with(photo).asFile().load(photo.getTag()).override(Target.SIZE_ORIGINAL);

                    // Both callbacks return true, which tells Glide the listener handled the
                    // result. A failure leaves isChangedToOriginal true, so no retry happens until
                    // reset.
                    temp.listener(new RequestListener<File>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {

                            return true;
                        }

                        @Override
                        public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {

                            // Swapping the source fires onImageLoaded again with isActivated true,
                            // which re-reads the baselines for the larger image.
                            photo.setImage(ImageSource.uri(Uri.fromFile(resource)));
                            return true;
                        }
                    }).preload();
                }
            }
        }
    }

    /**
     * Double-tap handler that returns the current view to its baseline zoom; it does nothing
     * unless the content is currently zoomed.
     */
    void move ()
    {
        if (!isDoubleTapActivated)
        {
            return;
        }

        if (photo.getVisibility() == View.VISIBLE)
        {
            if (isCropped)
            {
                if (photo.getVisibility() == View.VISIBLE)
                {
                    // The animation is posted to the main looper so it starts after the current
                    // touch event finishes. It cannot be interrupted, and on completion it snaps
                    // exactly to the baseline so that later float equality checks in hasZoomed
                    // hold.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        photo.animateScaleAndCenter(initialZoom, test).withInterruptible(false).withOnAnimationEventListener(new SubsamplingScaleImageView.OnAnimationEventListener() {
                            @Override
                            public void onComplete() {
                                photo.setScaleAndCenter(initialZoom, test);
                                OnScale();
                            }

                            @Override
                            public void onInterruptedByNewAnim() {

                            }

                            @Override
                            public void onInterruptedByUser() {

                            }
                        }).start();
                    });
                }
            }

            else
            {
                // Uncropped photos return to the load-time scale rather than the fill scale.
                if (photo.getVisibility() == View.VISIBLE)
                {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        photo.animateScaleAndCenter(initialImageZoom, test).withInterruptible(false).withOnAnimationEventListener(new SubsamplingScaleImageView.OnAnimationEventListener() {
                            @Override
                            public void onComplete() {
                                photo.setScaleAndCenter(initialImageZoom, test);
                                OnScale();
                            }

                            @Override
                            public void onInterruptedByNewAnim() {

                            }

                            @Override
                            public void onInterruptedByUser() {

                            }
                        }).start();
                    });
                }
            }
        }
        else
        {
            // For video, the cropped baseline is the engine zoom stored in initialZoom, and the
            // uncropped baseline is 1.
            if (zoom_surface.getVisibility() == View.VISIBLE)
            {
                if (isCropped)
                {
                    if (zoom_surface.getVisibility() == View.VISIBLE)
                    {
                        player_zoom_view.moveToCenter(initialZoom, true);
                    }
                }

                else
                {
                    if (zoom_surface.getVisibility() == View.VISIBLE)
                    {
                        player_zoom_view.moveToCenter(1F, true);
                    }
                }
            }
        }
        // The flags move to the baseline state at once, before any posted animation completes;
        // OnScale corrects them again when the photo animation ends.
        isDoubleTapActivated = false;
        isLongTapActivated = true;
    }

    /**
     * Maps a tap to an interface direction: the outer quarters of the width mean left and right,
     * the middle half means center, and while zoomed every tap means center.
     */
    void changeInterface (MotionEvent event, Boolean isDoubleTapClick)
    {
        // Proceeds only when the click kind matches the zoom state: when zoomed only clicks
        // flagged as double-tap clicks are handled, and at the baseline only plain clicks are.
        // Equivalently, it returns when isDoubleTapActivated differs from isDoubleTapClick.
        if (isDoubleTapActivated && !isDoubleTapClick || !isDoubleTapActivated && isDoubleTapClick)
        {
            return;
        }

        if (holder.galleryAdapter.gallery.isNeedClose)
        {
            return;
        }


        if (hasZoomed())
        {
            holder.galleryDidChangeInterface(GalleryData.InterfaceDirection.center);
            return;
        }

        if (photo.getVisibility() == View.VISIBLE)
        {
            // Width 1080 gives boundaries 270 and 810: x 200 is left, x 900 is right, x 540 is
            // center. The photo path uses integer division, while the two paths below use float
            // division.
            if (event.getX() < photo.getWidth() / 4)
            {
                holder.galleryDidChangeInterface(GalleryData.InterfaceDirection.left);
            }
            else if (event.getX() > photo.getWidth() - (photo.getWidth() / 4))
            {
                holder.galleryDidChangeInterface(GalleryData.InterfaceDirection.right);
            }
            else
            {
                holder.galleryDidChangeInterface(GalleryData.InterfaceDirection.center);
            }
        }
        else if (zoom_surface.getVisibility() == View.VISIBLE)
        {
            // The video path uses the engine's container width, not the view width.
            if (event.getX() < player_zoom_view.getEngine().getContainerWidth() / 4F)
            {
                holder.galleryDidChangeInterface(GalleryData.InterfaceDirection.left);
            }
            else if (event.getX() > player_zoom_view.getEngine().getContainerWidth() - (player_zoom_view.getEngine().getContainerWidth() / 4F))
            {
                holder.galleryDidChangeInterface(GalleryData.InterfaceDirection.right);
            }
            else
            {
                holder.galleryDidChangeInterface(GalleryData.InterfaceDirection.center);
            }
        }
        else if (holder.galleryErrorView.error_view.getVisibility() == View.VISIBLE)
        {
            // When neither content view is visible but the error view is, taps still navigate;
            // when nothing is visible, no direction is sent.
            if (event.getX() < holder.galleryErrorView.error_view.getWidth() / 4F)
            {
                holder.galleryDidChangeInterface(GalleryData.InterfaceDirection.left);
            }
            else if (event.getX() > holder.galleryErrorView.error_view.getWidth() - (holder.galleryErrorView.error_view.getWidth() / 4F))
            {
                holder.galleryDidChangeInterface(GalleryData.InterfaceDirection.right);
            }
            else
            {
                holder.galleryDidChangeInterface(GalleryData.InterfaceDirection.center);
            }
        }
    }

    /**
     * Shows a timed alert when the current item is a muted video, but only for the page in front,
     * not in the background, active, and with the interface shown.
     */
    void audio_alert ()
    {
        if (holder.index == null)
        {
            return;
        }

        if (!holder.galleryAdapter.gallery.current_index.equals(holder.index))
        {
            return;
        }

        if (holder.isInBackground)
        {
            return;
        }

        if (!isActivated)
        {
            return;
        }

        if (!holder.galleryAdapter.gallery.isShowInterface)
        {
            return;
        }

        // The current item is found through the author's content list at its content position; a
        // null content list or a null muted flag shows nothing.
        if (holder.galleryAdapter.gallery.authors.get(holder.index).getContent() != null)
        {
            if (holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getType() == GalleryData.ContentType.video)
            {
                if (holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getIsMuted() != null)
                {
                    if (holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getIsMuted())
                    {
                        holder.galleryErrorView.setTimedAlert("В видео нет звука");
                    }
                }
            }
        }
    }

    /**
     * Closes the gallery immediately and tears this page down 400 ms later. It returns early while
     * pager input is disabled.
     */
    void close ()
    {
        if (!holder.galleryAdapter.gallery.pager.isUserInputEnabled())
        {
            return;
        }

        // The gallery is closed first, and the delayed task below clears this page's state after
        // that call.
        holder.galleryAdapter.gallery.close();

        TimerTask zoomTask = new TimerTask() {
            @Override
            public void run() {

                // The timer thread cannot touch views, so the teardown is posted to the main
                // looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {

                    Glide
                            .get(holder.galleryAdapter.gallery.navigation_controller)
                            .getBitmapPool()
                            .clearMemory();

                    holder.isInBackground = true;
                    holder.repeatCount = 0;

                    holder.galleryErrorView.reset();
                    holder.galleryInterfaceView.reset();

                    // The photo is recycled only when visible; unlike reset, close keeps
                    // initialImageZoom, initialZoom and isChangedToOriginal and resets only
                    // initialRealZoom.
                    if (photo.getVisibility() == View.VISIBLE)
                    {
                        photo.recycle();
                    }
                    blure_background.setImageDrawable(null);
                    photo.setTag("");
                    photo.setVisibility(View.GONE);
                    photo.setZoomEnabled(false);
                    zoom_surface.setTag("");
                    zoom_surface.setVisibility(View.GONE);
                    player_zoom_view.setScrollEnabled(false);
                    player_zoom_view.setZoomEnabled(false);
                    player_zoom_view.getEngine().clear();

                    // The player is stopped, its items and surface are dropped, and it is
                    // released; after release it cannot be reused, so player_url builds a fresh
                    // one.
                    if (player != null)
                    {
                        player.setPlayWhenReady(false);
                        player.stop();
                        player.removeMediaItem(0);
                        player.clearVideoSurface();
                        player.clearMediaItems();
                        player.release();
                        player_view.setPlayer(null);
                        player_view.requestLayout();
                    }
                    isDoubleTapActivated = false;
                    isLongTapActivated = false;
                    initialRealZoom = -1F;

                    isActivated = false;
                    isAlwaysCropped = false;
                    holder.activityIndicator.setVisibility(View.GONE);
                    isPlayFromCache = false;


                    // Unlike reset, close also cancels and nulls the holder's autoPlayTimer and
                    // updateTimer.
                    if (holder.autoPlayTimer != null)
                    {
                        holder.autoPlayTimer.cancel();
                        holder.autoPlayTimer = null;
                    }

                    if (holder.updateTimer != null)
                    {
                        holder.updateTimer.cancel();
                        holder.updateTimer = null;
                    }
                });

            }
        };

        Timer timer = new Timer(false);
        timer.schedule(zoomTask, 400);
    }

    /**
     * Applies cropped (fill) or uncropped (fit) display, records the baseline zoom for the visible
     * medium, returns the flags to the baseline state, and sets whether zoom gestures are allowed.
     */
    void update_content_mode (Boolean isCropped, Boolean isAnimate)
    {
        if (holder.galleryAdapter.gallery.isNeedClose)
        {
            return;
        }

        // Stored before branching so that OnScale, called from inside this method, already
        // compares against the new mode.
        this.isCropped = isCropped;

        if (isCropped)
        {
            // A baseline of 0 (set by the uncropped branch) or -1 (unset) forces the fill scale to
            // be computed; otherwise the stored baseline is reused.
            if (initialRealZoom == 0F || initialRealZoom == -1F)
            {
                // Scale so that the content fills the whole view
                if (photo.getVisibility() == View.VISIBLE)
                {
                    // The fill scale is the larger of the two axis ratios. For a 1080x1920 view
                    // and a 3000x2000 image this gives 0.36 and 0.96, so 0.96 is used: the height
                    // fills and the sides are cropped.
                    float photoScaleWidth = (float) photo.getWidth() / photo.getSWidth();
                    float photoScaleHeight = (float) photo.getHeight() / photo.getSHeight();

                    if (isAnimate)
                    {
                        photo.animateScale(Float.max(photoScaleWidth, photoScaleHeight)).withDuration(500).withEasing(SubsamplingScaleImageView.EASE_IN_OUT_QUAD).withInterruptible(false).start();
                    }
                    else
                    {
                        photo.setScaleAndCenter(Float.max(photoScaleWidth, photoScaleHeight), photo.getCenter());
                        OnScale();
                    }

                    // initialRealZoom keeps the six-decimal form used in equality checks, and
                    // initialZoom keeps the exact value that setScaleAndCenter and move use.
                    initialRealZoom = Float.parseFloat(String.format(Locale.US, "%.6f", Float.max(photoScaleWidth, photoScaleHeight)));
                    initialZoom = Float.max(photoScaleWidth, photoScaleHeight);
                }

                // The video block runs after the photo block, so if both views were visible the
                // video values would overwrite the photo baseline.
                if (zoom_surface.getVisibility() == View.VISIBLE)
                {
                    // Container and content sizes come from the engine; the content size is set by
                    // onVideoSizeChanged in player_url.
                    float playerScaleWidth = player_zoom_view.getEngine().getContainerWidth() / player_zoom_view.getEngine().getContentWidth();
                    float playerScaleHeight = player_zoom_view.getEngine().getContainerHeight() / player_zoom_view.getEngine().getContentHeight();

                    player_zoom_view.realZoomTo(Float.max(playerScaleWidth, playerScaleHeight), isAnimate);

                    initialRealZoom = Float.parseFloat(String.format(Locale.US, "%.6f", Float.max(playerScaleWidth, playerScaleHeight)));
                    // For video the cropped baseline is whatever engine zoom results from
                    // realZoomTo, and move later returns to it with moveToCenter.
                    initialZoom = player_zoom_view.getZoom();
                }
            }
            else
            {
                // A baseline already exists, so the photo is animated back to it at the captured
                // center, just as move does.
                if (photo.getVisibility() == View.VISIBLE)
                {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        photo.animateScaleAndCenter(initialZoom, test).withInterruptible(false).withOnAnimationEventListener(new SubsamplingScaleImageView.OnAnimationEventListener() {
                            @Override
                            public void onComplete() {
                                photo.setScaleAndCenter(initialZoom, test);
                                OnScale();
                            }

                            @Override
                            public void onInterruptedByNewAnim() {

                            }

                            @Override
                            public void onInterruptedByUser() {

                            }
                        }).start();
                    });
                }

                if (zoom_surface.getVisibility() == View.VISIBLE)
                {
                    player_zoom_view.moveToCenter(initialZoom, true);
                }
            }
            isDoubleTapActivated = false;
            isLongTapActivated = true;
        }
        else
        {
            // Marking the real zoom as 0 rather than -1 lets hasZoomed and the zoom callbacks run
            // in uncropped mode, while switching back to cropped mode still recomputes the fill
            // scale.
            if (initialRealZoom == -1F)
            {
                initialRealZoom = 0F;
            }

            // An unset initialZoom becomes 1, or the load-time scale for a photo, so OnScale's
            // full-size threshold has a positive value.
            if (initialZoom == -1F)
            {
                initialZoom = 1F;

                if (photo.getVisibility() == View.VISIBLE)
                {
                    initialZoom = initialImageZoom;
                }
            }


            // Uncropped photos go to the load-time scale; the animated path goes to the captured
            // center, and the immediate path keeps the current center.
            if (photo.getVisibility() == View.VISIBLE)
            {
                if (isAnimate)
                {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        photo.animateScaleAndCenter(initialImageZoom, test).withInterruptible(false).withOnAnimationEventListener(new SubsamplingScaleImageView.OnAnimationEventListener() {
                            @Override
                            public void onComplete() {
                                photo.setScaleAndCenter(initialImageZoom, test);
                                OnScale();
                            }

                            @Override
                            public void onInterruptedByNewAnim() {

                            }

                            @Override
                            public void onInterruptedByUser() {

                            }
                        }).start();
                    });
                }
                else
                {
                    photo.setScaleAndCenter(initialImageZoom, photo.getCenter());
                    OnScale();
                }
            }

            // Engine zoom 1 is the uncropped video baseline that hasZoomed and the engine listener
            // test against.
            if (zoom_surface.getVisibility() == View.VISIBLE)
            {
                player_zoom_view.zoomTo(1F, isAnimate);
            }
            // Both branches leave the page at its baseline, so long press pauses and double tap is
            // disarmed.
            isDoubleTapActivated = false;
            isLongTapActivated = true;
        }

        // Zoom gestures stay off unless the debug option "gallery_zoom" is present; with it, they
        // are on only for an active page that is not forced to crop.
        if (!DebugOptionsManager.contains("gallery_zoom"))
        {
            photo.setZoomEnabled(false);
            player_zoom_view.setZoomEnabled(false);
        }
        else
        {
            photo.setZoomEnabled(this.isActivated && !isAlwaysCropped);
            player_zoom_view.setZoomEnabled(this.isActivated && !isAlwaysCropped);
        }
    }


    /**
     * Reports whether the visible content differs from the current mode's baseline, using exact
     * float equality; returns false while no baseline is recorded.
     */
    Boolean hasZoomed ()
    {
        if (initialRealZoom == -1F)
        {
            return false;
        }

        // In cropped mode each visible medium is checked against its own baseline, and any visible
        // medium at its baseline returns false.
        if (isCropped)
        {
            if (photo.getVisibility() == View.VISIBLE)
            {
                if (photo.getScale() == initialZoom)
                {
                    return false;
                }
            }

            if (zoom_surface.getVisibility() == View.VISIBLE)
            {
                // Compares with the same six-decimal rounding used when initialRealZoom was
                // stored.
                if (Float.parseFloat(String.format(Locale.US, "%.6f", player_zoom_view.getRealZoom())) == initialRealZoom)
                {
                    return false;
                }
            }

            return true;
        }

        else
        {
            // In uncropped mode the photo is checked first, then the video against engine zoom 1;
            // with neither visible the result is false.
            if (photo.getVisibility() == View.VISIBLE)
            {
                if (photo.getScale() == initialImageZoom)
                {
                    return false;
                }
                return true;
            }

            else if (zoom_surface.getVisibility() == View.VISIBLE)
            {
                if (player_zoom_view.getZoom() == 1)
                {
                    return false;
                }
                return true;
            }

            return false;
        }

    }

    /**
     * Synchronous full teardown for reuse of this page: it returns every baseline to -1, clears
     * the full-size flag and releases the player. Unlike close, it leaves the holder timers, the
     * Glide pool and the holder's error and interface views alone.
     */
    void reset ()
    {

        // Clearing this flag lets the next image switch to its full-size original again.
        isChangedToOriginal = false;
        photo.recycle();
        blure_background.setImageDrawable(null);
        photo.setTag("");
        photo.setVisibility(View.GONE);
        photo.setPanEnabled(false);
        photo.setZoomEnabled(false);
        zoom_surface.setTag("");
        zoom_surface.setVisibility(View.GONE);
        player_zoom_view.setScrollEnabled(false);
        player_zoom_view.setZoomEnabled(false);
        player_zoom_view.getEngine().clear();


        if (player != null)
        {
            player.setPlayWhenReady(false);
            player.stop();
            player.removeMediaItem(0);
            player.clearVideoSurface();
            player.clearMediaItems();
            player.release();
            player_view.setPlayer(null);
            player_view.requestLayout();
        }
        isDoubleTapActivated = false;
        isLongTapActivated = false;
        
        // With all three baselines at -1, the next load re-reads them, and hasZoomed and the zoom
        // callbacks stay quiet until then.
        initialImageZoom = -1F;
        initialRealZoom = -1F;
        initialZoom = -1F;

        isActivated = false;
        isAlwaysCropped = false;
        holder.activityIndicator.setVisibility(View.GONE);
        isPlayFromCache = false;
    }

    /**
     * Marks the content ready at its baseline: long press can pause and double tap is disarmed
     * until a zoom change arms it.
     */
    void active ()
    {
        isActivated = true;

        isDoubleTapActivated = false;
        isLongTapActivated = true;
    }

    /**
     * Builds and starts a new player for the URL in zoom_surface's tag. A cached copy is
     * preferred, and without one a background download is started for later use.
     */
    void player_url ()
    {
        if (holder.galleryAdapter.gallery.isNeedClose)
        {
            return;
        }

        // Reset first so the flag reflects only the source chosen by this call; the STATE_ENDED
        // handler relies on it.
        isPlayFromCache = false;

        DefaultDataSource.Factory dataSourceFactory =
                new DefaultDataSource.Factory(holder.galleryAdapter.gallery.requireContext());


        // The network source is built first and replaced below when a cached file exists under the
        // name derived from the same URL with ".mp4".
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(String.valueOf(zoom_surface.getTag()))));

        if (CacheManager.getFile(CacheManager.getName(String.valueOf(zoom_surface.getTag()), ".mp4"), "videos", CacheManager.fileDir) != null)
        {
            isPlayFromCache = true;
            Uri videoUri = Uri.parse(CacheManager.getFile(CacheManager.getName(String.valueOf(zoom_surface.getTag()), ".mp4"), "videos", CacheManager.fileDir));
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(videoUri));
        }
        else
        {
            // Without a cached copy, playback streams the URL while cache() may download the
            // original file, which the STATE_ENDED handler can switch to later.
            cache();
        }



        // The surface and loading indicator are shown before the player exists;
        // onPlaybackStateChanged hides the indicator on STATE_READY.
        zoom_surface.setVisibility(View.VISIBLE);
        holder.activityIndicator.setVisibility(View.VISIBLE);

        // A new ExoPlayer is built on every call and assigned to the shared field, which the
        // surface callback, reset, close and the error handler all use.
        ExoPlayer.Builder temp = new ExoPlayer.Builder(holder.itemView.getContext());
        player = temp.build();
        player_view.setPlayer(player);

        player.setForegroundMode(false);

        // All player callbacks below run on the player's application thread, which is the thread
        // that builds the player here.
        player.addListener(new Player.Listener() {

            @Override
            public void onRenderedFirstFrame() {
                // A rendered frame proves the URL works, so the one-time retry marker is cleared.
                retried_url = "";

                if (holder.galleryAdapter.gallery.authors.get(holder.index).getContent() != null)
                {
                    if (holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getType() == GalleryData.ContentType.video)
                    {
                        if (zoom_surface.getTag().toString().equals(holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getUrl()))
                        {
                            // Activation happens only if the surface still shows the current
                            // item's URL and no baseline exists yet, so a stale player or a later
                            // frame does not re-apply the mode.
                            if (initialRealZoom == -1F && !isActivated)
                            {
                                active();
                                update_content_mode(holder.galleryAdapter.gallery.isCropped, false);
                                holder.updateTimer(holder.index);
                            }
                        }
                    }
                }
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                // The engine needs the video's pixel size before update_content_mode can compute
                // the fill ratio from content width and height.
                player_zoom_view.setContentSize(videoSize.width, videoSize.height);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // The error path mirrors reset: it hides the surface, releases the player and
                // returns every baseline and flag to its unset state.
                holder.activityIndicator.setVisibility(View.GONE);
                isChangedToOriginal = false;
                zoom_surface.setVisibility(View.GONE);
                player_zoom_view.setScrollEnabled(false);
                player_zoom_view.setZoomEnabled(false);
                player_zoom_view.getEngine().clear();

                if (player != null)
                {
                    player.setPlayWhenReady(false);
                    player.stop();
                    player.removeMediaItem(0);
                    player.clearVideoSurface();
                    player.clearMediaItems();
                    player.release();
                    player_view.setPlayer(null);
                    player_view.requestLayout();
                }
                isDoubleTapActivated = false;
                isLongTapActivated = false;
                initialImageZoom = -1F;
                initialRealZoom = -1F;
                initialZoom = -1F;

                isActivated = false;
                isAlwaysCropped = false;
                holder.activityIndicator.setVisibility(View.GONE);
                isPlayFromCache = false;


                // After a full teardown a fresh player is built for the same tag, once: a second
                // error in a row for the same URL leaves the item stopped.
                if (!String.valueOf(zoom_surface.getTag()).equals(retried_url)) {
                    retried_url = String.valueOf(zoom_surface.getTag());
                    player_url();
                }
            }

            // STATE_READY hides the indicator; the other non-ended states, buffering and idle,
            // show it.
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if(playbackState == Player.STATE_READY){
                    holder.activityIndicator.setVisibility(View.GONE);
                }
                else if (playbackState == Player.STATE_ENDED)
                {
                    // With autoplay on, the gallery slides to the next item instead of looping.
                    if (holder.galleryAdapter.gallery.isAutoPlay)
                    {
                        holder.slide(true);
                    }
                    else
                    {
                        // The video has been cached meanwhile: restart it from the cached file
                        if (!isPlayFromCache && CacheManager.getFile(CacheManager.getName(String.valueOf(zoom_surface.getTag()), ".mp4"), "videos", CacheManager.fileDir) != null)
                        {
                            // The download finished during playback: the player is stopped, the
                            // flags and baselines are cleared so onRenderedFirstFrame activates
                            // again, and player_url rebuilds from the cached file and sets
                            // isPlayFromCache.
                            player.setPlayWhenReady(false);
                            player.stop();
                            player.removeMediaItem(0);
                            player_zoom_view.getEngine().clear();

                            isDoubleTapActivated = false;
                            isLongTapActivated = false;
                            initialRealZoom = -1F;
                            player_zoom_view.setScrollEnabled(false);
                            player_zoom_view.setZoomEnabled(false);

                            isActivated = false;
                            isAlwaysCropped = false;
                            holder.activityIndicator.setVisibility(View.GONE);

                            player_url();
                        }
                        else {
                            // Otherwise the video loops by seeking to its default position and
                            // playing; repeat mode is off so that this handler controls looping.
                            player.seekToDefaultPosition();
                            player.setPlayWhenReady(true);
                        }
                    }
                }
                else {
                    holder.activityIndicator.setVisibility(View.VISIBLE);
                }
            }
        });

        // A URL containing ".m3u8" (an HLS playlist) is added as a plain media item so the player
        // chooses the source type; the progressive source built above is used for everything else.
        if (String.valueOf(zoom_surface.getTag()).contains(".m3u8")) {
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(String.valueOf(zoom_surface.getTag())));
            player.addMediaItem(mediaItem);
        }
        else {
            player.setMediaSource(mediaSource);
        }

        // The surface is attached after prepare; if it does not exist yet, the surface callback in
        // the constructor attaches it on creation.
        player.prepare();

        player.setVideoSurface(player_zoom_view.getSurface());

        // The current item's preview, when present, is drawn into the blurred backdrop behind the
        // video.
        if (holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getPreview() != null)
        {
            Glide.with(holder.galleryAdapter.gallery.requireContext()).load(holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getPreview()).into(blure_background);
        }
        // Repeat mode is off so STATE_ENDED is reported and the listener decides between sliding,
        // reloading from cache and looping.
        player.setRepeatMode(Player.REPEAT_MODE_OFF);

        // Playback starts only on the page in front and only while comments are not shown;
        // otherwise the player stays prepared and paused.
        if (holder.galleryAdapter.gallery.current_index.equals(holder.index) && !holder.galleryInterfaceView.galleryCommentView.isInShowComment)
        {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Downloads the current video's original file into the video cache. It runs only when the
     * debug option "cache_video" is present.
     */
    void cache ()
    {
        if (!DebugOptionsManager.contains("cache_video"))
        {
            return;
        }

        String url = "";
        String originalFile = "";

        // Both values are taken only for a video item whose original file is non-empty and passes
        // Components.isValidURL; otherwise one stays empty and nothing is downloaded.
        if (holder.galleryAdapter.gallery.authors.get(holder.index).getContent() != null)
        {
            if (holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getType() == GalleryData.ContentType.video)
            {
                url = holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getUrl();
                if (holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getOriginalFile() != null)
                {
                    if (!holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getOriginalFile().isEmpty())
                    {
                        if (Components.isValidURL(holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getOriginalFile()))
                        {
                            originalFile = holder.galleryAdapter.gallery.authors.get(holder.index).getContent().get(holder.galleryAdapter.gallery.authors.get(holder.index).getContentPosition()).getOriginalFile();
                        }
                    }
                }
            }
        }
        // A download needs both the item URL, used as the cache key, and the original file, used
        // as the source.
        if (!url.isEmpty() && !originalFile.isEmpty())
        {
            // An HLS playlist is not a single media file, so it is not downloaded.
            if (!originalFile.contains(".m3u8"))
            {
                // Download the original file and store it under the name of the video url
                String finalUrl = url;
                // The whole response arrives as one byte array in onSuccess; failure and progress
                // are ignored, so a failed download simply leaves no cached file.
                Connection.getInstance().makeGetRequest(originalFile, new ConnectionListener() {
                    @Override
                    public void onSuccess(byte[] rawData) {

                        // The file is stored under the name derived from the item URL, not the
                        // original file URL, because player_url and the STATE_ENDED handler look
                        // it up by the surface tag, which onRenderedFirstFrame expects to equal
                        // that item URL.
                        CacheManager.saveFile(CacheManager.getName(finalUrl, ".mp4"), "videos", CacheManager.fileDir, rawData);
                    }

                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public void onProgress(double progress) {

                    }
                });
            }
        }
    }
}
