/*
 * Shows each friend of an event as an avatar in a RecyclerView and opens that friend's profile
 * when the avatar is tapped. setItems replaces the whole list and redraws it, clearItems empties
 * it, and rows are bound by position straight from that list. The public parent field must be
 * assigned before any avatar is tapped, because the click handler reads its navigation_controller.
 */
package com.f2p.face2place.handlers.adapters.event;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.jsonformats.GetEvent;
import com.f2p.face2place.managers.profile.UserProfileManager;

import java.util.ArrayList;
import java.util.List;

public class EventFriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_FOOTER = 0;  //declaring view type is footer
    private static final int TYPE_ITEM = 1;  //declaring view type is normal data item
    public UniversalFragment parent;
    private List<GetEvent.GetEventResultFriends> friendsList = new ArrayList<>();  //dataSource of list

    //creating ViewHolder for normal item View

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        // getItemViewType answers TYPE_ITEM for every position, so this branch is always taken and
        // the null fallback is not reached.
        if (viewType == TYPE_ITEM) {

            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.event_friends_view, parent, false);
            viewHolder = new ItemViewHolder(view);

        }
        return viewHolder;
    }

    //According to viewType, onBinding ViewHolder

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder ivh = (ItemViewHolder) holder;
        ivh.bind(friendsList.get(position));
    }

    @Override
    public int getItemCount() {
        return friendsList.size();
    }

    /**
     * Copies the elements into the adapter's own list rather than keeping the caller's list, so
     * later changes to posterList do not appear until setItems is called again.
     */
    public void setItems(List<GetEvent.GetEventResultFriends> posterList) {
        friendsList.clear();
        friendsList.addAll(posterList);
        notifyDataSetChanged();
    }

    public void clearItems() {
        friendsList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatar;

        ItemViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
        }

        void bind(GetEvent.GetEventResultFriends friendsResult) {

            Glide.with(itemView)
                    .load(friendsResult.getAvatar())
                    .priority(Priority.NORMAL)
                    .into(avatar);

            // The listener captures this row's friend id at bind time, and a recycled holder gets
            // a new listener on its next bind.
            avatar.setOnClickListener(v -> open_profile(friendsResult.getId()));

        }

        void open_profile(String user_id) {
            UserProfileManager.open(parent.navigation_controller, user_id);
        }
    }

}
