/*
 * Lists places in a RecyclerView with one trailing footer row, which shows a not-found message
 * only when the list is empty. Each row shows an avatar, name and status text. When both a badge
 * code and a distance are present it also shows a coloured badge with the distance. Taps follow
 * the item's deep link through DeepLink.getType when one is set; otherwise they open the place
 * screen or the map at the place's location. Long presses open an action sheet whose choices are
 * sent over the socket as "user_action" events. The public parent field is read by the tap
 * handlers and is not assigned by this adapter.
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
import com.f2p.face2place.managers.PlaceInfoManager;
import com.f2p.face2place.managers.map.MapObjectLocationManager;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivityPlacesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row type codes; only their distinctness matters.
     */
    private static final int TYPE_FOOTER = 0;
    private static final int TYPE_ITEM = 1;

    private List<GetActivity.GetActivityPlaces> placesList = new ArrayList<>();
    /**
     * Assigned from outside; its navigation_controller is the target for place and map navigation.
     */
    public ActivityFragment parent;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_places_view, parent, false);

            return new ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_view, parent, false);

            return new FooterViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is at position size, after the last place; with an empty list, position 0 is
        // the footer.
        if (position == placesList.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(placesList.get(position));
        }

        if (holder instanceof FooterViewHolder) {

            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

            // The message never changes; only its visibility depends on the list, and INVISIBLE
            // keeps the footer's height when there are places.
            footerViewHolder.footerText.setText("Заведения не найдены");

            if (placesList.size() == 0) {
                footerViewHolder.footerText.setVisibility(View.VISIBLE);
            } else {
                footerViewHolder.footerText.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public int getItemCount() {
        // One extra row for the footer.
        return placesList.size()+1;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatar, status;
        private EmojiTextView name, text, distance;
        private LinearLayout bage_layout;

        ItemViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.avatar);

            name = itemView.findViewById(R.id.name);
            text = itemView.findViewById(R.id.text);

            status = itemView.findViewById(R.id.status);
            distance = itemView.findViewById(R.id.distance);

            bage_layout = itemView.findViewById(R.id.bage_layout);
        }

        void bind(GetActivity.GetActivityPlaces _item) {

            Glide.with(itemView)
                    .load(_item.getAvatar())
                    .into(avatar);

            name.setText(_item.getName());
            text.setText(_item.getStatus());

            // The badge row needs both a badge code and a distance; if either is null the whole
            // row is hidden.
            if (_item.getBadge() == null || _item.getDistance() == null) {
                bage_layout.setVisibility(View.GONE);
            } else {
                bage_layout.setVisibility(View.VISIBLE);
                distance.setText(_item.getDistance());

                // Codes 1 to 5 pick a badge drawable; any other code sets no background here.
                switch (_item.getBadge()) {
                    case 1: // Green
                        status.setBackgroundResource(R.drawable.user_place_green_badge);
                        break;
                    case 2: // Yellow
                        status.setBackgroundResource(R.drawable.user_place_yellow_badge);
                        break;
                    case 3: // Gray
                        status.setBackgroundResource(R.drawable.user_place_gray_badge);
                        break;
                    case 4: // Red
                        status.setBackgroundResource(R.drawable.user_place_red_badge);
                        break;
                    case 5: // Blue
                        status.setBackgroundResource(R.drawable.user_place_blue_badge);
                        break;
                }
            }

            avatar.setOnClickListener((View view) -> {
                // Any non-null prohibit-navigation value blocks the avatar tap.
                if (_item.getProhibitNavigation() != null) return;
                PlaceInfoManager.open(parent.navigation_controller, _item.getId());
            });

            name.setOnClickListener((View view) -> {
                // On name and text, a deep link takes priority over the place screen; on status
                // and distance, below, it takes priority over the map.
                if (_item.getOnClick() != null) {
                    DeepLink.getType(_item.getOnClick());
                } else {
                    PlaceInfoManager.open(parent.navigation_controller, _item.getId());
                }
            });

            text.setOnClickListener((View view) -> {
                if (_item.getOnClick() != null) {
                    DeepLink.getType(_item.getOnClick());
                } else {
                    PlaceInfoManager.open(parent.navigation_controller, _item.getId());
                }
            });

            status.setOnClickListener((View view) -> {
                if (_item.getOnClick() != null) {
                    DeepLink.getType(_item.getOnClick());
                } else {
                    MapObjectLocationManager.open(parent.navigation_controller, _item.getLocation().getLatitude(), _item.getLocation().getLongitude(), _item.getLocation().getPointIcon());
                }
            });

            distance.setOnClickListener((View view) -> {
                if (_item.getOnClick() != null) {
                    DeepLink.getType(_item.getOnClick());
                } else {
                    MapObjectLocationManager.open(parent.navigation_controller, _item.getLocation().getLatitude(), _item.getLocation().getLongitude(), _item.getLocation().getPointIcon());
                }
            });

            // The row and the badge layout return false, leaving the long press unconsumed; the
            // inner views return true and consume it.
            itemView.setOnLongClickListener((View view) -> {
                if (_item.getActions() == null) return false;
                open_actions(itemView, _item);
                return false;
            });

            avatar.setOnLongClickListener((View view) -> {
                if (_item.getActions() == null) return false;
                open_actions(itemView, _item);
                return true;
            });

            name.setOnLongClickListener((View view) -> {
                if (_item.getActions() == null) return false;
                open_actions(itemView, _item);
                return true;
            });

            text.setOnLongClickListener((View view) -> {
                if (_item.getActions() == null) return false;
                open_actions(itemView, _item);
                return true;
            });

            status.setOnLongClickListener((View view) -> {
                if (_item.getActions() == null) return false;
                open_actions(itemView, _item);
                return true;
            });

            distance.setOnLongClickListener((View view) -> {
                if (_item.getActions() == null) return false;
                open_actions(itemView, _item);
                return true;
            });

            bage_layout.setOnLongClickListener((View view) -> {
                if (_item.getActions() == null) return false;
                open_actions(itemView, _item);
                return false;
            });
        }

        /**
         * Builds a dark, iOS-style alert whose message reads "name: status, distance". Each action
         * with both text and action code becomes a button, and choosing it emits a "user_action"
         * event.
         */
        public void open_actions(View view, GetActivity.GetActivityPlaces _item) {

            AlertView alertView = new AlertView(
                    "Выберите действие:",
                    _item.getName() + ": " + _item.getStatus() + ", " + _item.getDistance(),
                    AlertStyle.IOS);

            alertView.setTheme(AlertTheme.DARK);

            // Tracks whether any action qualified, so an alert with no buttons is never shown.
            boolean hasActions = false;

            for (GetActivity.GetActivityActions actions : _item.getActions()) {
                if (actions.getText() != null && actions.getAction() != null) {
                    hasActions = true;

                    alertView.addAction(
                        new AlertAction(actions.getText(), (actions.getDestructive() == null || !actions.getDestructive()) ? AlertActionStyle.DEFAULT : AlertActionStyle.NEGATIVE, action -> {
                            try {
                                // Payload is {"action": action code, "place_id": place id}, sent
                                // on the shared socket instance; any exception from building or
                                // emitting it is swallowed.
                                JSONObject data = new JSONObject();
                                data.put("action", actions.getAction());
                                data.put("place_id", _item.getId());
                                SocketConnection.getInstance().emit("user_action", data);
                            } catch (Exception ignored) {

                            }
                        })
                    );
                }
            }

            if (!hasActions) return;

            // Shown through the main fragment's navigation controller rather than parent's.
            alertView.show(DelegateControllers.mainFragment.navigation_controller);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView footerText;

        FooterViewHolder(View itemView) {
            super(itemView);
            footerText = itemView.findViewById(R.id.footer_text);
        }
    }

    /**
     * Replaces the list with copies of the given references and rebinds every row, footer
     * included; parent is left unchanged.
     */
    public void setItems(List<GetActivity.GetActivityPlaces> _items) {
        placesList.clear();
        placesList.addAll(_items);

        notifyDataSetChanged();
    }

    /**
     * The footer row remains, so after clearing, its not-found message becomes visible.
     */
    public void clearItems() {
        placesList.clear();
        notifyDataSetChanged();
    }
}
