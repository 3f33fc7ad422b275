/*
 * Shows the users of an activity feed in a RecyclerView, followed by one footer row that shows its
 * message only when the list is empty. setItems and clearItems replace the adapter's own copy of
 * the list and redraw every row. Each bound row loads the avatar with Glide, shows a coloured
 * badge with the distance when both are present, and routes taps to a deep link, the user's
 * profile or a map location through the parent fragment's navigation controller. Long presses on
 * the row or on any of its child views open an action sheet, and the chosen action is sent over
 * the shared socket connection as a "user_action" event.
 */
package com.f2p.face2place.handlers.adapters.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.controllers.activity.ActivityFragment;
import com.f2p.face2place.handlers.jsonformats.GetActivity;
import com.f2p.face2place.managers.DeepLink;
import com.f2p.face2place.managers.map.MapObjectLocationManager;
import com.f2p.face2place.managers.map.MapSubscriptionsMonitoringManager;
import com.f2p.face2place.managers.profile.UserProfileManager;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivityUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType: 0 for the single footer and 1 for every user
     * row.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 0;

    /**
     * The adapter's own list; setItems copies into it, so later changes to the caller's list are
     * not shown until setItems is called again.
     */
    private List<GetActivity.GetActivityUsers> usersList = new ArrayList<>();

    /**
     * Set from outside; the profile and map tap handlers read its navigation_controller, so it has
     * to be assigned before any row is tapped.
     */
    public ActivityFragment parent;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_users_view, parent, false);
            return new ItemViewHolder(view);
        } else if(viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent, false);
            return new FooterViewHolder(view);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits one past the last user. With 3 users, positions 0 to 2 are rows and
        // position 3 is the footer; with no users, position 0 is the footer.
        if(position == usersList.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(usersList.get(position), position);
        }
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder vh = ((FooterViewHolder) holder);
            vh.footerText.setText("Пользователи не найдены");

            // INVISIBLE rather than GONE keeps the footer's height in the layout, so a non-empty
            // list still ends with a blank row of that size.
            if(usersList.size() == 0) {
                vh.footerText.setVisibility(View.VISIBLE);
            } else {
                vh.footerText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, so the count is at least 1 even when the list is empty.
        return usersList.size() + 1;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private EmojiTextView name;
        private EmojiTextView text;
        private ImageView status;
        private EmojiTextView distance;
        private LinearLayout bage_layout;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            text = itemView.findViewById(R.id.text);
            status = itemView.findViewById(R.id.status);
            distance = itemView.findViewById(R.id.distance);
            bage_layout = itemView.findViewById(R.id.bage_layout);
        }

        /**
         * Views are recycled, so visibility, texts and every listener are set again on each bind,
         * replacing whatever an earlier user's binding left on these views.
         */
        void bind(final GetActivity.GetActivityUsers users, final int position) {
            Glide.with(itemView).load(users.getAvatar()).into(avatar);

            name.setText(users.getName());
            text.setText(users.getStatus());

            // The badge row is shown only when both badge and distance are non-null. A badge value
            // outside 1 to 5 matches no case, so this bind leaves the status background unchanged.
            if(users.getBadge() == null || users.getDistance() == null) {
                bage_layout.setVisibility(View.GONE);
            } else {
                bage_layout.setVisibility(View.VISIBLE);

                distance.setText(users.getDistance());

                switch (users.getBadge()) {
                    case 1: {
                        status.setBackgroundResource(R.drawable.user_place_green_badge);
                        break;
                    }
                    case 2: {
                        status.setBackgroundResource(R.drawable.user_place_yellow_badge);
                        break;
                    }
                    case 3: {
                        status.setBackgroundResource(R.drawable.user_place_gray_badge);
                        break;
                    }
                    case 4: {
                        status.setBackgroundResource(R.drawable.user_place_red_badge);
                        break;
                    }
                    case 5: {
                        status.setBackgroundResource(R.drawable.user_place_blue_badge);
                        break;
                    }
                }
            }

            // Any non-null prohibit-navigation value, whatever it holds, stops the avatar tap from
            // opening the profile; the name and text taps do not check it.
            avatar.setOnClickListener(v -> {
                if(users.getProhibitNavigation() != null) {
                    return;
                }

                UserProfileManager.open(parent.navigation_controller, users.getId());
            });

            // Name, text, status and distance taps prefer the server-supplied onClick deep link.
            // Without one, name and text open the profile, while status and distance open the map
            // at the user's location.
            name.setOnClickListener(v -> {
                if(users.getOnClick() != null) {
                    DeepLink.getType(users.getOnClick());
                } else {
                    UserProfileManager.open(parent.navigation_controller, users.getId());
                }
            });

            text.setOnClickListener(v -> {
                if(users.getOnClick() != null) {
                    DeepLink.getType(users.getOnClick());
                } else {
                    UserProfileManager.open(parent.navigation_controller, users.getId());
                }
            });

            status.setOnClickListener(v -> {
                if(users.getOnClick() != null) {
                    DeepLink.getType(users.getOnClick());
                } else {
                    // This branch reads getLocation() without a null check, so a user without
                    // onClick is expected to carry a location.
                    MapObjectLocationManager.open(parent.navigation_controller, users.getLocation().getLatitude(), users.getLocation().getLongitude(), users.getLocation().getPointIcon());
                }
            });

            distance.setOnClickListener(v -> {
                if(users.getOnClick() != null) {
                    DeepLink.getType(users.getOnClick());
                } else {
                    MapObjectLocationManager.open(parent.navigation_controller, users.getLocation().getLatitude(), users.getLocation().getLongitude(), users.getLocation().getPointIcon());
                }
            });

            // When this row's position equals the static MapSubscriptionsMonitoringManager.id, the
            // row's point icon and coordinates are copied into that manager's static fields. This
            // runs only when the row at that position is bound, and it also needs a non-null
            // location.
            if(position == MapSubscriptionsMonitoringManager.id) {
                MapSubscriptionsMonitoringManager.icon = users.getLocation().getPointIcon();
                MapSubscriptionsMonitoringManager.latitude = users.getLocation().getLatitude();
                MapSubscriptionsMonitoringManager.longitude = users.getLocation().getLongitude();
            }

            // The long press is taken only when the user has an actions list. Returning false
            // otherwise leaves the press to normal handling.
            itemView.setOnLongClickListener(v -> {
               if(users.getActions() == null) {
                  return false;
               }

               open_actions(itemView, users);
               // Returning true consumes the long press, so the view's tap listener does not run
               // when the finger lifts.
               return true;
            });


            // The same long-press handler is repeated on each child view because a child with its
            // own click listener receives the touch, so the itemView handler would not fire there.
            avatar.setOnLongClickListener(v -> {
               if(users.getActions() == null) {
                   return false;
               }
               open_actions(itemView, users);

               return true;
            });

            name.setOnLongClickListener(v -> {
               if(users.getActions() == null) {
                    return false;
               }

               open_actions(itemView, users);
               return true;
            });

            text.setOnLongClickListener(v -> {
               if(users.getActions() == null) {
                   return false;
               }

               open_actions(itemView, users);
               return true;
            });

            status.setOnLongClickListener(v -> {
               if(users.getActions() == null) {
                   return false;
               }

               open_actions(itemView, users);
               return true;
            });

            distance.setOnLongClickListener(v -> {
               if(users.getActions() == null) {
                   return false;
               }

               open_actions(itemView, users);
               return true;
            });

            bage_layout.setOnLongClickListener(v -> {
               if(users.getActions() == null) {
                   return false;
               }

               open_actions(itemView, users);
               return true;
            });
        }

        /**
         * Builds a dark iOS-style alert titled with name, status and distance, adds one button per
         * usable action, and shows it only if at least one button was added. An empty actions
         * list, or one whose entries all lack text or action, opens nothing.
         */
        public void open_actions(View view, GetActivity.GetActivityUsers user) {
            AlertView alert = new AlertView("Выберите действие:",user.getName() + ": " + user.getStatus() + ", " + user.getDistance(), AlertStyle.IOS);
            alert.setTheme(AlertTheme.DARK);

            boolean actions_avaliable = false;

            for (GetActivity.GetActivityActions action : user.getActions()) {
                if(action.getText() == null || action.getAction() == null) {
                    continue;
                }

                actions_avaliable = true;
                // The NEGATIVE style needs destructive to be non-null and true; null or false give
                // DEFAULT. Pressing a button emits {"action": ..., "user_id": ...} as
                // "user_action" on the shared socket, and any exception thrown while building or
                // emitting the message is caught and ignored.
                alert.addAction(new AlertAction(action.getText(), action.getDestructive() != null && action.getDestructive() ? AlertActionStyle.NEGATIVE : AlertActionStyle.DEFAULT, action1 -> {
                    try {
                        JSONObject json_obj = new JSONObject();
                        json_obj.put("action", action.getAction());
                        json_obj.put("user_id", user.getId());

                        SocketConnection.getInstance().emit("user_action", json_obj);
                    } catch (Exception ignored) { }
                }));
            }

            if(!actions_avaliable) {
                return;
            }

            // The alert is shown on the navigation controller of DelegateControllers.mainFragment,
            // not on this adapter's parent, so mainFragment must be set when the sheet opens.
            alert.show(DelegateControllers.mainFragment.navigation_controller);
        }
    }

    /**
     * notifyDataSetChanged rebinds every row, footer included, so the footer's empty-list message
     * follows the new contents.
     */
    public void setItems(List<GetActivity.GetActivityUsers> usersList) {
        this.usersList.clear();
        this.usersList.addAll(usersList);

        notifyDataSetChanged();
    }

    /**
     * Only the footer remains, and it then shows its message.
     */
    public void clearItems() {
        this.usersList.clear();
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
