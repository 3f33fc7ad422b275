/*
 * Lists a place's advices followed by one extra footer row whose message is shown only when the
 * list is empty. setItems copies the items and stores both parent fragments; tapping an item opens
 * AdviceCreateFragment in edit mode for that item through _parent_advice's navigation controller.
 * setItems must run before any tap, since the click handler reads _parent_advice and _parent.
 */
package com.f2p.face2place.handlers.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.controllers.advices.AdviceCreateFragment;
import com.f2p.face2place.controllers.advices.AdvicesPlaceListFragment;
import com.f2p.face2place.controllers.places.PlaceInfoFragment;
import com.f2p.face2place.handlers.jsonformats.GetPlace;

import java.util.ArrayList;
import java.util.List;

public class AdvicesPlaceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<GetPlace.GetPlaceInfoAdvices> advicesList = new ArrayList<>();
    private PlaceInfoFragment _parent;
    private AdvicesPlaceListFragment _parent_advice;

    /**
     * View types: ordinary advice rows and the single trailing footer.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 0;

    @Override public int getItemViewType(int position) {
        // The position equal to the list size is the footer, e.g. with 3 advices positions 0 to 2
        // are items and 3 is the footer.
        if(position == advicesList.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }


    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.place_advice_view, viewGroup, false);
            return new ItemViewHolder(view);
        }
        else if(viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.footer_view, viewGroup, false);
            return new FooterViewHolder(view);
        }
        // Not reached, since getItemViewType returns only the two types handled above.
        return null;
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(advicesList.get(position));
        }

        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // The footer text is set on every bind, but only an empty list makes it visible.
            footerViewHolder.footerText.setText("Список акций выглядит пустовато");
            if (advicesList.size() == 0) {
                footerViewHolder.footerText.setVisibility(View.VISIBLE);
            } else {
                footerViewHolder.footerText.setVisibility(View.GONE);
            }
        }
    }

    @Override public int getItemCount() {
        // One more than the item count for the footer, so the list shows one row even when empty.
        return advicesList.size() + 1;
    }


    public void setItems(List<GetPlace.GetPlaceInfoAdvices> items, PlaceInfoFragment parent, AdvicesPlaceListFragment parent_advice) {
        _parent_advice = parent_advice;
        _parent = parent;
        // Items are copied into this adapter's own list, so later changes to the caller's list do
        // not change what is shown.
        advicesList.clear();
        advicesList.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Keeps the stored parents; only the items go, leaving the footer row.
     */
    public void clearItems() {
        advicesList.clear();
        notifyDataSetChanged();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView price;
        private TextView text;

        ItemViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            price = itemView.findViewById(R.id.price);
            text = itemView.findViewById(R.id.text);
        }

        void bind(final GetPlace.GetPlaceInfoAdvices item) {
            title.setText(item.getTitle());
            price.setText(item.getPrice());
            text.setText(item.getText());

            // The click handler is replaced on every bind, so a recycled row always opens the item
            // it currently shows.
            itemView.setOnClickListener(v -> {
                _parent_advice.isNeedHide = false;

                AdviceCreateFragment block = new AdviceCreateFragment();
                block.parent = _parent;
                // The editor receives the same item instance this row displays, and isEdit marks
                // it as editing rather than creating.
                block.advice = item;
                block.isEdit = true;

                // The editor is pushed under the tag "advices_create".
                _parent_advice.navigation_controller.push(block, "advices_create");

            });
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView  footerText;

        FooterViewHolder(View itemView) {
            super(itemView);
            this.footerText = (TextView) itemView.findViewById(R.id.footer_text);
        }
    }
}
