/*
 * Shows a list of places in a RecyclerView, with one extra footer row after the last place, and
 * lets the user open a place, show it on a map or unsubscribe from it. setItems and clearItems
 * replace the backing list and redraw the whole list. getItemViewType, onCreateViewHolder and
 * onBindViewHolder then pick and fill either a place row or the footer. A long press opens an
 * action sheet whose one action posts an unfollow request, then has the owning fragment either
 * reload or call add_timer. The fragment in parent must be assigned before any row is tapped,
 * since the click handlers and the unsubscribe flow read it.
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
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.controllers.subscriptions.SubscriptionsFragment;
import com.f2p.face2place.handlers.jsonformats.GetRelations;
import com.f2p.face2place.managers.PlaceInfoManager;
import com.f2p.face2place.managers.map.MapObjectLocationManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONObject;

public class SubscriptionsPlacesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType: the footer is 0 and place rows are 1, and
     * onCreateViewHolder inflates a layout only for these two values.
     */
    private final static int TYPE_ITEM = 1;
    private final static int TYPE_FOOTER = 0;

    /**
     * Adapter-owned list; setItems copies entries into it, so later changes to the caller's list
     * do not show until the next setItems.
     */
    private List<GetRelations.GetRelationsPlaces> placesList = new ArrayList<>();
    /**
     * Set by setItems; when false, bind attaches the long-press unsubscribe menu to each row, and
     * when true it removes it.
     */
    private Boolean isMySubscribers = false;
    /**
     * Owning fragment, supplying the navigation controller, the isInEditing flag, the timer, and
     * the load and add_timer calls.
     */
    public SubscriptionsFragment parent;

    /**
     * Looks up the five child views once per inflated row, so bind can reuse them each time the
     * row is recycled.
     */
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
         * Reattaches every listener on each call because holders are reused; otherwise a recycled
         * row would still act on the place it showed before.
         */
        void bind(GetRelations.GetRelationsPlaces place_data) {
            Glide.with(itemView).load(place_data.getAvatar()).into(avatar);
            name.setText(place_data.getName());
            text.setText(place_data.getStatus());

            // Badge 1 to 4 chooses a coloured background; any other value leaves the background as
            // it was, so a recycled row keeps its previous drawable.
            switch (place_data.getBadge()) {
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
            // Badge 0 hides the status icon and distance while keeping their space, and the status
            // and distance taps below return early on 0, so the map is never opened for it.
            if (place_data.getBadge() == 0) {
                status.setVisibility(4);
                distance.setVisibility(4);
            } else {
                status.setVisibility(View.VISIBLE);
                distance.setVisibility(View.VISIBLE);
            }

            distance.setText(place_data.getDistance());

            // Avatar, name and status text all open the same place details screen by id.
            avatar.setOnClickListener(view -> {
                PlaceInfoManager.open(parent.navigation_controller, place_data.getId());
            });

            name.setOnClickListener(view -> {
                PlaceInfoManager.open(parent.navigation_controller, place_data.getId());
            });

            text.setOnClickListener(view -> {
                PlaceInfoManager.open(parent.navigation_controller, place_data.getId());
            });

            // Opens the map at the place's stored coordinates with its point icon; getLocation is
            // read only after the badge check passes.
            status.setOnClickListener(view -> {
                if (place_data.getBadge() == 0) return;

                MapObjectLocationManager.open(parent.navigation_controller, place_data.getLocation().getLatitude(), place_data.getLocation().getLongitude(), place_data.getLocation().getPointIcon());
            });

            distance.setOnClickListener(view -> {
                if (place_data.getBadge() == 0) return;

                MapObjectLocationManager.open(parent.navigation_controller, place_data.getLocation().getLatitude(), place_data.getLocation().getLongitude(), place_data.getLocation().getPointIcon());
            });

            // The null branch clears a listener left from an earlier binding of this recycled
            // view; the handler returns false, so the long press is not reported as consumed.
            if (!isMySubscribers) {
                itemView.setOnLongClickListener(v -> {
                    open_actions(itemView, place_data);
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
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscriptions_places_view, parent,false);
            return new ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent,false);
            return new FooterViewHolder(view);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at index size, one past the last place: with 3 places, positions 0 to 2
        // are rows and 3 is the footer.
        if (position == placesList.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Item holders only get positions below size, so get stays inside the list.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(placesList.get(position));
        }

        if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).footerText.setText("Заведения не найдены");

            // The empty-list message shows only when there are no places; otherwise the footer
            // stays as invisible space under the last row.
            if (placesList.size() == 0) {
                ((FooterViewHolder) holder).footerText.setVisibility(View.VISIBLE);
            } else {
                ((FooterViewHolder) holder).footerText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer, so an empty list still reports 1 and shows the message.
        return placesList.size() + 1;
    }

    /**
     * notifyDataSetChanged rebinds every row, which also reapplies the long-press rule for the new
     * isMySubscribers value.
     */
    public void setItems(List<GetRelations.GetRelationsPlaces> places_list, Boolean is_my_subscribers) {
        isMySubscribers = is_my_subscribers;
        placesList.clear();
        placesList.addAll(places_list);
        notifyDataSetChanged();
    }

    public void clearItems() {
        placesList.clear();
        notifyDataSetChanged();
    }


    /**
     * Builds a dark iOS-style alert titled with the place name, with one destructive action that
     * starts unsubscribe for this place.
     */
    public void open_actions(View view, GetRelations.GetRelationsPlaces place_data) {
        AlertView alertView = new AlertView("Выберите действие:", place_data.getName(), AlertStyle.IOS);
        alertView.setTheme(AlertTheme.DARK);

        AlertAction alertActionNo = new AlertAction("Отписать", AlertActionStyle.NEGATIVE, action -> {
            unsubscribe(place_data.getId(), view);
        });

        alertView.addAction(alertActionNo);


        alertView.show(parent.navigation_controller);
    }

    /**
     * parent.isInEditing acts as a guard, so taps while a request is pending do nothing; every
     * callback path clears it, including failure and parse errors.
     */
    private void unsubscribe(String place_id, View friend_item) {
        if (parent.isInEditing) return;
        parent.isInEditing = true;

        // The fragment timer is cancelled while the request runs; afterwards every path other than
        // success calls add_timer, while success calls load.
        if (parent.timer != null) {
            parent.timer.cancel();
        }

        // Form fields sent: the session token from AccountsManager, the place id and the action
        // unfollow.
        FormBody.Builder body = new FormBody.Builder();
        body.add("token", AccountsManager.getToken());
        body.add("id", place_id);
        body.add("action", "unfollow");

        // This spinner cannot be cancelled, so it blocks input until a callback dismisses it.
        KProgressHUD hud = KProgressHUD.create(parent.requireContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(Color.parseColor("#2B2A2A"))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Сheckin, body, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] result) {
                if (hud.isShowing()) hud.dismiss();

                parent.isInEditing = false;

                try {
                    JSONObject j_data = new JSONObject(new String(result));

                    // Only a JSON body with status 1 counts as success and reloads the list;
                    // another status, a missing status or a body that fails to parse falls back to
                    // add_timer.
                    if (j_data.has("status")) {
                        if (j_data.getInt("status") == 1) {
                            parent.isInEditing = false;
                            parent.load();
                        } else {
                            parent.isInEditing = false;
                            parent.add_timer();
                        }
                    } else {
                        parent.isInEditing = false;
                        parent.add_timer();
                    }
                } catch (Exception e) {
                    parent.isInEditing = false;
                    parent.add_timer();
                }
            }

            @Override
            public void onFailure() {
                // A network failure takes the same path as a rejected response: hide the spinner,
                // release the guard and call add_timer.
                if (hud.isShowing()) hud.dismiss();
                parent.isInEditing = false;
                parent.add_timer();
            }

            @Override
            public void onProgress(double progress) {
            }
        });
    }
}
