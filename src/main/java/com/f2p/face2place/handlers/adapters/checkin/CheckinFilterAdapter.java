/*
 * Lists users on a checkin filter screen in a RecyclerView, with a trailing footer that shows its
 * message only when the list is empty. Tapping a row toggles that user in the parent filter
 * fragment's saved_hidden_users list. setItems must be called first, because it stores the two
 * fragments that bind and the tap handlers read, and it copies in the list to show. Each row's
 * check tint comes from whether the user's id is in saved_hidden_users, so the tint follows that
 * shared list and not the adapter's own list.
 */
package com.f2p.face2place.handlers.adapters.checkin;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.controllers.filters.MainCheckinFilterFragment;
import com.f2p.face2place.controllers.filters.selectors.MainCheckinsFilterSelectHiddenUsersFragment;
import com.f2p.face2place.handlers.jsonformats.GetEventManagment;
import com.f2p.face2place.managers.profile.UserProfileManager;

import java.util.ArrayList;
import java.util.List;

public class CheckinFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 0;

    /**
     * The rows on screen. A user taken out of saved_hidden_users is also removed from here, but
     * only while the search field is empty.
     */
    private List<GetEventManagment> hiddenList = new ArrayList<>();

    /**
     * Both fields are set only by setItems, and bind and the tap handler use them, so they stay
     * null until setItems runs.
     */
    private MainCheckinsFilterSelectHiddenUsersFragment parent;
    private MainCheckinFilterFragment parent_fragment;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_managment_view, parent, false);
            return new ItemViewHolder(view);
        } else if(viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent, false);
            return new FooterViewHolder(view);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is at position hiddenList.size(), one past the last row.
        if(position == hiddenList.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(hiddenList.get(position));
        }
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder vh = ((FooterViewHolder) holder);
            vh.footerText.setText("Нет скрытых пользователей.");

            if(hiddenList.size() == 0) {
                vh.footerText.setVisibility(View.VISIBLE);
            } else {
                vh.footerText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return hiddenList.size() + 1;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView title;
        private TextView subtitle;
        private ImageView check;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.avatar);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            check = itemView.findViewById(R.id.check);
        }

        void bind(final GetEventManagment managment) {
            Glide.with(itemView).load(managment.getAvatar()).into(avatar);
            title.setText(managment.getName());
            // Example: a facestat of 42 gives the subtitle "42 FaceStat".
            subtitle.setText(String.format("%s FaceStat", String.valueOf(managment.getFacestat()))) ;

            avatar.setOnClickListener(v -> {
                open_profile(managment.getId());
            });

            // Users are matched by id rather than by reference, so a row counts as hidden even
            // when saved_hidden_users holds a different object with the same id. Any match gives a
            // white check tint; no match gives dark grey.
            List<GetEventManagment> hidden_users = new ArrayList<>();

            for(GetEventManagment user : parent_fragment.saved_hidden_users) {
                if(user.getId().equals(managment.getId())) {
                    hidden_users.add(user);
                }
            }

            if(hidden_users.isEmpty()) {
                check.setBackgroundTintList(ColorStateList.valueOf(Color.DKGRAY));
            } else {
                check.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            }

            // The tap toggles the user. The first saved entry with this id is removed, or, if
            // there is none, the bound object is added. The loop breaks right after the removal,
            // which keeps the foreach from continuing over a list it has just changed and throwing
            // ConcurrentModificationException.
            itemView.setOnClickListener(v -> {
                boolean found = false;

                for(GetEventManagment user : parent_fragment.saved_hidden_users) {
                    if(user.getId().equals(managment.getId())) {
                        found = true;
                        parent_fragment.saved_hidden_users.remove(user);

                        // Only while the search field is empty is the user also dropped from the
                        // displayed list; during a search the row stays on screen with a grey
                        // check, so it can be toggled back.
                        if(parent.search_field.getText().toString().isEmpty()) {
                            CheckinFilterAdapter.this.hiddenList.remove(user);
                        }
                        break;
                    }
                }

                if(!found) {
                    parent_fragment.saved_hidden_users.add(managment);
                }

                // Redraws every row so the check tints and the footer's visibility follow the
                // change.
                notifyDataSetChanged();
            });
        }

        void open_profile(String user_id) {
            UserProfileManager.open(parent.navigation_controller, user_id);
        }
    }

    /**
     * Stores the two fragments used by bind and the tap handlers, then copies the list and
     * redraws.
     */
    public void setItems(List<GetEventManagment> hiddenList, MainCheckinFilterFragment parent_fragment, MainCheckinsFilterSelectHiddenUsersFragment parent) {
        this.parent = parent;
        this.parent_fragment = parent_fragment;
        this.hiddenList.clear();
        this.hiddenList.addAll(hiddenList);
        notifyDataSetChanged();
    }

    public void clearItems() {
        this.hiddenList.clear();
        notifyDataSetChanged();
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        FooterViewHolder(View view) {
            super(view);
            footerText = view.findViewById(R.id.footer_text);
        }
    }
}
