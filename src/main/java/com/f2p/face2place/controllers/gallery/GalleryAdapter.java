/*
 * Adapts a fixed-count list of full-screen gallery pages to a RecyclerView, where each page is a
 * GalleryViewHolder whose position indexes the shared GalleryFragment's authors list. Attaching a
 * page prepares it, may start it once via start_index, records it as display_index and scrolls the
 * owning fragment's places list to the matching place. Detaching a page stops it and starts its
 * neighbour in the direction of travel. isIgnoreFirst makes the first attach of position 0 a no-op
 * and is cleared by the first detach of position 0, while recycling cancels holder timers and
 * restores interface defaults.
 */
package com.f2p.face2place.controllers.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.controllers.main.MainFragment;
import com.f2p.face2place.controllers.profiles.ProfileFragment;
import com.f2p.face2place.controllers.profiles.ProfileUserFragment;
import com.f2p.face2place.managers.profile.ProfileManager;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Page count returned by getItemCount; it is unboxed there, so it must be set before the
     * adapter is attached.
     */
    Integer size;
    /**
     * Owning fragment whose lists and flags every callback reads and writes; only onViewRecycled
     * checks it for null.
     */
    GalleryFragment gallery;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_view, parent, false);
        return new GalleryViewHolder(this, view);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Clears per-page playback state so a reused holder starts clean; timers are cancelled and
        // nulled so no task from the previous page keeps running on it.
        super.onViewRecycled(holder);
        GalleryViewHolder galleryViewHolder = (GalleryViewHolder) holder;
        galleryViewHolder.repeatCount = 0;
        galleryViewHolder.galleryErrorView.reset();
        galleryViewHolder.galleryZoomView.reset();
        if (galleryViewHolder.autoPlayTimer != null) {
            galleryViewHolder.autoPlayTimer.cancel();
            galleryViewHolder.autoPlayTimer = null;
        }
        if (galleryViewHolder.updateTimer != null) {
            galleryViewHolder.updateTimer.cancel();
            galleryViewHolder.updateTimer = null;
        }
        galleryViewHolder.isInBackground = false;
        // RESET INTERFACE TO DEFAULT STATE
        galleryViewHolder.galleryInterfaceView.reset();
        // After the reset the interface is reapplied with the gallery's current autoplay setting
        // rather than the default.
        if (gallery != null) {
            galleryViewHolder.galleryInterfaceView.update(gallery.isAutoPlay);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int index) {
        GalleryViewHolder galleryViewHolder = (GalleryViewHolder) holder;
        galleryViewHolder.initial(index);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Used directly as the index into gallery.authors.
        int holderIndex = holder.getLayoutPosition();
        if (gallery.array_controller != null) {
            // In the main feed the places list has advices_response.size() rows ahead of the
            // places, so the target row is that count plus indexInPlaces; with 2 advices and
            // indexInPlaces 5 it scrolls to row 7.
            if (gallery.array_controller instanceof MainFragment) {
                ((MainFragment) gallery.array_controller).mainPlacesFragment.recyclerView.smoothScrollToPosition(((MainFragment) gallery.array_controller).advices_response.size() + gallery.authors.get(holderIndex).getIndexInPlaces().intValue());
                if (gallery.authors.size() - 1 == holderIndex) {
                    Integer values = gallery.storied_array.size() - gallery.authors.size();
                    if (values > 0) {
                        // The inequality reduces to values > prefetch index; with prefetch size
                        // 10, index 3 and values 5, 5 < 7 holds and the places list scrolls to its
                        // end.
                        if ((ProfileManager.getPrefetchSize() - values) < (ProfileManager.getPrefetchSize() - ProfileManager.getPrefetchIndex())) {
                            ((MainFragment) gallery.array_controller).mainPlacesFragment.recyclerView.smoothScrollToPosition(((MainFragment) gallery.array_controller).mainPlacesFragment.placesAdapter.getItemCount());
                        }
                    }
                }
            } else if (gallery.array_controller instanceof ProfileFragment) {
                ((ProfileFragment) gallery.array_controller).places_recycler_view.smoothScrollToPosition(gallery.authors.get(holderIndex).getIndexInPlaces());
            } else if (gallery.array_controller instanceof ProfileUserFragment) {
                ((ProfileUserFragment) gallery.array_controller).places_recycler_view.smoothScrollToPosition(gallery.authors.get(holderIndex).getIndexInPlaces());
            }
        }

        if (holderIndex != 0 || !gallery.isIgnoreFirst) {
            GalleryViewHolder galleryViewHolder = (GalleryViewHolder) holder;
            galleryViewHolder.prepare();
            // start_index is a one-shot request: it is reset to -1 once that page starts, so later
            // attaches only prepare.
            if (gallery.start_index != -1 && holderIndex == gallery.start_index) {
                galleryViewHolder.start();
                gallery.start_index = -1;
            }
            gallery.display_index = holderIndex;
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        int holderIndex = holder.getLayoutPosition();
        // Mirrors the attach check; the first detach of position 0 under isIgnoreFirst only clears
        // the flag.
        if (holderIndex != 0 || !gallery.isIgnoreFirst) {
            GalleryViewHolder galleryViewHolder = (GalleryViewHolder) holder;
            galleryViewHolder.stop();

            // The pager's first child is cast to the RecyclerView holding the pages so neighbours
            // can be looked up by position.
            RecyclerView container = (RecyclerView) gallery.pager.getChildAt(0);
            RecyclerView.ViewHolder nextHolder = null;
            // display_index was set by the incoming page's attach; if it is ahead, page
            // holderIndex + 1 starts, otherwise holderIndex - 1; a neighbour not laid out gives
            // null and nothing starts.
            if (gallery.display_index > holderIndex) nextHolder = container.findViewHolderForAdapterPosition(holderIndex + 1);
            else nextHolder = container.findViewHolderForAdapterPosition(holderIndex - 1);
            if (nextHolder != null) {
                GalleryViewHolder galleryViewHolder1 = (GalleryViewHolder) nextHolder;
                galleryViewHolder1.start();
            }

        } else gallery.isIgnoreFirst = false;
    }

    @Override
    public int getItemCount() {
        return size;
    }

    @Override
    public int getItemViewType(int index) {
        return 0;
    }

    public void load() {
        // Makes the RecyclerView read getItemCount again and rebind its pages.
        notifyDataSetChanged();
    }
}
