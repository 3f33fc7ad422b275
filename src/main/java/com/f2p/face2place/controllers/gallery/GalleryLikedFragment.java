/*
 * Shows the reacting users in a RecyclerView, one row per user, under a title with their number. A
 * row tap may open that user's profile, and the close button ends the activity. Because the
 * constructor copies the shared static list and then clears it, GalleryHandler.reactions must be
 * filled before this fragment is constructed. Any instance built before the list is refilled shows
 * an empty list.
 */
package com.f2p.face2place.controllers.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.profile.UserProfileManager;

import java.util.ArrayList;

/**
 * Root of ActivityGalleryLikedController: the users who reacted to one gallery item, with their
 * reaction counts. The users are taken from GalleryHandler.reactions when the fragment is made,
 * and that static list is then cleared for the next launch.
 */
public class GalleryLikedFragment extends UniversalFragment {

    /**
     * The gallery activity that opened this list.
     */
    public NavigationActivity parent;

    /**
     * This fragment's own copy, fixed for its life; the adapter indexes into it directly.
     */
    final ArrayList<GalleryData.AuthorContentReactions> users = new ArrayList<>();

    public GalleryLikedFragment() {
        // Copy before clear, because after clear the shared list is empty.
        users.addAll(GalleryHandler.reactions);
        GalleryHandler.reactions.clear();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_liked, container, false);

        TextView title = view.findViewById(R.id.gallery_liked_title);
        title.setText("Реакции: " + users.size());

        Button close = view.findViewById(R.id.gallery_liked_close);
        close.setOnClickListener(v -> {
            // The controller's own close is preferred; any other controller is simply finished.
            if (navigation_controller instanceof ActivityGalleryLikedController) ((ActivityGalleryLikedController) navigation_controller).close();
            else if (navigation_controller != null) navigation_controller.finish();
        });

        RecyclerView list = view.findViewById(R.id.gallery_liked_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(new LikedAdapter());
        return view;
    }

    @Override
    public void active(Boolean ready) { }

    /**
     * Same rule as the gallery's own avatar taps: profiles open only with "gallery_navigation".
     */
    private void open(String id) {
        // Without the option, or without a controller, a row tap does nothing.
        if (!DebugOptionsManager.contains("gallery_navigation") || navigation_controller == null) return;
        UserProfileManager.open(navigation_controller, id);
    }

    private class LikedAdapter extends RecyclerView.Adapter<LikedAdapter.Row> {

        class Row extends RecyclerView.ViewHolder {
            ImageView avatar;
            TextView count;

            Row(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.gallery_liked_avatar);
                count = itemView.findViewById(R.id.gallery_liked_count);
            }
        }

        @NonNull
        @Override
        public Row onCreateViewHolder(@NonNull ViewGroup group, int viewType) {
            // The row is inflated with the list as parent but not attached, because RecyclerView
            // adds rows itself.
            return new Row(LayoutInflater.from(group.getContext()).inflate(R.layout.fragment_gallery_liked_item, group, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Row row, int position) {
            GalleryData.AuthorContentReactions user = users.get(position);
            Glide.with(row.itemView).load(user.getAvatar()).circleCrop().into(row.avatar);
            row.count.setText("♥ " + user.getCount());
            // The listener captures the user bound to this row; rebinding the row replaces it.
            row.itemView.setOnClickListener(v -> open(user.getId()));
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }
}
