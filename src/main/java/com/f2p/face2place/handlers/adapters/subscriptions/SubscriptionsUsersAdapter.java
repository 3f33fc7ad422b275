/*
 * Shows users in a RecyclerView with a trailing footer row, opens a profile or a monitoring map
 * from a row, and offers unsubscribe on long press. setItems and clearItems replace the backing
 * list and redraw everything. getItemViewType, onCreateViewHolder and onBindViewHolder choose and
 * fill either a user row or the footer. Binding also writes the current location into
 * MapSubscriptionsMonitoringManager's static fields for the row whose position matches its id.
 * Unsubscribe goes through UserProfileManager.sendAction, then has the parent fragment reload or
 * call add_timer, with parent.isInEditing blocking overlapping requests.
 */
package com.f2p.face2place.handlers.adapters.subscriptions;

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
import com.f2p.face2place.controllers.subscriptions.SubscriptionsFragment;
import com.f2p.face2place.handlers.jsonformats.GetRelations;
import com.f2p.face2place.managers.map.MapSubscriptionsMonitoringManager;
import com.f2p.face2place.managers.profile.UserProfileManager;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The footer is 0 and user rows are 1; only these two values produce a holder in
     * onCreateViewHolder.
     */
    private final static int TYPE_ITEM = 1;
    private final static int TYPE_FOOTER = 0;

    private List<GetRelations.GetRelationsUsers> usersList = new ArrayList<>();
    /**
     * Set by setItems; in this adapter the long-press unsubscribe menu is attached only when it is
     * true.
     */
    private Boolean isMySubscribers = false;
    /**
     * Owning fragment; it must be assigned before rows are tapped, since the click handlers and
     * unsubscribe read its navigation controller, editing flag and timer.
     */
    public SubscriptionsFragment parent;

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private EmojiTextView name;
        private EmojiTextView text;
        private ImageView status;
        private EmojiTextView distance;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            name = (EmojiTextView) itemView.findViewById(R.id.name);
            text = (EmojiTextView) itemView.findViewById(R.id.text);
            status = (ImageView) itemView.findViewById(R.id.status);
            distance = (EmojiTextView) itemView.findViewById(R.id.distance);
        }

        /**
         * Taps on the avatar, the name and the status text all come here with the user id.
         */
        void open_profile(String uid) {
            UserProfileManager.open(parent.navigation_controller, uid);
        }

        /**
         * Listeners are reattached on each bind because holders are recycled; position is captured
         * so the map screen receives the row index it was opened from.
         */
        void bind(GetRelations.GetRelationsUsers user_data, int position) {
            Glide.with(itemView).load(user_data.getAvatar()).into(avatar);
            name.setText(user_data.getName());
            text.setText(user_data.getStatus());

            // Badge 1 to 4 picks the background, and other values keep what an earlier binding
            // set; badge 0 hides status and distance below and turns their taps into no-ops.
            switch (user_data.getBadge()) {
                case 1:
                    status.setBackgroundResource(R.drawable.user_place_green_badge);
                    break;
                case 2:
                    status.setBackgroundResource(R.drawable.user_place_yellow_badge);
                    break;
                case 3:
                    status.setBackgroundResource(R.drawable.user_place_gray_badge);
                    break;
                case 4:
                    status.setBackgroundResource(R.drawable.user_place_red_badge);
                    break;
            }
            if (user_data.getBadge() == 0) {
                status.setVisibility(4);
                distance.setVisibility(4);
            } else {
                status.setVisibility(View.VISIBLE);
                distance.setVisibility(View.VISIBLE);
            }

            distance.setText(user_data.getDistance());

            avatar.setOnClickListener(view -> {
                open_profile(user_data.getId());
            });

            name.setOnClickListener(view -> {
                open_profile(user_data.getId());
            });

            text.setOnClickListener(view -> {
                open_profile(user_data.getId());
            });

            // Opens the monitoring map at the user's coordinates and icon, passing the adapter
            // position along.
            status.setOnClickListener(view -> {
                if (user_data.getBadge() == 0) return;

                MapSubscriptionsMonitoringManager.open(parent.navigation_controller, user_data.getLocation().getLatitude(), user_data.getLocation().getLongitude(), user_data.getLocation().getPointIcon(), position);
            });

            distance.setOnClickListener(view -> {
                if (user_data.getBadge() == 0) return;

                MapSubscriptionsMonitoringManager.open(parent.navigation_controller, user_data.getLocation().getLatitude(), user_data.getLocation().getLongitude(), user_data.getLocation().getPointIcon(), position);
            });

            // When this row's position equals the manager's id, its icon, latitude and longitude
            // are overwritten with this user's data. Each rebind after a reload therefore
            // refreshes them; for example, id 2 is updated whenever row 2 binds.
            if (position == MapSubscriptionsMonitoringManager.id) {
                MapSubscriptionsMonitoringManager.icon = user_data.getLocation().getPointIcon();
                MapSubscriptionsMonitoringManager.latitude = user_data.getLocation().getLatitude();
                MapSubscriptionsMonitoringManager.longitude = user_data.getLocation().getLongitude();
            }

            // The null branch clears a long-press listener left from an earlier binding; returning
            // false leaves the event unconsumed.
            if (isMySubscribers) {
                itemView.setOnLongClickListener(v -> {
                    open_actions(itemView, user_data);
                    return false;
                });
            } else {
                itemView.setOnLongClickListener(null);
            }
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            footerText = (TextView) itemView.findViewById(R.id.footer_text);
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscriptions_users_view, parent,false);
            return new ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent,false);
            return new FooterViewHolder(view);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is at index size: 4 users give rows 0 to 3 and the footer at 4.
        if (position == usersList.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(usersList.get(position), position);
        }

        if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).footerText.setText("Пользователи не найдены");

            // The message shows only for an empty list; otherwise the footer is an invisible
            // spacer.
            if (usersList.size() == 0) {
                ((FooterViewHolder) holder).footerText.setVisibility(View.VISIBLE);
            } else {
                ((FooterViewHolder) holder).footerText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Plus one for the footer, so an empty list still shows the message.
        return usersList.size() + 1;
    }

    /**
     * Copies into the adapter's own list and rebinds all rows, which applies the new
     * isMySubscribers rule and refreshes the manager fields for the matching row.
     */
    public void setItems(List<GetRelations.GetRelationsUsers> users_list, Boolean is_my_subscribers) {
        isMySubscribers = is_my_subscribers;
        usersList.clear();
        usersList.addAll(users_list);
        notifyDataSetChanged();
    }

    public void clearItems() {
        usersList.clear();
        notifyDataSetChanged();
    }


    /**
     * Dark iOS-style alert titled with the user's name, with one destructive action that calls
     * unsubscribe for this user id.
     */
    public void open_actions(View view, GetRelations.GetRelationsUsers user_data) {
        AlertView alertView = new AlertView("Выберите действие:", user_data.getName(), AlertStyle.IOS);
        alertView.setTheme(AlertTheme.DARK);

        AlertAction alertActionNo = new AlertAction("Отписать", AlertActionStyle.NEGATIVE, action -> {
            unsubscribe(user_data.getId(), view);
        });

        alertView.addAction(alertActionNo);


        alertView.show(parent.navigation_controller);
    }

    /**
     * isInEditing is set before the request and cleared in the callback, so repeated taps while
     * one is pending are ignored.
     */
    private void unsubscribe(String user_id, View friend_item) {
        if (parent.isInEditing) return;
        parent.isInEditing = true;

        // The timer is cancelled while the request runs; afterwards a failed result calls
        // add_timer, and a successful one calls load instead.
        if (parent.timer != null) {
            parent.timer.cancel();
        }

        KProgressHUD hud = KProgressHUD.create(parent.requireContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(Color.parseColor("#2B2A2A"))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        // Sends action u_unfollow for this user; the listener receives a single Boolean, and it
        // hides the spinner and releases the guard before branching.
        UserProfileManager.sendAction("u_unfollow", user_id, new UserProfileManager.OnResultProfileListener() {
            @Override
            public void onResult(Boolean success) {
                if (hud.isShowing()) hud.dismiss();

                parent.isInEditing = false;

                if (success) {
                    parent.load();
                } else {
                    parent.add_timer();
                }
            }
        });
    }
}
