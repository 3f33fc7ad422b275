/*
 * Lists debug options as rows with a check mark and toggles each option's identifier in
 * DebugOptionsManager when its row is tapped. The check mark is derived from DebugOptionsManager
 * on every bind, so the adapter keeps no selection state of its own. A tap changes the manager and
 * then asks for only that row to be rebound.
 */
package com.f2p.face2place.handlers.adapters.debug;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.controllers.debug.DebugFragment;
import com.f2p.face2place.managers.debug.DebugOptionsManager;

import java.util.ArrayList;
import java.util.List;

public class DebugOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced in full by setItems; rows map one to one to positions, with no header or footer.
     */
    private ArrayList<DebugFragment.DebugOptions> items = new ArrayList<>();
    private static final int TYPE_ITEM = 0;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.debug_options_view, parent, false);
            return new ItemViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(items.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<DebugFragment.DebugOptions> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout item_view;
        private TextView item_title;
        private ImageView item_check;

        ItemViewHolder(View itemView) {
            super(itemView);

            item_view    = itemView.findViewById(R.id.item_view);
            item_title   = itemView.findViewById(R.id.item_title);
            item_check  = itemView.findViewById(R.id.item_check);
        }

        void bind(final DebugFragment.DebugOptions item, final int position) {
            item_title.setText(item.getName());

            // INVISIBLE rather than GONE keeps the check mark's space, so titles stay aligned
            // whether or not the option is on.
            if (DebugOptionsManager.contains(item.getIdentifier())) {
                item_check.setVisibility(View.VISIBLE);
            } else {
                item_check.setVisibility(View.INVISIBLE);
            }

            item_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping flips membership: an identifier that is present is removed,
                    // otherwise it is added.
                    if (DebugOptionsManager.contains(item.getIdentifier())) {
                        DebugOptionsManager.remove(item.getIdentifier());
                    } else {
                        DebugOptionsManager.add(item.getIdentifier());
                    }

                    // Rebinding this row re-reads the manager and updates the check mark; position
                    // is the value captured when the row was bound.
                    notifyItemChanged(position);
                }
            });
        }
    }
}
