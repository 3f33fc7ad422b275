/*
 * Shows search results in a RecyclerView with a fixed header row at position 0 and a footer row
 * after the last result. setItems replaces the results and stores the search EditText, which the
 * footer reads to pick between an empty text and a not-found message. clearItems empties the
 * results. Each result row takes its background and click target from its type string. A tap hides
 * the soft keyboard, then opens the user, place or event screen through the shared search
 * controller.
 */
package com.f2p.face2place.handlers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.handlers.jsonformats.GetSearch;
import com.f2p.face2place.managers.PlaceInfoManager;
import com.f2p.face2place.managers.event.EventInfoManager;
import com.f2p.face2place.managers.profile.UserProfileManager;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; only
     * their distinctness matters.
     */
    private static final int TYPE_FOOTER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_TOP = 2;

    /**
     * Results shift by one adapter position because of the header, so result i sits at position
     * i+1.
     */
    private List<GetSearch.GetSearchResult> searchList = new ArrayList<>();

    /**
     * Search input from the last setItems call; null before that, and the footer treats null the
     * same as empty text.
     */
    private EditText search_field;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch inflates with attachToRoot false, so RecyclerView attaches the row itself.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_view, parent, false);

            return new ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_search_view, parent, false);

            return new FooterViewHolder(view);
        } else if (viewType == TYPE_TOP) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_top, parent, false);

            return new TopViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 results getItemCount is 5: position 0 is the top row, 1 to 3 are results and 4
        // (size+1) is the footer; with no results, position 1 is the footer.
        if (position == searchList.size()+1) {
            return TYPE_FOOTER;
        }
        else if (position == 0) {
            return TYPE_TOP;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Position 1 binds searchList.get(0), skipping the header.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(searchList.get(position-1));
        }

        if (holder instanceof FooterViewHolder) {

            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

            // The text is the not-found message only when a non-empty query has been typed, and it
            // is visible only when the list is empty, so it appears just for a query that returned
            // nothing.
            if (search_field != null) {
                if (search_field.getText().toString().isEmpty()) {
                    footerViewHolder.footerText.setText("");
                } else {
                    footerViewHolder.footerText.setText("Ничего не найдено");
                }
            } else {
                footerViewHolder.footerText.setText("");
            }

            if (searchList.size() == 0) {
                footerViewHolder.footerText.setVisibility(View.VISIBLE);
            } else {
                footerViewHolder.footerText.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public int getItemCount() {
        // The header and footer rows are always counted, even when the list is empty.
        return searchList.size()+2;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView title, subtitle, distance;
        private ImageView avatar;
        private LinearLayout layout;

        ItemViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.layout);
            avatar = itemView.findViewById(R.id.avatar);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            distance = itemView.findViewById(R.id.distance);
        }

        /**
         * Only the types "user", "place" and "event" set a background and click listener; any
         * other type skips those calls.
         */
        void bind(GetSearch.GetSearchResult _object) {

            // Fetched once per bind and captured by the click lambdas, so each tap can hide the
            // keyboard before navigating.
            InputMethodManager imm = (InputMethodManager) itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (_object.getType().equals("user")) {
                layout.setBackgroundResource(R.drawable.search_people_background);
                layout.setOnClickListener((View view) -> {
                    imm.hideSoftInputFromWindow(itemView.getWindowToken(), 0);
                    UserProfileManager.open(DelegateControllers.activitySearchController, _object.getId());
                });
            } else if (_object.getType().equals("place")) {
                layout.setBackgroundResource(R.drawable.search_bussines_background);
                layout.setOnClickListener((View view) -> {
                    imm.hideSoftInputFromWindow(itemView.getWindowToken(), 0);
                    PlaceInfoManager.open(DelegateControllers.activitySearchController, _object.getId());
                });
            } else if (_object.getType().equals("event")) {
                layout.setBackgroundResource(R.drawable.search_background_event);
                layout.setOnClickListener((View view) -> {
                    imm.hideSoftInputFromWindow(itemView.getWindowToken(), 0);
                    EventInfoManager.open(DelegateControllers.activitySearchController, _object.getId());
                });
            }

            // Glide ties the image request to itemView's lifecycle.
            Glide.with(itemView)
                    .load(_object.getImage())
                    .into(avatar);

            title.setText(_object.getTitle());
            subtitle.setText(_object.getSubtitle());
            distance.setText(_object.getDistance());

        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView footerText;

        FooterViewHolder(View itemView) {
            super(itemView);

            footerText = itemView.findViewById(R.id.footer_text);
        }
    }

    class TopViewHolder extends RecyclerView.ViewHolder {

        TopViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The field is stored before notifyDataSetChanged so the rebound footer sees it; addAll copies
     * the element references into the adapter's own list.
     */
    public void setItems(List<GetSearch.GetSearchResult> _items, EditText edit_text) {

        this.search_field = edit_text;

        searchList.clear();
        searchList.addAll(_items);

        notifyDataSetChanged();
    }

    /**
     * search_field is kept, so the footer is re-evaluated against the field's current text.
     */
    public void clearItems() {
        searchList.clear();
        notifyDataSetChanged();
    }
}
