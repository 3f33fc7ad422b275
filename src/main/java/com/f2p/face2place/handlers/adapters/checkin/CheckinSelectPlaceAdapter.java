/*
 * Shows the checkin places held in the static CheckinPlacesManager.places list, plus one footer
 * row that shows its message only when that list is empty. Tapping a place name stores that place
 * on the activityCheckinSelectPlace screen and closes the screen. The adapter keeps no copy of the
 * list, so code that changes CheckinPlacesManager.places has to notify this adapter afterwards,
 * and activityCheckinSelectPlace must be set before a name is tapped.
 */
package com.f2p.face2place.handlers.adapters.checkin;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.controllers.cameras.ActivityCheckinSelectPlace;
import com.f2p.face2place.handlers.jsonformats.GetCheckinPlace;
import com.f2p.face2place.managers.checkin.CheckinPlacesManager;

public class CheckinSelectPlaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 0;

    /**
     * Set from outside; the tap handler writes selected_place on it and calls close(), so it has
     * to be assigned before any row is tapped.
     */
    public ActivityCheckinSelectPlace activityCheckinSelectPlace;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_place_view, parent, false);
            return new ItemViewHolder(view);
        } else if(viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent, false);
            return new FooterViewHolder(view);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is one past the last place: with 2 places it is position 2, and with none it
        // is position 0.
        if(position == CheckinPlacesManager.places.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(CheckinPlacesManager.places.get(position), position);
        }
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder vh = ((FooterViewHolder) holder);
            vh.footerText.setText("Не найдено ни одного места");

            // The footer text appears only for an empty list; INVISIBLE keeps the row's height
            // otherwise.
            if(CheckinPlacesManager.places.size() == 0) {
                vh.footerText.setVisibility(View.VISIBLE);
            } else {
                vh.footerText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The shared static list is read on every call, plus one slot for the footer.
        return CheckinPlacesManager.places.size() + 1;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView name;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
        }

        void bind(final GetCheckinPlace.GetCheckinPlaceList placeList, int position) {
            name.setText(placeList.getName());

            // Only the name text has a listener, so a tap elsewhere on the row does nothing. By
            // the time close() is called, selected_place always holds the tapped place, so the
            // screen can read it as it closes.
            name.setOnClickListener(v -> {
                if(placeList.getPlaceid().equals(CheckinPlacesManager.places.get(0).getPlaceid())) {
                    activityCheckinSelectPlace.selected_place = null;
                }

                activityCheckinSelectPlace.selected_place = placeList;
                activityCheckinSelectPlace.close();
            });
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        FooterViewHolder(View view) {
            super(view);
            footerText = view.findViewById(R.id.footer_text);
        }
    }
}
