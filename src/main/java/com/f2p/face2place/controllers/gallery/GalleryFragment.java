/*
 * Builds the page list once per view, hands its size to GalleryAdapter, and holds state that the
 * adapter and view holders reach through galleryAdapter.gallery. That state includes authors, the
 * display flags and isNeedClose. Prefetch runs on the start page's neighbours and again on every
 * page selection, and a set ensures each page is requested at most once. close, closeSystem and
 * onDestroyView each set isNeedClose first, which stops prefetch, error retries, comments and
 * focus handling, and each path clears GalleryHandler's static completion listener.
 */
package com.f2p.face2place.controllers.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.controllers.main.MainFragment;
import com.f2p.face2place.controllers.profiles.ProfileFragment;
import com.f2p.face2place.controllers.profiles.ProfileUserFragment;
import com.f2p.face2place.handlers.jsonformats.GetInfo;
import com.f2p.face2place.handlers.jsonformats.GetProfile;
import com.f2p.face2place.managers.system.AppConfigManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Root of ActivityGalleryController: a horizontal pager with one page per author (check-in). The
 * pages come from the list screen in array_controller (its "gallery" check-ins) or from the
 * check-in ids in array_checkins. Each page starts as a placeholder with status none and is filled
 * by its GalleryViewHolder through GalleryHandler; the neighbours of the shown page are prefetched.
 */
public class GalleryFragment extends UniversalFragment {

    // INPUT (set by ActivityGalleryController before the fragment is added)

    public ArrayList<String> array_checkins = new ArrayList<>();
    /**
     * When this is a MainFragment, ProfileFragment or ProfileUserFragment, its list is used
     * instead of array_checkins.
     */
    public UniversalFragment array_controller;
    /**
     * Index in the source list to open first, -1 for none. Turned into a page index on setup.
     */
    public Integer start_index = -1;
    /**
     * Attachment to open first inside the start check-in, "" for none.
     */
    public String att_id = "";

    // STATE

    ArrayList<GalleryData.Author> authors = new ArrayList<>();
    /**
     * A copy of the chosen list, so later changes to the list screen's own list do not shift the
     * rows that indexInPlaces points at.
     */
    List<?> storied_array = new ArrayList<>();
    ViewPager2 pager;
    GalleryAdapter galleryAdapter;
    /**
     * Adapter position of the page treated as current. At -1, currentHolder returns null, so focus
     * changes and volume keys do nothing.
     */
    Integer current_index = -1;
    int display_index = 0;

    Boolean isAutoPlay = true;
    Boolean isCropped = true;
    Boolean isShowInterface = true;
    Boolean isNeedClose = false;
    boolean isIgnoreFirst = false;

