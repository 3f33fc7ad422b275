/*
 * Lists the rating filter categories as checkable rows. load rebuilds the row data from
 * FiltersManager, using each entry of FiltersManager.list as the key for getting a filter from
 * FiltersManager.response_value; clearItems empties the rows. Each row's checkmark comes from
 * RatingFiltersManager.status at the row position. A tap flips that flag and adds or removes the
 * filter's id in RatingFiltersManager.categories, so status must hold at least as many entries as
 * there are rows.
 */
package com.f2p.face2place.handlers.adapters.rating;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.handlers.jsonformats.GetFilters;
import com.f2p.face2place.managers.FiltersManager;
import com.f2p.face2place.managers.rating.RatingFiltersManager;

import java.util.ArrayList;
import java.util.List;

public class RatingFiltersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_FOOTER = 0, TYPE_ITEM = 0;

    private List<GetFilters.GetFilterList> filterList = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rating_filter_view, parent, false);
            return new ItemViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {

        // Every row is a filter item and there is no footer, so onCreateViewHolder always inflates
        // the filter row.
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder item_holder = (ItemViewHolder) holder;
        item_holder.bind(filterList.get(position), position);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView image;
        private TextView title;
        private ImageView check;

        ItemViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.layout);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            check = itemView.findViewById(R.id.check);
        }

        void bind(GetFilters.GetFilterList data, int position) {
            Glide.with(itemView).load(data.getIcon()).into(image);
            title.setText(data.getTitle());

            // The checked state is not kept in the holder; it is restored from the shared status
            // list on each bind, because holders are recycled.
            if (RatingFiltersManager.status.get(position)) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }

            // The tap updates this holder's check icon and the shared state together, without
            // notifying the adapter, so a later rebind shows the same state.
            layout.setOnClickListener(view -> {
                if (RatingFiltersManager.status.get(position)) {
                    check.setVisibility(View.GONE);
                    RatingFiltersManager.status.set(position, false);
                    // The id is looked up the same way load picked this row's filter, so the id
                    // matches the row that was tapped.
                    if (RatingFiltersManager.categories.contains(FiltersManager.response_value.getFilters().get(FiltersManager.list.get(position)).getId())) {
                        RatingFiltersManager.categories.remove(FiltersManager.response_value.getFilters().get(FiltersManager.list.get(position)).getId());
                    }
                } else {
                    check.setVisibility(View.VISIBLE);
                    RatingFiltersManager.status.set(position, true);
                    RatingFiltersManager.categories.add(FiltersManager.response_value.getFilters().get(FiltersManager.list.get(position)).getId());
                }

            });
        }
    }

    @Override
    public int getItemCount() {
        // Unlike the other rating adapters, no footer row is added to the count.
        return (filterList.size());
    }

    public void load() {
        filterList.clear();
        // Row i holds the filter keyed by FiltersManager.list.get(i), so row order follows
        // FiltersManager.list.
        for(int i = 0; i < FiltersManager.list.size(); i++) {
            filterList.add(FiltersManager.response_value.getFilters().get(FiltersManager.list.get(i)));
        }
        notifyDataSetChanged();
    }

    public void clearItems() {
        filterList.clear();
        notifyDataSetChanged();
    }

}
