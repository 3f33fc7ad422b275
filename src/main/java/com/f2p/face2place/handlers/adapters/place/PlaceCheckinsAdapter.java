/*
 * Shows the users who checked in at a place as a row of avatar images, and tapping an avatar opens
 * that user's profile. setItems replaces the adapter's own copy of the list and clearItems empties
 * it, and both rebind all rows. The parent fragment supplies the navigation_controller used to
 * open profiles, so it must be set before an avatar is tapped.
 */
package com.f2p.face2place.handlers.adapters.place;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.jsonformats.GetPlace;
import com.f2p.face2place.managers.profile.UserProfileManager;

import java.util.ArrayList;
import java.util.List;

public class PlaceCheckinsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = TYPE_ITEM;

    /**
     * Owned by the adapter; entries are copied in by setItems, so the caller's list can change
     * afterwards without affecting what is shown.
     */
    private List<GetPlace.GetPlaceInfoCheakins> checkinsList = new ArrayList<GetPlace.GetPlaceInfoCheakins>();

    /**
     * Used only when an avatar is tapped, through open_profile.
     */
    public UniversalFragment parent;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Every position reports TYPE_ITEM, so each row inflates place_checkin_view.
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.place_checkin_view, parent, false);
            return new ItemViewHolder(v);
        }

        return null;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ItemViewHolder holder1 = (ItemViewHolder) holder;
        holder1.bind(checkinsList.get(position));

    }

    @Override
    public int getItemCount() {
        return checkinsList.size();
    }

    public void setItems(List<GetPlace.GetPlaceInfoCheakins> checkins) {

        // Clear then addAll, so repeated calls replace the rows rather than adding to them.
        this.checkinsList.clear();
        this.checkinsList.addAll(checkins);
        notifyDataSetChanged();

    }

    public void clearItems()
    {

        checkinsList.clear();
        notifyDataSetChanged();

    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatar;

        ItemViewHolder(View view) {
            super(view);

            this.avatar = (ImageView)view.findViewById(R.id.avatar);

        }

        void bind(GetPlace.GetPlaceInfoCheakins checkin) {

            // Glide loads the avatar for this check-in at normal priority into the recycled
            // ImageView, which replaces whatever image the holder showed before.
            Glide.with(this.itemView).load(checkin.getAvatar()).priority(Priority.NORMAL).into(this.avatar);

            // Only the avatar is clickable, not the whole row. The lambda captures this bind's
            // check-in, so a recycled holder opens the profile it currently shows.
            this.avatar.setOnClickListener((View _v) -> {

                this.open_profile(checkin.getId());

            });

        }

        void open_profile(String id) {

            UserProfileManager.open(parent.navigation_controller, id);

        }

    }

}
