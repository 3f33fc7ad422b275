/*
 * Pager adapter for the full-screen gallery, with one image page or one video page per item.
 * GalleryListViewActivity calls setItems to hand over the item list, the ViewPager2, the blurred
 * background ImageView and itself. Each holder then shares these to control paging, update the
 * background and close the gallery. Image pages are bound only when they are the pager's current
 * item, so the activity's notifyItemChanged on page change is what loads each full image. Both
 * holders turn pinch-zoom and swipe-to-close gestures into enabling or disabling pager swipes.
 */
package com.f2p.face2place.classes.gallery_list;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.photo_view.OnScaleChangedListener;
import com.f2p.face2place.classes.photo_view.OnSwipeCloseListener;
import com.f2p.face2place.classes.photo_view.PhotoView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public class GalleryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_VIDEO = 1;
    /**
     * The adapter's own list; setItems refills it by copying, so later changes to the caller's
     * list do not reach it.
     */
    ArrayList<GetGalleryListResult> result = new ArrayList<>();
    ViewPager2 pager;
    /**
     * Background image behind the pager; it shows the current page's picture or thumbnail so the
     * activity's BlurView can blur it.
     */
    ImageView blure;
    GalleryListViewActivity gallery;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_IMAGE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_list_image_view, parent, false);
            return new ImageViewHolder(view);
        } else if (viewType == TYPE_VIDEO) {
            View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_list_video_view, parent, false);
            return new VideoViewHolder(view2);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // An explicit "video" type decides first; otherwise the link's file extension decides.
        if (result.get(position).getType().equals("video")) {
            return TYPE_VIDEO;
        } else {
            String extension = "";

            // A link without an extension makes substring throw and is shown as an image
            try {
                extension = result.get(position).getLink().substring(result.get(position).getLink().lastIndexOf("."));
            } catch (Exception e) {
                return TYPE_IMAGE;
            }

            // The suffix runs from the last dot and is compared case-insensitively. For example,
            // "clip.MP4" gives ".MP4", which is a video, while "photo.jpg" gives ".jpg", which is
            // an image.
            if (extension.equalsIgnoreCase(".mp4") || extension.equalsIgnoreCase(".avi") || extension.equalsIgnoreCase(".mkv")) {
                return TYPE_VIDEO;
            } else {
                return TYPE_IMAGE;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Off-screen image pages stay unbound until they become current. This keeps full-size
        // decodes to the visible page.
        if (holder instanceof ImageViewHolder && pager.getCurrentItem() == position) {
            ((ImageViewHolder) holder).bind(result.get(position));
        }

        // Video pages always bind, because they only load a small thumbnail.
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).bind(result.get(position));
        }


    }

    @Override
    public int getItemCount() {
        return result.size();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        private PhotoView imageView;
        private AVLoadingIndicatorView activityIndicator;

        ImageViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
            activityIndicator = view.findViewById(R.id.activityIndicator);
        }

        void bind(GetGalleryListResult result) {
            // Allows zooming up to fifty times the base scale.
            imageView.setMaximumScale(50.0f);
            activityIndicator.setVisibility(View.VISIBLE);
            activityIndicator.smoothToShow();
            // Uses disk caching for both the source and the decoded image, high priority and a
            // decode size taken from Components' screen width and height. The listener hides the
            // spinner in both outcomes; returning false lets Glide still set the image or the
            // error.
            Glide.with(itemView).load(result.getLink())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                    .override((int) Components.getScreenWidth(gallery), Components.getScreenHeight(gallery))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            activityIndicator.setVisibility(View.GONE);
                            activityIndicator.hide();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            activityIndicator.setVisibility(View.GONE);
                            activityIndicator.hide();
                            // The loaded picture is copied to the shared background so the blur
                            // matches the visible photo.
                            blure.setImageDrawable(resource);
                            return false;
                        }
                    }).into(imageView);
            imageView.setOnScaleChangeListener(new OnScaleChangedListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    // Paging is disabled while the photo is zoomed beyond its minimum scale, so a
                    // pan is not taken as a page swipe.
                    pager.setUserInputEnabled((imageView.getScale() > imageView.getMinimumScale()) == false);
                }
            });

            imageView.setOnSwipeCloseListener(new OnSwipeCloseListener() {
                @Override
                public void onProgress(float progress) {
                    // Paging is frozen while a swipe-to-close drag is in progress.
                    pager.setUserInputEnabled(false);
                }

                @Override
                public void onFinish() {
                    gallery.onBackPressed();
                }

                @Override
                public void onCancel() {
                    // A cancelled drag snaps the page back to its top and enables paging again.
                    imageView.setY(0);
                    pager.setUserInputEnabled(true);
                }
            });
        }
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        private PhotoView imageView;
        private Button play;
        private AVLoadingIndicatorView activityIndicator;

        VideoViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
            play = view.findViewById(R.id.play_button);
            activityIndicator = view.findViewById(R.id.activityIndicator);
        }

        void bind(GetGalleryListResult result) {
            activityIndicator.setVisibility(View.VISIBLE);
            activityIndicator.smoothToShow();

            // With no thumbnail, the page (and, for the current page, the background) is set to a
            // transparent drawable and the spinner is hidden at once.
            if (result.getThumbnail() != null&&!result.getThumbnail().isEmpty()) {
                Glide.with(itemView).load(result.getThumbnail()).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        activityIndicator.setVisibility(View.GONE);
                        activityIndicator.hide();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        activityIndicator.setVisibility(View.GONE);
                        activityIndicator.hide();
                        // Several pages can be bound at once, so only the page that is current
                        // writes its thumbnail to the shared background.
                        if (pager.getCurrentItem() == getAdapterPosition()) {
                            Glide.with(itemView).load(result.getThumbnail()).into(blure);
                        }
                        return false;
                    }
                }).into(imageView);
            } else {
                activityIndicator.setVisibility(View.GONE);
                activityIndicator.hide();
                imageView.setImageResource(R.drawable.transparent);
                if (pager.getCurrentItem() == getAdapterPosition()) {
                    blure.setImageResource(R.drawable.transparent);
                }
            }

            imageView.setOnScaleChangeListener(new OnScaleChangedListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    // Paging is enabled only when the scale is exactly at its minimum; zooming in
                    // either direction disables it.
                    pager.setUserInputEnabled((imageView.getScale() > imageView.getMinimumScale()) == false && (imageView.getScale() < imageView.getMinimumScale()) == false);
                }
            });

            imageView.setOnSwipeCloseListener(new OnSwipeCloseListener() {
                @Override
                public void onProgress(float progress) {
                    pager.setUserInputEnabled(false);
                }

                @Override
                public void onFinish() {
                    gallery.onBackPressed();
                }

                @Override
                public void onCancel() {
                    imageView.setY(0);
                    pager.setUserInputEnabled(true);
                }
            });

            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the video player with this item's link as the "url" extra it reads.
                    Intent go_video_player = new Intent(gallery, ActivityVideoPlayer.class);
                    go_video_player.putExtra("url", result.getLink());
                    gallery.startActivity(go_video_player);
                }
            });
        }
    }


    /**
     * Stores the shared pager, background and activity, copies in the items and then jumps to the
     * starting position without animation.
     */
    public void setItems(ArrayList<GetGalleryListResult> result, ViewPager2 pager, Integer position, ImageView blure, GalleryListViewActivity gallery) {
        this.gallery = gallery;
        this.pager = pager;
        this.blure = blure;
        this.result.clear();
        this.result.addAll(result);
        this.pager.setCurrentItem(position, false);
    }

    /**
     * Empties the list and tells the pager the whole data set changed.
     */
    public void clearItems() {
        this.result.clear();
        this.notifyDataSetChanged();
    }
}
