/*
 * Shows the debug menu as a list of DebugFragment.DebugOptions rows, and each holder renders its
 * row by type as a section header, a switch or a navigation entry. setItems replaces the list and
 * redraws it. bind then reads and writes the shared DebugOptionsManager state for switch rows. It
 * also uses the public parent field to push screens onto that fragment's navigation_controller, so
 * parent must be assigned before a navigation row is tapped, because the click handler
 * dereferences it.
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
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.controllers.debug.DebugFragment;
import com.f2p.face2place.controllers.debug.DebugLogFragment;
import com.f2p.face2place.controllers.debug.DebugOptionsFragment;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.suke.widget.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class DebugAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * The adapter's own list of rows: setItems copies the caller's elements into it, so later
     * changes to the caller's list are not seen until setItems is called again.
     */
    private ArrayList<DebugFragment.DebugOptions> items = new ArrayList<>();
    private static final int TYPE_ITEM = 0;

    /**
     * Host fragment whose navigation_controller receives the pushed debug screens; the same
     * reference is also handed to the options screen.
     */
    public DebugFragment parent;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType always returns TYPE_ITEM, so every row inflates debug_view, and section
        // headers are produced by toggling visibility in bind rather than by a separate layout.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.debug_view, parent, false);
            return new ItemViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the whole list and redraws every row; there is no per-item change tracking.
     */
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
        private TextView item_title, section_view;
        private SwitchButton item_switch;
        private ImageView item_arrow;

        ItemViewHolder(View itemView) {
            super(itemView);

            item_view = itemView.findViewById(R.id.item_view);
            item_title = itemView.findViewById(R.id.item_title);
            item_switch = itemView.findViewById(R.id.item_switch);
            item_arrow  = itemView.findViewById(R.id.item_arrow);
            section_view = itemView.findViewById(R.id.section_view);
        }

        /**
         * The type string picks what the row shows: "section" shows only the header text, while
         * any other type shows the item row and may then add a switch or an arrow.
         */
        void bind(DebugFragment.DebugOptions item) {
            if (item.getType().equals("section")) {
                item_view.setVisibility(View.GONE);
                section_view.setVisibility(View.VISIBLE);
                section_view.setText(item.getName());
            } else {
                section_view.setVisibility(View.GONE);
                item_switch.setVisibility(View.GONE);
                item_arrow.setVisibility(View.GONE);
                item_view.setVisibility(View.VISIBLE);
                item_view.setOnClickListener(null);
                item_title.setText(item.getName());
                item_title.setAlpha(1.f);

                switch (item.getType()) {
                    case "switch":
                        item_switch.setVisibility(View.VISIBLE);
                        // The switch reflects whether the identifier is currently stored in
                        // DebugOptionsManager, and toggling it adds or removes that identifier.
                        item_switch.setChecked(DebugOptionsManager.contains(item.getIdentifier()));
                        item_switch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                                if (isChecked) {
                                    DebugOptionsManager.add(item.getIdentifier());
                                }  else {
                                    DebugOptionsManager.remove(item.getIdentifier());
                                }

                                // Changing the option with identifier "test_node" also calls
                                // reconnect on the SocketConnection singleton, whether it was
                                // switched on or off.
                                if (item.getIdentifier().equals("test_node")) SocketConnection.getInstance().reconnect();
                            }
                        });
                        break;
                    case "navigation":
                        item_arrow.setVisibility(View.VISIBLE);
                        // The two names listed here are shown without an arrow and with the title
                        // at 0.75 opacity; the click handler below has no case for them, so
                        // tapping them does nothing.
                        switch (item.getName()) {
                            case "Запросить оценку приложения":
                            case "Near Device Search":
                                item_arrow.setVisibility(View.GONE);
                                item_title.setAlpha(0.75f);
                                break;
                        }
                        item_view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The screen to open is chosen by display name, so a renamed entry
                                // no longer opens anything. The options screen is given the same
                                // parent reference as this adapter before it is pushed.
                                switch (item.getName()) {
                                    case "Консоль логирования":
                                        parent.navigation_controller.push(new DebugLogFragment(), "debug_log");
                                        break;
                                    case "Управление опциями":
                                        DebugOptionsFragment display_fragment = new DebugOptionsFragment();
                                        display_fragment.parent = parent;
                                        parent.navigation_controller.push(display_fragment, "debug_options");
                                        break;
                                }
                            }
                        });
                        break;
                }
            }
        }
    }
}
