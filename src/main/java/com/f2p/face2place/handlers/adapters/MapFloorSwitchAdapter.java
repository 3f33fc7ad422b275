/*
 * Shows the floors of a Yandex MapKit indoor plan as a row of tappable labels and keeps the plan's
 * active level in step with the user's choice. set stores the plan and redraws. getItemCount
 * returns zero while no plan is set, so no row binds before then. A label is highlighted when its
 * level id equals the plan's active level id, and binding that label scrolls the fragment's floor
 * list to it. Tapping a different label, or calling select, writes the new active level id into
 * the plan and redraws every row.
 */
package com.f2p.face2place.handlers.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.controllers.maps.MapGlobalFragment;
import com.yandex.mapkit.indoor.IndoorLevel;
import com.yandex.mapkit.indoor.IndoorPlan;

public class MapFloorSwitchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public IndoorPlan activePlan;
    /**
     * Must be set before rows bind, because binding the active row scrolls this fragment's
     * floor_switch_recyclerView.
     */
    public MapGlobalFragment mapGlobalFragment;

    private static final int TYPE_ITEM = 0;

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            default:
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.map_floor_switch_view, parent, false));
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null plan yields zero rows, so bind never runs without a plan.
        if(activePlan == null) {
            return 0;
        }
        return activePlan.getLevels().size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void set(IndoorPlan indoorPlan) {
        activePlan = indoorPlan;
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void select(int index) {
        // Indices outside the level list are ignored, and a plan must already be set. For example,
        // with three levels, select(3) does nothing and select(0) activates the first level.
        if(index >= 0 && index < activePlan.getLevels().size()) {
            IndoorLevel level = activePlan.getLevels().get(index);
            activePlan.setActiveLevelId(level.getId());
            notifyDataSetChanged();
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView indicator;

        ItemViewHolder(View v) {
            super(v);

            indicator = v.findViewById(R.id.indicator);
        }

        @SuppressLint("NotifyDataSetChanged")
        void bind(int position) {

            indicator.setText(activePlan.getLevels().get(position).getName());

            // The active row gets white text, the selected border and a scroll into view. Other
            // rows reset to gray text with no background, because their views may be recycled from
            // the active row.
            if(activePlan.getLevels().get(position).getId().equals(activePlan.getActiveLevelId())) {
                mapGlobalFragment.floor_switch_recyclerView.smoothScrollToPosition(position);
                indicator.setTextColor(Color.WHITE);
                indicator.setBackgroundResource(R.drawable.floor_switch_selected_border);
            } else {
                indicator.setTextColor(Color.argb(255, 170, 170, 170));
                indicator.setBackground(null);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the level that is already active returns early and skips a needless
                    // redraw.
                    if(activePlan.getActiveLevelId().equals(activePlan.getLevels().get(position).getId())) {
                        return;
                    }

                    // The position captured at bind time picks the level. Storing its id in the
                    // plan and then redrawing lets bind recolor every label.
                    activePlan.setActiveLevelId(activePlan.getLevels().get(position).getId());

                    notifyDataSetChanged();
                }
            });
        }
    }
}
