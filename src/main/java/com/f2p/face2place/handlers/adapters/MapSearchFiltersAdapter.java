/*
 * Shows the map search filter categories, each with an icon, a title and a check mark, and toggles
 * a category on tap. load builds the displayed rows in the order of FiltersManager.list, looking
 * up each entry in FiltersManager.response_value's filters. Checked state lives in the static
 * MapFilterManager.status, indexed by row position, and the ids of chosen filters live as strings
 * in MapFilterManager.categories. The adapter reads and writes that shared state directly, so
 * status needs one entry per row and the filter response must be loaded before load runs.
 */
package com.f2p.face2place.handlers.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.handlers.jsonformats.GetFilters;
import com.f2p.face2place.managers.FiltersManager;
import com.f2p.face2place.managers.map.MapFilterManager;

import java.util.ArrayList;
import java.util.List;

public class MapSearchFiltersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rebuilt by load and emptied by clearItems.
     */
    private List<GetFilters.GetFilterList> filterList = new ArrayList<>();

    private static final int TYPE_ITEM = 0;

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_ITEM:
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.map_search_filter_view, parent, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ItemViewHolder) holder).bind(filterList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return filterList.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView image;
        private TextView title;
        private ImageView check;

        ItemViewHolder(View v) {
            super(v);

            layout = v.findViewById(R.id.layout);
            image = v.findViewById(R.id.image);
            title = v.findViewById(R.id.title);
            check = v.findViewById(R.id.check);
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        void bind(GetFilters.GetFilterList entry, int position) {

            Glide.with(itemView).load(entry.getIcon()).into(image);
            title.setText(entry.getTitle());
            // The check mark follows MapFilterManager.status at this position, not a field of the
            // entry. Both branches set visibility because views are recycled.
            if(MapFilterManager.status.get(position)) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }

            layout.setOnClickListener(view -> {
                // Tapping a checked row sets its status to false and removes its id string.
                // Tapping an unchecked row sets true and adds the id. For example, two taps on the
                // same row return both status and categories to where they started. Only this
                // row's check mark changes, and no redraw happens.
                if(MapFilterManager.status.get(position)) {
                    MapFilterManager.status.set(position, false);
                    if(MapFilterManager.categories.contains(String.valueOf(FiltersManager.response_value.getFilters().get(FiltersManager.list.get(position)).getId()))) {
                        MapFilterManager.categories.remove(String.valueOf(FiltersManager.response_value.getFilters().get(FiltersManager.list.get(position)).getId()));
                    }
                    check.setVisibility(View.GONE);
                } else {
                    MapFilterManager.status.set(position, true);
                    // The id comes from the same list lookup that load uses and is turned into a
                    // string before it is stored.
                    MapFilterManager.categories.add(String.valueOf(FiltersManager.response_value.getFilters().get(FiltersManager.list.get(position)).getId()));
                    check.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void load() {
        filterList.clear();
        // Keeps the order of FiltersManager.list, so row position i matches status index i and
        // list entry i.
        for(int i = 0; i < FiltersManager.list.size(); i++) {
            filterList.add(FiltersManager.response_value.getFilters().get(FiltersManager.list.get(i)));
        }
        notifyDataSetChanged();
    }

    /**
     * Clears only the displayed rows. MapFilterManager.status and categories keep their values.
     */
    public void clearItems() {
        filterList.clear();
        notifyDataSetChanged();
    }
}
