/*
 * Lists event categories for picking one, in two modes chosen by which host fragment was passed to
 * setItems: the event creation screen or the main event filter. The selected category is not kept
 * here but in the host's saved_category field. Every row reads that field when bound and writes it
 * when tapped or typed into. After the categories come a free-text row for a category not in the
 * list and a footer shown only when the list is empty. The creation screen marks "no selection"
 * with an empty string, while the filter screen uses null.
 */
package com.f2p.face2place.handlers.adapters.event;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.controllers.events.EventCreateFragment;
import com.f2p.face2place.controllers.filters.MainEventFilterFragment;
import com.f2p.face2place.handlers.jsonformats.GetEventCategories;

import java.util.ArrayList;
import java.util.List;

public class EventCategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds only the categories; the free-text row and the footer are added by position.
     */
    private List<GetEventCategories.GetEventsCategoriesInfo> categoriesList = new ArrayList<>();
    private static final int TYPE_FOOTER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_CUSTOM = 2;

    /**
     * One of these two hosts decides the mode. setItems assigns one without clearing the other,
     * and every branch checks the creation host first, so once it is set it takes precedence.
     */
    private MainEventFilterFragment parent_filter_fragment;
    private EventCreateFragment parent_event_fragment;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.event_categories_view, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_view, parent, false);
            return new FooterViewHolder(view);
        } else if (viewType == TYPE_CUSTOM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.event_categories_custom_view, parent, false);
            return new CustomViewHolder(view);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows are ordered as categories, then the free-text row, then the footer. With 3
        // categories getItemCount is 5: positions 0 to 2 are categories, 3 is the free-text row
        // and 4 is the footer. With none, 0 is the free-text row and 1 is the footer.
        if (position == categoriesList.size() + 1) return TYPE_FOOTER;
        else if (position == categoriesList.size()) return TYPE_CUSTOM;
        else return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(categoriesList.get(position), position);
        }
        if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).footerText.setText("Ничего не найдено.");
            // The footer message appears only when the list is empty; otherwise it stays
            // invisible.
            if (categoriesList.size() == 0) {
                ((FooterViewHolder) holder).footerText.setVisibility(View.VISIBLE);
            } else {
                ((FooterViewHolder) holder).footerText.setVisibility(View.INVISIBLE);
            }
        }
        if (holder instanceof CustomViewHolder) {
            ((CustomViewHolder) holder).bind();
        }
    }

    @Override
    public int getItemCount() {
        // Two extra rows: the free-text entry and the footer.
        return categoriesList.size() + 2;
    }

    /**
     * Used by the creation screen, whose saved_category must not be null because the holders call
     * equals and isEmpty on it directly.
     */
    public void setItems(List<GetEventCategories.GetEventsCategoriesInfo> items, EventCreateFragment parent_fragment) {
        parent_event_fragment = parent_fragment;
        this.categoriesList.clear();
        this.categoriesList.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Used by the filter screen, where saved_category may be null to mean no category.
     */
    public void setItems(List<GetEventCategories.GetEventsCategoriesInfo> items, MainEventFilterFragment parent_fragment) {
        parent_filter_fragment = parent_fragment;
        this.categoriesList.clear();
        this.categoriesList.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        categoriesList.clear();
        notifyDataSetChanged();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView selected;
        private TextView title;
        private LinearLayout layout;

        ItemViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout);
            selected = itemView.findViewById(R.id.selected);
            title = itemView.findViewById(R.id.title);
        }

        void bind(final GetEventCategories.GetEventsCategoriesInfo item, int position) {
            title.setText(item.getTitle());
            // Recycled holders start from the unselected background, and only a title equal to the
            // host's saved category gets the highlight color.
            selected.setBackgroundColor(Color.WHITE);

            if (parent_event_fragment != null) {
                // An empty saved category never matches, so no row is highlighted while nothing is
                // chosen.
                if (!parent_event_fragment.saved_category.equals("")
                        && parent_event_fragment.saved_category.equals(item.getTitle())) {
                    selected.setBackgroundColor(Color.parseColor("#36D987"));
                }
            } else if (parent_filter_fragment != null) {
                if (parent_filter_fragment.saved_category != null
                        && parent_filter_fragment.saved_category.equals(item.getTitle())) {
                    selected.setBackgroundColor(Color.parseColor("#36D987"));
                }
            }

            // In creation mode a tap always selects this title. In filter mode a tap on the
            // already selected title clears it to null, and any other tap selects it.
            layout.setOnClickListener(view -> {
                if (parent_event_fragment != null) parent_event_fragment.saved_category = item.getTitle();
                else if (parent_filter_fragment != null) {
                    if (parent_filter_fragment.saved_category != null) {
                        if (parent_filter_fragment.saved_category.equals(item.getTitle())) {
                            parent_filter_fragment.saved_category = null;
                        } else {
                            parent_filter_fragment.saved_category = item.getTitle();
                        }
                    } else {
                        parent_filter_fragment.saved_category = item.getTitle();
                    }
                }

                // Rebinding every row moves the highlight and also refreshes the free-text row,
                // whose bind empties the field when the chosen title is one of the listed ones.
                notifyDataSetChanged();
            });
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;
        FooterViewHolder(View view) {
            super(view);

            footerText = view.findViewById(R.id.footer_text);
        }
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        EditText text;
        private TextWatcher watcher;

        CustomViewHolder(View view) {
            super(view);

            text = view.findViewById(R.id.text);

            // Keeps the free-text entry to a single line.
            text.setMaxLines(1);
        }

        void bind() {
            // The previous watcher is detached before the field is reset, so the setText calls
            // below do not write back into the host's saved category.
            if (watcher != null) text.removeTextChangedListener(watcher);
            text.setText("");

            // The field shows the saved category only when it matches no listed title, meaning it
            // was typed rather than picked. For example, with titles A and B, a saved value of B
            // leaves the field empty, while a saved value of C is shown in it.
            if (parent_event_fragment != null) {
                if (!parent_event_fragment.saved_category.equals("")) {
                    boolean found = false;

                    for (GetEventCategories.GetEventsCategoriesInfo item : categoriesList) {
                        if (item.getTitle().equals(parent_event_fragment.saved_category)) {
                            found = true;
                        }
                    }

                    if (!found) {
                        text.setText(parent_event_fragment.saved_category);
                    }
                }
            } else if (parent_filter_fragment != null) {
                if (parent_filter_fragment.saved_category != null) {
                    boolean found = false;

                    for (GetEventCategories.GetEventsCategoriesInfo item : categoriesList) {
                        if (item.getTitle().equals(parent_filter_fragment.saved_category)) {
                            found = true;
                        }
                    }

                    if (!found) {
                        text.setText(parent_filter_fragment.saved_category);
                    }
                }
            }

            watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Text changes while the field is not focused, such as those made by bind, are
                    // ignored, so the selection is not changed by them.
                    if (!text.isFocused()) return;

                    if (parent_event_fragment != null) {
                        // If a category was chosen, it is cleared, and the row whose title equals
                        // it is rebound so its highlight disappears before the typed text becomes
                        // the new choice.
                        if (!parent_event_fragment.saved_category.isEmpty()) {
                            // With no categories there is no row to rebind, so the saved value is
                            // only cleared before the typed text is stored below.
                            if (categoriesList.isEmpty()) {
                                parent_event_fragment.saved_category = "";
                            }

                            String temp_tag = parent_event_fragment.saved_category;
                            parent_event_fragment.saved_category = "";

                            for (int i = 0; i < categoriesList.size(); i++) {
                                if (categoriesList.get(i).getTitle().equals(temp_tag)) {
                                    notifyItemChanged(i);
                                }
                            }
                        }

                        // Typed text replaces the selection, and an empty field means no
                        // selection.
                        parent_event_fragment.saved_category = text.getText().toString();

                        if (CustomViewHolder.this.text.getText().toString().isEmpty()) {
                            parent_event_fragment.saved_category = "";
                        }
                    } else if (parent_filter_fragment != null) {
                        // The filter branch does the same with null as the no-selection marker,
                        // checking for null before isEmpty so a null value is never dereferenced.
                        if (parent_filter_fragment.saved_category != null) {
                            if (!parent_filter_fragment.saved_category.isEmpty()) {
                                if (categoriesList.isEmpty()) {
                                    parent_filter_fragment.saved_category = null;
                                }

                                String temp_tag = parent_filter_fragment.saved_category;
                                parent_filter_fragment.saved_category = null;

                                for (int i = 0; i < categoriesList.size(); i++) {
                                    if (categoriesList.get(i).getTitle().equals(temp_tag)) {
                                        notifyItemChanged(i);
                                    }
                                }
                            }
                        }

                        parent_filter_fragment.saved_category = text.getText().toString();

                        if (CustomViewHolder.this.text.getText().toString().isEmpty()) {
                            // Clearing the field returns the filter to null, meaning no category,
                            // rather than to an empty-string category.
                            parent_filter_fragment.saved_category = null;
                        }
                    }
                }
            };
            text.addTextChangedListener(watcher);
        }
    }
}
