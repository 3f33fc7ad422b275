/*
 * Shows a fixed row of six formatting buttons, each bound to an icon and a click that calls the
 * matching toggle method on parent. The types list never changes, so each position always holds
 * the same button in the order the list declares. Only one view type exists, so every row is built
 * from the same layout and bound by ItemViewHolder.bind. parent must be set before any button is
 * tapped, because the click handlers call into it.
 */
package com.f2p.face2place.handlers.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.controllers.other.EditTextFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditTextTypesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Order here is display order, and each string must match one of the branches in
     * ItemViewHolder.bind to get an icon and a handler.
     */
    private List<String> types = new ArrayList<>(Arrays.asList("bold", "italic", "underline", "mono", "strikethrough", "link"));
    public EditTextFragment parent;

    private static final int TYPE_ITEM = 0;

    /**
     * A single view type, so onCreateViewHolder always takes the layout branch.
     */
    @Override public int getItemViewType(int position) {
        return TYPE_ITEM;
    }


    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.edit_text_type_view, viewGroup, false);
            return new ItemViewHolder(view);
        }
        // Not reached, since getItemViewType always returns TYPE_ITEM.
        return null;
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(types.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Always six, the size of the fixed types list.
        return types.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView typeImage;

        ItemViewHolder(View itemView) {
            super(itemView);

            typeImage = itemView.findViewById(R.id.type);
        }

        /**
         * Each branch sets both the background and the listener, so a recycled holder has both
         * replaced when it gets a new type.
         */
        void bind(final String type) {
            if (type.equals("bold")) {
                typeImage.setBackgroundResource(R.drawable.bold);
                typeImage.setOnClickListener(view -> {
                    // parent is read when the button is clicked, not when it is bound, so it can
                    // be assigned after the list is displayed.
                    parent.toggleBold();
                });
            } else if (type.equals("italic")) {
                typeImage.setBackgroundResource(R.drawable.italic);
                typeImage.setOnClickListener(view -> {
                    parent.toggleItalic();
                });
            } else if (type.equals("underline")) {
                typeImage.setBackgroundResource(R.drawable.underline);
                typeImage.setOnClickListener(view -> {
                    parent.toggleUnderline();
                });
            } else if (type.equals("mono")) {
                typeImage.setBackgroundResource(R.drawable.mono);
                typeImage.setOnClickListener(view -> {
                    parent.toggleMono();
                });
            } else if (type.equals("strikethrough")) {
                typeImage.setBackgroundResource(R.drawable.strikethrough);
                typeImage.setOnClickListener(view -> {
                    parent.toggleStrike();
                });
            } else if (type.equals("link")) {
                typeImage.setBackgroundResource(R.drawable.link);
                typeImage.setOnClickListener(view -> {
                    parent.toggleLink();
                });
            }
        }
    }
}
