/*
 * Shows a row of selectable hint values as emojis and keeps the parent FaceStatPayFragment's
 * labels in step with the chosen one. The selection lives in parent.selected_pos, where -1 means
 * none: the first bind of a hint whose value is 0 selects it by default, and a tap calls select,
 * which updates the parent's text fields and rebinds every row so only the selected one shows the
 * border. setItems must be called before binding, because each bind reads parent.
 */
package com.f2p.face2place.handlers.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.controllers.facestat.FaceStatPayFragment;
import com.f2p.face2place.handlers.jsonformats.GetShortProfile;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

public class FaceStatPayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<GetShortProfile.GetShortProfileUserFaceStatPayHints> hintsList = new ArrayList<>();

    private FaceStatPayFragment parent;

    private static final int TYPE_ITEM = 0;

    @Override public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.facestat_pay_values_view, viewGroup, false);
            return new ItemViewHolder(view);
        }
        return null;
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Unchecked cast that holds because getItemViewType returns only TYPE_ITEM.
        FaceStatPayAdapter.ItemViewHolder itemViewHolder = (FaceStatPayAdapter.ItemViewHolder) holder;

        // While nothing is selected, the zero-value hint becomes selected as it is bound and fills
        // the parent's emoji and total, e.g. a stat of "120" plus value 0 shows "120 FaceStat".
        if (parent.selected_pos == -1) {
            if (hintsList.get(position).getValue() == 0) {
                itemViewHolder.bind(hintsList.get(position), true);
                parent.emoji.setText(hintsList.get(position).getTitle());
                // getFaseStat is parsed with Integer.parseInt, so a non-numeric value throws
                // NumberFormatException here.
                parent.facestat.setText(String.format("%s FaceStat", String.valueOf(Integer.parseInt(parent.data.getFaseStat())+hintsList.get(position).getValue())));
                parent.selected_pos = position;
            } else {
                itemViewHolder.bind(hintsList.get(position), false);
            }
        } else {
            if (parent.selected_pos == position) {
                itemViewHolder.bind(hintsList.get(position), true);
            } else {
                itemViewHolder.bind(hintsList.get(position), false);
            }
        }

        // The listener captures this row's position at bind time; select rebinds all rows, so each
        // listener is refreshed afterwards.
        itemViewHolder.itemView.setOnClickListener(v -> {
            select(position);
        });
    }

    void select(Integer position) {
        // Taps are ignored while parent.isBusy is set, so the selection cannot change during that
        // state.
        if (parent.isBusy) {
            return;
        }
        parent.selected_pos = position;

        // facestat_value gets the raw hint value and facestat gets the sum, e.g. a stat of 120 and
        // a hint of 50 show "50" and "170 FaceStat".
        parent.facestat_value.setText(String.valueOf(hintsList.get(position).getValue()));
        parent.emoji.setText(hintsList.get(position).getTitle());

        parent.facestat.setText(String.format("%s FaceStat", String.valueOf(Integer.parseInt(parent.data.getFaseStat())+hintsList.get(position).getValue())));
        // A full rebind moves the border from the old selected row to the new one.
        reload();
    }

    @Override
    public int getItemCount() {
        return hintsList.size();
    }

    public void setItems(List<GetShortProfile.GetShortProfileUserFaceStatPayHints> items, FaceStatPayFragment parent) {
        // The parent is stored first because onBindViewHolder reads its selection and text fields
        // for every row.
        this.parent = parent;
        hintsList.clear();
        hintsList.addAll(items);
        notifyDataSetChanged();
    }

    public void reload() {
        notifyDataSetChanged();
    }

    public void clearItems() {
        hintsList.clear();
        // Only the list is emptied; parent.selected_pos keeps its value.
        notifyDataSetChanged();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private EmojiTextView emoji;
        private LinearLayout border_layout;

        ItemViewHolder(View itemView) {
            super(itemView);
            emoji = itemView.findViewById(R.id.emoji);
            border_layout = itemView.findViewById(R.id.border_layout);
        }

        void bind(final GetShortProfile.GetShortProfileUserFaceStatPayHints item, Boolean isSelected) {
            emoji.setText(item.getTitle());

            // The border drawable marks the selected hint, and clearing the background removes it
            // from rows that a recycled holder showed as selected before.
            if (isSelected) {
                border_layout.setBackgroundResource(R.drawable.facestat_pay_border_values);
            } else {
                border_layout.setBackground(null);
            }
        }
    }
}
