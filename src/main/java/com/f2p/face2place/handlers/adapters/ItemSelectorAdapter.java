/*
 * Renders a selector list whose rows appear as an icon row, an account row or a blank spacer,
 * chosen by each item's content type, and handles taps that select one row at a time. The adapter
 * holds the item list and a reference to the owning selector fragment, and setItems swaps in new
 * contents and rebinds every row. While binding, the first switchedReplaceIcon entry anywhere in
 * the list decides which image an icon or account row shows. Tapping an icon or account row
 * toggles it and clears every other icon or account row. It then either redraws the list or
 * dismisses the owning fragment.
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
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.controllers.other.ItemSelectorFragment;

import java.util.ArrayList;

public class ItemSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Every bind and every click handler reads this list, and the click handlers change the
     * selection flags of its items. setItems and clearItems change its contents but keep the same
     * list object.
     */
    public ArrayList<ItemSelectorFragment.SelectorStruct> items = new ArrayList<>();
    /**
     * Must be set before any row is tapped, because the click handler calls dismiss on it whenever
     * it does not simply redraw.
     */
    public ItemSelectorFragment parent;

    /**
     * This is the only view type, so every row inflates the same layout, and bind decides which
     * section of that layout is visible.
     */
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
                // The default branch handles every viewType by inflating the one shared layout,
                // which holds the icon, account and spacer sections.
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selector_view, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates ItemViewHolder, so this check passes for every holder.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(items.get(position), items);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps references to the three sections of the row layout. bind shows at most one of them,
     * and switchedReplaceIcon and singleDatePicker rows show none.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout icon_layout;
        private TextView icon_title;
        private TextView icon_subtitle;
        private ImageView icon;

        private LinearLayout account_layout;
        private TextView account_title;
        private CardView account_card;
        private ImageView account_icon;
        private ImageView account_plus;

        private LinearLayout space_layout;

        ItemViewHolder(View v) {
            super(v);

            icon_layout = v.findViewById(R.id.icon_layout);
            icon_title = v.findViewById(R.id.icon_title);
            icon_subtitle = v.findViewById(R.id.icon_subtitle);
            icon = v.findViewById(R.id.icon);

            account_layout = v.findViewById(R.id.account_layout);
            account_title = v.findViewById(R.id.account_title);
            account_card = v.findViewById(R.id.account_card);
            account_icon = v.findViewById(R.id.account_icon);
            account_plus = v.findViewById(R.id.account_plus);

            space_layout = v.findViewById(R.id.space_layout);
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        void bind(ItemSelectorFragment.SelectorStruct item, ArrayList<ItemSelectorFragment.SelectorStruct> items) {

            // All sections are hidden first because holders are recycled. Without this, a row
            // reused from another type would keep its old section visible.
            icon_layout.setVisibility(View.GONE);

            account_layout.setVisibility(View.GONE);

            space_layout.setVisibility(View.GONE);

            if (item.getType() == ItemSelectorFragment.SelectorContentType.icon) {
                icon_layout.setVisibility(View.VISIBLE);

                // Disabled rows are drawn at half opacity. The else branch restores full opacity,
                // since a recycled view may still carry a disabled row's look.
                if (item.getIsDisabled()) {
                    itemView.setAlpha(0.5F);
                    itemView.setClickable(false);
                } else {
                    itemView.setAlpha(1F);
                    itemView.setClickable(true);
                }

                icon_title.setText(item.getTitle());

                icon_subtitle.setText(item.getSubtitle());

                // Collects every switchedReplaceIcon entry in the whole list, but only the first
                // entry's selected flag is used below.
                ArrayList<ItemSelectorFragment.SelectorStruct> switches = new ArrayList<>();

                for(ItemSelectorFragment.SelectorStruct selectorStruct : items) {
                    if(selectorStruct.getType() == ItemSelectorFragment.SelectorContentType.switchedReplaceIcon) {
                        switches.add(selectorStruct);
                    }
                }

                // With no switch entry, a selected row that has a selectedIcon shows that image,
                // and every other row shows icon. When a switch entry exists, the row's own flag
                // is ignored. For example, if the first switch is selected and the row has a
                // selectedIcon, the row shows selectedIcon. In every other case it shows icon.
                if(switches.isEmpty()) {
                    if(item.getIsSelected() && item.getSelectedIcon() != null) {
                        Glide.with(itemView).load(item.getSelectedIcon()).into(icon);
                    } else {
                        Glide.with(itemView).load(item.getIcon()).into(icon);
                    }
                } else {
                    if(switches.get(0).getIsSelected()) {
                        if(item.getSelectedIcon() != null) {
                            Glide.with(itemView).load(item.getSelectedIcon()).into(icon);
                        } else {
                            Glide.with(itemView).load(item.getIcon()).into(icon);
                        }
                    } else {
                        Glide.with(itemView).load(item.getIcon()).into(icon);
                    }
                }
            } else if (item.getType() == ItemSelectorFragment.SelectorContentType.accounts) {
                account_layout.setVisibility(View.VISIBLE);

                if (item.getIsDisabled()) {
                    itemView.setAlpha(0.5F);
                    itemView.setClickable(false);
                } else {
                    itemView.setAlpha(1F);
                    itemView.setClickable(true);
                }

                account_title.setText(item.getTitle());

                // A null subtitle shows the plus image in place of the avatar card, and any
                // non-null subtitle shows the card. The subtitle text itself is never displayed in
                // this row.
                if(item.getSubtitle() == null) {
                    account_card.setVisibility(View.GONE);
                    account_plus.setVisibility(View.VISIBLE);
                } else {
                    account_card.setVisibility(View.VISIBLE);
                    account_plus.setVisibility(View.GONE);
                }

                ArrayList<ItemSelectorFragment.SelectorStruct> switches = new ArrayList<>();

                for(ItemSelectorFragment.SelectorStruct selectorStruct : items) {
                    if(selectorStruct.getType() == ItemSelectorFragment.SelectorContentType.switchedReplaceIcon) {
                        switches.add(selectorStruct);
                    }
                }

                // Uses the same rules as icon rows. When falling back to the plain image, icon
                // wins and iconLink is used only if icon is null. If both are null, nothing is
                // loaded and account_icon keeps whatever image the recycled view already had.
                if(switches.isEmpty()) {
                    if(item.getIsSelected() && item.getSelectedIcon() != null) {
                        Glide.with(itemView).load(item.getSelectedIcon()).into(account_icon);
                    } else {
                        if(item.getIcon() != null) {
                            Glide.with(itemView).load(item.getIcon()).into(account_icon);
                        } else if(item.getIconLink() != null) {
                            Glide.with(itemView).load(item.getIconLink()).into(account_icon);
                        }
                    }
                } else {
                    if(switches.get(0).getIsSelected()) {
                        if(item.getSelectedIcon() != null) {
                            Glide.with(itemView).load(item.getSelectedIcon()).into(account_icon);
                        } else {
                            if(item.getIcon() != null) {
                                Glide.with(itemView).load(item.getIcon()).into(account_icon);
                            } else if(item.getIconLink() != null) {
                                Glide.with(itemView).load(item.getIconLink()).into(account_icon);
                            }
                        }
                    } else {
                        if(item.getIcon() != null) {
                            Glide.with(itemView).load(item.getIcon()).into(account_icon);
                        } else if(item.getIconLink() != null) {
                            Glide.with(itemView).load(item.getIconLink()).into(account_icon);
                        }
                    }
                }
            } else if (item.getType() == ItemSelectorFragment.SelectorContentType.switchedReplaceIcon) {

            } else if (item.getType() == ItemSelectorFragment.SelectorContentType.singleDatePicker) {

            } else if (item.getType() == ItemSelectorFragment.SelectorContentType.space) {
                // Spacer rows show only the space section and receive no disabled styling.
                space_layout.setVisibility(View.VISIBLE);
            }

            // The listener is attached on every bind and for every type, but only icon and account
            // rows act on a tap.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled rows ignore taps here, whatever their clickable flag.
                    if(item.getIsDisabled()) {
                        return;
                    }

                    if (item.getType() == ItemSelectorFragment.SelectorContentType.icon || item.getType() == ItemSelectorFragment.SelectorContentType.accounts) {
                        // Tapping an already selected row deselects it, which can leave nothing
                        // selected. The loop below clears all other icon and account rows so that
                        // at most one stays selected. Switch entries are left untouched.
                        item.setIsSelected(!item.getIsSelected());

                        for (ItemSelectorFragment.SelectorStruct selectorStruct : items) {
                            if (selectorStruct.getType() == ItemSelectorFragment.SelectorContentType.icon || selectorStruct.getType() == ItemSelectorFragment.SelectorContentType.accounts) {
                                if (selectorStruct != item) {
                                    selectorStruct.setIsSelected(false);
                                }
                            }
                        }

                        ArrayList<ItemSelectorFragment.SelectorStruct> switches = new ArrayList<>();

                        for(ItemSelectorFragment.SelectorStruct selectorStruct : items) {
                            if(selectorStruct.getType() == ItemSelectorFragment.SelectorContentType.switchedReplaceIcon) {
                                switches.add(selectorStruct);
                            }
                        }

                        // The list is redrawn, and the selector stays open, only when the tapped
                        // row has a selectedIcon and the list contains no switch entry. For
                        // example, a row without a selectedIcon, or any list holding a switch
                        // entry, dismisses the parent after the flags are updated.
                        if(item.getSelectedIcon() != null && switches.isEmpty()) {
                            notifyDataSetChanged();
                        } else {
                            parent.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies the element references into the adapter's own list. Later additions to or removals
     * from the caller's list do not reach the adapter, but the item objects are shared, so
     * selection changes made here are visible to the caller.
     */
    public void setItems(ArrayList<ItemSelectorFragment.SelectorStruct> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Empties the list and redraws, so getItemCount becomes zero.
     */
    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }
}
