/*
 * Shows a place's advices as RecyclerView rows with a title, a price and a text, and opens the
 * tapped advice through AdviceManager. The owner fills the list with setItems, or empties it with
 * clearItems, and each call rebinds every row. The public parent fragment must be assigned before
 * any row is tapped, because the click handler navigates through its navigation_controller.
 */
package com.f2p.face2place.handlers.adapters.place;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.jsonformats.GetPlace;
import com.f2p.face2place.managers.AdviceManager;

import java.util.ArrayList;
import java.util.List;

public class PlaceAdvicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = TYPE_ITEM;

    private String place_id;

    /**
     * The adapter keeps its own list and copies entries into it, so later changes to the caller's
     * list do not appear until setItems is called again.
     */
    private List<GetPlace.GetPlaceInfoAdvices> advicesList = new ArrayList<GetPlace.GetPlaceInfoAdvices>();

    /**
     * Read only inside the row click handler; if it is still null when a row is tapped, that tap
     * throws a NullPointerException.
     */
    public UniversalFragment parent;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // getItemViewType returns TYPE_ITEM for every position, so this branch runs for every row.
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.place_advice_view, parent, false);
            return new ItemViewHolder(v);
        }

        return null;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ItemViewHolder holder1 = (ItemViewHolder) holder;
        holder1.bind(advicesList.get(position));

    }

    @Override
    public int getItemCount() {
        return advicesList.size();
    }

    public void setItems(List<GetPlace.GetPlaceInfoAdvices> advices, String place_id) {

        this.place_id = place_id;

        // Clearing before addAll replaces the rows instead of appending, so calling setItems twice
        // with the same three advices still shows three rows.
        advicesList.clear();
        advicesList.addAll(advices);
        notifyDataSetChanged();

    }

    public void clearItems()
    {

        advicesList.clear();
        notifyDataSetChanged();

    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView title, price, text;

        ItemViewHolder(View view) {
            super(view);

            this.title = (TextView)view.findViewById(R.id.title);
            this.price = (TextView)view.findViewById(R.id.price);
            this.text = (TextView)view.findViewById(R.id.text);

        }

        void bind(GetPlace.GetPlaceInfoAdvices advice) {

            this.title.setText(advice.getTitle());
            this.price.setText(advice.getPrice());
            this.text.setText(advice.getText());

            // The listener is set again on every bind because holders are recycled; the lambda
            // captures this bind's advice, so a reused row opens the advice it now shows.
            this.itemView.setOnClickListener((View _v) -> {

                AdviceManager.open(parent.navigation_controller, advice.getId());

            });

        }

    }

}