    private View view;
    /**
     * Page indexes already handed to GalleryHandler by prefetch.
     */
    private final Set<Integer> prefetched = new HashSet<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_gallery, container, false);
        pager = view.findViewById(R.id.gallery_pager);

        // Only an explicit FALSE turns autoplay or cropping off; a null setting leaves them on.
        isAutoPlay = !Boolean.FALSE.equals(AppConfigManager.getInstance().get().getSettings().getGallery().getAutoplay());
        isCropped = !Boolean.FALSE.equals(AppConfigManager.getInstance().get().getSettings().getGallery().getCropped());

        // The listener is static; one left by an earlier gallery must not receive this one's results.
        GalleryHandler.setCompletionListener(null);

        fillAuthors();

        galleryAdapter = new GalleryAdapter();
        galleryAdapter.gallery = this;
        // The size is fixed here; authors is not rebuilt while this view lives.
        galleryAdapter.size = authors.size();
        pager.setAdapter(galleryAdapter);
        galleryAdapter.load();
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // prefetch checks the range, so page 0 and the last page simply skip their missing
                // side.
                prefetch(position - 1);
                prefetch(position + 1);
            }
        });

        if (authors.isEmpty()) {
            // With no gallery pages the activity closes on the next frame. Posting lets
            // onCreateView return the view first.
            view.post(this::closeSystem);
            return view;
        }

        // A cached start page is filled at once, so it shows without waiting for the network.
        if (UrlCacher.getInstance().get("checkin_info", authors.get(start_index).getId()) != null) {
            GalleryHandler.getCachedInfo(this, start_index);
        }
        display_index = start_index;
        // Set before the first layout, so the pager opens on the start page and page 0 is never laid
        // out on the way; isIgnoreFirst therefore stays false.
        if (start_index > 0) pager.setCurrentItem(start_index, false);
        // The start page itself is not passed to prefetch; only a cache hit above fills it early.
        prefetch(start_index - 1);
        prefetch(start_index + 1);
        return view;
    }

    /**
     * Builds the placeholder authors and turns start_index from a source index into a page index.
     * From a list screen only "gallery" check-ins become pages (in the feed, not those of user
     * "0"), and indexInPlaces keeps each page's row in that list.
     */
    private void fillAuthors() {
        // array_checkins is the fallback for a null controller or any other controller type.
        List<?> source = array_checkins;
        if (array_controller instanceof MainFragment) source = ((MainFragment) array_controller).feeds_response;
        else if (array_controller instanceof ProfileFragment) source = ((ProfileFragment) array_controller).checkins;
        else if (array_controller instanceof ProfileUserFragment) source = ((ProfileUserFragment) array_controller).checkins;
        storied_array = new ArrayList<>(source);

        // Stays 0 when start_index is -1 or names a row that gets skipped, so the gallery then
        // opens on the first page.
        int start = 0;
        for (int i = 0; i < storied_array.size(); i++) {
            Object item = storied_array.get(i);
            String id, userAvatar = null, userId = null, placeAvatar = null, placeId = null, placeName = null;
            if (item instanceof GetInfo.GetInfoPlacesFeed) {
                GetInfo.GetInfoPlacesFeed feed = (GetInfo.GetInfoPlacesFeed) item;
                // Feed rows need content type "gallery" and a user; rows of user "0" are skipped.
                if (!"gallery".equals(feed.getContentType()) || feed.getUser() == null || "0".equals(feed.getUser().getId())) continue;
                id = feed.getId();
                userAvatar = feed.getUser().getAvatar();
                userId = feed.getUser().getId();
                placeAvatar = feed.getIcon();
                placeId = feed.getPlaceId();
                placeName = feed.getName();
            } else if (item instanceof GetProfile.GetProfileUserCheckin) {
                GetProfile.GetProfileUserCheckin checkin = (GetProfile.GetProfileUserCheckin) item;
                if (!"gallery".equals(checkin.getContentType())) continue;
                id = checkin.getId();
                placeAvatar = checkin.getIcon();
                placeId = checkin.getPlaceId();
                placeName = checkin.getName();
            } else if (item instanceof String) {
                id = (String) item;
            } else continue;
            if (id == null) continue;

            // Worked example: rows [other, galleryA, galleryB] with start_index 2. Row 0 is
            // skipped, A becomes page 0 with indexInPlaces 1, B becomes page 1 with indexInPlaces
            // 2, and start_index becomes 1.
            if (i == start_index) start = authors.size();
            // Placeholder with null content, item cursor 0, user subscription null, place
            // subscription false, status none, and no location or chat link.
            authors.add(new GalleryData.Author(null, 0, userAvatar, userId, null, placeAvatar, placeId, placeName, false, id, i, GalleryData.ContentStatus.none, null, null));
        }
        start_index = start;
    }

    /**
     * Fills a not yet loaded neighbour from the cache, or loads it in the background; once per page.
     */
    private void prefetch(int index) {
        if (isNeedClose || index < 0 || index >= authors.size()) return;
        // Skips pages that are already loaded or already in some other state.
        if (authors.get(index).getContent() != null || authors.get(index).getStatus() != GalleryData.ContentStatus.none) return;
        // Set.add returns false for an index already present, so repeated selections do not fetch
        // again.
        if (!prefetched.add(index)) return;
        GalleryHandler.getCachedInfo(this, index);
    }

    private GalleryViewHolder currentHolder() {
        if (pager == null || current_index == -1) return null;
        // ViewPager2 keeps its pages in the RecyclerView at child 0. A position that is not laid
        // out yields null and is reported as no holder.
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(current_index);
        return holder instanceof GalleryViewHolder ? (GalleryViewHolder) holder : null;
    }

    /**
     * Stops every laid-out page, which releases its player and timers.
     */
    private void stopPages() {
        if (pager == null) return;
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        // Only attached children are visited; pages that are not laid out have nothing running to
        // stop.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof GalleryViewHolder) ((GalleryViewHolder) holder).stop();
        }
    }

    /**
     * Window focus or the stack moved: only the playing page pauses and resumes.
     */
    @Override
    public void active(Boolean ready) {
        if (isNeedClose) return;
        GalleryViewHolder holder = currentHolder();
        if (holder == null) return;
        if (ready) {
            // The isInBackground checks keep a repeated focus event from pausing or resuming the
            // page twice.
            if (holder.isInBackground) holder.appMovedFromBackground();
        } else if (!holder.isInBackground) {
            holder.appMovedToBackground();
        }
    }

    /**
     * Volume keys: a video without sound says so.
     */
    void onKeyDown() {
        GalleryViewHolder holder = currentHolder();
        if (holder != null) holder.galleryZoomView.audio_alert();
    }

    /**
     * Swipe-down close: the screen slides down and fades, then the activity finishes. The page
     * itself is torn down by GalleryZoomView.close.
     */
    void close() {
        if (isNeedClose) return;
        isNeedClose = true;
        // Input is disabled so no swipe can move to another page while the animation runs.
        pager.setUserInputEnabled(false);
        // Slides down by a third of its height and fades out over 250 ms; finish runs only when
        // the animation ends.
        view.animate().translationY(view.getHeight() / 3F).alpha(0F).setDuration(250).withEndAction(this::finish).start();
    }

    /**
     * Back pressed at the root: pages are stopped here and the activity finishes at once.
     */
    void closeSystem() {
        if (isNeedClose) return;
        isNeedClose = true;
        stopPages();
        finish();
    }

    private void finish() {
        GalleryHandler.setCompletionListener(null);
        // Without a controller only the listener is cleared.
        if (navigation_controller == null) return;
        if (navigation_controller instanceof ActivityGalleryController) ((ActivityGalleryController) navigation_controller).close();
        else navigation_controller.finish();
        Animatoo.animateFade(navigation_controller);
    }

    @Override
    public void onDestroyView() {
        // Set before stopPages, so callbacks that arrive during teardown already see the gallery
        // as closing.
        isNeedClose = true;
        stopPages();
        GalleryHandler.setCompletionListener(null);
        super.onDestroyView();
    }
}
